package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * Window with the logo and the version shown while the program starts.
 */
public final class SplashWindow extends JWindow {
    private final ImageIcon image;
    private final String text;

    public SplashWindow(ImageIcon image, String text) {
        this.image = image;
        this.text = text;
    }

    /** Lays out the logo and the text, and centres the window on the screen. */
    public final void prepare() {
        getContentPane().setLayout(new BorderLayout());
        if (image != null) {
            getContentPane().add(new JLabel(image), BorderLayout.CENTER);
        }
        JLabel label = new JLabel(text, SwingConstants.CENTER);
        label.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        getContentPane().add(label, BorderLayout.SOUTH);
        pack();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((screen.width - getWidth()) / 2, (screen.height - getHeight()) / 2);
    }
}
