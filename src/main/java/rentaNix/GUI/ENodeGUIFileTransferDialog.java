/*
 * A modal Swing dialog that uploads each given device's local configuration folder to that device
 * and can then ask devices to reboot. The constructor pairs each device with its settings in a
 * TransferInformation row, and initialise builds one panel per row and binds the row's send and
 * reboot toggle actions to it. sendToDevice writes a settings file, then runs a SwingWorker that
 * uploads over SFTP, TFTP or FTP, chosen from the login settings; the worker publishes status text
 * and drives two progress bars. Its done() sets the row state, which recolours the panel and
 * resets the toggles. refreshSendingState runs after every start, cancel and finish; it enables
 * the buttons and, once no row is sending, offers to reboot the rows that ended in DONE_SUCCESS.
 */
package rentaNix.GUI;

import rentaNix.diagnostics.ENodeDiagnosticsConnectionState;
import rentaNix.diagnostics.ENodeDiagnosticsHandler;
import rentaNix.diagnostics.ENodeDiagnosticsIndividual;
import rentaNix.diagnostics.commands.DiagnosticCommandFactory;
import rentaNix.main.ENodeFTP;
import rentaNix.main.ENodeLogger;
import rentaNix.main.ENodeMain;
import rentaNix.main.ENodeModuleSettingsManager;
import rentaNix.main.ENodeSFTP;
import rentaNix.main.ENodeTFTP;

import enode.common.error.ENodeErrorMessage;
import enode.common.error.ENodeErrorMessageType;
import enode.common.error.ENodeRuntimeException;
import enode.common.generic.ENode;
import enode.common.generic.ENodeHelper;
import enode.common.interfac.ENodeDeviceSettings;
import enode.common.interfac.IENodeDeviceModule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.SwingWorker;
import javax.swing.border.BevelBorder;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Rows in transferInformationList keep the order of the device list given to the constructor, and
 * each row's panel sits in the grid row with the same index.
 */
public class ENodeGUIFileTransferDialog extends JDialog {

    /**
     * Every visible string is looked up in this bundle; keys such as "IP ADDRESS: {0}" are lookup
     * keys, and the looked-up text is what MessageFormat fills in.
     */
    private final ResourceBundle eNodeBundle = ENodeMain.getResourceBundle();

    /**
     * Created in the constructor from the module settings manager; it supplies the reboot workers
     * in requestReboot and is stopped when the dialog closes.
     */
    private final ENodeDiagnosticsHandler diagnosticsHandler;
    private final ENodeMain eNodeMain;

    ENodeGUIFileTransferDialog my_dialog;
    /**
     * A single account dialog shared by all rows: sendToDevice opens it for every SFTP send, and
     * both the SFTP upload worker and the SFTP reboot read whatever username and password it holds
     * when they run.
     */
    EnodeGUISFTPAccountInfoDialog accDialog = new EnodeGUISFTPAccountInfoDialog();
    
    /**
     * Per-row progress state; it decides the panel background and which of the row's two toggles
     * shows as pressed, and isSending is what keeps a row from being started twice or rebooted
     * mid-transfer.
     */
    enum TransferInformationState {

        PENDING, SENDING_REGULAR, SENDING_SAME_PROJECT, DONE_SUCCESS, DONE_FAILURE, REBOOT_REQUEST_INITIATED, REBOOT_REQUEST_SENT, REBOOT_REQUEST_FAILURE;

        /**
         * A new Color is built on every call. DONE_FAILURE and REBOOT_REQUEST_FAILURE share the
         * failure colour, and every current constant has its own case, so the white default is
         * reached only by a constant added later.
         */
        public Color getBackgroundColour() {
            final Color success = new Color(150, 255, 150);
            final Color failure = new Color(255, 150, 150);
            switch (this) {
                case PENDING:
                    return new Color(180, 180, 180);
                case SENDING_REGULAR:
                    return new Color(200, 200, 200);
                case SENDING_SAME_PROJECT:
                    return new Color(215, 215, 215);
                case DONE_SUCCESS:
                    return success;
                case DONE_FAILURE:
                case REBOOT_REQUEST_FAILURE:
                    return failure;
                case REBOOT_REQUEST_INITIATED:
                    return new Color(255, 100, 20);
                case REBOOT_REQUEST_SENT:
                    return new Color(255, 128, 20);
                default:
                    return Color.WHITE;
            }
        }

        /**
         * True only for the two SENDING_ states; calculateIsSending, refreshSendingState,
         * requestReboot and sendToDevice all rely on it.
         */
        private boolean isSending() {
            switch (this) {
                case SENDING_REGULAR:
                case SENDING_SAME_PROJECT:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * An Action whose SELECTED_KEY value is the record of a toggle's state; once bound with
     * setAction, the toggle button follows that value, so code reads and sets the state here
     * rather than on the button.
     */
    private abstract class ToggleButtonAction extends AbstractAction {

        /**
         * Starting SELECTED_KEY at false keeps isSelected from unboxing a null before a button is
         * bound.
         */
        public ToggleButtonAction() {
            // setting a non-null action will point the text field to this selected state variable. Result is you have to store extra info selected and NOT get it off the button.
            setSelected(false);
        }

        /**
         * setAction replaces a button's text, icon and tooltip with the action's values, so these
         * are copied from the button first; otherwise the texts set by the form would be cleared.
         */
        public void extractValuesFrom(JToggleButton button) {
            putValue(Action.NAME, button.getText());
            putValue(Action.LARGE_ICON_KEY, button.getIcon());
            putValue(Action.SHORT_DESCRIPTION, button.getToolTipText());
            setSelected(button.isSelected());
        }

        /**
         * The copy must happen before setAction, because setAction immediately configures the
         * button from the action's current values.
         */
        public void bindButton(JToggleButton button) {
            extractValuesFrom(button);
            button.setAction(this);
        }

        public void setSelected(boolean selected) {
            putValue(Action.SELECTED_KEY, selected);
        }

        /**
         * The cast unboxes the stored Boolean; it relies on the constructor having set
         * SELECTED_KEY.
         */
        public boolean isSelected() {
            return (boolean) getValue(Action.SELECTED_KEY);
        }

    }

    /**
     * One row of the dialog: the device, its settings, its panel, the worker currently attached (a
     * send worker or a reboot worker) and the row state. setTransferPanel must be called before
     * setTransferInformationState, which paints the panel.
     */
    private class TransferInformation {

        private IENodeDeviceModule device;
        private ENodeDeviceSettings deviceSettings;
        private ENodeGUIFileTransferSingleDevice transferPanel;
        private SwingWorker swingWorker;
        private TransferInformationState transferInformationState = TransferInformationState.PENDING;

        /**
         * When clicked, the toggle button has already copied its new selection into SELECTED_KEY,
         * so isSelected here is the state the user clicked to. It is flipped back at once, so the
         * button shows the row's real state until setTransferInformationState sets it: a press
         * that turns it on starts a send, a press that turns it off cancels the row's current
         * worker.
         */
        private final ToggleButtonAction sendingFilesAction = new ToggleButtonAction() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                boolean isSelected = isSelected();
                setSelected(!isSelected);
                if (isSelected) {
                        
                    sendToDevice(TransferInformation.this);
                } else {
                    cancelSwingWorker(TransferInformation.this);
                }

            }
        };

        /**
         * Same pattern as the send toggle: turning it on calls requestReboot, turning it off
         * cancels whatever worker the row holds at that moment, which may be a send worker.
         */
        private final ToggleButtonAction rebootAction = new ToggleButtonAction() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                boolean isSelected = isSelected();
                setSelected(!isSelected);
                if (isSelected) {
                    requestReboot(TransferInformation.this);
                } else {
                    cancelSwingWorker(TransferInformation.this);
                }
            }
        };

