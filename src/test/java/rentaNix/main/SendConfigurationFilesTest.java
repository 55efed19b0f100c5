/*
 * Drives File ▸ Send Configuration Files through the Swing GUI and then inspects the files that
 * land in a subfolder of DEVICE's folder. Each test empties that subfolder, builds a project whose
 * device has a Modbus client point and a BACnet CSV, opens the transfer dialog through the File
 * menu and version window, presses the row's send or reboot button, and answers the option panes
 * that follow. The helpers share ENodeTestSupport's statics (HOME, DEVICE, app) and this class's
 * saves counter. The row's state and status label are read by reflection on fields that the dialog
 * and its row panel declare.
 */
package rentaNix.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rentaNix.main.ENodeTestSupport.*;

import enode.common.comport.ENodeBACNetCSV;
import enode.common.generic.ENode;
import enode.common.generic.ENodeHelper;
import enode.common.interfac.ENodeDeviceSettings;
import enode.common.interfac.ENodeDeviceSettings.FtpLoginInformation.TransferMode;
import enode.common.treenode.ENodeTreeNode;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import rentaNix.GUI.ENodeGUIAddVersion;
import rentaNix.GUI.ENodeGUIDeviceSettings;
import rentaNix.GUI.ENodeGUIFileTransferDialog;
import rentaNix.GUI.ENodeGUIFileTransferSingleDevice;

/** File ▸ Send Configuration Files sends the generated folders to the device and reboots it. */
class SendConfigurationFilesTest {

    /**
     * Counts the send dialogs opened across all tests in the class and is incremented before each
     * use, so every save picks a send<n>.EDP name in HOME that has not been used in this run.
     */
    private static int saves;

    /**
     * JUnit runs this after each test, including failed ones, so windows that a test leaves open
     * are dealt with before the next test starts.
     */
    @AfterEach
    void closeLeftoverDialogs() throws Exception {
        closeDialogs();
    }

    @Test
    void ftpSendReplacesDeviceConfigAndRestartPromptRebootsOverDiagnostics() throws Exception {
        File config = clearedDeviceFolder("Config");
        // The stale file shows that the send replaces the device's Config folder rather than
        // merging into it; the assertFalse after the transfer checks that it is gone.
        Files.writeString(new File(config, "stale.txt").toPath(), "old");
        buildProjectWithCsv();
        ENodeGUIFileTransferDialog dialog = openTransferDialog("2.5");
        // No transfer setting is changed in this test, so the send runs with the device's default
        // mode; the restart question appears only once the transfer has finished.
        click(button(dialog, "ENodeGUIFileTransferSingleDevice.sendFiles"));
        // answer presses Yes in the option pane and returns its message, which must start with the
        // restart question and name the device.
        String prompt = answer(UIManager.getString("OptionPane.yesButtonText"));
        assertTrue(prompt.startsWith(text("TRANSFERS COMPLETED. RESTART DEVICES?")), prompt);
        assertTrue(prompt.contains("Stand-in Device"), prompt);
        // The reboot runs in the background, so the test polls until the first row reaches
        // REBOOT_REQUEST_SENT before it reads the status label.
        waitFor(() -> "REBOOT_REQUEST_SENT".equals(rowState(dialog)));
        assertEquals(text("REBOOT MESSAGE SENT AND RECEIVED."), status(dialog));

        assertFalse(new File(config, "stale.txt").exists());
        assertDeviceFolderHoldsConfiguration(config, "2.5");
    }

