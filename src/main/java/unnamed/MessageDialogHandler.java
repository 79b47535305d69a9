package unnamed;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public final class MessageDialogHandler extends NameValidator {

    public String title;

    public JFrame owner;


    /**
     * Constructs a handler that shows messages in error dialogs with the
     * given owner and title.
     */
    public MessageDialogHandler(JFrame frame, String title) {
        this.title = title;
        this.owner = frame;
    }



    /**
     * Runs the inherited check and ignores its result. It then shows the string in a modal error
     * dialog and always returns true.
     */
    @Override
    public final boolean accepts(String s) {
        super.accepts(s);

        JOptionPane.showMessageDialog(owner, s, title, JOptionPane.ERROR_MESSAGE);
        return true;
    }


    /**
     * Tells the user the given exception was unexpectedly caught.
     *
     * @param t The exception that was caught
     * @param reason A short description of why this exception is handled
     * @return The result of {@link #accepts(String)}
     */
    public final boolean reportException(Throwable t, String reason) {
        // The reason is placed directly after the exception text, with no separator added.
        return this.accepts("Caught unexpected " + t + reason);
    }

}
