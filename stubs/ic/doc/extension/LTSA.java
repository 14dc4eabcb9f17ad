// Stand-in for the LTSA model checker's plug-in interface: only what the plug-in calls.
package ic.doc.extension;

import javax.swing.text.JTextComponent;

public interface LTSA
{
    // Brings the tab with this name to the front ("Edit", "Output").
    void swapto(String tab);

    // The text component of the "Edit" tab, which holds the FSP.
    JTextComponent getInputPane();
}
