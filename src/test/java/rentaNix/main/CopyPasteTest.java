/*
 * Drives the running program through tree popup menus to copy, cut and paste applications between
 * ports and a group onto the root, then checks the tree, point IDs, mapped references and refusal
 * messages. A paste answers the save-file chooser when one is expected and waits until the program
 * has replaced the root and closed any pane. The copy and cut rules are also called by reflection
 * on hand-built nodes outside the project, where an empty result means the move is allowed.
 */
package rentaNix.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rentaNix.main.ENodeTestSupport.*;

import enode.common.datapoint.ENodeDataPoint;
import enode.common.generic.ModulePortEnum;
import enode.common.treenode.ENodeTreeNode;
import enode.common.treenode.ENodeTreeNodeType;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;
import org.junit.jupiter.api.Test;

/** Copy, cut and paste of an application to another port and of a group onto the root, and their rules. */
class CopyPasteTest {

    @Test
    void applicationIsCopiedAndCutToOtherPortsAndGroupIsCopiedOntoRoot() throws Exception {
        start("ATOP_Superuser", "atop");
        build();
        File file = new File(HOME, "copyPaste.EDP");

        // The first application on device (1)'s ETH1 is the Modbus client built by build, holding
        // point P1.
        click(popupItem(port("(1)", "ETH1").childrenList().get(0), "Copy"));
        // Pasting onto device (2) asks for a save file here, and the written project must hold the
        // copy's point under its new ID.
        paste(port("(2)", "ETH1"), file);
        assertTrue(Files.readString(file.toPath()).contains("<ID>B,AI,100</ID>"));
        ENodeTreeNode copy = port("(2)", "ETH1").childrenList().get(0);
        assertEquals("Modbus (C) (1)", copy.getText());
        // Its point gets an ID of device (2), the B,AI,100 that DataPointMappingTest also expects
        // for a second device's first AI point.
        assertEquals("B,AI,100", ((ENodeDataPoint) copy.getENodeModule().getDataPoints().get(0)).getID());
        assertEquals(2, port("(1)", "ETH1").getChildCount());

        click(popupItem(port("(1)", "ETH1").childrenList().get(0), "Cut"));
        // No file chooser is expected this time, so only the reload is awaited.
        paste(port("(1)", "COM1"), null);
        assertEquals(List.of("Modbus (S) (1)"), childTexts(port("(1)", "ETH1")));
        ENodeTreeNode moved = port("(1)", "COM1").childrenList().get(0);
        assertEquals("Modbus (C) (1)", moved.getText());
        ENodeDataPoint point = (ENodeDataPoint) moved.getENodeModule().getDataPoints().get(0);
        assertEquals("P1", point.getName());
        // The server's reference still points at the very object that moved, so a cut within one
        // device keeps the mapping.
        assertSame(point, port("(1)", "ETH1").childrenList().get(0).getENodeModule().getDataPoints().get(0).asReference().getMappedPoint());

        click(popupItem(node(ENodeTreeNode::isGroup), "Copy"));
        paste(root(), null);
        assertEquals(List.of("G1", "G1 copy"), childTexts(root()));
        assertEquals(List.of("Stand-in Device (1)", "Stand-in Device (2)"), childTexts(root().childrenList().get(1)));
    }

