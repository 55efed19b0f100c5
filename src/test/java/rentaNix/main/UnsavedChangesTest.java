/*
 * Checks that exit, logout and New Project ask to save when there are unsaved changes, and that
 * the answer decides what follows. Cancel keeps the session. Yes goes on only if the save
 * succeeds. No discards the changes. Confirming the device settings dialog must mark a freshly
 * saved project as changed again.
 */
package rentaNix.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rentaNix.main.ENodeTestSupport.*;

import enode.common.treenode.ENodeTreeNode;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import rentaNix.GUI.ENodeGUIDeviceSettings;
import rentaNix.GUI.ENodeGUIWelcomeScreen;

/** Logout and exit ask to save unsaved changes. */
class UnsavedChangesTest {

    @Test
    void exitAndLogoutAskToSaveAndOnlyASavedOrDeclinedProjectLetsThemGo() throws Exception {
        start("admin", "admin");
        addDevice(root());
        clickLater(menuItem("menuFile", "menuExit"));
        // answer returns the pane's message; after Cancel, the frame must still be showing.
        assertEquals(text("askSaveProject"), answer("Cancel"));
        assertTrue(frame().isShowing());
        clickLater(menuItem("menuFile", "menuLogout"));
        assertEquals(text("askSaveProject"), answer("Cancel"));
        // Cancelling logout keeps the project and its one device.
        assertEquals(1, root().getChildCount());

        clickLater(menuItem("menuFile", "menuLogout"));
        answer("Yes");
        waitFor(() -> chooser() != null);
        // Cancelling the file chooser makes the save fail, and that failure must stop the logout
        // and keep the user logged in.
        edt(() -> chooser().cancelSelection());
        assertEquals(text("errmsgFailedSaveProject"), answer("OK"));
        assertNotNull(app.eNodeUserManager.getUserLoggedIn());
        assertTrue(frame().isShowing());

        clickLater(menuItem("menuFile", "menuLogout"));
        answer("Yes");
        // The name is given without an extension; the file read below shows that the save adds
        // .EDP.
        chooseFile(new File(HOME, "logoutSave/p"));
        waitWindow(ENodeGUIWelcomeScreen.class);
        assertNull(app.eNodeUserManager.getUserLoggedIn());
        assertTrue(Files.readString(new File(HOME, "logoutSave/p.EDP").toPath()).contains("TREENODE_DEVICE"));

        assertLogin("admin", "admin");
        addDevice(root());
        clickLater(menuItem("menuFile", "menuLogout"));
        // Declining to save lets the logout go ahead without a file chooser.
        answer("No");
        waitWindow(ENodeGUIWelcomeScreen.class);
        assertNull(app.eNodeUserManager.getUserLoggedIn());
    }

    @Test
    void deviceSettingsMarkTheSavedProjectChanged() throws Exception {
        start("admin", "admin");
        ENodeTreeNode device = addDevice(root());
        saveAs(new File(HOME, "deviceSettings/p"));
        assertFalse((Boolean) field("hasUnsavedChanges"));
        clickLater(popupItem(device, "deviceSettings"));
        // OK is pressed without changing anything, yet New Project must still ask to save.
        click(button(waitWindow(ENodeGUIDeviceSettings.class), "ENodeGUI.ok"));
        clickLater(menuItem("menuFile", "menuNewProject"));
        assertEquals(text("askSaveProject"), answer("No"));
    }
}
