package HelpAbout;

import rentaNix.main.ENodeMain;

import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The Help ▸ About box: the program name and its version.
 */
public final class M_HelpAbout {

    /**
     * Only a static method is offered, so no instances are made.
     */
    private M_HelpAbout() {
    }

    /**
     * Shows a message dialog with the program name and version over the given frame.
     *
     * @param owner the frame the dialog belongs to (may be null)
     */
    public static void showHelpAbout(JFrame owner) {
        // The dialog text and title are read from the program's bundle, and getString throws when
        // a key is missing.
        ResourceBundle bundle = ENodeMain.getResourceBundle();
        String message = bundle.getString("mainTitle") + "\n" + bundle.getString("M_HelpAbout.version");
        JOptionPane.showMessageDialog(owner, message, bundle.getString("menuAbout"), JOptionPane.INFORMATION_MESSAGE);
    }
}