    @Test
    void tftpSendDeletesListedRemoteFilesAndUploadsConfig() throws Exception {
        File config = clearedDeviceFolder("Config");
        Files.writeString(new File(config, "stale.txt").toPath(), "old");
        buildProjectWithCsv();
        // read reaches the settings window's jComboBoxTransferMode field, and the OK press in
        // setDeviceSettings commits the choice.
        setDeviceSettings(settings -> ((JComboBox<?>) read(settings, "jComboBoxTransferMode")).setSelectedItem(TransferMode.TFTP));
        ENodeGUIFileTransferDialog dialog = openTransferDialog("3.0");
        click(button(dialog, "ENodeGUIFileTransferSingleDevice.sendFiles"));
        // Answering No to the restart question sends no reboot, so the row is expected to rest at
        // DONE_SUCCESS and is checked directly.
        String prompt = answer(UIManager.getString("OptionPane.noButtonText"));
        assertTrue(prompt.startsWith(text("TRANSFERS COMPLETED. RESTART DEVICES?")), prompt);
        assertEquals("DONE_SUCCESS", rowState(dialog));
        assertEquals(text("DONE!"), status(dialog));

        assertFalse(new File(config, "stale.txt").exists());
        assertDeviceFolderHoldsConfiguration(config, "3.0");
    }

    @Test
    void sftpAsksForAccountUploadsToHomeConfigAndRebootsWithCommandFile() throws Exception {
        // With SFTP the upload goes under home/Config of the device folder, and the reboot is
        // requested by writing home/Command/command.reboot.
        File config = clearedDeviceFolder("home/Config");
        File reboot = new File(DEVICE.getFolder(), "home/Command/command.reboot");
        // Deleting the command file first means the later isFile check can only pass if this run
        // created it.
        reboot.delete();
        buildProjectWithCsv();
        setDeviceSettings(settings -> ((JComboBox<?>) read(settings, "jComboBoxTransferMode")).setSelectedItem(TransferMode.SFTP));
        ENodeGUIFileTransferDialog dialog = openTransferDialog("4.1");
        // clickLater is used because the send now waits on a modal login pane that the following
        // steps fill in and close.
        clickLater(button(dialog, "ENodeGUIFileTransferSingleDevice.sendFiles"));
        waitFor(() -> optionPane() != null);
        edt(() -> {
            JOptionPane pane = optionPane();
            // The JPasswordField is excluded here because it is itself a JTextField; the remaining
            // text field takes the user name.
            find(pane, JTextField.class, f -> !(f instanceof JPasswordField)).setText("admin");
            find(pane, JPasswordField.class, f -> true).setText("admin");
        });
        answer(UIManager.getString("OptionPane.okButtonText"));
        String prompt = answer(UIManager.getString("OptionPane.yesButtonText"));
        assertTrue(prompt.startsWith(text("TRANSFERS COMPLETED. RESTART DEVICES?")), prompt);
        // After Yes, the SFTP path confirms the reboot in its own message pane, which must be
        // dismissed with OK before the file is checked.
        assertEquals("reboot File send complete", answer(UIManager.getString("OptionPane.okButtonText")));
        assertTrue(reboot.isFile());

        assertDeviceFolderHoldsConfiguration(config, "4.1");
    }

    @Test
    void sftpFilesTaskUploadsIntoExistingFoldersAndAFailedDownloadLeavesNoFile() throws Exception {
        // This test uses ENodeSFTP directly, without the GUI: it uploads a local tree holding one
        // file and a CFG subfolder, then downloads one file back.
        File config = clearedDeviceFolder("Config");
        File local = new File(HOME, "sftpFiles");
        new File(local, "CFG").mkdirs();
        Files.writeString(new File(local, "device.cfg").toPath(), "cfg");
        Files.writeString(new File(local, "CFG/PROJECT.INI").toPath(), "ini");
        File copy = new File(HOME, "sftpFiles.copy");
        // Try-with-resources closes the SFTP session even when an assertion fails.
        try (ENodeSFTP sftp = new ENodeSFTP("127.0.0.1", 22, "admin", "admin")) {
            // An empty result from connect is taken as a successful login.
            assertTrue(sftp.connect().isEmpty());
            // SendFilesTask is an inner class, so it is created through sftp.new. The callback
            // does nothing, and run executes the upload on this thread before get reads its
            // result, whose emptiness is the success condition.
            ENodeSFTP.SendFilesTask task = sftp.new SendFilesTask(new ArrayList<>(), local, List.of(local), tasks -> { });
            task.run();
            assertTrue(task.get().isEmpty(), task.get().toString());
            // Files at the local folder's root land directly in Config, and the CFG subfolder
            // keeps its structure.
            assertEquals("cfg", Files.readString(new File(config, "device.cfg").toPath()));
            assertEquals("ini", Files.readString(new File(config, "CFG/PROJECT.INI").toPath()));

            // On success, downloadFile returns a File for the target path it was given.
            assertEquals(copy, sftp.downloadFile("/Config", "device.cfg", copy.getPath()));
            assertEquals("cfg", Files.readString(copy.toPath()));
            // The same target path is reused, so the assertFalse shows that a failed download
            // returns null and removes the file at that path, even the one the previous call just
            // wrote.
            assertNull(sftp.downloadFile("/Config", "missing.cfg", copy.getPath()));
            assertFalse(copy.exists());
        }
    }

