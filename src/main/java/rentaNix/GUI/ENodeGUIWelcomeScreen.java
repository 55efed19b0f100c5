package rentaNix.GUI;

import rentaNix.main.ENodeMain;

import enode.common.events.ENodeModuleEvent;
import enode.common.events.ENodeModuleEventListener;
import enode.common.events.ENodeModuleEventType;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The login window shown at start and after a logout: the splash image and a user name and
 * password form. A submit fires a CUSTOM_MODULE_EVENT with {username, password}; the window stays
 * open (the listener disposes it on success). Closing it ends the program.
 */
public class ENodeGUIWelcomeScreen extends JFrame {

    private final ResourceBundle eNodeBundle = ENodeMain.getResourceBundle();

    private final List<ENodeModuleEventListener> listeners = new ArrayList<>();

    private final JTextField jTextFieldUsername = new JTextField(18);
    private final JPasswordField jPasswordField = new JPasswordField(18);

    /**
     * @param splashImageFile the splash image, shown when the file exists and is readable; may be null
     */
    public ENodeGUIWelcomeScreen(File splashImageFile) {
        // The title comes from the resource bundle, so a missing "mainTitle" key fails
        // construction before anything is shown.
        setTitle(eNodeBundle.getString("mainTitle"));
        // Closing the login window ends the whole program, not just this window.
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        // The splash is optional: a null, missing or unreadable file leaves only the form, and
        // nothing fails.
        if (splashImageFile != null && splashImageFile.isFile() && splashImageFile.canRead()) {
            getContentPane().add(new JLabel(new ImageIcon(splashImageFile.getPath())), BorderLayout.NORTH);
        }

        jTextFieldUsername.setName("username");
        jPasswordField.setName("password");
        JButton jButtonLogin = new JButton(eNodeBundle.getString("ENodeGUIWelcomeScreen.login"));
        jButtonLogin.setName("login");
        // A submit only fires the event; the window stays open, so a failed login can be retried
        // in place.
        jButtonLogin.addActionListener(e -> fireLogin());
        // Enter in either field presses the default button.
        getRootPane().setDefaultButton(jButtonLogin);

        JPanel jPanelForm = new JPanel(new GridBagLayout());
        jPanelForm.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        ENodeGUIHelper.addRow(jPanelForm, c, 0, "ENodeGUIWelcomeScreen.username", jTextFieldUsername);
        ENodeGUIHelper.addRow(jPanelForm, c, 1, "ENodeGUIWelcomeScreen.password", jPasswordField);
        c.gridy = 2;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        jPanelForm.add(jButtonLogin, c);
        getContentPane().add(jPanelForm, BorderLayout.CENTER);

        // Pack before centring, so setLocationRelativeTo(null) centres the window at its final
        // size.
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * @param listener receives the login event on every submit
     */
    public void addENodeModuleEventListener(ENodeModuleEventListener listener) {
        listeners.add(listener);
    }

    private void fireLogin() {
        // The user name is passed as typed, without trimming; the password's char array becomes a
        // String for the event.
        ENodeModuleEvent event = new ENodeModuleEvent(this, ENodeModuleEventType.CUSTOM_MODULE_EVENT,
                jTextFieldUsername.getText(), new String(jPasswordField.getPassword()));
        // Iterating a copy lets a listener register another listener during the event without a
        // ConcurrentModificationException.
        for (ENodeModuleEventListener listener : new ArrayList<>(listeners)) {
            listener.ENodeModuleEventOccured(event);
        }
    }
}
