/*
 * Tests the Help ▸ TestingSocket window. Generating configuration writes the device's files under
 * the local base configuration directory, and generating a report writes an .xls workbook, named
 * by the window's text field, into the data point reports directory. For a project without points,
 * the window's last label must report that the report failed.
 */
package rentaNix.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rentaNix.main.ENodeTestSupport.*;

import enode.common.generic.ENode;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import javax.swing.JLabel;
import javax.swing.JTextField;
import jxl.Workbook;
import org.junit.jupiter.api.Test;
import rentaNix.GUI.ENodeGUISocketConfig;

/** Help ▸ TestingSocket generates the configuration files and the data point report. */
class TestingSocketTest {

    @Test
    void socketWindowGeneratesConfigurationFilesAndNamedReport() throws Exception {
        start("QA_admin", "qa");
        // The device gets the mapped pair that the server file and MAPPINGS.CSV are then checked
        // for.
        addMappedPair(addDevice(root()));
        File config = new File(ENode.getLocalBaseConfigurationDirectory(), "Device_A/Config");
        File server = new File(config, "standin.modbus.server_1.cfg");
        // Deleting the server file first means the poll can only succeed on this run's output.
        server.delete();
        ENodeGUISocketConfig window = openSocketWindow();
        click(button(window, "ENodeGUISocketConfig.generateConfiguration"));
        // Generation finishes in the background, and the file can exist before its mapping line is
        // written, so both conditions are polled.
        waitFor(() -> server.isFile() && Files.readString(server.toPath()).contains("mapping=A,"));
        List<String> names = List.of(config.list());
        assertTrue(names.containsAll(List.of("device.cfg", "DatabaseHash", "standin.modbus.client_1.cfg")), names.toString());
        assertTrue(names.stream().anyMatch(n -> n.matches("CurrentProject_\\d{8}_\\d{6}\\.EDP\\.ZIP")), names.toString());
        assertTrue(Files.readString(new File(config, "CFG/DATAPOINTS.CSV").toPath()).contains("P1"));
        assertFalse(Files.readString(new File(config, "CFG/MAPPINGS.CSV").toPath()).isBlank());

        edt(() -> find(window, JTextField.class, f -> true).setText("socketReport"));
        click(button(window, "ENodeGUISocketConfig.generateReport"));
        assertEquals(text("ENodeGUISocketConfig.reportSucceeded"), statusOf(window));
        File report = new File(app.rentaNixSettings.getDataPointReportsDirectory(), "socketReport.xls");
        // close sits in finally so that the workbook is released even when the lookup fails.
        Workbook workbook = Workbook.getWorkbook(report);
        try {
            // jxl's findCell returns null when no cell holds the text.
            assertNotNull(workbook.getSheet(0).findCell("P1"));
        } finally {
            workbook.close();
        }
        click(button(window, "ENodeGUI.close"));
        assertFalse(window.isShowing());
    }

    @Test
    void reportOfProjectWithoutPointsShowsFailure() throws Exception {
        start("QA_admin", "qa");
        ENodeGUISocketConfig window = openSocketWindow();
        click(button(window, "ENodeGUISocketConfig.generateReport"));
        assertEquals(text("ENodeGUISocketConfig.reportFailed"), statusOf(window));
        click(button(window, "ENodeGUI.close"));
    }

    private static ENodeGUISocketConfig openSocketWindow() throws Exception {
        clickLater(menuItem("menuHelp", "TestingSocket"));
        return waitWindow(ENodeGUISocketConfig.class);
    }

    /** @return the text of the window's status line (its last label) */
    private static String statusOf(ENodeGUISocketConfig window) throws Exception {
        return edtGet(() -> {
            List<JLabel> labels = findAll(window, JLabel.class);
            return labels.get(labels.size() - 1).getText();
        });
    }
}
