/*
 * A modal dialog that copies a device's current settings into form fields and, on OK, validates
 * them and writes them back into the same ENodeDeviceSettings object. Editing rights are read once
 * from the user manager's restrictions. Without them every field and the OK button are disabled,
 * so the dialog can only be viewed and cancelled. apply() checks the device ID and both ports
 * before writing anything. An invalid entry therefore changes nothing and keeps the dialog open.
 * The FTP channel checkbox decides whether the channel object is removed, created or updated.
 */
package rentaNix.GUI;

import rentaNix.main.ENodeMain;
import rentaNix.user.ENodeUserManager;

import enode.common.interfac.ENodeDeviceSettings;
import enode.common.interfac.ENodeDeviceSettings.FtpEthernetChannel;
import enode.common.interfac.ENodeDeviceSettings.FtpLoginInformation;
import enode.common.interfac.ENodeDeviceSettings.FtpLoginInformation.TransferMode;
import enode.common.treenode.ENodeTreeNode;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Edits a device's settings in place on OK: device ID, FTP channel and IP address, transfer mode,
 * port, login, base directory, UTC time sync and diagnostics port. The fields are read-only unless
 * the logged-in user may modify the project tree.
 */
public class ENodeGUIDeviceSettings extends JDialog {

    private final ResourceBundle eNodeBundle = ENodeMain.getResourceBundle();

    private final ENodeDeviceSettings deviceSettings;

    private final JTextField jTextFieldDeviceID = new JTextField(3);
    private final JCheckBox jCheckBoxFtpChannel = new JCheckBox();
    private final JTextField jTextFieldIpAddress = new JTextField(15);
    private final JComboBox<TransferMode> jComboBoxTransferMode = new JComboBox<>(TransferMode.values());
    private final JTextField jTextFieldPort = new JTextField(6);
    private final JTextField jTextFieldUsername = new JTextField(15);
    private final JPasswordField jPasswordField = new JPasswordField(15);
    private final JTextField jTextFieldBaseDirectory = new JTextField(20);
    private final JCheckBox jCheckBoxTimeSyncUTC = new JCheckBox();
    private final JTextField jTextFieldDiagnosticsPort = new JTextField(6);

    /**
     * @param owner the main window
     * @param deviceSettings the settings shown and edited in place on OK
     * @param userManager decides whether the fields may be edited
     * @param treeNode the device's tree node, for the title
     */
    public ENodeGUIDeviceSettings(ENodeGUIFrame owner, ENodeDeviceSettings deviceSettings, ENodeUserManager userManager, ENodeTreeNode treeNode) {
        super(owner, ENodeMain.getResourceBundle().getString("deviceSettings") + " - " + treeNode.getText());
        this.deviceSettings = deviceSettings;
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Show the current values
        FtpLoginInformation login = deviceSettings.getFtpLoginInformation();
        FtpEthernetChannel channel = deviceSettings.getFtpEthernetChannel();
        jTextFieldDeviceID.setText(deviceSettings.getDeviceID());
        // The checkbox is ticked exactly when a channel object exists. Without a channel, the IP
        // field starts empty.
        jCheckBoxFtpChannel.setSelected(channel != null);
        jTextFieldIpAddress.setText(channel == null ? "" : channel.getIpAddress());
        jComboBoxTransferMode.setSelectedItem(login.getTransferMode());
        // The stored mode and port are filled in before the mode listener is attached. Opening the
        // dialog therefore keeps the saved port instead of replacing it with the mode's standard
        // port.
        jTextFieldPort.setText(String.valueOf(login.getPort()));
        // Choosing another transfer mode proposes its standard port
        jComboBoxTransferMode.addActionListener(e -> jTextFieldPort.setText(String.valueOf(((TransferMode) jComboBoxTransferMode.getSelectedItem()).defaultPort)));
        jTextFieldUsername.setText(login.getUsername());
        jPasswordField.setText(login.getPassword());
        jTextFieldBaseDirectory.setText(login.getBaseDirectory());
        jCheckBoxTimeSyncUTC.setSelected(deviceSettings.getTimeSyncUTC());
        jTextFieldDiagnosticsPort.setText(String.valueOf(deviceSettings.getDiagnosticsPort()));

        JPanel jPanelForm = new JPanel(new GridBagLayout());
        jPanelForm.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        ENodeGUIHelper.addRow(jPanelForm, c, 0, "ENodeGUIDeviceSettings.deviceID", jTextFieldDeviceID);
        ENodeGUIHelper.addRow(jPanelForm, c, 1, "ENodeGUIDeviceSettings.ftpChannel", jCheckBoxFtpChannel);
        ENodeGUIHelper.addRow(jPanelForm, c, 2, "ENodeGUIDeviceSettings.ipAddress", jTextFieldIpAddress);
        ENodeGUIHelper.addRow(jPanelForm, c, 3, "ENodeGUIDeviceSettings.transferMode", jComboBoxTransferMode);
        ENodeGUIHelper.addRow(jPanelForm, c, 4, "ENodeGUIDeviceSettings.port", jTextFieldPort);
        ENodeGUIHelper.addRow(jPanelForm, c, 5, "ENodeGUIDeviceSettings.username", jTextFieldUsername);
        ENodeGUIHelper.addRow(jPanelForm, c, 6, "ENodeGUIDeviceSettings.password", jPasswordField);
        ENodeGUIHelper.addRow(jPanelForm, c, 7, "ENodeGUIDeviceSettings.baseDirectory", jTextFieldBaseDirectory);
        ENodeGUIHelper.addRow(jPanelForm, c, 8, "ENodeGUIDeviceSettings.timeSyncUTC", jCheckBoxTimeSyncUTC);
        ENodeGUIHelper.addRow(jPanelForm, c, 9, "ENodeGUIDeviceSettings.diagnosticsPort", jTextFieldDiagnosticsPort);

        // This permission is read only once, while the dialog is being built. A later change of
        // rights does not affect an open dialog.
        boolean canModify = userManager.getRentaNixRestrictions().isCanModifyProjectTree();
        for (JComponent component : new JComponent[]{jTextFieldDeviceID, jCheckBoxFtpChannel, jComboBoxTransferMode, jTextFieldPort,
                jTextFieldUsername, jPasswordField, jTextFieldBaseDirectory, jCheckBoxTimeSyncUTC, jTextFieldDiagnosticsPort}) {
            component.setEnabled(canModify);
        }
        // The IP field is left out of the loop above because it also needs a channel. The listener
        // below re-enables it whenever the box is ticked, but the box can only be changed when
        // canModify is true.
        jTextFieldIpAddress.setEnabled(canModify && channel != null);
        jCheckBoxFtpChannel.addActionListener(e -> jTextFieldIpAddress.setEnabled(jCheckBoxFtpChannel.isSelected()));

        JButton jButtonOK = new JButton(eNodeBundle.getString("ENodeGUI.ok"));
        // With OK disabled, apply() cannot run, so a user without rights cannot change the
        // settings.
        jButtonOK.setEnabled(canModify);
        jButtonOK.addActionListener(e -> {
            if (apply()) {
                dispose();
            }
        });
        JButton jButtonCancel = new JButton(eNodeBundle.getString("ENodeGUI.cancel"));
        jButtonCancel.addActionListener(e -> dispose());

        getContentPane().add(jPanelForm, BorderLayout.CENTER);
        ENodeGUIHelper.finishDialog(this, owner, canModify ? jButtonOK : null, jButtonOK, jButtonCancel);
    }