    @Test
    void eachDeviceGetsTheBacnetIniOfItsOwnCsvPort() throws Exception {
        // Two devices each get their own CSV. The dialog is closed without sending, and the test
        // then checks each device's generated BACnet.ini.
        start("admin", "admin");
        ENodeTreeNode north = addDevice(root());
        ENodeTreeNode south = addDevice(root());
        setCsv(north, "north.csv", "AI,1,North\n");
        setCsv(south, "south.csv", "BO,2,South\n");
        ENodeGUIFileTransferDialog dialog = openTransferDialog("1.0");
        click(button(dialog, "ENodeGUIFileTransferDialog.jButtonClose.text"));
        // Each ini holds a csv= line with that device's file name, followed by one point= line per
        // CSV row; no lines from the other device appear.
        assertEquals(List.of("csv=north.csv", "point=AI,1,North"), generatedIni(north));
        assertEquals(List.of("csv=south.csv", "point=BO,2,South"), generatedIni(south));
    }

    @Test
    void bacnetPortWithoutCsvStopsBeforeTheTransferDialog() throws Exception {
        start("admin", "admin");
        // No CSV is chosen for the new device's BACNETCSV port, so after the version window an
        // error pane appears instead of the transfer dialog.
        addDevice(root());
        clickLater(menuItem("menuFile", "menuSendConfigurationFiles"));
        chooseFile(new File(HOME, "send" + (++saves) + ".EDP"));
        click(button(waitWindow(ENodeGUIAddVersion.class), "ENodeGUI.ok"));
        String error = answer(text("ENodeGUI.ok"));
        assertTrue(error.contains("No BACNet CSV File!"), error);
        // Window.getWindows can also return windows that are no longer visible, so isShowing is
        // checked as well.
        assertFalse(edtGet(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof ENodeGUIFileTransferDialog && w.isShowing())));
    }

    @Test
    void deviceWithoutFtpChannelShowsNoFtpAndNeitherSendsNorReboots() throws Exception {
        File config = clearedDeviceFolder("Config");
        buildProjectWithCsv();
        // Clearing the FTP channel checkbox puts the row into the NO FTP state, in which the
        // dialog-wide send button and the row's send and reboot buttons must do nothing.
        setDeviceSettings(settings -> ((JCheckBox) read(settings, "jCheckBoxFtpChannel")).setSelected(false));
        ENodeGUIFileTransferDialog dialog = openTransferDialog("5");
        assertEquals(text("-- NO FTP --"), status(dialog));
        click(button(dialog, "ENodeGUIFileTransferDialog.jButtonSendConfigurationFiles.text"));
        click(button(dialog, "ENodeGUIFileTransferSingleDevice.sendFiles"));
        click(button(dialog, "ENodeGUIFileTransferSingleDevice.reboot"));
        // Together, the missing pane, the untouched PENDING state, the unselected toggle buttons
        // and the empty folder show that none of the three clicks started anything.
        assertNull(optionPane());
        assertEquals("PENDING", rowState(dialog));
        assertFalse(button(dialog, "ENodeGUIFileTransferSingleDevice.sendFiles").isSelected());
        assertFalse(button(dialog, "ENodeGUIFileTransferSingleDevice.reboot").isSelected());
        assertEquals(0, config.list().length);
        // Close must still work in this state.
        click(button(dialog, "ENodeGUIFileTransferDialog.jButtonClose.text"));
        assertFalse(dialog.isShowing());
    }

    @Test
    void unreachableDeviceFailsSendWithoutRestartPromptAndFailsReboot() throws Exception {
        File config = clearedDeviceFolder("Config");
        buildProjectWithCsv();
        // No device answers at 127.0.0.2. Before any send, the status line shows the configured
        // address.
        setDeviceSettings(settings -> ((JTextField) read(settings, "jTextFieldIpAddress")).setText("127.0.0.2"));
        ENodeGUIFileTransferDialog dialog = openTransferDialog("6");
        assertEquals(MessageFormat.format(text("IP ADDRESS: {0}"), "127.0.0.2"), status(dialog));
        click(button(dialog, "ENodeGUIFileTransferSingleDevice.sendFiles"));
        waitFor(() -> "DONE_FAILURE".equals(rowState(dialog)));
        assertTrue(status(dialog).startsWith(text("FAILED!")), status(dialog));
        assertTrue(status(dialog).contains(text("FAILED TO CONNECT.")), status(dialog));
        // A failed send must not ask to restart, and nothing is written to Config.
        assertNull(optionPane());
        assertEquals(0, config.list().length);

        // Reboot can still be pressed on its own; it fails with a status that starts with the
        // rebootFailure_REBOOT text formatted with an empty argument.
        click(button(dialog, "ENodeGUIFileTransferSingleDevice.reboot"));
        waitFor(() -> "REBOOT_REQUEST_FAILURE".equals(rowState(dialog)));
        assertTrue(status(dialog).startsWith(MessageFormat.format(text("rebootFailure_REBOOT: {0}"), "")), status(dialog));
    }

    /**
     * Starts a new project as admin with a stand-in device holding a Modbus client with the point
     * "P1", and gives the device's BACNETCSV port a CSV file through its panel.
     */
    private static void buildProjectWithCsv() throws Exception {
        start("admin", "admin");
        // The Modbus client is added under the device's first child, which makes the client's
        // grandparent the device that is then handed to setCsv.
        ENodeTreeNode client = addApplication(addDevice(root()).childrenList().get(0), "Modbus (C)");
        addPoint(client.getENodeModule(), "AI", "P1");
        // The blank middle line must be skipped, because the expected ini later holds only two
        // point lines.
        setCsv(client.getParent().getParent(), "points.csv", "AI,1,Temperature\n\nBO,2,Fan\n");
    }

    /** Writes the CSV file and chooses it in the panel of the device's BACNETCSV port. */
    private static void setCsv(ENodeTreeNode device, String name, String points) throws Exception {
        File csv = new File(HOME, name);
        Files.writeString(csv.toPath(), points);
        // The first descendant whose base name is BACNETCSV is used; orElseThrow fails the test if
        // the device has none.
        ENodeBACNetCSV port = (ENodeBACNetCSV) device.getDescendants(n -> n.getBaseName().equals("BACNETCSV"), false).stream()
                .findFirst().orElseThrow().getENodeCommunicationPort();
        // clickLater is used because browse opens a modal file chooser that chooseFile answers.
        clickLater(button(port.getDefaultPanel(), "browse"));
        chooseFile(csv);
        // The port's path is set after the chooser closes, so the test polls until it matches the
        // absolute path of the CSV.
        waitFor(() -> port.getCsv_path().equals(csv.getAbsolutePath()));
    }

    /** @return the lines of the BACnet.ini generated into the device's configuration folder */
    private static List<String> generatedIni(ENodeTreeNode device) throws Exception {
        // The device settings come from the app's eNodeModuleSettingsManager field, so the same
        // local configuration directory that the generator wrote to can be computed.
        ENodeDeviceSettings settings = ((ENodeModuleSettingsManager) field("eNodeModuleSettingsManager")).getDeviceSettings(device.getENodeModule());
        return Files.readAllLines(new File(ENode.getLocalDeviceConfigurationDirectory(device.getENodeModule(), settings), "BACnet.ini").toPath());
    }

    /** Sends from the File menu and returns the transfer dialog. */
    private static ENodeGUIFileTransferDialog openTransferDialog(String version) throws Exception {
        clickLater(menuItem("menuFile", "menuSendConfigurationFiles"));
        // The project is saved to a fresh .EDP file before the version window opens.
        chooseFile(new File(HOME, "send" + (++saves) + ".EDP"));
        ENodeGUIAddVersion versionWindow = waitWindow(ENodeGUIAddVersion.class);
        // The version typed here is the one later found in CFG/PROJECT.INI.
        edt(() -> find(versionWindow, JTextField.class, f -> true).setText(version));
        click(button(versionWindow, "ENodeGUI.ok"));
        return waitWindow(ENodeGUIFileTransferDialog.class);
    }

    /**
     * Unlike Runnable or Consumer, this lets a settings change throw the checked exceptions that
     * read declares.
     */
    private interface SettingsChange {
        void apply(ENodeGUIDeviceSettings settings) throws Exception;
    }

    /** Changes the device's settings in its "Device settings" window (popup menu) and presses OK. */
    private static void setDeviceSettings(SettingsChange change) throws Exception {
        // Each test that calls this helper has added one device, whose module node receives the
        // popup click.
        ENodeTreeNode device = node(ENodeTreeNode::isModule);
        clickLater(popupItem(device, "deviceSettings"));
        ENodeGUIDeviceSettings window = waitWindow(ENodeGUIDeviceSettings.class);
        edt(() -> change.apply(window));
        click(button(window, "ENodeGUI.ok"));
        // The window closing shows that OK accepted the change.
        assertFalse(window.isShowing());
    }

    /** @return the device folder's subfolder, emptied */
    private static File clearedDeviceFolder(String path) throws Exception {
        File folder = new File(DEVICE.getFolder(), path);
        ENodeHelper.deleteDirectory(folder.toPath(), false);
        // Recreating the folder after the delete hands callers a folder that exists and is empty.
        folder.mkdirs();
        return folder;
    }

    private static void assertDeviceFolderHoldsConfiguration(File config, String version) throws Exception {
        List<String> names = List.of(config.list());
        assertTrue(names.contains("device.cfg") && names.contains("DatabaseHash") && names.contains("BACnet.ini"), names.toString());
        // The project archive name has digit groups of 8 and 6, so it is matched by pattern rather
        // than by exact name.
        assertTrue(names.stream().anyMatch(n -> n.matches("CurrentProject_\\d{8}_\\d{6}\\.EDP\\.ZIP")), names.toString());
        assertFalse(Files.readString(new File(config, "DatabaseHash").toPath()).isBlank());
        // Only the two non-blank rows of points.csv become point lines.
        assertEquals(List.of("csv=points.csv", "point=AI,1,Temperature", "point=BO,2,Fan"),
                Files.readAllLines(new File(config, "BACnet.ini").toPath()));
        assertTrue(Files.readString(new File(config, "CFG/PROJECT.INI").toPath()).contains(version));
        assertTrue(Files.readString(new File(config, "CFG/DATAPOINTS.CSV").toPath()).contains("P1"));
        assertTrue(Files.readString(new File(config, "device.cfg").toPath()).contains("Modbus (C)"));
    }

    /** @return the state name of the dialog's first row */
    private static String rowState(ENodeGUIFileTransferDialog dialog) throws Exception {
        // Each test that reads rows builds a single device, so its row is the first entry of
        // transferInformationList.
        Object row = ((List<?>) read(dialog, "transferInformationList")).get(0);
        return String.valueOf(read(row, "transferInformationState"));
    }

    /** @return the status line of the dialog's first row */
    private static String status(ENodeGUIFileTransferDialog dialog) throws Exception {
        // The label is read on the event dispatch thread; find locates the single-device panel
        // that holds jLabelStatus.
        return edtGet(() -> ((JLabel) read(find(dialog, ENodeGUIFileTransferSingleDevice.class, p -> true), "jLabelStatus")).getText());
    }

    /** @return the value of the object's named field (declared by its class) */
    private static Object read(Object object, String name) throws Exception {
        // getDeclaredField sees only fields declared by the object's own class, not inherited
        // ones, and throws NoSuchFieldException for any other name.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