        /**
         * The panel stays null until setTransferPanel is called from initialise.
         */
        public TransferInformation(IENodeDeviceModule device, ENodeDeviceSettings deviceSettings) {
            this.device = device;
            this.deviceSettings = deviceSettings;
        }

        public TransferInformationState getTransferInformationState() {
            return transferInformationState;
        }

        /**
         * Besides recolouring the panel, this keeps the toggles in step with the state: either
         * SENDING_ state presses the send toggle, REBOOT_REQUEST_INITIATED presses the reboot
         * toggle, and every other state releases both. For example DONE_SUCCESS from done()
         * releases the send toggle the user pressed.
         */
        public void setTransferInformationState(TransferInformationState transferInformationState) {
            this.transferInformationState = transferInformationState;
            transferPanel.setBackground(transferInformationState.getBackgroundColour());
            switch (transferInformationState) {
                case SENDING_REGULAR:
                case SENDING_SAME_PROJECT:
                    sendingFilesAction.setSelected(true);
                    rebootAction.setSelected(false);
                    break;
                case REBOOT_REQUEST_INITIATED:
                    sendingFilesAction.setSelected(false);
                    rebootAction.setSelected(true);
                    break;
                default:
                    sendingFilesAction.setSelected(false);
                    rebootAction.setSelected(false);
                    break;
            }
        }

        public ENodeGUIFileTransferSingleDevice getTransferPanel() {
            return transferPanel;
        }

        /**
         * Binds both toggles to this row's actions, then paints the initial PENDING colour, since
         * setTransferInformationState has not run yet for this row.
         */
        public void setTransferPanel(ENodeGUIFileTransferSingleDevice transferPanel) {
            this.transferPanel = transferPanel;

            sendingFilesAction.bindButton(transferPanel.getjToggleButtonSendingFiles());
            rebootAction.bindButton(transferPanel.getjToggleButtonReboot());

            this.transferPanel.setBackground(transferInformationState.getBackgroundColour());
        }

        public IENodeDeviceModule getDevice() {
            return device;
        }

        public ENodeDeviceSettings getDeviceSettings() {
            return deviceSettings;
        }

        public SwingWorker getSwingWorker() {
            return swingWorker;
        }

        /**
         * Attaching a worker first cancels the previous one with interruption, so starting a
         * reboot cancels the row's old send worker and starting a send cancels a reboot worker;
         * cancelling a worker that has already finished has no effect.
         */
        public void setSwingWorker(SwingWorker swingWorker) {
            if (this.swingWorker != null) {
                this.swingWorker.cancel(true);
            }
            this.swingWorker = swingWorker;
        }

