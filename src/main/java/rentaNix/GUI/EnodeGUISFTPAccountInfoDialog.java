package rentaNix.GUI;

import rentaNix.main.ENodeMain;

import enode.common.generic.ENodeHelper;

import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for the SFTP user name and password before files are sent to a device. It is a plain
 * class, not a component, so its {@link #isValid()} does not clash with the AWT layout method.
 * One instance is reused for every prompt; it remembers the last values entered.
 */
public class EnodeGUISFTPAccountInfoDialog {

    private final ResourceBundle eNodeBundle = ENodeMain.getResourceBundle();

    private String username = "";
    private String password = "";
    private boolean valid = false;

    /**
     * Creates the prompt; nothing is shown until {@link #OpenDialog()}.
     */
    public EnodeGUISFTPAccountInfoDialog() {
    }

    /**
     * Shows a modal user name and password prompt over the active frame and blocks until the
     * user confirms or cancels. The last user name is filled in.
     */
    public void OpenDialog() {
        // Reset first, so a cancelled prompt reports not valid even after an earlier OK.
        valid = false;
        JTextField usernameField = new JTextField(username, 20);
        // The password always starts empty; only the user name is filled in from the last prompt.
        JPasswordField passwordField = new JPasswordField(20);
        JPanel panel = new JPanel(new GridLayout(2, 2, 5, 5));
        panel.add(new JLabel(eNodeBundle.getString("EnodeGUISFTPAccountInfoDialog.username")));
        panel.add(usernameField);
        panel.add(new JLabel(eNodeBundle.getString("EnodeGUISFTPAccountInfoDialog.password")));
        panel.add(passwordField);

        int answer = JOptionPane.showConfirmDialog(ENodeHelper.getActiveFrame(), panel,
                eNodeBundle.getString("EnodeGUISFTPAccountInfoDialog.title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Cancel and closing the window both leave the previous user name and password unchanged;
        // only valid stays false.
        if (answer == JOptionPane.OK_OPTION) {
            username = usernameField.getText();
            password = new String(passwordField.getPassword());
            valid = true;
        }
    }

    /**
     * @return true when the last prompt was confirmed with OK
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * @return the last user name entered, "" before any
     */
    public String getUsername() {
        return username;
    }

    /**
     * @return the last password entered, "" before any
     */
    public String getPassword() {
        return password;
    }
}
