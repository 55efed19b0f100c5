package rentaNix.GUI;

import rentaNix.main.ENodeFTP;
import rentaNix.main.ENodeLogger;
import rentaNix.main.ENodeMain;
import rentaNix.main.ENodeModuleJARReference;
import rentaNix.main.ENodeSFTP;
import rentaNix.main.RentaNixSettings;

import enode.common.error.ENodeErrorMessage;
import enode.common.error.ENodeRuntimeException;
import enode.common.interfac.ENodeDeviceSettings;
import enode.common.interfac.ENodeDeviceSettings.FtpLoginInformation;
import enode.common.interfac.IENodeModule;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;

import tope.Device;

/**
 * Lists the project copies (*.EDP.ZIP) a device holds, over the device's transfer mode, and
 * either downloads the chosen one into the project folder ({@link #getProjectToLoad()}) or asks
 * for a new project for this device ({@link #getCreateflag()}, {@link #ipAddress},
 * {@link #getModule()}, {@link #getSupportProtocolList()}).
 * <ul>
 * <li>FTP: the files of "//Config".</li>
 * <li>SFTP: the files of "/home/Config".</li>
 * <li>TFTP: the lines of the device's http://&lt;ip&gt;/file_list.txt; the file is fetched with
 * TFTP.</li>
 * </ul>
 */
public class ENodeGUIProjectHistoryBrowser extends JDialog {

    /**
     * isProjectFile compares against the upper-cased name, so ".edp.zip" matches as well.
     */
    private static final String PROJECT_SUFFIX = ".EDP.ZIP";
    private static final String FTP_DIRECTORY = "//Config";
    private static final String SFTP_DIRECTORY = "/home/Config";
    /**
     * This timeout covers only the SSH session and channel connects and the HTTP connect and read.
     * FTP and TFTP use their own settings.
     */
    private static final int TIMEOUT_MS = 5000;

    /** The device's IP address, set when a new project is asked for. */
    public String ipAddress = null;

    private final ResourceBundle eNodeBundle = ENodeMain.getResourceBundle();

    private final ENodeMain eNodeMain;
    private final ENodeDeviceSettings deviceSettings;
    private final RentaNixSettings rentaNixSettings;
    private final DefaultListModel<RemoteProject> listModel = new DefaultListModel<>();
    private final JList<RemoteProject> jListProjects = new JList<>(listModel);

    private File projectToLoad = null;
    private boolean createflag = false;
    private IENodeModule module = null;
    /**
     * The mask stays 0 unless the device is in FTP mode and a new project is asked for.
     */
    private long supportProtocolList = 0;

    /**
     * A project copy on the device: its file name (shown) and the path to fetch it by.
     */
    private static class RemoteProject {

        private final String name;
        private final String remotePath;

