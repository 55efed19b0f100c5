/*
 * Builds a mapped Modbus client and server pair, runs the Tools menu reports and reads the written
 * Excel sheets back with jxl, checking each row's cells. Every report run first empties the
 * reports folder, so the single file matching the report's prefix is the one just written. A
 * second test reports only the client's subtree, and checks that an empty project's detail report
 * is refused and writes nothing.
 */
package rentaNix.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static rentaNix.main.ENodeTestSupport.*;

import enode.common.datapoint.ENodeDataPoint;
import enode.common.treenode.ENodeTreeNode;
import java.io.File;
import javax.swing.tree.TreePath;
import jxl.Sheet;
import jxl.Workbook;
import org.junit.jupiter.api.Test;

/** The data point reports of the Tools menu (with and without mapping, detail report). */
class DataPointReportTest {

    private static final File REPORTS = new File(HOME, ".rentaNix/reports");

    @Test
    void reportsWithAndWithoutMappingAndDetailReportHoldThePoints() throws Exception {
        start("FAE_Superuser", "fae");
        addMappedPair(addDevice(root()));
        select(root());
        String client = node(n -> n.getBaseName().equals("Modbus (C)")).getTreeLocationStringFull();
        String server = node(n -> n.getBaseName().equals("Modbus (S)")).getTreeLocationStringFull();
        String id = ((ENodeDataPoint) node(n -> n.getBaseName().equals("Modbus (C)")).getENodeModule().getDataPoints().get(0)).getID();

        Sheet sheet = report("menuGenerateReportWithMapping", "DataPointReportWithMapping_");
        assertEquals(3, sheet.getRows());
        // The client row holds its location, name, class and ID, an empty fifth cell, and the
        // location of the server mapped to it.
        assertRow(sheet, 1, client, "P1", "AI", id, "", server);
        // The server row has no ID of its own, and its fifth cell holds the client point's ID.
        assertRow(sheet, 2, server, "P1", "AI", "", id);

        sheet = report("menuGenerateReportWithoutMapping", "DataPointReport_");
        assertEquals(3, sheet.getRows());
        assertEquals(4, sheet.getColumns());
        assertRow(sheet, 1, client, "P1", "AI", id);
        assertRow(sheet, 2, server, "P1", "AI", "");

        // This item is found by its literal text, which label uses as is when it is not a bundle
        // key.
        sheet = report("Generate Detail Data Point Report", "DetailDataPointReport_");
        assertEquals(3, sheet.getRows());
        assertRow(sheet, 1, id, "P1", "AI", client);
        // The detail report puts the ID first and, for the server, also lists the mapped ID and
        // the client's location.
        assertRow(sheet, 2, "", "P1", "AI", server, id, client);
    }

    @Test
    void subtreeReportKeepsOutsideReferencesAndEmptyDetailReportIsRefused() throws Exception {
        start("FAE_Superuser", "fae");
        addMappedPair(addDevice(root()));
        ENodeTreeNode clientNode = node(n -> n.getBaseName().equals("Modbus (C)"));
        select(clientNode);
        Sheet sheet = report("menuGenerateReportWithMapping", "DataPointReportWithMapping_");
        assertEquals(2, sheet.getRows());
        // The client row still names the server, though the server lies outside the selected
        // subtree.
        assertEquals(node(n -> n.getBaseName().equals("Modbus (S)")).getTreeLocationStringFull(), sheet.getCell(5, 1).getContents());

        newProject();
        clean();
        clickLater(menuItem("menuTools", "Generate Detail Data Point Report"));
        assertEquals("Generate Report Failed: No Data Point to Generate.", answer(text("ENodeGUI.ok")));
        // Flushes pending event-thread work before checking that no report was written.
        edt(() -> { });
        assertNull(reportFile("DetailDataPointReport_"));
    }

    private static void select(ENodeTreeNode node) throws Exception {
        edt(() -> tree().setSelectionPath(new TreePath(node.getPath())));
    }

    /** Runs the Tools menu report item and reads back the one report it wrote. */
    private static Sheet report(String item, String prefix) throws Exception {
        clean();
        clickLater(menuItem("menuTools", item));
        waitOpened(() -> reportFile(prefix) != null);
        return Workbook.getWorkbook(reportFile(prefix)).getSheet(0);
    }

    private static void clean() {
        File[] files = REPORTS.listFiles();
        // listFiles returns null when the folder does not exist yet, and that case is treated as
        // empty.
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
}
