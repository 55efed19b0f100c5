package rentaNix.GUI;

import rentaNix.main.ENodeMain;

import enode.common.interfac.IENodeDeviceModule;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;

/**
 * One device's row in the file transfer dialog: the device's location in the tree, a status
 * line, a total and a per-file progress bar, the "send files" and "reboot" toggles, and the
 * "change settings" and "open configuration folder" buttons. The dialog binds the toggles to its
 * own actions and colours the row by state, so the children are transparent.
 */
public class ENodeGUIFileTransferSingleDevice extends JPanel {

    private final ResourceBundle eNodeBundle = ENodeMain.getResourceBundle();

    /**
     * A single space rather than empty text keeps the label's line height, so the row does not
     * shrink before a device name is set.
     */
    private final JLabel jLabelDevice = new JLabel(" ");
    private final JLabel jLabelStatus = new JLabel(" ");
    private final JProgressBar jProgressBarTotal = new JProgressBar(0, 100);
    private final JProgressBar jProgressBarFile = new JProgressBar(0, 100);
    private final JToggleButton jToggleButtonSendingFiles = new JToggleButton(eNodeBundle.getString("ENodeGUIFileTransferSingleDevice.sendFiles"));
    private final JToggleButton jToggleButtonReboot = new JToggleButton(eNodeBundle.getString("ENodeGUIFileTransferSingleDevice.reboot"));
    private final JButton jButtonChangeSettings = new JButton(eNodeBundle.getString("ENodeGUIFileTransferSingleDevice.changeSettings"));
    private final JButton jButtonOpenConfiguration = new JButton(eNodeBundle.getString("ENodeGUIFileTransferSingleDevice.openConfiguration"));

    /**
     * Builds the row; {@link #initialise(IENodeDeviceModule)} names the device.
     */
    public ENodeGUIFileTransferSingleDevice() {
        jProgressBarTotal.setStringPainted(true);
        jProgressBarFile.setStringPainted(true);
        // An empty string replaces the default percentage text; the bar shows nothing until the
        // dialog sets a text of its own.
        jProgressBarTotal.setString("");
        jProgressBarFile.setString("");
        jLabelDevice.setFont(jLabelDevice.getFont().deriveFont(java.awt.Font.BOLD));

        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 5, 3, 5);
        c.fill = GridBagConstraints.HORIZONTAL;

        // The labels and bars span columns 0 and 1 and take all extra width (weightx 1). The
        // buttons in column 2 keep their preferred width.
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        c.weightx = 1;
        add(jLabelDevice, c);
        c.gridy = 1;
        add(jLabelStatus, c);
        c.gridy = 2;
        add(jProgressBarTotal, c);
        c.gridy = 3;
        add(jProgressBarFile, c);

        c.gridwidth = 1;
        c.weightx = 0;
        c.gridx = 2;
        c.gridy = 0;
        add(jButtonChangeSettings, c);
        c.gridy = 1;
        add(jButtonOpenConfiguration, c);
        c.gridy = 2;
        add(jToggleButtonSendingFiles, c);
        c.gridy = 3;
        add(jToggleButtonReboot, c);

        // The cast holds because every child added above is a Swing component. Transparent
        // children let the row background the dialog sets show through.
        for (Component child : getComponents()) {
            ((JComponent) child).setOpaque(false);
        }
    }

    /**
     * Shows the device's full location in the project tree.
     *
     * @param device the device of this row
     */
    public void initialise(IENodeDeviceModule device) {
        // device and its tree node must not be null.
        jLabelDevice.setText(device.getTreeNode().getTreeLocationStringFull());
    }

    /**
     * @return the button that opens the device settings
     */
    public JButton getjButtonChangeSettings() {
        return jButtonChangeSettings;
    }

    /**
     * @return the button that opens the device's local configuration folder
     */
    public JButton getjButtonOpenConfiguration() {
        return jButtonOpenConfiguration;
    }

    /**
     * @return the "send files" toggle (already carrying its text)
     */
    public JToggleButton getjToggleButtonSendingFiles() {
        return jToggleButtonSendingFiles;
    }

    /**
     * @return the "reboot" toggle (already carrying its text)
     */
    public JToggleButton getjToggleButtonReboot() {
        return jToggleButtonReboot;
    }

    /**
     * @return the progress bar of the whole transfer
     */
    public JProgressBar getjProgressBarTotal() {
        return jProgressBarTotal;
    }

    /**
     * @return the progress bar of the file being sent
     */
    public JProgressBar getjProgressBarFile() {
        return jProgressBarFile;
    }

    /**
     * Shows a status text for the device.
     *
     * @param status the text to show
     */
    public void setStatus(String status) {
        jLabelStatus.setText(status);
        // The tooltip repeats the text so a status cut off by the row width can still be read in
        // full.
        jLabelStatus.setToolTipText(status);
    }

    /**
     * Lays the row out again and repaints it.
     */
    public void setRepaint() {
        // Revalidate comes first so the repaint uses the layout of the changed texts.
        revalidate();
        repaint();
    }
}