        /**
         * The name is the part after the last '/'. A path without '/' is its own name, since
         * lastIndexOf gives -1 and 0 follows. For example, "/home/Config/a.EDP.ZIP" gives
         * "a.EDP.ZIP".
         */
        RemoteProject(String remotePath) {
            this.remotePath = remotePath;
            this.name = remotePath.substring(remotePath.lastIndexOf('/') + 1);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Builds the window and lists the device's project copies; a connection failure shows an
     * error and leaves the list empty.
     *
     * @param parentWindow the owner window
     * @param eNodeMain the program (its module loading manager and settings are used)
     * @param deviceSettings how to reach the device
     * @param rentaNixSettings the platform settings (the project folder receives the download)
     * @param tmpDevice a discovered device; not used
     */
    public ENodeGUIProjectHistoryBrowser(Window parentWindow, ENodeMain eNodeMain, ENodeDeviceSettings deviceSettings, RentaNixSettings rentaNixSettings, Device tmpDevice) {
        super(parentWindow, ENodeMain.getResourceBundle().getString("ENodeGUIProjectHistoryBrowser.title"));
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.eNodeMain = eNodeMain;
        this.deviceSettings = deviceSettings;
        this.rentaNixSettings = rentaNixSettings;

        // Without an Ethernet channel there is no IP address. getDeviceIpAddress would then throw,
        // so both actions are disabled and nothing is listed.
        boolean hasChannel = deviceSettings.getFtpEthernetChannel() != null;
        String address = hasChannel ? deviceSettings.getFtpEthernetChannel().getIpAddress() : eNodeBundle.getString("-- NO FTP --");
        // Pattern argument {0} is the address and {1} the transfer mode.
        JLabel jLabelDevice = new JLabel(MessageFormat.format(eNodeBundle.getString("ENodeGUIProjectHistoryBrowser.device"),
                address, deviceSettings.getFtpLoginInformation().getTransferMode()));

        jListProjects.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane scrollPane = new JScrollPane(jListProjects);
        scrollPane.setPreferredSize(new Dimension(400, 250));

        JButton jButtonLoad = new JButton(eNodeBundle.getString("ENodeGUIProjectHistoryBrowser.load"));
        JButton jButtonNewProject = new JButton(eNodeBundle.getString("ENodeGUIProjectHistoryBrowser.newProject"));
        JButton jButtonCancel = new JButton(eNodeBundle.getString("ENodeGUI.cancel"));
        jButtonLoad.addActionListener(e -> loadSelectedProject());
        jButtonNewProject.addActionListener(e -> createNewProject());
        jButtonCancel.addActionListener(e -> dispose());
        jButtonLoad.setEnabled(hasChannel);
        jButtonNewProject.setEnabled(hasChannel);

        JPanel content = ENodeGUIHelper.setPaddedContentPane(this, scrollPane);
        content.add(jLabelDevice, BorderLayout.NORTH);
        ENodeGUIHelper.finishDialog(this, parentWindow, null, jButtonLoad, jButtonNewProject, jButtonCancel);

        // Listing runs inside the constructor, before the dialog is shown. A slow device blocks
        // the caller up to the timeouts.
        if (hasChannel) {
            listProjects();
        } else {
            ENodeLogger.generateErrorMessage(this, eNodeBundle.getString("-- NO FTP --"));
        }
    }

    /**
     * @return the downloaded project file to load; null when none was chosen
     */
    public File getProjectToLoad() {
        return projectToLoad;
    }

    /**
     * @return true when a new project for this device was asked for
     */
    public boolean getCreateflag() {
        return createflag;
    }

    /**
     * @return a new uninitialised instance of the first enabled device module (for a new
     *         project); null otherwise
     */
    public IENodeModule getModule() {
        return module;
    }

    /**
     * @return the supported-protocol bit mask read from the device (FTP mode) for a new project;
     *         0 otherwise
     */
    public long getSupportProtocolList() {
        return supportProtocolList;
    }

    private String getDeviceIpAddress() {
        return deviceSettings.getFtpEthernetChannel().getIpAddress();
    }

    private static boolean isProjectFile(String name) {
        // Locale.ROOT keeps the upper-casing independent of the default locale, for example the
        // Turkish dotted and dotless i.
        return name.toUpperCase(Locale.ROOT).endsWith(PROJECT_SUFFIX);
    }

    /** Connects, or throws the connection errors. */
    private static void connect(ENodeFTP eNodeFTP) {
        // connect reports failure as a non-empty list rather than throwing. The exception turns it
        // into an error that callers can catch.
        ArrayList<ENodeErrorMessage> errorMessages = eNodeFTP.connect();
        if (!errorMessages.isEmpty()) {
            throw new ENodeRuntimeException(errorMessages);
        }
    }

    private void showError(String key, Exception ex) {
        // An ENodeRuntimeException's message carries the device errors. Other exceptions use
        // toString so the exception class is shown.
        String detail = (ex instanceof ENodeRuntimeException) ? ex.getMessage() : ex.toString();
        ENodeLogger.generateErrorMessageAndLog(this, eNodeBundle.getString(key) + "\n" + detail, Level.WARNING, ex);
    }

    /** Fills the list with the device's project copies. */
    private void listProjects() {
        ArrayList<RemoteProject> projects = new ArrayList<>();
        try {
            // Every mode other than SFTP and TFTP lists over FTP.
            switch (deviceSettings.getFtpLoginInformation().getTransferMode()) {
                case SFTP:
                    listOverSFTP(projects);
                    break;
                case TFTP:
                    listOverHTTP(projects);
                    break;
                default:
                    listOverFTP(projects);
                    break;
            }
        } catch (IOException | JSchException | SftpException | ENodeRuntimeException ex) {
            showError("ENodeGUIProjectHistoryBrowser.listFailed", ex);
            return;
        }
        for (RemoteProject project : projects) {
            listModel.addElement(project);
        }
    }

    private void listOverFTP(ArrayList<RemoteProject> projects) throws IOException {
        try (ENodeFTP eNodeFTP = new ENodeFTP(deviceSettings)) {
            connect(eNodeFTP);
            for (FTPFile file : eNodeFTP.getFtpClient().listFiles(FTP_DIRECTORY)) {
                // Some servers give names with a path, so only the last segment is kept and
                // tested.
                String name = file.getName().substring(file.getName().lastIndexOf('/') + 1);
                if (file.isFile() && isProjectFile(name)) {
                    projects.add(new RemoteProject(FTP_DIRECTORY + "/" + name));
                }
            }
        }
    }

    /** ENodeSFTP has no directory listing, so the listing uses its own JSch session. */
    private void listOverSFTP(ArrayList<RemoteProject> projects) throws JSchException, SftpException {
        FtpLoginInformation login = deviceSettings.getFtpLoginInformation();
        Session session = new JSch().getSession(login.getUsername(), getDeviceIpAddress(), login.getPort());
        session.setPassword(login.getPassword());
        session.setConfig("StrictHostKeyChecking", "no");
        // The session is connected before the try, so a failed connect needs no disconnect.
        session.connect(TIMEOUT_MS);
        try {
            ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect(TIMEOUT_MS);
            try {
                for (ChannelSftp.LsEntry entry : channel.ls(SFTP_DIRECTORY)) {
                    if (!entry.getAttrs().isDir() && isProjectFile(entry.getFilename())) {
                        projects.add(new RemoteProject(SFTP_DIRECTORY + "/" + entry.getFilename()));
                    }
                }
            } finally {
                // The channel closes before the session, and both close on error too.
                channel.disconnect();
            }
        } finally {
            session.disconnect();
        }
    }

    private void listOverHTTP(ArrayList<RemoteProject> projects) throws IOException {
        // TFTP cannot list files, so the list comes over HTTP on the default port whatever the
        // login port is. Each line is used unchanged as the TFTP path.
        HttpURLConnection connection = (HttpURLConnection) URI.create("http://" + getDeviceIpAddress() + "/file_list.txt").toURL().openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Surrounding spaces are removed. Blank lines fail the suffix test.
                line = line.trim();
                if (isProjectFile(line)) {
                    projects.add(new RemoteProject(line));
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Downloads the selected copy into the project folder and closes. */
    private void loadSelectedProject() {
        RemoteProject project = jListProjects.getSelectedValue();
        // With nothing selected the button does nothing.
        if (project == null) {
            return;
        }
        // The copy is saved under its bare file name in the project folder. The FTP and TFTP
        // branches overwrite an existing file of that name.
        File localFile = new File(rentaNixSettings.getProjectDirectory(), project.name);
        FtpLoginInformation login = deviceSettings.getFtpLoginInformation();
        try {
            switch (login.getTransferMode()) {
                case SFTP:
                    ENodeSFTP eNodeSFTP = new ENodeSFTP(getDeviceIpAddress(), login.getPort(), login.getUsername(), login.getPassword());
                    try {
                        ArrayList<ENodeErrorMessage> errorMessages = eNodeSFTP.connect();
                        if (!errorMessages.isEmpty()) {
                            throw new ENodeRuntimeException(errorMessages);
                        }
                        // SFTP fetches by directory and name, not by remotePath.
                        eNodeSFTP.downloadFile(SFTP_DIRECTORY, project.name, localFile.getPath());
                    } finally {
                        eNodeSFTP.close();
                    }
                    // a failed download leaves no file, so an empty or missing one means nothing came
                    if (localFile.length() == 0) {
                        throw new IOException(project.remotePath);
                    }
                    break;
                case TFTP:
                    TFTPClient tftpClient = new TFTPClient();
                    // open binds the local UDP socket; the finally closes it even when the
                    // transfer fails.
                    tftpClient.open();
                    try (OutputStream out = Files.newOutputStream(localFile.toPath())) {
                        // Binary mode keeps the ZIP bytes unchanged. The port comes from the login
                        // settings.
                        tftpClient.receiveFile(project.remotePath, TFTP.BINARY_MODE, out, getDeviceIpAddress(), login.getPort());
                    } finally {
                        tftpClient.close();
                    }
                    break;
                default:
                    try (ENodeFTP eNodeFTP = new ENodeFTP(deviceSettings)) {
                        connect(eNodeFTP);
                        try (OutputStream out = Files.newOutputStream(localFile.toPath())) {
                            eNodeFTP.getRemoteFile(project.remotePath, out);
                        }
                    }
                    break;
            }
        } catch (IOException | ENodeRuntimeException ex) {
            showError("ENodeGUIProjectHistoryBrowser.loadFailed", ex);
            return;
        }
        // This is set only after a successful download. On failure the dialog stays open for
        // another try.
        projectToLoad = localFile;
        dispose();
    }

    /**
     * Prepares a new project for this device: the first enabled device module and, over FTP, the
     * device's supported-protocol mask; then closes.
     */
    private void createNewProject() {
        // The first enabled reference is taken, in the order the manager returns them.
        ArrayList<ENodeModuleJARReference> deviceReferences = eNodeMain.eNodeModuleLoadingManager.getEnabledDeviceReferences();
        if (deviceReferences.isEmpty()) {
            ENodeLogger.generateErrorMessage(this, eNodeBundle.getString("ENodeGUIProjectHistoryBrowser.noDeviceModule"));
            return;
        }
        long protocols = 0;
        IENodeModule newModule;
        try {
            // The protocol mask is read only in FTP mode; other modes keep 0.
            if (deviceSettings.getFtpLoginInformation().isFTPMode()) {
                try (ENodeFTP eNodeFTP = new ENodeFTP(deviceSettings)) {
                    connect(eNodeFTP);
                    protocols = ENodeGUIFileTransferDialog.getSupportProtocolFromDevice(eNodeFTP, eNodeMain);
                }
            }
            newModule = deviceReferences.get(0).newUninitialisedInstance();
        } catch (ReflectiveOperationException | ENodeRuntimeException ex) {
            showError("ENodeGUIProjectHistoryBrowser.createFailed", ex);
            return;
        }
        // The results are set only after every step succeeded. After a failure getCreateflag stays
        // false and getModule stays null.
        supportProtocolList = protocols;
        module = newModule;
        ipAddress = getDeviceIpAddress();
        createflag = true;
        dispose();
    }
}