    /** Paste is refused, without saving, for a duplicate protocol, an Ethernet-only protocol on serial and a full port. */
    @Test
    void pasteIsRefusedForDuplicateProtocolSerialPortKindAndFullPort() throws Exception {
        start("ATOP_Superuser", "atop");
        build();
        ENodeTreeNode eth = port("(1)", "ETH1");
        ENodeTreeNode com = port("(1)", "COM1");
        click(popupItem(eth.childrenList().get(0), "Copy"));
        // clickLater is used because the refusal opens a modal option pane, which answer then
        // closes.
        clickLater(popupItem(com, "Paste"));
        // For a copy, the refusal joins the general message and the reason with a line break.
        assertEquals(text("errmsgCouldNotPaste") + "\n" + text("errmsgTooManyCommPortChildren"), answer("ENodeGUI.ok"));

        ENodeTreeNode iec104 = addApplication(eth, "IEC 60870-5-104  (C)");
        click(popupItem(iec104, "Copy"));
        clickLater(popupItem(com, "Paste"));
        // An IEC 60870-5-104 client is refused on serial, with the reason ending in serial.
        assertEquals(text("errmsgCouldNotPaste") + "\n" + text("errmsgCopyTo") + " serial", answer("ENodeGUI.ok"));

        addApplication(com, "Modbus (S)");
        addApplication(port("(2)", "ETH1"), "Modbus (C)");
        click(popupItem(port("(2)", "ETH1").childrenList().get(0), "Cut"));
        clickLater(popupItem(com, "Paste"));
        // For a cut, the reason follows a colon instead of a line break.
        assertEquals(text("errmsgCouldNotPaste") + ":" + text("errmsgTooManyCommPortChildren"), answer("ENodeGUI.ok"));
        assertEquals(List.of("Modbus (S) (1)"), childTexts(com));
        assertEquals(List.of("Modbus (C) (1)"), childTexts(port("(2)", "ETH1")));
        // The refused pastes never saved the project, so no project file is active.
        assertNull(app.rentaNixSettings.getActiveProjectFile());
    }

    @Test
    void serverPasteOntoAnotherDeviceIsRefusedForAdminAfterQaAdminPastedOne() throws Exception {
        start("QA_admin", "qa");
        ENodeTreeNode server = addApplication(addDevice(root()).childrenList().get(0), "Modbus (S)");
        addDevice(root());
        click(popupItem(server, "Copy"));
        paste(port("(2)", "ETH1"), new File(HOME, "qaPaste.EDP"));
        assertEquals(List.of("Modbus (S) (1)"), childTexts(port("(2)", "ETH1")));

        // Logging in as another user first logs QA_admin out, discarding the project without
        // saving.
        start("admin", "admin");
        server = addApplication(addDevice(root()).childrenList().get(0), "Modbus (S)");
        addDevice(root());
        click(popupItem(server, "Copy"));
        ENodeTreeNode oldRoot = root();
        clickLater(popupItem(port("(2)", "ETH1"), "Paste"));
        chooseFile(new File(HOME, "adminPaste.EDP"));
        assertEquals(text("errmsgPasteCrossDevice"), answer("ENodeGUI.ok"));
        // The program reloads the project even after refusing, so the test waits for the new root.
        waitFor(() -> root() != oldRoot && optionPane() == null);
        assertEquals(0, port("(2)", "ETH1").getChildCount());
    }

    @Test
    void ctrlVWithNothingCopiedIsRefused() throws Exception {
        start("ATOP_Superuser", "atop");
        JTree tree = tree();
        KeyEvent ctrlV = new KeyEvent(tree, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_V, KeyEvent.CHAR_UNDEFINED);
        edt(() -> tree.setSelectionPath(new TreePath(root().getPath())));
        // Calls each key listener of the tree directly, later on the event thread, because the
        // refusal opens a modal pane.
        SwingUtilities.invokeLater(() -> Arrays.stream(tree.getKeyListeners()).forEach(listener -> listener.keyPressed(ctrlV)));
        assertEquals(text("errmsgCouldNotPaste") + "\n" + text("errmsgNothingCopied"), answer("ENodeGUI.ok"));
    }

