// Stand-in for the LTSA model checker's toolbar button: an icon, a tool tip and a listener.
package ic.doc.extension;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

public class LTSAButton extends JButton
{
    public LTSAButton(Icon icon, String toolTip, ActionListener listener)
    {
        super(icon);
        setToolTipText(toolTip);
        addActionListener(listener);
    }
}
