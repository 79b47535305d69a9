/*
 * Shows a yes/no confirm dialog over the frame, using the value as the message and the title as
 * its caption; it returns true only for Yes.
 */
package unnamed;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public final class ConfirmDialogHandler extends NameValidator {

	public String title;
	public JFrame frame;
	
	public ConfirmDialogHandler(JFrame frame, String title) {
		this.title = title;
		this.frame = frame;
	}
	
	@Override
	public final boolean accepts(String value) {
		// The inherited accepts runs first and its result is not used.
		super.accepts(value);
		return JOptionPane.showConfirmDialog(frame, value, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}
}
