package rentaNix.GUI;

import rentaNix.main.ENodeMain;
import rentaNix.main.ENodeModuleLoadingManager;

import enode.common.interfac.ENodeDeviceSettings;
import enode.common.interfac.ENodeDeviceSettings.FtpLoginInformation;
import enode.common.interfac.ENodeDeviceSettings.FtpLoginInformation.TransferMode;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.ParseException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Asks how to reach a device whose stored projects are to be browsed: its IP address, transfer
 * mode, port, user name and password (prefilled with the defaults of new device settings).
 * "Browse" gives back settings built from them with accept type 1; Cancel gives null and 0.
 */
public class ENodeGUIProjectHistoryBrowserSelector extends JDialog {

    /** The accept type after "Browse". */
    public static final int ACCEPT_BROWSE = 1;

    private final ResourceBundle eNodeBundle = ENodeMain.getResourceBundle();

    private final JTextField jTextFieldIPAddress = new JTextField(15);
    private final JComboBox<TransferMode> jComboBoxTransferMode = new JComboBox<>(TransferMode.values());
    private final JSpinner jSpinnerPort = new JSpinner(new SpinnerNumberModel(TransferMode.FTP.defaultPort, 1, 65535, 1));
    private final JTextField jTextFieldUsername = new JTextField(15);
    private final JPasswordField jPasswordFieldPassword = new JPasswordField(15);

    private ENodeDeviceSettings deviceSettingsToBrowse = null;
    /**
     * This stays 0, and deviceSettingsToBrowse stays null, unless "Browse" is pressed. Cancel and
     * the window's close button leave both untouched.
     */
    private int acceptType = 0;

    /**
     * Builds the dialog.
     *
     * @param owner the main window
     * @param eNodeMain the (dummy) program instance the browsing runs for; not used here
     * @param eNodeModuleLoadingManager the installed modules; not used here
     * @param unused always null at the call site
     */
    public ENodeGUIProjectHistoryBrowserSelector(ENodeGUIFrame owner, ENodeMain eNodeMain, ENodeModuleLoadingManager eNodeModuleLoadingManager, Object unused) {
        super(owner, ENodeMain.getResourceBundle().getString("ENodeGUIProjectHistoryBrowserSelector.title"));
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        ENodeDeviceSettings defaults = new ENodeDeviceSettings();
        FtpLoginInformation login = defaults.getFtpLoginInformation();
        // The field is empty when the default settings have no FTP Ethernet channel.
        jTextFieldIPAddress.setText(defaults.getFtpEthernetChannel() == null ? "" : defaults.getFtpEthernetChannel().getIpAddress());
        // Selecting the mode here happens before the listener below is added. So the stored port
        // set on the next line is not overwritten by the mode's default port.
        jComboBoxTransferMode.setSelectedItem(login.getTransferMode());
        jSpinnerPort.setValue(login.getPort());
        // Choosing another transfer mode proposes its standard port
        jComboBoxTransferMode.addActionListener(e -> jSpinnerPort.setValue(((TransferMode) jComboBoxTransferMode.getSelectedItem()).defaultPort));
        // The "#" pattern shows the port without grouping, e.g. 2121 rather than "2,121".
        jSpinnerPort.setEditor(new JSpinner.NumberEditor(jSpinnerPort, "#"));
        jTextFieldUsername.setText(login.getUsername());
        jPasswordFieldPassword.setText(login.getPassword());

        JPanel fields = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 5, 3, 5);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        ENodeGUIHelper.addRow(fields, c, 0, "ENodeGUIProjectHistoryBrowserSelector.ipAddress", jTextFieldIPAddress);
        ENodeGUIHelper.addRow(fields, c, 1, "ENodeGUIProjectHistoryBrowserSelector.transferMode", jComboBoxTransferMode);
        ENodeGUIHelper.addRow(fields, c, 2, "ENodeGUIProjectHistoryBrowserSelector.port", jSpinnerPort);
        ENodeGUIHelper.addRow(fields, c, 3, "ENodeGUIProjectHistoryBrowserSelector.username", jTextFieldUsername);
        ENodeGUIHelper.addRow(fields, c, 4, "ENodeGUIProjectHistoryBrowserSelector.password", jPasswordFieldPassword);

        JButton jButtonBrowse = new JButton(eNodeBundle.getString("ENodeGUIProjectHistoryBrowserSelector.browse"));
        JButton jButtonCancel = new JButton(eNodeBundle.getString("ENodeGUI.cancel"));
        jButtonBrowse.addActionListener(e -> browse());
        jButtonCancel.addActionListener(e -> dispose());

        ENodeGUIHelper.setPaddedContentPane(this, fields);
        ENodeGUIHelper.finishDialog(this, owner, jButtonBrowse, jButtonBrowse, jButtonCancel);
    }

    /** Builds the device settings from the fields and closes with accept type 1. */
    private void browse() {
        try {
            // This commits text typed but not yet committed in the spinner. Without it, getValue
            // below would return the previous value.
            jSpinnerPort.commitEdit();
        } catch (ParseException ex) {
            // an invalid port text keeps the last valid port
        }
        // Fresh settings are used, so everything except the channel and the login fields below
        // keeps the defaults of new settings.
        ENodeDeviceSettings settings = new ENodeDeviceSettings();
        // Only surrounding spaces are removed from the address. An empty field gives an empty
        // address.
        settings.setFtpEthernetChannel(new ENodeDeviceSettings.FtpEthernetChannel(jTextFieldIPAddress.getText().trim()));
        FtpLoginInformation login = settings.getFtpLoginInformation();
        login.setTransferMode((TransferMode) jComboBoxTransferMode.getSelectedItem());
        login.setPort((Integer) jSpinnerPort.getValue());
        login.setUsername(jTextFieldUsername.getText());
        login.setPassword(new String(jPasswordFieldPassword.getPassword()));
        // The result is stored before dispose. The modal dialog returns control to the caller only
        // after dispose, and the caller then reads these fields.
        deviceSettingsToBrowse = settings;
        acceptType = ACCEPT_BROWSE;
        dispose();
    }

    /**
     * @return the settings of the device to browse; null when cancelled
     */
    public ENodeDeviceSettings getDeviceSettingsToBrowse() {
        return deviceSettingsToBrowse;
    }

    /**
     * @return ACCEPT_BROWSE when "Browse" was pressed, 0 when cancelled
     */
    public int getAcceptType() {
        return acceptType;
    }
}
