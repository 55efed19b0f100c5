package rentaNix.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rentaNix.main.ENodeTestSupport.*;

import enode.common.interfac.IENodeModule;
import enode.common.treenode.ENodeTreeNode;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import org.junit.jupiter.api.Test;
import rentaNix.GUI.ENodeGUIDataPointAddReferences;
import rentaNix.GUI.treegroup.ENodeGUITreeGroupSelectStyleSheet;
import rentaNix.treegroup.ENodeTreeGroupManager;

/** Job 3: editing the project tree from the popup menus (add, rename, delete) and the rules it rests on. */
class TreeEditingTest {

    @Test
    void groupDeviceAndApplicationsAreAddedRenamedAndDeletedFromPopups() throws Exception {
        fresh();
        clickLater(popupItem(root(), "addGroup"));
        ENodeGUITreeGroupSelectStyleSheet groupWindow = waitWindow(ENodeGUITreeGroupSelectStyleSheet.class);
        edt(() -> find(groupWindow, JTextField.class, f -> true).setText("G1"));
        click(button(groupWindow, "ENodeGUI.ok"));
        waitFor(() -> root().getChildCount() == 1);
        ENodeTreeNode group = root().childrenList().get(0);
        assertEquals("G1", group.getText());
        assertEquals("Default", ((ENodeTreeGroupManager) field("eNodeTreeGroupManager")).getTreeNodeInformation(group).getStyleSheetName());
        ENodeTreeNode device = addDevice(group);
        assertEquals("Stand-in Device (1)", device.getText());
        ENodeTreeNode port = addMappedPair(device);
        assertEquals(List.of("Modbus (C) (1)", "Modbus (S) (1)"), texts(port));

        rename(device, "(7)");
        waitFor(() -> device.getText().equals("Stand-in Device (7)"));

        ENodeTreeNode client = port.childrenList().get(0);
        clickLater(popupItem(client, "Delete"));
        assertTrue(answer("ENodeGUI.ok").startsWith(text("cannotDeleteDataPointAffectsMapping")));
        assertSame(port, client.getParent());
        ENodeTreeNode server = port.childrenList().get(1);
        clickLater(popupItem(server, "Delete"));
        assertTrue(answer("Yes").startsWith(text("deleteTreeNode")));
        waitFor(() -> server.getParent() == null);
        ENodeDataPointsDatabase database = (ENodeDataPointsDatabase) field("eNodeDataPointsDatabase");
        assertTrue(database.getReferences().isEmpty());
        clickLater(popupItem(client, "Delete"));
        answer("Yes");
        waitFor(() -> port.getChildCount() == 0);
        assertTrue(database.getDataPoints().isEmpty());
    }

    @Test
    void renameTakesOnlyAWholeNumberInParentheses() throws Exception {
        fresh();
        ENodeTreeNode device = addDevice(root());
        ENodeTreeNode port = device.childrenList().get(0);
        click(popupItem(port, "addADHApplication", "Modbus (C)"));
        ENodeTreeNode application = port.childrenList().get(0);
        for (String wrong : List.of("( 2 )", "()", "2", "(x)", "(2", "2)")) {
            rename(device, wrong);
            assertEquals(text("formatError"), answer("ENodeGUI.ok"), wrong);
        }
        rename(application, "(x)");
        assertEquals(text("formatError"), answer("ENodeGUI.ok"));
        rename(device, "");
        assertEquals(text("nameTooShort"), answer("ENodeGUI.ok"));
        assertEquals("Stand-in Device (1)", device.getText());
        rename(device, "(-3)");
        waitFor(() -> device.getText().equals("Stand-in Device (-3)"));
        rename(application, "(12)");
        waitFor(() -> application.getText().equals("Modbus (C) (12)"));
    }

