/*
 * Handles an action event by rebuilding the plug-in's tree from the text area's current text, then
 * running translation.
 */
package QuariVia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RefreshListener implements ActionListener {
	private final bpelPlugIn plugIn;
	RefreshListener(bpelPlugIn bpelplugin) {
		plugIn = bpelplugin; 
	}
	public void actionPerformed(ActionEvent e) {
		try {
			// If the refresh throws, translation is skipped and the exception is only printed.
			plugIn.xTree.refresh(plugIn.textArea.getText()); 
			plugIn.runActionTranslate();
		} catch(Exception ex) {
			ex.printStackTrace(); 
		} 
	}
}
