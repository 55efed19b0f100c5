package rentaNix.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rentaNix.main.ENodeTestSupport.*;

import enode.common.datapoint.ENodeDataPoint;
import enode.common.generic.ModulePortEnum;
import enode.common.interfac.IENodeModule;
import enode.common.treenode.ENodeTreeNode;
import enode.common.treenode.ENodeTreeNodeType;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import org.junit.jupiter.api.Test;
import rentaNix.GUI.ENodeGUIDataPointAddReferences;
import rentaNix.GUI.treegroup.ENodeGUITreeGroupSelectStyleSheet;

/** Job 4: copy, cut and paste of an application to another port and of a group onto the root, and their rules. */
class CopyPasteTest {

    @Test
    void applicationIsCopiedAndCutToOtherPortsAndGroupIsCopiedOntoRoot() throws Exception {
        fresh();
        build();
        File file = new File(HOME, "copyPaste.EDP");

        click(popupItem(port("(1)", "ETH1").childrenList().get(0), "Copy"));
        paste(port("(2)", "ETH1"), file);
        assertTrue(Files.readString(file.toPath()).contains("<ID>B,AI,100</ID>"));
        ENodeTreeNode copy = port("(2)", "ETH1").childrenList().get(0);
        assertEquals("Modbus (C) (1)", copy.getText());
        assertEquals("B,AI,100", ((ENodeDataPoint) copy.getENodeModule().getDataPoints().get(0)).getID());
        assertEquals(2, port("(1)", "ETH1").getChildCount());

        click(popupItem(port("(1)", "ETH1").childrenList().get(0), "Cut"));
        paste(port("(1)", "COM1"), null);
        assertEquals(List.of("Modbus (S) (1)"), texts(port("(1)", "ETH1")));
        ENodeTreeNode moved = port("(1)", "COM1").childrenList().get(0);
        assertEquals("Modbus (C) (1)", moved.getText());
        ENodeDataPoint point = (ENodeDataPoint) moved.getENodeModule().getDataPoints().get(0);
        assertEquals("P1", point.getName());
        assertSame(point, port("(1)", "ETH1").childrenList().get(0).getENodeModule().getDataPoints().get(0).asReference().getMappedPoint());

        click(popupItem(node(ENodeTreeNode::isGroup), "Copy"));
        paste(root(), null);
        assertEquals(List.of("G1", "G1 copy"), texts(root()));
        assertEquals(List.of("Stand-in Device (1)", "Stand-in Device (2)"), texts(root().childrenList().get(1)));
    }

    /** Paste is refused, without saving, for a duplicate protocol, an Ethernet-only protocol on serial and a full port. */
    @Test
    void pasteIsRefusedForDuplicateProtocolSerialPortKindAndFullPort() throws Exception {
        fresh();
        build();
        ENodeTreeNode eth = port("(1)", "ETH1");
        ENodeTreeNode com = port("(1)", "COM1");
        click(popupItem(eth.childrenList().get(0), "Copy"));
        clickLater(popupItem(com, "Paste"));
        assertEquals(text("errmsgCouldNotPaste") + "\n" + text("errmsgTooManyCommPortChildren"), answer("ENodeGUI.ok"));

        click(popupItem(eth, "addADHApplication", "IEC 60870-5-104  (C)"));
        ENodeTreeNode iec104 = eth.childrenList().get(2);
        click(popupItem(iec104, "Copy"));
        clickLater(popupItem(com, "Paste"));
        assertEquals(text("errmsgCouldNotPaste") + "\n" + text("errmsgCopyTo") + " serial", answer("ENodeGUI.ok"));
        assertEquals(ModulePortEnum.MODULE_PORT_COMMAND_101_C.toBinary(), iec104.getENodeModule().getENodeModuleInformation().getCommandPort());

        click(popupItem(com, "addADHApplication", "Modbus (S)"));
        click(popupItem(port("(2)", "ETH1"), "addADHApplication", "Modbus (C)"));
        click(popupItem(port("(2)", "ETH1").childrenList().get(0), "Cut"));
        clickLater(popupItem(com, "Paste"));
        assertEquals(text("errmsgCouldNotPaste") + ":" + text("errmsgTooManyCommPortChildren"), answer("ENodeGUI.ok"));
        assertEquals(List.of("Modbus (S) (1)"), texts(com));
        assertEquals(List.of("Modbus (C) (1)"), texts(port("(2)", "ETH1")));
        assertNull(((RentaNixSettings) field("rentaNixSettings")).getActiveProjectFile());
    }

