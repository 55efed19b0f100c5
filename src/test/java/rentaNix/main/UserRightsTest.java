/*
 * Checks how user groups and rights steer the GUI: which menus, popups and buttons exist or are
 * enabled for the logged-in user, and how the login confirmation dialog accepts or rejects a
 * password. Each test logs in with start and then drives Swing through the ENodeTestSupport
 * helpers. clickLater is used for actions that open modal windows, which are then filled in or
 * answered, and an empty edt task waits for the event queue to drain. The user manager and
 * users.xml persist across tests, so any test that changes groups or users restores them in a
 * finally block.
 */
package rentaNix.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rentaNix.main.ENodeTestSupport.*;

import enode.common.events.ENodeModuleEvent;
import enode.common.events.ENodeModuleEventType;
import enode.common.interfac.ENodeModuleID;
import enode.common.treenode.ENodeTreeNode;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import rentaNix.GUI.ENodeGUIConfirmLogin;
import rentaNix.GUI.ENodeGUIUserManagement;
import rentaNix.user.ENodeUserGroup;

/** Users and rights: a group lacking a right is refused that action; module rights; login confirmation. */
class UserRightsTest {

    /**
     * Saves a one-device project first, so the restricted user later has something to load without
     * needing the right to change the tree.
     */
    @Test
    void groupWithoutRightsIsRefusedSendingChangingTreeAndManagingUsers() throws Exception {
        start("admin", "admin");
        addDevice(root());
        File project = saveAs(new File(Files.createTempDirectory("edp").toFile(), "rights.EDP"));
        ENodeUserGroup engineer = group("Engineer");
        try {
            ENodeGUIUserManagement window = openUsers();
            // The test relies on the first list entry being the logged-in admin, which is why
            // removing it must be refused.
            edt(() -> find(window, JList.class, l -> true).setSelectedIndex(0));
            // clickLater is used because removal opens a modal message; answer presses OK on it,
            // and the text it returns is compared with the expected refusal.
            clickLater(button(window, "ENodeGUIUserManagement.removeUser"));
            assertEquals(text("ENodeGUIUserManagement.cannotRemoveLoggedInUser"), answer(text("ENodeGUI.ok")));
            clickLater(button(window, "ENodeGUIUserManagement.addUser"));
            waitFor(() -> optionPane() != null);
            edt(() -> {
                // A JPasswordField is itself a JTextField, so the filter excludes it to reach the
                // username field.
                find(optionPane(), JTextField.class, f -> !(f instanceof JPasswordField)).setText("eve");
                find(optionPane(), JPasswordField.class, f -> true).setText("secret");
                // Engineer is selected both as the new user's group and in the window's group box,
                // so the right toggles clicked next apply to Engineer.
                find(optionPane(), JComboBox.class, c -> true).setSelectedItem(engineer);
                find(window, JComboBox.class, c -> true).setSelectedItem(engineer);
            });
            answer(text("ENodeGUI.ok"));
            // Each click toggles a right, so this assumes Engineer starts with both rights; the
            // finally block sets them back to true.
            click(button(window, "ENodeGUIUserManagement.canSendConfigurationFiles"));
            click(button(window, "ENodeGUIUserManagement.canModifyProjectTree"));
            close(window);
            // Reads the saved users file directly to confirm that closing the window persisted eve
            // with her group.
            assertTrue(Files.readAllLines(new File(HOME, ".rentaNix/users.xml").toPath()).stream()
                    .anyMatch(line -> line.contains("name=\"eve\"") && line.contains("group=\"Engineer\"")));

            start("eve", "secret");
            // menuItem and popupItem are expected to fail with AssertionError when the item is
            // absent; that failure is how a missing right is detected.
            assertThrows(AssertionError.class, () -> menuItem("menuSettings", "menuAddRemoveUsers"));
            assertThrows(AssertionError.class, () -> popupItem(root(), "addDevice"));
            clickLater(menuItem("menuFile", "menuLoadProject"));
            chooseFile(project);
            // Loading is still allowed, and one child under the root shows that the saved device
            // came back.
            waitFor(() -> root().getChildCount() == 1);
            clickLater(menuItem("menuFile", "menuSendConfigurationFiles"));
            assertEquals(text("priverrSendConfigurationFiles"), answer(text("ENodeGUI.ok")));
        } finally {
            // Runs even when an assertion fails, so later tests see Engineer with full rights, no
            // user eve and a matching users file.
            engineer.getRestrictions().setCanSendConfigurationFiles(true);
            engineer.getRestrictions().setCanModifyProjectTree(true);
            app.eNodeUserManager.getUsers().stream().filter(u -> u.getUsername().equals("eve")).forEach(app.eNodeUserManager::removeUser);
            app.eNodeUserManager.saveToFile();
        }
    }

