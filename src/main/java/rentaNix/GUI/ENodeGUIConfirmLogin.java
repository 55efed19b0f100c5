/*
 * A modal dialog that checks typed credentials against the user who is currently logged in. OK
 * calls confirm(). It accepts only when a user is logged in, the typed user name equals that
 * user's name, and the user manager accepts the password. On acceptance it sets accepted and
 * closes the dialog. On failure it shows an error and stays open for another try. Cancel or
 * closing the window leaves accepted false.
 */
package rentaNix.GUI;

import rentaNix.main.ENodeMain;
import rentaNix.user.ENodeUser;
import rentaNix.user.ENodeUserManager;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks the logged-in user to confirm their login (user name and password) before a module goes
 * on. {@link #isAccepted()} is true only after OK with the logged-in user's valid credentials.
 */
public class ENodeGUIConfirmLogin extends JDialog {

    private final ResourceBundle eNodeBundle = ENodeMain.getResourceBundle();

    private final ENodeUserManager userManager;
    private final JTextField jTextFieldUsername = new JTextField(18);
    private final JPasswordField jPasswordField = new JPasswordField(18);

    /**
     * Starts false so that any way out other than a successful confirm() reports "not accepted".
     */
    private boolean accepted = false;

    /**
     * @param owner the main window
     * @param userManager checks the credentials
     * @param message shown above the form when not null
     */
    public ENodeGUIConfirmLogin(ENodeGUIFrame owner, ENodeUserManager userManager, String message) {
        super(owner, ENodeMain.getResourceBundle().getString("ENodeGUIConfirmLogin.title"));
        this.userManager = userManager;
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel jPanelForm = new JPanel(new GridBagLayout());
        jPanelForm.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = 0;
        // An optional message spans both columns on row 0 and moves the form down one row.
        if (message != null) {
            c.gridwidth = 2;
            jPanelForm.add(new JLabel(message), c);
            c.gridwidth = 1;
            c.gridy++;
        }
        // row is 0 without a message and 1 with one, so the two input rows always follow directly
        // after it.
        int row = c.gridy;
        // Horizontal fill is set only after the message has been placed, so the input rows stretch
        // but the message label does not.
        c.fill = GridBagConstraints.HORIZONTAL;
        ENodeGUIHelper.addRow(jPanelForm, c, row, "ENodeGUIWelcomeScreen.username", jTextFieldUsername);
        ENodeGUIHelper.addRow(jPanelForm, c, row + 1, "ENodeGUIWelcomeScreen.password", jPasswordField);

        JButton jButtonOK = new JButton(eNodeBundle.getString("ENodeGUI.ok"));
        jButtonOK.addActionListener(e -> confirm());
        JButton jButtonCancel = new JButton(eNodeBundle.getString("ENodeGUI.cancel"));
        jButtonCancel.addActionListener(e -> dispose());

        getContentPane().add(jPanelForm, BorderLayout.CENTER);
        ENodeGUIHelper.finishDialog(this, owner, jButtonOK, jButtonOK, jButtonCancel);
    }

    private void confirm() {
        ENodeUser user = userManager.getUserLoggedIn();
        String password = new String(jPasswordField.getPassword());
        // The user name must match exactly: equals is case-sensitive and the typed text is not
        // trimmed. When nobody is logged in, user is null and the check fails without asking the
        // user manager.
        if (user != null && user.getUsername().equals(jTextFieldUsername.getText()) && userManager.checkPassword(user, password)) {
            accepted = true;
            dispose();
        } else {
            JOptionPane.showMessageDialog(this, eNodeBundle.getString("invalidLogin"), getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * @return true only when the dialog was closed with OK and valid credentials
     */
    public boolean isAccepted() {
        return accepted;
    }
}