    /**
     * Checks the entries and writes them into the settings.
     *
     * @return false (after showing an error) when an entry is invalid; nothing is written then
     */
    private boolean apply() {
        String deviceID = jTextFieldDeviceID.getText();
        // The device ID must be exactly one character and is not trimmed. "A" or " " passes; ""
        // and "AB" fail.
        if (deviceID.length() != 1) {
            showError(eNodeBundle.getString("ENodeGUIDeviceSettings.invalidDeviceID"));
            return false;
        }
        // Both ports are parsed before any setter runs. If either is invalid, the method returns
        // with the settings untouched.
        Integer port = parsePort(jTextFieldPort.getText());
        Integer diagnosticsPort = parsePort(jTextFieldDiagnosticsPort.getText());
        if (port == null || diagnosticsPort == null) {
            showError(eNodeBundle.getString("ENodeGUIDeviceSettings.invalidPort"));
            return false;
        }

        deviceSettings.setDeviceID(deviceID);
        // There are three cases. Unticked removes the channel. Ticked with no channel creates one
        // with the trimmed IP. Ticked with an existing channel updates that object's IP. The IP
        // text itself is not validated, so an empty one is written as well.
        if (!jCheckBoxFtpChannel.isSelected()) {
            deviceSettings.setFtpEthernetChannel(null);
        } else if (deviceSettings.getFtpEthernetChannel() == null) {
            deviceSettings.setFtpEthernetChannel(new FtpEthernetChannel(jTextFieldIpAddress.getText().trim()));
        } else {
            deviceSettings.getFtpEthernetChannel().setIpAddress(jTextFieldIpAddress.getText().trim());
        }
        // The login object is changed in place. The same instance held by the device settings
        // receives the new transfer mode, port, credentials and base directory.
        FtpLoginInformation login = deviceSettings.getFtpLoginInformation();
        login.setTransferMode((TransferMode) jComboBoxTransferMode.getSelectedItem());
        login.setPort(port);
        login.setUsername(jTextFieldUsername.getText());
        login.setPassword(new String(jPasswordField.getPassword()));
        login.setBaseDirectory(jTextFieldBaseDirectory.getText());
        deviceSettings.setTimeSyncUTC(jCheckBoxTimeSyncUTC.isSelected());
        deviceSettings.setDiagnosticsPort(diagnosticsPort);
        return true;
    }

    /**
     * @return the port number 0..65535, or null when the text is not one
     */
    private static Integer parsePort(String text) {
        try {
            // The text is trimmed before parsing, so " 21 " gives 21. "70000" and "-1" fail the
            // range check and give null. "abc" and values too large for an int throw
            // NumberFormatException, which also gives null. 0 is accepted.
            int port = Integer.parseInt(text.trim());
            return (port >= 0 && port <= 65535) ? port : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Shows the message as an error box over this dialog, using the dialog's title. The dialog
     * stays open.
     */
    private void showError(String message) {
        JOptionPane.showMessageDialog(this, message, getTitle(), JOptionPane.ERROR_MESSAGE);
    }
}