        @Override
        public String toString() {
            // This text names the row in the reboot prompt list and in the log line written before
            // an FTP send.
            return "{" + device.getTreeNode().getTreeLocationStringFull() + "}";
        }

    }

    /**
     * Filled once in the constructor and never resized afterwards.
     */
    private final ArrayList<TransferInformation> transferInformationList;

    /**
     * Status shown for a device whose settings have no FTP Ethernet channel; sendToDevice does not
     * start a worker for such a row.
     */
    private final String messageNoFTP = eNodeBundle.getString("-- NO FTP --");//$NON-NLS-1$

    private final File projectFile;
    private final byte[] barrProjectHash;

    /**
     * Creates new form ENodeGUIFileTransferDialog
     */
    public ENodeGUIFileTransferDialog(Window parent, ENodeMain eNodeMain, ENodeModuleSettingsManager eNodeModuleSettingsManager, ArrayList<IENodeDeviceModule> deviceList, ArrayList<ENodeDeviceSettings> deviceSettingsList, File projectFile, byte[] barrProjectHash) {
        // The parent becomes the dialog owner, which initialise later uses to cap the scroll pane
        // size.
        super(parent);
        my_dialog = this;
        // The permission check runs before initComponents, so a user without the right gets an
        // error message and an ENodeRuntimeException out of the constructor before any component
        // is built.
        if (!(eNodeMain.loggedInRestrictions().isCanSendConfigurationFiles())) {
            String message = eNodeBundle.getString("priverrSendConfigurationFiles");//$NON-NLS-1$
            ENodeLogger.generateErrorMessage(null, message);
            throw new ENodeRuntimeException(message);
        }
        // Creates the buttons, scroll pane and container panel that initialise and the listeners
        // below use, so it must come first.
        initComponents();

        // Store some variables
        this.eNodeMain = eNodeMain;
        this.projectFile = projectFile;
        this.barrProjectHash = barrProjectHash;

        // Construct a diagnostics handler
        diagnosticsHandler = new ENodeDiagnosticsHandler(eNodeModuleSettingsManager);

        transferInformationList = new ArrayList<>();

        // The two lists are paired by index: deviceSettingsList must be at least as long as
        // deviceList or this loop throws IndexOutOfBoundsException, and surplus settings are
        // ignored.
        for (int index = 0; index < deviceList.size(); index++) {
            transferInformationList.add(new TransferInformation(deviceList.get(index), deviceSettingsList.get(index)));
        }

        // Initialise the panel given the device list, etc.
        initialise();

        // Close operation takes care of things
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // Because DO_NOTHING_ON_CLOSE replaces the DISPOSE_ON_CLOSE set in initComponents, the
        // dialog is disposed only when requestCloseWindow decides to.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                requestCloseWindow();
            }
        });

        // Buttons
        jButtonSendConfigurationFiles.addActionListener(ae -> sendAll());
        // Cancels every row's worker; the button stays disabled until refreshSendingState finds a
        // row sending.
        jButtonCancelSending.addActionListener(ae -> cancelAll());
        // The Close button raises WINDOW_CLOSING instead of disposing directly, so it goes through
        // the same confirmation path as the title-bar close.
        jButtonClose.addActionListener(ae -> dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING)));
        jButtonCancelSending.setEnabled(false);

        // Make the escape key close this dialog box
        ENodeHelper.addEscapeCloseOperation(this);

    }

    /**
     * Replaces the placeholder label from initComponents with one raised panel per row, then adds
     * a filler label that takes the remaining space so the panels stay packed at the top.
     */
    private void initialise() {

        jPanelMainContainer.removeAll();
        jPanelMainContainer.setLayout(new GridBagLayout());
        // One constraints object is reused for every row; only gridy changes between rows, and the
        // adds copy its values.
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.insets = new Insets(5, 5, 0, 5);

        for (int index = 0; index < transferInformationList.size(); index++) {
            c.gridy = index;

            final TransferInformation transferInformation = transferInformationList.get(index);
            final ENodeGUIFileTransferSingleDevice panel = new ENodeGUIFileTransferSingleDevice();
            panel.setBorder(new BevelBorder(BevelBorder.RAISED));
            panel.initialise(transferInformation.getDevice());

            // The status is recomputed right after openDeviceSettings returns, so the panel shows
            // the address the settings hold at that moment.
            panel.getjButtonChangeSettings().addActionListener(e -> {
                eNodeMain.openDeviceSettings(transferInformation.getDevice().getTreeNode());
                panel.setStatus(getIPAddressMessage(transferInformation));
            });
            // Opens the same local configuration directory that sendToDevice uploads from.
            panel.getjButtonOpenConfiguration().addActionListener(e -> {
                File localBase = ENode.getLocalDeviceConfigurationDirectory(transferInformation.getDevice(), transferInformation.getDeviceSettings());
                ENodeHelper.openExternalFile(localBase, null);
            });

            // Binding the panel must precede setStatus and any state change, since both touch the
            // panel.
            transferInformation.setTransferPanel(panel);
            panel.setStatus(getIPAddressMessage(transferInformation));

            jPanelMainContainer.add(panel, c);
        }

        // Now add in a label that grabs the free space
        c.gridy++;
        // After the loop gridy already names the last row, so the increment puts the filler just
        // below it; its weights of 1 absorb the extra space.
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        c.insets = new Insets(0, 0, 0, 0);
        jPanelMainContainer.add(new JLabel(""), c);

        // Set the preferred size of the scroll pane based on a cap of the owner window
        Dimension minimumSize = jScrollPane1.getMinimumSize();
        // The scroll pane's minimum size is set temporarily so pack sizes the dialog around it,
        // then restored. Example: owner 1000 by 600 and preferred 900 by 700 give min(960, 900) =
        // 900 wide and min(480, 700) = 480 high.
        Dimension preferredSize = jScrollPane1.getPreferredSize();
        jScrollPane1.getSize();
        int minX = Math.min(getOwner().getWidth() - 40, preferredSize.width);
        int minY = Math.min((int) (getOwner().getHeight() * 0.8), preferredSize.height);
        jScrollPane1.setMinimumSize(new Dimension(minX, minY));

        // And pack to give a good size for the whole dialog box
        pack();

        // Now reset the minimum size of the scroll pane
        jScrollPane1.setMinimumSize(minimumSize);
    }

    /**
     * Uses the same null channel test that sendToDevice uses to decide whether a transfer can
     * start.
     */
    private String getIPAddressMessage(TransferInformation transferInformation) {
        if (transferInformation.getDeviceSettings().getFtpEthernetChannel() == null) {
            return messageNoFTP;
        } else {
            return MessageFormat.format(eNodeBundle.getString("IP ADDRESS: {0}"), transferInformation.getDeviceSettings().getFtpEthernetChannel().getIpAddress());//$NON-NLS-1$
        }
    }

    /**
     * While any row is sending, closing needs a Yes to the prompt; otherwise the dialog closes at
     * once.
     */
    private void requestCloseWindow() {
        boolean isSending = calculateIsSending();
        boolean doClose;

        if (isSending) {
            String message = eNodeBundle.getString("ftdCancelSendingFiles");//$NON-NLS-1$
            String title = eNodeBundle.getString("ftdCancelSendingFilesTitle");//$NON-NLS-1$
            // Any answer other than Yes, including closing the prompt, leaves the dialog open and
            // its workers running.
            int answer = JOptionPane.showConfirmDialog(this, message, title, JOptionPane.YES_NO_OPTION);
            doClose = (answer == JOptionPane.YES_OPTION);
        } else {
            doClose = true;
        }
        if (doClose) {
            // The diagnostics handler used for reboots is stopped before the dialog is disposed.
            diagnosticsHandler.stopDiagnostics();
            dispose();
        }
    }

    /**
     * OR over all rows; an empty list gives false.
     */
    private boolean calculateIsSending() {
        boolean isSending = false;
        for (final TransferInformation transferInformation : transferInformationList) {
            isSending |= transferInformation.getTransferInformationState().isSending();
        }
        return isSending;
    }

    /**
     * Runs on the event thread after each start, cancel and finish: the send button is enabled
     * only when no row is sending and the cancel button only when one is.
     */
    private void refreshSendingState() {
        boolean isSending = calculateIsSending();
        jButtonSendConfigurationFiles.setEnabled(!isSending);
        jButtonCancelSending.setEnabled(isSending);

        if (!isSending) {
            boolean isRunning = false;
            final ArrayList<TransferInformation> completedTransfers = new ArrayList<>();
            for (TransferInformation transferInformation : transferInformationList) {
                if (transferInformation.getTransferInformationState().isSending()) {
                    isRunning = true;
                } else if (transferInformation.getTransferInformationState() == TransferInformationState.DONE_SUCCESS) {
                    completedTransfers.add(transferInformation);
                }
            }
            // The prompt appears when no row is sending and at least one row is DONE_SUCCESS.
            // Example: three rows, two DONE_SUCCESS and one DONE_FAILURE, list the two successful
            // rows. A row that starts a diagnostics reboot leaves DONE_SUCCESS, so it is not
            // listed again on later refreshes; an SFTP reboot leaves the state unchanged.
            if (!(isRunning || completedTransfers.isEmpty())) {
                String message = eNodeBundle.getString("TRANSFERS COMPLETED. RESTART DEVICES?") + "\n\n" + ENodeHelper.listToLines(completedTransfers, 10);//$NON-NLS-1$
                String title = eNodeBundle.getString("titleRESTART DEVICES?");//$NON-NLS-1$
                // The prompt is shown again on every later refresh while rows stay in
                // DONE_SUCCESS, for example after the user declines and then cancels another row.
                int answerRebootDevices = JOptionPane.showConfirmDialog(rootPane, message, title, JOptionPane.YES_NO_OPTION);
                if (answerRebootDevices == JOptionPane.YES_OPTION) {
                    for (TransferInformation transferInformation : completedTransfers) {
                        requestReboot(transferInformation);
                    }
                }
            }
        }
    }

    /**
     * A device that is still sending is not rebooted. In SFTP mode the reboot is a file upload,
     * and none of the states or the worker below are used. It reuses the username and password
     * from the most recent send prompt. An upload failure only shows a message, and the
     * connection is closed either way.
     */
    private void requestReboot(TransferInformation transferInformation) {
        // The sending check applies only when a worker is attached; a row with no worker goes
        // straight on to the reboot.
        if (transferInformation.getSwingWorker() != null) {
            if (transferInformation.getTransferInformationState().isSending()) {
                System.err.println("Will not perform a reset on device because it is sending files. " + transferInformation.toString());
                return;
            }
        }
        if(transferInformation.deviceSettings.getFtpLoginInformation().isSFTPMode()){
            // The address and port come from this row's settings, while the username and password
            // are the ones last entered in the shared account dialog.
            ENodeSFTP eNodeSFTP=new ENodeSFTP(transferInformation.deviceSettings.getFtpEthernetChannel().getIpAddress(),
                                            transferInformation.deviceSettings.getFtpLoginInformation().getPort(),
                                            accDialog.getUsername(),accDialog.getPassword());
            eNodeSFTP.connect();//connect
            System.out.println("SFTP reboot!");
            try{
                // The reboot is requested by creating an empty file named command.reboot in
                // /home/Command; any exception from the upload only changes the message shown.
                eNodeSFTP.uploadEmptyFile("/home/Command","command.reboot");//send reboot file
                JOptionPane.showMessageDialog(rootPane, "reboot File send complete");
            }catch(Exception e){
                JOptionPane.showMessageDialog(rootPane, "reboot File send Error!");
            }
            eNodeSFTP.close();
            return;
        }
        // A row already in REBOOT_REQUEST_INITIATED is skipped, so clicking again while a reboot
        // is under way does not queue a second reboot.
        if (transferInformation.getTransferInformationState() != TransferInformationState.REBOOT_REQUEST_INITIATED) {
            // If no diagnostics worker is returned, nothing is queued and the row state stays as
            // it was.
            final ENodeDiagnosticsIndividual diagnosticsRebootWorker = diagnosticsHandler.getDiagnosticsWorkerOrNew(transferInformation.getDevice());
            if (diagnosticsRebootWorker != null) {
                // The reboot command is queued before the listener is added and before execute, so
                // it is first in the worker's queue.
                diagnosticsRebootWorker.addCommandToQueue(DiagnosticCommandFactory.newRebootCommand());
                // Only connectionState changes are handled: ERROR and CANCELLED end in
                // REBOOT_REQUEST_FAILURE, CLOSED in REBOOT_REQUEST_SENT, CONNECTING only updates
                // the status, and any other type just shows its name with the failure text while
                // the state stays put.
                diagnosticsRebootWorker.addPropertyChangeListener(evt -> {
                    if (evt.getPropertyName().equals("connectionState")) {
                        final ENodeDiagnosticsConnectionState connectionState = diagnosticsRebootWorker.getConnectionState();

                        switch (connectionState.getType()) {
                            case ERROR:
                                // Show message and change state to failure.
                                transferInformation.setTransferInformationState(TransferInformationState.REBOOT_REQUEST_FAILURE);
                                transferInformation.getTransferPanel().setStatus(MessageFormat.format(eNodeBundle.getString("rebootFailure_REBOOT: {0}"), connectionState));//$NON-NLS-1$
                                break;
                            case CANCELLED:
                                // Show cancelled message and change state to failure.
                                transferInformation.setTransferInformationState(TransferInformationState.REBOOT_REQUEST_FAILURE);
                                transferInformation.getTransferPanel().setStatus(eNodeBundle.getString("rebootCancelled"));//$NON-NLS-1$
                                break;
                            case CLOSED:
                                // Show message and change state to sent.
                                transferInformation.setTransferInformationState(TransferInformationState.REBOOT_REQUEST_SENT);
                                transferInformation.getTransferPanel().setStatus(eNodeBundle.getString("REBOOT MESSAGE SENT AND RECEIVED."));//$NON-NLS-1$
                                break;
                            case CONNECTING:
                                // Show connecting to IP.
                                transferInformation.getTransferPanel().setStatus(MessageFormat.format(eNodeBundle.getString("CONNECTING...{0}"), getIPAddressMessage(transferInformation)));//$NON-NLS-1$
                                break;
                            default:
                                // Put the status of the whole thing in.
                                transferInformation.getTransferPanel().setStatus(MessageFormat.format(eNodeBundle.getString("rebootFailure_REBOOT: {0}"), connectionState.getType()));//$NON-NLS-1$
                                break;
                        }
                    }
                });
                // Attaching the reboot worker cancels the row's previous worker, which by now is
                // not sending because of the check above.
                transferInformation.setSwingWorker(diagnosticsRebootWorker);

                // Force update on message
                transferInformation.getTransferPanel().setStatus(MessageFormat.format(eNodeBundle.getString("REBOOT {0}"), getIPAddressMessage(transferInformation)));//$NON-NLS-1$
                // The state is set before execute so the reboot toggle shows pressed and the check
                // above blocks a repeat request.
                transferInformation.setTransferInformationState(TransferInformationState.REBOOT_REQUEST_INITIATED);
                diagnosticsRebootWorker.execute();
                // The close command is queued after the reboot command, so the worker sends the
                // reboot first and then closes.
                diagnosticsRebootWorker.addCommandToQueue(DiagnosticCommandFactory.newRebootClose());
                // The send button stays disabled until the next refreshSendingState, which
                // re-enables it because reboot states do not count as sending.
                jButtonSendConfigurationFiles.setEnabled(false);
            }
        }
    }

    /**
     * Each row whose worker is not currently running is sent; in SFTP mode this opens the account
     * prompt once per row, one after another.
     */
    public void sendAll() {
        for (int i = 0; i < transferInformationList.size(); i++) {
            TransferInformation transferInformation = transferInformationList.get(i);

            // Example: a row whose send worker has finished (state DONE_FAILURE) is sent again,
            // while a row whose reboot worker is still STARTED is skipped.
            if ((transferInformation.getSwingWorker() == null) || (transferInformation.getSwingWorker().getState() != SwingWorker.StateValue.STARTED)) {
               
                sendToDevice(transferInformation);
            }
        }
        refreshSendingState();
    }

    /**
     * refreshSendingState runs once for each row through cancelSwingWorker.
     */
    public void cancelAll() {
        for (int i = 0; i < transferInformationList.size(); i++) {
            cancelSwingWorker(transferInformationList.get(i));
        }
    }

    /**
     * cancel(true) interrupts the worker thread, but its done() runs later on the event thread, so
     * during this refresh the row may still count as sending and the cancel button stays enabled
     * until done() refreshes again.
     */
    private void cancelSwingWorker(TransferInformation transferInformation) {
        SwingWorker task = transferInformation.getSwingWorker();
        if (task != null) {
            task.cancel(true);
        }
        refreshSendingState();
    }
    /**
     * Reads the device IP address and always answers &quot;200-OK&quot;.
     *
     * @param deviceSettings
     * @return
     */
    public static String checkModelTxtPath(ENodeDeviceSettings deviceSettings){
        deviceSettings.getFtpEthernetChannel().getIpAddress();//取得IP位址
        return "200-OK";
    }
    /**
     * FTP下載參數中的model.txt並讀取支援的協議
     *
     * @param eNodeFTP
     * @return
     */
    public static long getSupportProtocolFromDevice(ENodeFTP eNodeFTP, ENodeMain eNodeMain) {
        //下載目前設備內的model.txt
        File localDirectory = eNodeMain.geteNodeDesignerPlatformSettings().getProjectDirectory();//取得專案載入路徑
        // The device's model.txt is copied into the project directory under that name, overwriting
        // any file already there.
        File localCopy = new File(localDirectory, "model.txt");//建立下載路徑
        if (localCopy != null) {
            try (OutputStream out = Files.newOutputStream(localCopy.toPath())) {
                eNodeFTP.getRemoteFile("/home/model.txt", out);//下載ftp model.txt
            } catch (IOException ex) {
                // ignored; the local copy is read below
            }
        }

        BufferedReader br = null;
        long value = 0;
        try {
            String sCurrentLine;
            br = new BufferedReader(new FileReader(localCopy));//model.txt
            // Only the first line is read and parsed as a long. Example: a file whose first line
            // is 3 gives 3; an empty file gives 0; a line that is not a number throws
            // ENodeRuntimeException; an IOException, such as a missing file, is printed and 0 is
            // returned.
            if ((sCurrentLine = br.readLine()) != null) {//回字串
                try {
                    value = Long.parseLong(sCurrentLine);//字串轉long
                    // The reader is closed here and again in finally; closing a BufferedReader a
                    // second time has no effect.
                    br.close();
                } catch (NumberFormatException ex) {
                    throw new ENodeRuntimeException("Integer parse problem, please re-check the model.txt file.");
                }
            } else {//model.txt為空
                return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return value;
    }
    /**
     * Reads the remote address of the FTP connection and always answers 0.
     *
     * @param eNodeFTP
     * @return
     */
    public static long getSupportProtocolFromDeviceWeb(final ENodeFTP eNodeFTP) {
        eNodeFTP.getFtpClient().getRemoteAddress();//取得IP位址
        return 0;
    }
    
    private int getSupportSCMFromDeviceWeb(final ENodeFTP eNodeFTP) {
        InetAddress ipAddress = eNodeFTP.getFtpClient().getRemoteAddress();//取得IP位址
        try {
            // The host is the remote address of the open FTP control connection, so the text file
            // is fetched over HTTP from the same device.
            final URL url = new URL("http://" + ipAddress.getHostAddress() + "/modelscm.txt");
            /**
             * this method creates a new Authenticator object and requires the
             * setPasswordAuthentication method to be overridden.
             */
            java.net.Authenticator.setDefault(
                    new java.net.Authenticator() {
                        // Authenticator.setDefault replaces the authenticator for the whole JVM,
                        // and the credentials are read from the FTP login settings only when an
                        // HTTP server asks for them, so later HTTP requests in this program also
                        // get this authenticator.
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            String webUsername = eNodeFTP.getDeviceSettings().getFtpLoginInformation().getUsername();
                            String webPassword = eNodeFTP.getDeviceSettings().getFtpLoginInformation().getPassword();
                            return new PasswordAuthentication(webUsername, webPassword.toCharArray());
                        }
                    });
            url.openConnection();
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
            String inputLine, SupportSCM;
            int result = 0;
            // The first line is split on "-" and the second part parsed: a first line of model-3
            // gives 3. An empty response gives 0, an IOException gives -1, a part that is not a
            // number throws ENodeRuntimeException, and a line with no "-" throws
            // ArrayIndexOutOfBoundsException, which is not caught here.
            if ((inputLine = in.readLine()) != null) {
                SupportSCM = inputLine.split("-")[1];//取得model-0中的內容
                try {
                    result = Integer.parseInt(SupportSCM);//字串轉intValue
                } catch (NumberFormatException ex) {
                    throw new ENodeRuntimeException("Integer parse problem, please re-check the model.txt file.");
                }
            } else {
                in.close();
                return 0;
            }
            in.close();
            return result;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            return -1;
        }
        return 0;
    }

    /**
     * Rows without an FTP channel, and rows already sending, do not get a new worker; every other
     * row gets a worker that runs the upload and reports back through process and done.
     */
    private void sendToDevice(TransferInformation transferInformation) {

        final ENodeGUIFileTransferSingleDevice panel = transferInformation.getTransferPanel();
        final IENodeDeviceModule device = transferInformation.getDevice();
        final ENodeDeviceSettings deviceSettings = transferInformation.getDeviceSettings();
        
        //收集設備設定並生成CFG文件
        try {
            // The settings file is written for every call, before the SFTP prompt, the channel
            // check or the sending check, so the uploaded folder always carries a current copy; a
            // write failure is only logged and the send goes on.
            generateDeviceSettingCFG(device,deviceSettings);
        } catch (IOException ex) {
            Logger.getLogger(ENodeGUIFileTransferDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
        //sftp每次傳送時輸入帳密
        if(deviceSettings.getFtpLoginInformation().isSFTPMode()) {
            // The prompt opens on every SFTP send. Cancelling it, or leaving the username or
            // password empty, returns with the row state and toggles unchanged.
            accDialog.OpenDialog();
            if(!accDialog.isValid()){//cancel
                return;
            }//Require input
            if(accDialog.getUsername().length()==0||accDialog.getPassword().length()==0){
                return;
            }
        }
        
        validate();
        repaint();

        // With no channel the else branch detaches the row's worker, which also cancels it.
        if (deviceSettings.getFtpEthernetChannel() != null) {
            // Check that this has not started or completed already - if so we ignore. Sending is in progress.
            if (transferInformation.getTransferInformationState().isSending()) {
                return;
            }
            // Strings published by this worker are status lines; process shows only the newest of
            // each batch.
            final SwingWorker fileSender = new SwingWorker<Void, String>() {

                @Override
                protected Void doInBackground() throws ENodeRuntimeException {
                    ArrayList<ENodeErrorMessage> errorMessages = new ArrayList<>();

                    // De-associate the progress bars from tasks - this will cause them to pulsate and not be quite so annoying
                    disassociateProgressBar(panel.getjProgressBarTotal(), false, 0, null);
                    disassociateProgressBar(panel.getjProgressBarFile(), false, 0, null);

                    //===================================
                    if(deviceSettings.getFtpLoginInformation().isSFTPMode()){
                        // The credentials are read from the shared account dialog on the worker
                        // thread when this line runs, not when the prompt closed.
                        publish(eNodeBundle.getString("SENDING FILES..."));//$NON-NLS-1$  
                        Logger.getLogger(ENodeGUIFileTransferDialog.class.getName()).log(Level.INFO, "start SFTP :"+accDialog.getUsername());
                        
                        ENodeSFTP eNodeSFTP=new ENodeSFTP(deviceSettings.getFtpEthernetChannel().getIpAddress(),
                                                        deviceSettings.getFtpLoginInformation().getPort(),
                                                        accDialog.getUsername(),
                                                        accDialog.getPassword());
                            // connect returns a list of errors; a non-empty list is thrown, and
                            // done() reports it as a failure through ExecutionException.
                            errorMessages=eNodeSFTP.connect();//connect
                            //can't connect
                            if(errorMessages.size() > 0){
                                throw new ENodeRuntimeException(errorMessages);
                            }else{//connect success
                                System.out.println("path1 = " +ENode.getLocalDeviceConfigurationDirectory(device, deviceSettings).getAbsolutePath());
                                ENodeSFTP.SendFolderTask sendFileTask=eNodeSFTP.new SendFolderTask(ENode.getLocalDeviceConfigurationDirectory(device, deviceSettings).getAbsolutePath(), "/home");
                                        //目的地都是/home
                                // Other task that will progress a bit
                                disassociateProgressBar(panel.getjProgressBarFile(), true, 0, eNodeBundle.getString("CREATING DIRECTORIES..."));
                                // The total bar follows the folder task's progress while the file
                                // bar pulses with the directory text until the task ends, then is
                                // set to 100.
                                associateProgressBar(panel.getjProgressBarTotal(), sendFileTask, null);
                                
                                try {
                                    sendFileTask.execute();//啟動傳檔
                                    // get blocks this worker thread until the folder task ends; a
                                    // null result means success.
                                    ENodeErrorMessage errMsg=sendFileTask.get();
                                    if (null != errMsg) {
                                        errorMessages.add(errMsg);
                                    }
                                    disassociateProgressBar(panel.getjProgressBarFile(), false, 100, null);
                                    
                                } catch (InterruptedException ex) {
                                    sendFileTask.cancel(true);
                                    errorMessages.add(new ENodeErrorMessage(ENodeErrorMessageType.INTERRUPTED, eNodeBundle.getString("CANCELLED")));//$NON-NLS-1$
                                } catch (ExecutionException ex) {
                                    errorMessages.add(new ENodeErrorMessage("", ex.getCause()));//$NON-NLS-1$
                                }
                                // The connection is closed before the errors are thrown, so it is
                                // closed on the failure path as well as after success.
                                if (errorMessages.size() > 0) {
                                    System.out.println("send SFTP error");
                                    eNodeSFTP.close();
                                    throw new ENodeRuntimeException(errorMessages);
                                }
                                publish(eNodeBundle.getString("CLOSING CONNECTION..."));//$NON-NLS-1$
                                eNodeSFTP.close();
                            }
                                
                    }

                    //===================================
                    else if (!deviceSettings.getFtpLoginInformation().isFTPMode()) {
                        // Connect to the device
                        try (ENodeTFTP eNodeTFTP = new ENodeTFTP(deviceSettings)) {
                            // The address is used both for the HTTP file list below and, through
                            // the settings, for the TFTP connection.
                            final String ipAddress = deviceSettings.getFtpEthernetChannel().getIpAddress();
                            
                            // Get File List from device
                            publish("Get remote files...");
                            ArrayList<String> remoteExistFiles = new ArrayList<>();
                            try {
                                // Only lines starting with /Config/ are kept: a response listing
                                // /Config/a.cfg and /Other/b.txt keeps just /Config/a.cfg.
                                URL url = new URL("http://" + ipAddress + "/file_list.txt");
                                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                                httpURLConnection.setRequestMethod("GET");
                                // HttpURLConnection throws IOException from getInputStream for
                                // error responses, so a missing list is caught below and aborts
                                // the transfer before any TFTP connection is made.
                                httpURLConnection.connect();
                                try (BufferedReader rd = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()))) {
                                    String line;
                                    while ((line = rd.readLine()) != null) {
                                        System.out.println(line);
                                        if (line.startsWith("/Config/")) {
                                            remoteExistFiles.add(line);
                                        }
                                    }
                                }
                            } catch (IOException se) {
                                se.printStackTrace();
                                errorMessages.add(new ENodeErrorMessage("", se));//$NON-NLS-1$
                            }

                            if (errorMessages.size() > 0) {
                                throw new ENodeRuntimeException(errorMessages);
                            }
                            
                            // Connect to the device
                            errorMessages = eNodeTFTP.connect(1);

                            // The TFTP connection errors abort the transfer in the same way as the
                            // SFTP ones; try-with-resources closes the connection on every exit
                            // from this block.
                            if (errorMessages.size() > 0) {
                                throw new ENodeRuntimeException(errorMessages);
                            }

                            File localConfigDirectory = ENode.getLocalDeviceConfigurationDirectory(device, deviceSettings);

                            File removefile = null;
                            try {
                                // The file is created empty inside the configuration folder if it
                                // does not exist. It is handed to the send task along with the
                                // remote file list.
                                String removeFilePath = localConfigDirectory.getPath() + File.separator + "remove.txt";
                                removefile = new File(removeFilePath);
                                removefile.createNewFile();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                errorMessages.add(new ENodeErrorMessage("", ex));
                            }
                            // A failure to create remove.txt stops the transfer here, before any
                            // file is sent.
                            if (errorMessages.size() > 0) {
                                throw new ENodeRuntimeException(errorMessages);
                            }
                            
                            // Other task (sending files)
                            publish(eNodeBundle.getString("SENDING FILES..."));//$NON-NLS-1$

                            // The callback is called with the list of single-file tasks; each time
                            // it attaches the file bar to the newest task and labels it with that
                            // file's name.
                            ENodeTFTP.SendFilesTask sendFilesTask = eNodeTFTP.new SendFilesTask(remoteExistFiles, removefile, localConfigDirectory, Arrays.asList(localConfigDirectory), (List<ENodeTFTP.SendSingleRegularFileTask> taskList)
                                    -> {
                                // Get the last item in the list. The task gets reused so we can use this to get the file name.
                                ENodeTFTP.SendSingleRegularFileTask task = taskList.get(taskList.size() - 1);
                                associateProgressBar(panel.getjProgressBarFile(), task, task.getFilename());
                            });

                            // De-associate the progress bars from tasks - this will cause them to pulsate and not be quite so annoying
                            disassociateProgressBar(panel.getjProgressBarFile(), true, 0, eNodeBundle.getString("CREATING DIRECTORIES..."));
                            associateProgressBar(panel.getjProgressBarTotal(), sendFilesTask, null);

                            try {
                                sendFilesTask.execute();
                                // Here the task's result replaces the error list, which is empty
                                // at this point because every earlier error has already been
                                // thrown.
                                errorMessages = sendFilesTask.get();
                                disassociateProgressBar(panel.getjProgressBarFile(), false, 100, null);
                            } catch (InterruptedException ex) {
                                sendFilesTask.cancel(true);
                                errorMessages.add(new ENodeErrorMessage(ENodeErrorMessageType.INTERRUPTED, eNodeBundle.getString("CANCELLED")));//$NON-NLS-1$
                            } catch (ExecutionException ex) {
                                errorMessages.add(new ENodeErrorMessage("", ex.getCause()));//$NON-NLS-1$
                            }

                            if (errorMessages.size() > 0) {
                                throw new ENodeRuntimeException(errorMessages);
                            }

                            publish(eNodeBundle.getString("CLOSING CONNECTION..."));//$NON-NLS-1$
                        }

                    } else {
                        // Connect to the device
                        try (ENodeFTP eNodeFTP = new ENodeFTP(deviceSettings)) {
                            // The FTP errors below go through the same list: a connection failure
                            // is thrown at once.
                            publish(MessageFormat.format(eNodeBundle.getString("CONNECTING... IP={0}"), deviceSettings.getFtpEthernetChannel().getIpAddress()));//$NON-NLS-1$
                            errorMessages = eNodeFTP.connect();

                            if (errorMessages.size() > 0) {
                                throw new ENodeRuntimeException(errorMessages);
                            }
                            //先去判斷model.txt是否回應了200-OK
                            String sendConfigVersion = checkModelTxtPath(deviceSettings);
                            transferInformation.getDevice();
                            long SupportConfig = 0;
                            int SendWay = 0;
                            // checkModelTxtPath returns the literal "200-OK", and equal string
                            // literals are the same interned object, so this reference test holds
                            // and SendWay becomes 1.
                            if (sendConfigVersion == "200-OK") {
                                SupportConfig = ENodeGUIFileTransferDialog.getSupportProtocolFromDeviceWeb(eNodeFTP);
                                SendWay = 1;
                            } else if (sendConfigVersion == "Model List from /home") {
                                SupportConfig = ENodeGUIFileTransferDialog.getSupportProtocolFromDevice(eNodeFTP, eNodeMain);//透過model.txt值
                                SendWay = 2;
                            } else {
                                // Version not found doesn't show a dialog box
                                SupportConfig = -1;
                                String messageModelTxtNotFound = eNodeBundle.getString("ENodeGUIFileTransferDialog.Error.ModelTxt.NotFound.text");
                                Logger.getLogger(ENodeGUIFileTransferDialog.class.getName()).log(Level.SEVERE, null, messageModelTxtNotFound);
                                eNodeFTP.close();
                                throw new ENodeRuntimeException("model.txt Not Found");
                            }
                            // The base directory is used only when SendWay is neither 1 nor 2;
                            // with SendWay 1 the target is "//Config" and with 2 it is
                            // "/home/Config".
                            String remoteBaseDirectory = deviceSettings.getFtpLoginInformation().getBaseDirectory();
                            String remoteConfigDirectory = remoteBaseDirectory + "/Config";
                            if (SendWay == 1) {//網路方式
                                remoteConfigDirectory = "//Config";
                            }
                            if (SendWay == 2) {//檔案方式
                                remoteConfigDirectory = "/home/Config";
                            }
                            File localConfigDirectory = ENode.getLocalDeviceConfigurationDirectory(device, deviceSettings);

                            try {
                                eNodeFTP.getFtpClient().changeWorkingDirectory(remoteConfigDirectory);//移至Config目錄
                                // A file unavailable or not logged in reply means the Config
                                // directory could not be entered. In that case every listed entry
                                // is deleted as a file, even directories.
                                int returnCode = eNodeFTP.getFtpClient().getReplyCode();//550或530表示目錄無法使用
                                boolean failFilePath = (returnCode == FTPReply.FILE_UNAVAILABLE || returnCode == FTPReply.NOT_LOGGED_IN);

                                // Each listed entry is deleted under the full path built from
                                // remoteConfigDirectory: with SendWay 1 an entry a.cfg becomes
                                // //Config/a.cfg, and directory entries go to
                                // deleteRemoteDirectory.
                                FTPFile[] remoteFiles = eNodeFTP.getFtpClient().listFiles();
                                for (FTPFile file : remoteFiles) {
                                    String fileFullPath = remoteConfigDirectory + "/" + file.getName();
                                    if (file.isDirectory() && !failFilePath) {
                                        eNodeFTP.deleteRemoteDirectory(fileFullPath);//刪除既有目錄再重新上存
                                    } else {
                                        eNodeFTP.deleteRemoteFile(fileFullPath);
                                    }
                                }
                            } catch (IOException ex) {
                                // A listing or deletion error is recorded but not thrown yet, so
                                // the files are still sent and the row then ends as a failure.
                                errorMessages.add(new ENodeErrorMessage("", ex));//$NON-NLS-1$
                            }

                            ENodeLogger.log(Level.INFO, MessageFormat.format(eNodeBundle.getString("SENDING CONFIGURATION FILES TO {0}"), transferInformation.toString()));//$NON-NLS-1$
                            // Actually send the files.
                            publish(eNodeBundle.getString("SENDING FILES..."));//$NON-NLS-1$
                            // The task uploads the local configuration directory into
                            // remoteConfigDirectory, and the callback moves the file bar to each
                            // new single-file task as it starts.
                            ENodeFTP.SendFilesTask sendFilesTask = eNodeFTP.new SendFilesTask(localConfigDirectory, remoteConfigDirectory, Arrays.asList(localConfigDirectory), (List<ENodeFTP.SendSingleRegularFileTask> taskList)
                                    -> {
                                // Get the last item in the list. The task gets reused so we can use this to get the file name.
                                ENodeFTP.SendSingleRegularFileTask task = taskList.get(taskList.size() - 1);
                                associateProgressBar(panel.getjProgressBarFile(), task, task.getFilename());
                            });

                            // De-associate the progress bars from tasks - this will cause them to pulsate and not be quite so annoying
                            disassociateProgressBar(panel.getjProgressBarFile(), true, 0, eNodeBundle.getString("CREATING DIRECTORIES..."));
                            associateProgressBar(panel.getjProgressBarTotal(), sendFilesTask, null);

                            try {
                                sendFilesTask.execute();
                                // addAll keeps the errors recorded while clearing the remote
                                // directory, so they fail the worker together with any send
                                // errors.
                                errorMessages.addAll(sendFilesTask.get());
                                disassociateProgressBar(panel.getjProgressBarFile(), false, 100, null);
                            } catch (InterruptedException ex) {
                                sendFilesTask.cancel(true);
                                errorMessages.add(new ENodeErrorMessage(ENodeErrorMessageType.INTERRUPTED, eNodeBundle.getString("CANCELLED")));//$NON-NLS-1$
                            } catch (ExecutionException ex) {
                                errorMessages.add(new ENodeErrorMessage("", ex.getCause()));//$NON-NLS-1$
                            }
                            if (errorMessages.size() > 0) {
                                throw new ENodeRuntimeException(errorMessages);
                            }
                            publish(eNodeBundle.getString("CLOSING CONNECTION..."));//$NON-NLS-1$
                            eNodeFTP.close();
                        }
                    }
                    return null;
                }

                // Runs on the event thread; publish may merge several messages into one call, so
                // only the newest is shown.
                @Override
                protected void process(List<String> list) {
                    panel.setStatus(list.get(list.size() - 1));
                    panel.setRepaint();
                }

                // Runs on the event thread after doInBackground ends or the worker is cancelled.
                // get rethrows the outcome: CancellationException after cancel, or
                // ExecutionException wrapping the ENodeRuntimeException thrown by doInBackground,
                // whose text is appended to the failure status.
                @Override
                protected void done() {
                    try {
                        get();
                        transferInformation.setTransferInformationState(TransferInformationState.DONE_SUCCESS);
                        panel.setStatus(eNodeBundle.getString("DONE!"));//$NON-NLS-1$
                    } catch (CancellationException ex) {
                        transferInformation.setTransferInformationState(TransferInformationState.DONE_FAILURE);
                        panel.setStatus(eNodeBundle.getString("CANCELLED"));//$NON-NLS-1$
                    } catch (InterruptedException ex) {
                        transferInformation.setTransferInformationState(TransferInformationState.DONE_FAILURE);
                        panel.setStatus(eNodeBundle.getString("CANCELLED. (INTERRUPTED)"));//$NON-NLS-1$
                    } catch (ExecutionException ex) {
                        transferInformation.setTransferInformationState(TransferInformationState.DONE_FAILURE);
                        
                        panel.setStatus(eNodeBundle.getString("FAILED!") + " " + ex.getCause().toString());//$NON-NLS-1$
                    }

                    // When this was the last row still sending, this refresh is what shows the
                    // reboot prompt.
                    refreshSendingState();
                }
            };
            // Attaching the new worker cancels any previous one the row held.
            transferInformation.setSwingWorker(fileSender);
            // The state is set and the buttons refreshed before execute, so calculateIsSending
            // already counts this row and a second send request returns early.
            transferInformation.setTransferInformationState(TransferInformationState.SENDING_REGULAR);

            refreshSendingState();
            // Finally execute
            fileSender.execute();
        } else {
            transferInformation.setSwingWorker(null);
        }
    }

    /**
     * A task that has already finished is ignored. Otherwise the bar is reset to a 0 to 100 range
     * and a listener copies the task's progress, which SwingWorker keeps between 0 and 100, into
     * the bar on each property change; listeners are added each time and never removed.
     */
    private void associateProgressBar(final JProgressBar jProgressBar, final SwingWorker task, final String customText) {
        if (!task.isDone()) {
            jProgressBar.setMinimum(0);
            jProgressBar.setMaximum(100);
            jProgressBar.setValue(jProgressBar.getMinimum());
            jProgressBar.setString(customText);
            jProgressBar.setToolTipText(customText);
            jProgressBar.setIndeterminate(false);
            jProgressBar.setMaximumSize(jProgressBar.getSize());
            task.addPropertyChangeListener(pce -> {
                jProgressBar.setValue(task.getProgress());
                jProgressBar.revalidate();
                jProgressBar.repaint();
            });
        }
    }

    /**
     * Puts the bar in a fixed 0 to 100 range with the given value and text; indeterminate true
     * makes it animate instead of showing a value.
     */
    private void disassociateProgressBar(final JProgressBar jProgressBar, boolean indeterminate, int value, String text) {
        jProgressBar.setIndeterminate(indeterminate);
        jProgressBar.setMinimum(0);
        jProgressBar.setMaximum(100);
        jProgressBar.setValue(value);
        jProgressBar.setString(text);
        jProgressBar.setToolTipText(text);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jButtonSendConfigurationFiles = new javax.swing.JButton();
        jButtonCancelSending = new javax.swing.JButton();
        jButtonClose = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        jPanelMainContainer = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();

        // This close operation is replaced by DO_NOTHING_ON_CLOSE in the constructor.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(eNodeBundle.getString("ENodeGUIFileTransferDialog.title")); // NOI18N
        // Application modal: other windows of the program are blocked while the dialog is open,
        // while prompts opened from it still work.
        setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL);

        jButtonSendConfigurationFiles.setText(eNodeBundle.getString("ENodeGUIFileTransferDialog.jButtonSendConfigurationFiles.text")); // NOI18N

        jButtonCancelSending.setText(eNodeBundle.getString("ENodeGUIFileTransferDialog.jButtonCancelSending.text")); // NOI18N

        jButtonClose.setText(eNodeBundle.getString("ENodeGUIFileTransferDialog.jButtonClose.text")); // NOI18N

        jPanelMainContainer.setLayout(new java.awt.GridBagLayout());

        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        // This placeholder label is removed by initialise when it rebuilds jPanelMainContainer.
        jPanelMainContainer.add(jLabel1, gridBagConstraints);

        jScrollPane1.setViewportView(jPanelMainContainer);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The buttons are pushed to the right by a flexible gap, and the scroll pane defaults to
        // 750 wide and 435 high but may grow without limit.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButtonSendConfigurationFiles)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCancelSending)
                        .addGap(18, 18, 18)
                        .addComponent(jButtonClose))
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 750, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 435, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonSendConfigurationFiles)
                    .addComponent(jButtonCancelSending)
                    .addComponent(jButtonClose))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Rewrites CFG/DEVICE_SETTINGS.INI inside the device's local configuration directory on every
     * send, so the upload carries it. With time sync to UTC enabled the file holds the line
     * [dev_settings] followed by time_sync_utc=1, each ending in a line feed; disabled gives
     * time_sync_utc=0.
     */
    public void generateDeviceSettingCFG(IENodeDeviceModule device,ENodeDeviceSettings deviceSettings) throws IOException{
        final String filename = "DEVICE_SETTINGS.INI";
	getResourceStream(filename);
        // Decide where to save
        File configurationDirectory=ENode.getLocalDeviceConfigurationDirectory(device, deviceSettings);//取得Config路徑公用檔案
        File outDirectory = new File(configurationDirectory, "CFG");//製作CFG資料夾
        // mkdirs returns false when the folder already exists; opening the output stream below
        // fails with an IOException if the folder could not be made.
        outDirectory.mkdirs();//建立資料夾
        File outfile = new File(outDirectory, filename);//檔案名稱
        try (FileOutputStream out = new FileOutputStream(outfile)) {
            writeLineN(out,"[dev_settings]");
            String caseEnable=(deviceSettings.getTimeSyncUTC()?"1":"0");
            writeLineN(out,"time_sync_utc="+caseEnable);
            out.close();
        }
    }
    
    /**
     * A relative resource name resolves against this class's package, so CFG/ is looked up beside
     * this class; getResourceAsStream returns null when nothing is found.
     */
    private InputStream getResourceStream(String filename) {
	return getClass().getResourceAsStream("CFG/" + filename);
    }
    
/**
 * Writes the line with the platform default charset and a CR LF ending.
 */
private void writeLine(OutputStream out, String line) throws IOException {
	out.write(line.getBytes());
	out.write('\r');
	out.write('\n');
}
    
    /**
     * Same as writeLine but ends the line with a bare LF, which is what the settings file uses.
     */
    private void writeLineN(OutputStream out, String line) throws IOException {
	out.write(line.getBytes());
	out.write('\n');
}
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButtonCancelSending;
    private javax.swing.JButton jButtonClose;
    private javax.swing.JButton jButtonSendConfigurationFiles;
    private javax.swing.JLabel jLabel1;
    /**
     * Rebuilt by initialise with one panel per row and a filler label.
     */
    private javax.swing.JPanel jPanelMainContainer;
    private javax.swing.JScrollPane jScrollPane1;
    // End of variables declaration//GEN-END:variables
}
