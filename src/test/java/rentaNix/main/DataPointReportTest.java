package rentaNix.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rentaNix.main.ENodeTestSupport.*;

import enode.common.datapoint.ENodeDataPoint;
import enode.common.treenode.ENodeTreeNode;
import java.io.File;
import java.util.concurrent.Callable;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;
import jxl.Sheet;
import jxl.Workbook;
import org.junit.jupiter.api.Test;
import rentaNix.GUI.ENodeGUIDataPointAddReferences;

/** The data point reports of the Tools menu (with and without mapping, detail report). */
class DataPointReportTest {

    private static final File REPORTS = new File(HOME, ".rentaNix/reports");

    @Test
    void reportsWithAndWithoutMappingAndDetailReportHoldThePoints() throws Exception {
        start("FAE_Superuser", "fae");
        buildMappedPoint();
        select(root());
        String client = node(n -> n.getBaseName().equals("Modbus (C)")).getTreeLocationStringFull();
        String server = node(n -> n.getBaseName().equals("Modbus (S)")).getTreeLocationStringFull();
        String id = ((ENodeDataPoint) node(n -> n.getBaseName().equals("Modbus (C)")).getENodeModule().getDataPoints().get(0)).getID();

        Sheet sheet = report("menuGenerateReportWithMapping", "DataPointReportWithMapping_");
        assertEquals(3, sheet.getRows());
        assertRow(sheet, 1, client, "P1", "AI", id, "", server);
        assertRow(sheet, 2, server, "P1", "AI", "", id);

        sheet = report("menuGenerateReportWithoutMapping", "DataPointReport_");
        assertEquals(3, sheet.getRows());
        assertEquals(4, sheet.getColumns());
        assertRow(sheet, 1, client, "P1", "AI", id);
        assertRow(sheet, 2, server, "P1", "AI", "");

        sheet = report("Generate Detail Data Point Report", "DetailDataPointReport_");
        assertEquals(3, sheet.getRows());
        assertRow(sheet, 1, id, "P1", "AI", client);
        assertRow(sheet, 2, "", "P1", "AI", server, id, client);
    }

    @Test
    void subtreeReportKeepsOutsideReferencesAndEmptyDetailReportWarns() throws Exception {
        start("FAE_Superuser", "fae");
        buildMappedPoint();
        ENodeTreeNode clientNode = node(n -> n.getBaseName().equals("Modbus (C)"));
        select(clientNode);
        Sheet sheet = report("menuGenerateReportWithMapping", "DataPointReportWithMapping_");
        assertEquals(2, sheet.getRows());
        assertEquals(node(n -> n.getBaseName().equals("Modbus (S)")).getTreeLocationStringFull(), sheet.getCell(5, 1).getContents());

        newProject();
        clean();
        clickLater(menuItem("menuTools", "Generate Detail Data Point Report"));
        assertEquals("Generate Report Failed: No Data Point to Generate.", answer(text("ENodeGUI.ok")));
        waitFor(() -> optionPane() != null || reportFile("DetailDataPointReport_") != null);
        if (edtGet(() -> optionPane() != null)) {
            answer(text("ENodeGUI.ok"));
        }
        assertEquals(1, Workbook.getWorkbook(reportFile("DetailDataPointReport_")).getSheet(0).getRows());
    }

    /** Adds through the popup menus and panels a device whose Modbus client holds P1 and whose Modbus server maps it. */
    private static void buildMappedPoint() throws Exception {
        click(popupItem(root(), "addDevice", "Stand-in Device"));
        ENodeTreeNode port = node(n -> n.getBaseName().equals("ETH1"));
        click(popupItem(port, "addADHApplication", "Modbus (C)"));
        click(popupItem(port, "addADHApplication", "Modbus (S)"));
        JPanel client = node(n -> n.getBaseName().equals("Modbus (C)")).getENodeModule().getPanel();
        edt(() -> find(client, JTextField.class, f -> true).setText("P1"));
        click(button(client, "Add point"));
        clickLater(button(node(n -> n.getBaseName().equals("Modbus (S)")).getENodeModule().getPanel(), "Map points..."));
        ENodeGUIDataPointAddReferences mapWindow = waitWindow(ENodeGUIDataPointAddReferences.class);
        edt(() -> find(mapWindow, JList.class, l -> true).setSelectionInterval(0, 0));
        click(button(mapWindow, "ENodeGUI.ok"));
        waitFor(() -> !node(n -> n.getBaseName().equals("Modbus (S)")).getENodeModule().getDataPoints().isEmpty());
    }

    private static void select(ENodeTreeNode node) throws Exception {
        edt(() -> tree().setSelectionPath(new TreePath(node.getPath())));
    }

    /** Runs the Tools menu report item and reads back the one report it wrote. */
    private static Sheet report(String item, String prefix) throws Exception {
        clean();
        clickOpening(menuItem("menuTools", item), () -> reportFile(prefix) != null);
        return Workbook.getWorkbook(reportFile(prefix)).getSheet(0);
    }

    private static void clean() {
        File[] files = REPORTS.listFiles();
        for (File file : files == null ? new File[0] : files) {
            file.delete();
        }
    }

    private static File reportFile(String prefix) {
        File[] files = REPORTS.listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".xls"));
        return files == null || files.length == 0 ? null : files[0];
    }

    private static void assertRow(Sheet sheet, int row, String... cells) {
        for (int column = 0; column < cells.length; column++) {
            assertEquals(cells[column], sheet.getCell(column, row).getContents(), "column " + column);
        }
    }

    /** Clicks an item that writes a file and opens it; answers the error shown when the desktop cannot open it. */
    private static void clickOpening(JMenuItem item, Callable<Boolean> written) throws Exception {
        clickLater(item);
        waitFor(() -> optionPane() != null || written.call());
        if (edtGet(() -> optionPane() != null)) {
            assertTrue(answer(text("ENodeGUI.ok")).startsWith(text("errmsgCouldNotOpenFile")));
        }
        assertTrue(written.call());
    }
}