    /**
     * A superuser login must have the style-sheet menu (the call fails otherwise). After logging
     * in as admin, the menu bar must be exactly File, Settings and Help, so menus from the earlier
     * login must not linger.
     */
    @Test
    void aLaterLoginGetsOnlyItsOwnMenus() throws Exception {
        start("ATOP_Superuser", "atop");
        menuItem("menuTools", "menuEditStyleSheets");
        start("admin", "admin");
        assertEquals(List.of(text("menuFile"), text("menuSettings"), text("menuHelp")),
                edtGet(() -> Arrays.stream(frame().jMenuBar.getComponents()).map(menu -> ((JMenu) menu).getText()).toList()));
        assertThrows(AssertionError.class, () -> menuItem("menuFile", "menuSaveProjectCopy"));
    }

    @Test
    void moduleRightMakesTheGroupsModulesReadOnlyUntilGivenBack() throws Exception {
        start("admin", "admin");
        ENodeTreeNode port = addDevice(root()).childrenList().get(0);
        AbstractButton add = button(addApplication(port, "Modbus (C)").getENodeModule().getPanel(), "Add point");
        // The user window labels module rights as the module name followed by its ID in brackets,
        // and clicking the label toggles that right.
        String module = "Modbus (C) [standin.modbus.client]";
        try {
            ENodeGUIUserManagement window = openUsers();
            click(button(window, module));
            close(window);
            // The button captured before the change is the one checked, so the existing panel must
            // be updated in place, and a module added later must start disabled.
            assertFalse(add.isEnabled());
            ENodeTreeNode second = addApplication(port, "Modbus (C)");
            assertFalse(button(second.getENodeModule().getPanel(), "Add point").isEnabled());

            window = openUsers();
            click(button(window, module));
            close(window);
            assertTrue(add.isEnabled());
        } finally {
            // Restores the right directly rather than through the window, so it is set back even
            // if the test stopped between the two toggles.
            group("Administrator").setCanModifyModule(new ENodeModuleID("standin.modbus.client"), true);
            app.eNodeUserManager.saveToFile();
        }
    }

    @Test
    void confirmLoginAcceptsOnlyTheLoggedInUsersOwnPassword() throws Exception {
        start("FAE_Superuser", "fae");
        ENodeTreeNode device = addDevice(root());
        ENodeModuleEvent event = new ENodeModuleEvent(device.getENodeModule(), ENodeModuleEventType.LOGIN, "Confirm");
        // Fired through invokeLater because the confirm dialog is modal and would block this
        // thread; waitWindow then finds it.
        SwingUtilities.invokeLater(() -> device.fireENodeModuleEvent(event));
        ENodeGUIConfirmLogin dialog = waitWindow(ENodeGUIConfirmLogin.class);
        // Tries a wrong password for the right user and then another user's valid login; both must
        // be rejected, and the same dialog must stay open for the next attempt.
        for (String[] login : new String[][] {{"FAE_Superuser", "wrong"}, {"admin", "admin"}}) {
            confirm(dialog, login[0], login[1]);
            assertEquals(text("invalidLogin"), answer(text("ENodeGUI.ok")));
        }
        confirm(dialog, "FAE_Superuser", "fae");
        waitFor(event::wasAccepted);

        ENodeModuleEvent cancelled = new ENodeModuleEvent(device.getENodeModule(), ENodeModuleEventType.LOGIN);
        SwingUtilities.invokeLater(() -> device.fireENodeModuleEvent(cancelled));
        ENodeGUIConfirmLogin second = waitWindow(ENodeGUIConfirmLogin.class);
        click(button(second, "ENodeGUI.cancel"));
        // An empty edt task lets the cancel handling finish before the flag is checked.
        edt(() -> { });
        assertFalse(cancelled.wasAccepted());
    }

    /**
     * Fills both fields on the event thread, then clicks OK later, because a rejection opens a
     * modal message that the caller answers.
     */
    private static void confirm(ENodeGUIConfirmLogin dialog, String username, String password) throws Exception {
        edt(() -> {
            find(dialog, JTextField.class, f -> !(f instanceof JPasswordField)).setText(username);
            find(dialog, JPasswordField.class, f -> true).setText(password);
        });
        clickLater(button(dialog, "ENodeGUI.ok"));
    }

    /** Closes the window and waits for the menu action that opened it to finish. */
    private static void close(ENodeGUIUserManagement window) throws Exception {
        click(button(window, "ENodeGUI.close"));
        edt(() -> { });
    }

    /**
     * clickLater is used because the management window blocks the menu action until it is closed;
     * close then waits for that action to return.
     */
    private static ENodeGUIUserManagement openUsers() throws Exception {
        clickLater(menuItem("menuSettings", "menuAddRemoveUsers"));
        return waitWindow(ENodeGUIUserManagement.class);
    }

    /**
     * Fails with NoSuchElementException when no group has this name.
     */
    private static ENodeUserGroup group(String name) {
        return app.eNodeUserManager.getUserGroups().stream().filter(g -> g.getName().equals(name)).findFirst().orElseThrow();
    }
}