    @Test
    void copyRulesForPortKindsAndDuplicateProtocols() throws Exception {
        fresh();
        ENodeTreeNode first = handBuiltDevice();
        ENodeTreeNode second = handBuiltDevice();
        ENodeTreeNode iec101 = handBuiltApplication(first.childrenList().get(1), "IEC 60870-5-101  (C)");
        ENodeTreeNode dnp3 = handBuiltApplication(first.childrenList().get(2), "DNP3 (C)");
        ENodeTreeNode client = handBuiltApplication(first.childrenList().get(0), "Modbus (C)");
        ENodeTreeNode server = handBuiltApplication(first.childrenList().get(0), "Modbus (S)");
        handBuiltApplication(second.childrenList().get(1), "Modbus (C)");
        handBuiltApplication(second.childrenList().get(1), "Modbus (S)");
        assertEquals(text("errmsgCopyTo") + " ethernet", rule("existClientAndServerForCopy", second.childrenList().get(0), iec101));
        assertEquals("", rule("existClientAndServerForCopy", second.childrenList().get(0), dnp3));
        assertEquals("", rule("existClientAndServerForCopy", second.childrenList().get(2), client));
        assertEquals(text("errmsgTooManyCommPortChildren"), rule("existClientAndServerForCopy", second.childrenList().get(2), server));
        assertEquals(text("errmsgTooManyCommPortChildren"), rule("existClientAndServerForCopy", second.childrenList().get(0), client));
    }

    @Test
    void cutRulesForPortKindsAndDuplicateClientsMovedToEthernet() throws Exception {
        fresh();
        ENodeTreeNode device = handBuiltDevice();
        ENodeTreeNode eth = device.childrenList().get(0);
        ENodeTreeNode iec101 = handBuiltApplication(device.childrenList().get(1), "IEC 60870-5-101  (C)");
        ENodeTreeNode serialClient = handBuiltApplication(device.childrenList().get(2), "Modbus (C)");
        ENodeTreeNode serialServer = handBuiltApplication(device.childrenList().get(2), "Modbus (S)");
        assertEquals(text("errmsgCutTo") + " ethernet", rule("existClientAndServerForCut", eth, iec101));
        assertEquals("", rule("existClientAndServerForCut", eth, serialClient));
        ENodeTreeNode ethClient = handBuiltApplication(eth, "Modbus (C)");
        handBuiltApplication(eth, "Modbus (S)");
        assertEquals(text("errmsgTooManyCommPortChildren"), rule("existClientAndServerForCut", eth, serialClient));
        assertEquals("", rule("existClientAndServerForCut", eth, serialServer));
        assertEquals("", rule("existClientAndServerForCut", device.childrenList().get(1), serialClient));
        assertEquals("", rule("existClientAndServerForCut", device.childrenList().get(1), ethClient));
    }

    @Test
    void commandPortFollowsProtocolNameAndSwaps101And104AcrossPortKinds() throws Exception {
        fresh();
        assertEquals(ModulePortEnum.MODULE_PORT_COMMAND_MODBUS_C, app.getModulePortEnumFromString("Modbus (C)", false));
        assertEquals(ModulePortEnum.MODULE_PORT_COMMAND_104_S, app.getModulePortEnumFromString("IEC 60870-5-104  (S)", true));
        assertEquals(ModulePortEnum.MODULE_PORT_COMMAND_101_S, app.getModulePortEnumFromString("IEC 60870-5-104  (S)", false));
        assertEquals(ModulePortEnum.MODULE_PORT_COMMAND_101_C, app.getModulePortEnumFromString("IEC 60870-5-101  (C)", true));
        assertEquals(ModulePortEnum.MODULE_PORT_COMMAND_104_C, app.getModulePortEnumFromString("IEC 60870-5-101  (C)", false));
        assertEquals(ModulePortEnum.MODULE_PORT_COMMAND_TEMP, app.getModulePortEnumFromString("IEC 60870-5-104 (C)", true));
        assertEquals(ModulePortEnum.MODULE_PORT_COMMAND_TEMP, app.getModulePortEnumFromString("Modbus (C) (1)", true));
    }

    /** Calls the private copy or cut rule of the running program for an application and a target port. */
    private static String rule(String name, ENodeTreeNode targetPort, ENodeTreeNode application) throws Exception {
        Method method = ENodeMain.class.getDeclaredMethod(name, ENodeTreeNode.class, ENodeTreeNode.class);
        method.setAccessible(true);
        return edtGet(() -> (String) method.invoke(app, targetPort, application));
    }