    @Test
    void devicesGoUnderRootOrGroupAndPortsTakeTheirProtocolsUpToTheirLimit() throws Exception {
        fresh();
        ENodeTreeNode device = addDevice(root());
        ENodeTreeNode eth = device.childrenList().get(0);
        ENodeTreeNode com = device.childrenList().get(1);
        assertEquals(List.of("Modbus (C)", "Modbus (S)", "IEC 60870-5-104  (C)"), offered(eth));
        assertEquals(List.of("Modbus (C)", "Modbus (S)"), offered(com));
        click(popupItem(com, "addADHApplication", "Modbus (C)"));
        clickLater(popupItem(com, "addADHApplication", "Modbus (S)"));
        assertEquals(text("errmsgTooManyCommPortChildren"), answer("ENodeGUI.ok"));
        assertEquals(List.of("Modbus (C) (1)"), texts(com));

        click(popupItem(eth, "addADHApplication", "IEC 60870-5-104  (C)"));
        IENodeModule iec104 = eth.childrenList().get(0).getENodeModule();
        IENodeModule deviceModule = device.getENodeModule();
        assertAdd(root(), deviceModule, "");
        assertAdd(eth, deviceModule, text("errmsgPasteIncompatibleTypes"));
        assertAdd(device, deviceModule, text("errmsgPasteIncompatibleTypes"));
        assertAdd(root(), iec104, text("errmsgPasteIncompatibleTypes"));
        assertAdd(com, iec104, text("errmsgCopyTo") + " serial");
        assertAdd(eth, iec104, "");
    }

    @Test
    void supportedProtocolMaskMustCoverEveryApplicationOfTheDevice() throws Exception {
        fresh();
        ENodeTreeNode first = addDevice(root());
        click(popupItem(first.childrenList().get(0), "addADHApplication", "Modbus (C)"));
        click(popupItem(first.childrenList().get(0), "addADHApplication", "Modbus (S)"));
        ENodeTreeNode second = addDevice(root());
        click(popupItem(second.childrenList().get(0), "addADHApplication", "IEC 60870-5-104  (C)"));
        IENodeModule firstModule = first.getENodeModule();
        IENodeModule secondModule = second.getENodeModule();
        assertTrue(app.checkSupportProtocol(0b11, firstModule, ""));
        assertFalse(app.checkSupportProtocol(0b01, firstModule, ""));
        assertFalse(app.checkSupportProtocol(0b10, firstModule, ""));
        assertFalse(app.checkSupportProtocol(0b11, secondModule, ""));
        assertTrue(app.checkSupportProtocol(1 << 4, secondModule, ""));
        assertTrue(app.checkSupportProtocol(0, addDevice(root()).getENodeModule(), ""));
    }

    /** Checks canAddModuleToProject for a user's request; an empty message means it may be added. */
    private static void assertAdd(ENodeTreeNode parent, IENodeModule module, String message) throws Exception {
        Method method = ENodeMain.class.getDeclaredMethod("canAddModuleToProject", ENodeTreeNode.class, IENodeModule.class, boolean.class, boolean.class);
        method.setAccessible(true);
        AddModuleInfo info = edtGet(() -> (AddModuleInfo) method.invoke(app, parent, module, false, true));
        assertEquals(message.isEmpty(), info.canAddModule, parent + " <- " + module.getTreeNode());
        assertEquals(message, info.ErrorMessage);
    }

    /** @return the menu names of the applications the port's popup offers */
    private static List<String> offered(ENodeTreeNode port) throws Exception {
        JMenu menu = (JMenu) popupItem(port, "addADHApplication");
        return Arrays.stream(menu.getMenuComponents()).map(c -> ((JMenuItem) c).getText().split(" {4}")[0]).collect(Collectors.toList());
    }

    /** Opens the rename dialog of the node from its popup and types the name. */
    private static void rename(ENodeTreeNode node, String name) throws Exception {
        clickLater(popupItem(node, "Rename"));
        waitFor(() -> optionPane() != null);
        assertEquals(text("askNewName"), edtGet(() -> {
            find(optionPane(), JTextField.class, f -> true).setText(name);
            return optionPane().getMessage();
        }));
        answer("ENodeGUI.ok");
    }

    /** Adds a stand-in device under the parent from its popup and returns its node. */
    private static ENodeTreeNode addDevice(ENodeTreeNode parent) throws Exception {
        click(popupItem(parent, "addDevice", "Stand-in Device"));
        return parent.childrenList().get(parent.getChildCount() - 1);
    }

    /**
     * Adds on the device's ETH1 a Modbus client with the point "P1" and a Modbus server mapped to
     * it, through the popups and the modules' panels; returns the port.
     */
    private static ENodeTreeNode addMappedPair(ENodeTreeNode device) throws Exception {
        ENodeTreeNode port = device.childrenList().get(0);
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
        return port;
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
