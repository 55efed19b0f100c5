package rentaNix.GUI;

import rentaNix.main.ENodeMain;
import rentaNix.main.ENodeProjectSettings;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for the version of the configuration about to be sent and writes it into the project
 * settings. {@link #isCancel()} tells whether the user cancelled.
 */
public class ENodeGUIAddVersion extends JDialog {

    private final ResourceBundle eNodeBundle = ENodeMain.getResourceBundle();

    /**
     * Starts true so that Cancel or the window's close button, which never touch it, report a
     * cancel. Only OK clears it.
     */
    private boolean cancel = true;

    /**
     * @param owner the main window
     * @param projectSettings the settings whose version is shown and set on OK
     */
    public ENodeGUIAddVersion(ENodeGUIFrame owner, ENodeProjectSettings projectSettings) {
        super(owner, ENodeMain.getResourceBundle().getString("ENodeGUIAddVersion.title"));
        // Application modal, so no other window of the application takes input while this one is
        // open.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JTextField jTextFieldVersion = new JTextField(projectSettings.getVersion(), 25);
        JPanel jPanelMain = new JPanel(new BorderLayout(5, 5));
        jPanelMain.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        jPanelMain.add(new JLabel(eNodeBundle.getString("ENodeGUIAddVersion.version")), BorderLayout.WEST);
        jPanelMain.add(jTextFieldVersion, BorderLayout.CENTER);

        JButton jButtonOK = new JButton(eNodeBundle.getString("ENodeGUI.ok"));
        jButtonOK.addActionListener(e -> {
            // The version is stored exactly as typed, including an empty or untrimmed string. It
            // is written before the cancel flag is cleared.
            projectSettings.setVersion(jTextFieldVersion.getText());
            cancel = false;
            dispose();
        });
        JButton jButtonCancel = new JButton(eNodeBundle.getString("ENodeGUI.cancel"));
        jButtonCancel.addActionListener(e -> dispose());

        getContentPane().add(jPanelMain, BorderLayout.CENTER);
        ENodeGUIHelper.finishDialog(this, owner, jButtonOK, jButtonOK, jButtonCancel);
    }

    /**
     * @return true unless the dialog was closed with OK
     */
    public boolean isCancel() {
        // Also true when the dialog was closed without either button.
        return cancel;
    }
}