    /** @return a device node, outside the project, with the ports ETH1, COM1 and COM2 */
    private static ENodeTreeNode handBuiltDevice() {
        ENodeTreeNode device = new ENodeTreeNode("", null, ENodeTreeNodeType.TREENODE_DEVICE);
        for (String name : List.of("ETH1", "COM1", "COM2")) {
            ENodeTreeNode port = new ENodeTreeNode("", null, ENodeTreeNodeType.TREENODE_COMMUNICATION_PORT);
            port.setBaseName(name);
            device.add(port);
        }
        return device;
    }

    private static ENodeTreeNode handBuiltApplication(ENodeTreeNode port, String name) {
        ENodeTreeNode application = new ENodeTreeNode("", null, ENodeTreeNodeType.TREENODE_ADH_APPLICATION);
        application.setBaseName(name);
        port.add(application);
        return application;
    }

    /**
     * Builds through the popups and the modules' panels a group "G1" with two stand-in devices,
     * the first holding on ETH1 a Modbus client with the point "P1" and a Modbus server mapped to it.
     */
    private static void build() throws Exception {
        clickLater(popupItem(root(), "addGroup"));
        ENodeGUITreeGroupSelectStyleSheet groupWindow = waitWindow(ENodeGUITreeGroupSelectStyleSheet.class);
        edt(() -> find(groupWindow, JTextField.class, f -> true).setText("G1"));
        click(button(groupWindow, "ENodeGUI.ok"));
        waitFor(() -> root().getChildCount() == 1);
        click(popupItem(node(ENodeTreeNode::isGroup), "addDevice", "Stand-in Device"));
        click(popupItem(node(ENodeTreeNode::isGroup), "addDevice", "Stand-in Device"));
        ENodeTreeNode port = port("(1)", "ETH1");
        click(popupItem(port, "addADHApplication", "Modbus (C)"));
        click(popupItem(port, "addADHApplication", "Modbus (S)"));
        JPanel client = port.childrenList().get(0).getENodeModule().getPanel();
        edt(() -> find(client, JTextField.class, f -> true).setText("P1"));
        click(button(client, "Add point"));
        IENodeModule server = port.childrenList().get(1).getENodeModule();
        clickLater(button(server.getPanel(), "Map points..."));
        ENodeGUIDataPointAddReferences mapWindow = waitWindow(ENodeGUIDataPointAddReferences.class);
        edt(() -> find(mapWindow, JList.class, l -> true).setSelectionInterval(0, 0));
        click(button(mapWindow, "ENodeGUI.ok"));
        waitFor(() -> !server.getDataPoints().isEmpty());
    }

    /** Pastes at the target from its popup, choosing the save file when asked, and waits for the reload. */
    private static void paste(ENodeTreeNode target, File saveAs) throws Exception {
        ENodeTreeNode oldRoot = root();
        clickLater(popupItem(target, "Paste"));
        if (saveAs != null) {
            chooseFile(saveAs);
        }
        waitFor(() -> root() != oldRoot && optionPane() == null);
    }

    /** @return the port of the first device with the custom name */
    private static ENodeTreeNode port(String deviceName, String portName) {
        return node(n -> n.getParent() != null && n.getParent().isModule() && n.getParent().getCustomName().equals(deviceName)
                && n.getBaseName().equals(portName));
    }

    private static List<String> texts(ENodeTreeNode node) {
        return node.childrenList().stream().map(ENodeTreeNode::getText).collect(Collectors.toList());
    }

    /**
     * Starts a new empty project as ATOP_Superuser; unlike start(), answers No when a late focus
     * event has marked the previous project changed and the program asks to save it.
     */
    private static void fresh() throws Exception {
        if (app != null && app.eNodeUserManager.getUserLoggedIn() != null) {
            if (app.eNodeUserManager.getUserLoggedIn().getUsername().equals("ATOP_Superuser")) {
                ENodeTreeNode old = root();
                withoutSaving(() -> root() != old, "menuFile", "menuNewProject");
                return;
            }
            withoutSaving(() -> app.eNodeUserManager.getUserLoggedIn() == null, "menuFile", "menuLogout");
        }
        start("ATOP_Superuser", "atop");
    }

    /** Runs the menu item, answering No if the program asks to save first, and waits until done. */
    private static void withoutSaving(Callable<Boolean> done, String... menuPath) throws Exception {
        clickLater(menuItem(menuPath));
        waitFor(() -> done.call() || optionPane() != null);
        if (!edtGet(done)) {
            answer("No");
            waitFor(done);
        }
    }
}
