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
import java.util.stream.Collectors;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import org.junit.jupiter.api.Test;

/** Editing the project tree from the popup menus (add, rename, delete) and the rules it rests on. */
class TreeEditingTest {

    @Test
    void groupDeviceAndApplicationsAreAddedRenamedAndDeletedFromPopups() throws Exception {
        start("ATOP_Superuser", "atop");
        ENodeTreeNode group = addGroup("G1");
        assertEquals("G1", group.getText());
        ENodeTreeNode device = addDevice(group);
        // A new node's text is its type name followed by a number in parentheses, starting at (1).
        assertEquals("Stand-in Device (1)", device.getText());
        ENodeTreeNode port = addMappedPair(device);
        assertEquals(List.of("Modbus (C) (1)", "Modbus (S) (1)"), childTexts(port));

        // Rename changes only the parenthesised number; the base name is kept.
        rename(device, "(7)");
        waitFor(() -> device.getText().equals("Stand-in Device (7)"));
        rename(group, "");
        // An empty name is rejected and the group keeps its name until the next rename.
        assertEquals(text("nameTooShort"), answer("ENodeGUI.ok"));
        rename(group, "Substation North");
        waitFor(() -> group.getText().equals("Substation North"));

        ENodeTreeNode client = port.childrenList().get(0);
        clickLater(popupItem(client, "Delete"));
        // The client cannot be deleted while its point is used in a mapping; deleting the server
        // first clears the references, and then the client can go.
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
        start("ATOP_Superuser", "atop");
        ENodeTreeNode device = addDevice(root());
        ENodeTreeNode application = addApplication(device.childrenList().get(0), "Modbus (C)");
        // A bare number and a non-number in parentheses are both refused; only a whole number in
        // parentheses is taken, and a negative one is accepted.
        rename(device, "2");
        assertEquals(text("formatError"), answer("ENodeGUI.ok"));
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
        start("ATOP_Superuser", "atop");
        ENodeTreeNode device = addDevice(root());
        ENodeTreeNode eth = device.childrenList().get(0);
        ENodeTreeNode com = device.childrenList().get(1);
        // Only the first port offers IEC 60870-5-104 (the name has two spaces before "(C)"); the
        // second offers only the Modbus pair.
        assertEquals(List.of("Modbus (C)", "Modbus (S)", "IEC 60870-5-104  (C)"), offered(eth));
        assertEquals(List.of("Modbus (C)", "Modbus (S)"), offered(com));
        addApplication(com, "Modbus (C)");
        clickLater(popupItem(com, "addADHApplication", "Modbus (S)"));
        // The second port holds one application, so a second one is refused and the first stays.
        assertEquals(text("errmsgTooManyCommPortChildren"), answer("ENodeGUI.ok"));
        assertEquals(List.of("Modbus (C) (1)"), childTexts(com));

        IENodeModule iec104 = addApplication(eth, "IEC 60870-5-104  (C)").getENodeModule();
        IENodeModule deviceModule = device.getENodeModule();
        // A device may go only under the root; the IEC 104 client may go only under the first
        // port, and the second port names "serial" in its refusal.
        assertAdd(root(), deviceModule, "");
        assertAdd(eth, deviceModule, text("errmsgPasteIncompatibleTypes"));
        assertAdd(device, deviceModule, text("errmsgPasteIncompatibleTypes"));
        assertAdd(root(), iec104, text("errmsgPasteIncompatibleTypes"));
        assertAdd(com, iec104, text("errmsgCopyTo") + " serial");
        assertAdd(eth, iec104, "");
    }

    @Test
    void supportedProtocolMaskMustCoverEveryApplicationOfTheDevice() throws Exception {
        start("ATOP_Superuser", "atop");
        ENodeTreeNode first = addDevice(root());
        addApplication(first.childrenList().get(0), "Modbus (C)");
        addApplication(first.childrenList().get(0), "Modbus (S)");
        ENodeTreeNode second = addDevice(root());
        addApplication(second.childrenList().get(0), "IEC 60870-5-104  (C)");
        IENodeModule firstModule = first.getENodeModule();
        IENodeModule secondModule = second.getENodeModule();
        // The first device has Modbus client and server, so the mask needs both low bits, and
        // either bit alone fails. The IEC 104 device passes with bit 4 (16). A device with no
        // applications passes with mask 0.
        assertTrue(app.checkSupportProtocol(0b11, firstModule, ""));
        assertFalse(app.checkSupportProtocol(0b01, firstModule, ""));
        assertFalse(app.checkSupportProtocol(0b10, firstModule, ""));
        assertFalse(app.checkSupportProtocol(0b11, secondModule, ""));
        assertTrue(app.checkSupportProtocol(1 << 4, secondModule, ""));
        assertTrue(app.checkSupportProtocol(0, addDevice(root()).getENodeModule(), ""));
    }

    /** Checks canAddModuleToProject for a user's request; an empty message means it may be added. */
    private static void assertAdd(ENodeTreeNode parent, IENodeModule module, String message) throws Exception {
        // canAddModuleToProject is private, so it is called through reflection.
        Method method = ENodeMain.class.getDeclaredMethod("canAddModuleToProject", ENodeTreeNode.class, IENodeModule.class, boolean.class, boolean.class);
        method.setAccessible(true);
        // Invoked on the event dispatch thread.
        AddModuleInfo info = edtGet(() -> (AddModuleInfo) method.invoke(app, parent, module, false, true));
        assertEquals(message.isEmpty(), info.canAddModule, parent + " <- " + module.getTreeNode());
        assertEquals(message, info.ErrorMessage);
    }

    /** @return the menu names of the applications the port's popup offers */
    private static List<String> offered(ENodeTreeNode port) throws Exception {
        JMenu menu = (JMenu) popupItem(port, "addADHApplication");
        // Each item's text is the name, four spaces, then more text; only the name is kept.
        return Arrays.stream(menu.getMenuComponents()).map(c -> ((JMenuItem) c).getText().split(" {4}")[0]).collect(Collectors.toList());
    }

    /** Opens the rename dialog of the node from its popup and types the name. */
    private static void rename(ENodeTreeNode node, String name) throws Exception {
        clickLater(popupItem(node, "Rename"));
        waitFor(() -> optionPane() != null);
        // The text is typed on the event thread, and the dialog's message must be the new-name
        // prompt.
        assertEquals(text("askNewName"), edtGet(() -> {
            find(optionPane(), JTextField.class, f -> true).setText(name);
            return optionPane().getMessage();
        }));
        answer("ENodeGUI.ok");
    }
}