    @Test
    void copyRulesForPortKindsAndDuplicateProtocols() throws Exception {
        start("ATOP_Superuser", "atop");
        ENodeTreeNode first = handBuiltDevice();
        ENodeTreeNode second = handBuiltDevice();
        // The first device gets an IEC 60870-5-101 client on COM1, a DNP3 client on COM2, and a
        // Modbus client and server on ETH1.
        ENodeTreeNode iec101 = handBuiltApplication(first.childrenList().get(1), "IEC 60870-5-101  (C)");
        ENodeTreeNode dnp3 = handBuiltApplication(first.childrenList().get(2), "DNP3 (C)");
        ENodeTreeNode client = handBuiltApplication(first.childrenList().get(0), "Modbus (C)");
        ENodeTreeNode server = handBuiltApplication(first.childrenList().get(0), "Modbus (S)");
        // The second device's COM1 gets a Modbus client and server, while its ETH1 and COM2 stay
        // empty.
        handBuiltApplication(second.childrenList().get(1), "Modbus (C)");
        handBuiltApplication(second.childrenList().get(1), "Modbus (S)");
        assertEquals(text("errmsgCopyTo") + " ethernet", rule("existClientAndServerForCopy", second.childrenList().get(0), iec101));
        // An empty result means allowed: DNP3 may go to Ethernet, and the Modbus client may go to
        // serial COM2.
        assertEquals("", rule("existClientAndServerForCopy", second.childrenList().get(0), dnp3));
        assertEquals("", rule("existClientAndServerForCopy", second.childrenList().get(2), client));
        // The Modbus server on COM2 and the client on ETH1 are both refused with the
        // too-many-children message while the second device holds that pair on COM1.
        assertEquals(text("errmsgTooManyCommPortChildren"), rule("existClientAndServerForCopy", second.childrenList().get(2), server));
        assertEquals(text("errmsgTooManyCommPortChildren"), rule("existClientAndServerForCopy", second.childrenList().get(0), client));
    }

    @Test
    void cutRulesForPortKindsAndDuplicateClientsMovedToEthernet() throws Exception {
        start("ATOP_Superuser", "atop");
        ENodeTreeNode device = handBuiltDevice();
        ENodeTreeNode eth = device.childrenList().get(0);
        // The device gets an IEC 60870-5-101 client on COM1 and a Modbus client and server on
        // COM2, while ETH1 starts empty.
        ENodeTreeNode iec101 = handBuiltApplication(device.childrenList().get(1), "IEC 60870-5-101  (C)");
        ENodeTreeNode serialClient = handBuiltApplication(device.childrenList().get(2), "Modbus (C)");
        ENodeTreeNode serialServer = handBuiltApplication(device.childrenList().get(2), "Modbus (S)");
        // Cutting the 101 client onto Ethernet is refused, while the serial client may go to the
        // empty ETH1.
        assertEquals(text("errmsgCutTo") + " ethernet", rule("existClientAndServerForCut", eth, iec101));
        assertEquals("", rule("existClientAndServerForCut", eth, serialClient));
        ENodeTreeNode ethClient = handBuiltApplication(eth, "Modbus (C)");
        handBuiltApplication(eth, "Modbus (S)");
        // Once ETH1 holds its own Modbus client and server, the serial client is refused there,
        // but the serial server is still allowed.
        assertEquals(text("errmsgTooManyCommPortChildren"), rule("existClientAndServerForCut", eth, serialClient));
        assertEquals("", rule("existClientAndServerForCut", eth, serialServer));
        // Cuts onto serial COM1 are allowed for both the serial client and the Ethernet client.
        assertEquals("", rule("existClientAndServerForCut", device.childrenList().get(1), serialClient));
        assertEquals("", rule("existClientAndServerForCut", device.childrenList().get(1), ethClient));
    }

