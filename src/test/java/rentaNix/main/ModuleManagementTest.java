/*
 * Drives the Tools ▸ Module Management window. The tests check which modules it lists and that
 * disabling a module drops it from a port's add-application popup while writing its ID to
 * .rentaNix/modules/disabled.txt. They check that replacing the module JAR reloads the project
 * only when one of its modules is in the tree, and that a saved project still opens with a
 * disabled module. Each test that disables Modbus (S) re-enables it in a finally block.
 */
package rentaNix.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rentaNix.main.ENodeTestSupport.*;

import enode.common.datapoint.ENodeDataPoint;
import enode.common.treenode.ENodeTreeNode;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JTable;
import org.junit.jupiter.api.Test;
import rentaNix.GUI.ENodeGUIModuleManagementWindow;

/** Tools ▸ Module Management: the modules listed, enabling and disabling, replacing a JAR. */
class ModuleManagementTest {

    @Test
    void moduleJarIsListedAndDisabledModuleDropsFromAddMenu() throws Exception {
        start("FAE_Superuser", "fae");
        addDevice(root());
        ENodeGUIModuleManagementWindow window = openWindow();
        JTable table = find(window, JTable.class, t -> true);
        List<String> rows = new ArrayList<>();
        // Each row is reduced to columns 0, 1, 3 and 4 joined by '|', e.g. 'Modbus
        // (C)|standin.modbus.client|Application|true'. Column 2 takes no part, and the rows must
        // match in this order.
        for (int row = 0; row < table.getRowCount(); row++) {
            rows.add(table.getValueAt(row, 0) + "|" + table.getValueAt(row, 1) + "|" + table.getValueAt(row, 3) + "|" + table.getValueAt(row, 4));
        }
        assertEquals(List.of("Stand-in Device|standin.device|Device|true", "Modbus (C)|standin.modbus.client|Application|true",
                "Modbus (S)|standin.modbus.server|Application|true", "IEC 60870-5-104  (C)|standin.iec104.client|Application|true"), rows);
        click(button(window, "ENodeGUI.close"));

        ENodeTreeNode port = node(n -> n.getBaseName().equals("ETH1"));
        setEnabled("Modbus (S)", false);
        try {
            // While Modbus (S) is disabled, looking it up in the popup fails with an
            // AssertionError, whereas Modbus (C) from the same JAR is still offered.
            assertThrows(AssertionError.class, () -> popupItem(port, "addADHApplication", "Modbus (S)"));
            popupItem(port, "addADHApplication", "Modbus (C)");
            assertTrue(Files.readAllLines(new File(HOME, ".rentaNix/modules/disabled.txt").toPath()).contains("standin.modbus.server"));
        } finally {
            setEnabled("Modbus (S)", true);
        }
        addApplication(port, "Modbus (S)");
        node(n -> n.getBaseName().equals("Modbus (S)"));
    }

    @Test
    void replacingModuleJarReloadsProjectOnlyWhenItsModulesAreUsed() throws Exception {
        start("FAE_Superuser", "fae");
        // The JAR is copied under its own file name into a temporary folder, so choosing it
        // replaces the loaded JAR with identical content.
        File jar = new File(Files.createTempDirectory("jar").toFile(), "standin-modules.jar");
        Files.copy(new File("target/modules/standin-modules.jar").toPath(), jar.toPath());
        ENodeTreeNode emptyRoot = root();
        // With only an empty root in use, the replacement raises no dialog and leaves the very
        // same root object in place.
        replace(jar);
        assertNull(edtGet(ENodeTestSupport::optionPane));
        assertSame(emptyRoot, root());

        ENodeTreeNode client = addApplication(addDevice(root()).childrenList().get(0), "Modbus (C)");
        addPoint(client.getENodeModule(), "AI", "P1");
        String id = ((ENodeDataPoint) client.getENodeModule().getDataPoints().get(0)).getID();
        ENodeTreeNode usedRoot = root();
        replace(jar);
        // Now that Modbus (C) is in the tree, a dialog starting with the
        // modulesReplacedRestartENode text names standin.modbus.client, and the root is swapped
        // for a reloaded one.
        String message = answer(text("ENodeGUI.ok"));
        assertTrue(message.startsWith(text("modulesReplacedRestartENode")) && message.contains("standin.modbus.client"), message);
        waitFor(() -> root() != usedRoot);
        ENodeTreeNode reloaded = node(n -> n.getBaseName().equals("Modbus (C)"));
        // A different Class object shows the module was rebuilt from the new JAR's classes, while
        // its point keeps its ID and the reload counts as an unsaved change.
        assertNotSame(client.getENodeModule().getClass(), reloaded.getENodeModule().getClass());
        assertEquals(id, ((ENodeDataPoint) reloaded.getENodeModule().getDataPoints().get(0)).getID());
        assertTrue((Boolean) field("hasUnsavedChanges"));
    }

    @Test
    void disabledModuleStillLoadsFromSavedProject() throws Exception {
        start("FAE_Superuser", "fae");
        addApplication(addDevice(root()).childrenList().get(0), "Modbus (S)");
        File project = saveAs(new File(Files.createTempDirectory("edp").toFile(), "disabled.EDP"));
        setEnabled("Modbus (S)", false);
        try {
            newProject();
            clickLater(menuItem("menuFile", "menuLoadProject"));
            chooseFile(project);
            // The wait ends once the loaded tree holds a Modbus (S) node. No option pane may then
            // be open, so the disabled module loads without a warning.
            waitFor(() -> !root().getDescendants(n -> n.getBaseName().equals("Modbus (S)"), false).isEmpty());
            assertNull(edtGet(ENodeTestSupport::optionPane));
        } finally {
            setEnabled("Modbus (S)", true);
        }
    }

    private static ENodeGUIModuleManagementWindow openWindow() throws Exception {
        clickLater(menuItem("menuTools", "menuModuleManagement"));
        return waitWindow(ENodeGUIModuleManagementWindow.class);
    }

    /** Ticks or unticks the module's "Enabled" cell in the window and closes it. */
    private static void setEnabled(String menuName, boolean enabled) throws Exception {
        ENodeGUIModuleManagementWindow window = openWindow();
        JTable table = find(window, JTable.class, t -> true);
        edt(() -> {
            // Every row whose column 0 equals menuName is changed, with the model edited directly
            // on the event thread rather than by clicking the cell.
            for (int row = 0; row < table.getRowCount(); row++) {
                if (menuName.equals(table.getValueAt(row, 0))) {
                    table.setValueAt(enabled, row, 4);
                }
            }
        });
        click(button(window, "ENodeGUI.close"));
    }

    /** Adds the JAR through "Add or replace module JAR..." and closes the window. */
    private static void replace(File jar) throws Exception {
        ENodeGUIModuleManagementWindow window = openWindow();
        clickLater(button(window, "ENodeGUIModuleManagementWindow.addJar"));
        chooseFile(jar);
        clickLater(button(window, "ENodeGUI.close"));
        // Callers go on only once the window is no longer showing.
        waitFor(() -> !window.isShowing());
    }
}