    @Test
    void commandPortFollowsProtocolNameAndSwaps101And104AcrossPortKinds() throws Exception {
        start("ATOP_Superuser", "atop");
        // With true the 101 and 104 commands stay as named, and with false they swap; Modbus
        // follows its name.
        assertEquals(ModulePortEnum.MODULE_PORT_COMMAND_MODBUS_C, app.getModulePortEnumFromString("Modbus (C)", false));
        assertEquals(ModulePortEnum.MODULE_PORT_COMMAND_104_S, app.getModulePortEnumFromString("IEC 60870-5-104  (S)", true));
        assertEquals(ModulePortEnum.MODULE_PORT_COMMAND_101_S, app.getModulePortEnumFromString("IEC 60870-5-104  (S)", false));
        assertEquals(ModulePortEnum.MODULE_PORT_COMMAND_101_C, app.getModulePortEnumFromString("IEC 60870-5-101  (C)", true));
        assertEquals(ModulePortEnum.MODULE_PORT_COMMAND_104_C, app.getModulePortEnumFromString("IEC 60870-5-101  (C)", false));
        // The name must match exactly, and with a single space before the role it falls back to
        // MODULE_PORT_COMMAND_TEMP.
        assertEquals(ModulePortEnum.MODULE_PORT_COMMAND_TEMP, app.getModulePortEnumFromString("IEC 60870-5-104 (C)", true));
        // A numbered node text also falls back to TEMP, so the base name has to be passed.
        assertEquals(ModulePortEnum.MODULE_PORT_COMMAND_TEMP, app.getModulePortEnumFromString("Modbus (C) (1)", true));
    }

    /** Calls the private copy or cut rule of the running program for an application and a target port. */
    private static String rule(String name, ENodeTreeNode targetPort, ENodeTreeNode application) throws Exception {
        // The rule methods are private, take the target port first and the application second, and
        // return a message string.
        Method method = ENodeMain.class.getDeclaredMethod(name, ENodeTreeNode.class, ENodeTreeNode.class);
        method.setAccessible(true);
        return edtGet(() -> (String) method.invoke(app, targetPort, application));
    }

    /** @return a device node, outside the project, with the ports ETH1, COM1 and COM2 */
    private static ENodeTreeNode handBuiltDevice() {
        ENodeTreeNode device = new ENodeTreeNode("", null, ENodeTreeNodeType.TREENODE_DEVICE);
        // This order fixes the child indexes the rule tests use: ETH1 at 0, COM1 at 1, COM2 at 2.
        for (String name : List.of("ETH1", "COM1", "COM2")) {
            ENodeTreeNode port = new ENodeTreeNode("", null, ENodeTreeNodeType.TREENODE_COMMUNICATION_PORT);
            port.setBaseName(name);
            device.add(port);
        }
        return device;
    }

    private static ENodeTreeNode handBuiltApplication(ENodeTreeNode port, String name) {
        ENodeTreeNode application = new ENodeTreeNode("", null, ENodeTreeNodeType.TREENODE_ADH_APPLICATION);
        // The base name is the bare menu name, without the numbered suffix that popup-added nodes
        // show, as in Modbus (C) (1).
        application.setBaseName(name);
        port.add(application);
        return application;
    }

    /** Builds a group "G1" with two stand-in devices, the first holding a mapped pair on ETH1. */
    private static void build() throws Exception {
        ENodeTreeNode group = addGroup("G1");
        ENodeTreeNode first = addDevice(group);
        addDevice(group);
        addMappedPair(first);
    }

    /** Pastes at the target from its popup, choosing the save file when asked, and waits for the reload. */
    private static void paste(ENodeTreeNode target, File saveAs) throws Exception {
        ENodeTreeNode oldRoot = root();
        clickLater(popupItem(target, "Paste"));
        if (saveAs != null) {
            chooseFile(saveAs);
        }
        // Waiting for both a new root and no open pane makes sure the reload is over and no
        // message is left showing.
        waitFor(() -> root() != oldRoot && optionPane() == null);
    }

    /** @return the port of the first device with the custom name */
    private static ENodeTreeNode port(String deviceName, String portName) {
        // Matches a port whose parent is a module with that custom name, such as "(1)"; node
        // searches from the root, so the first match in tree order wins.
        return node(n -> n.getParent() != null && n.getParent().isModule() && n.getParent().getCustomName().equals(deviceName)
                && n.getBaseName().equals(portName));
    }
}
