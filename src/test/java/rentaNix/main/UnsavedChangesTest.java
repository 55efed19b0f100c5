package rentaNix.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rentaNix.main.ENodeTestSupport.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import org.junit.jupiter.api.Test;
import rentaNix.GUI.ENodeGUIWelcomeScreen;

/** Logout and exit ask to save unsaved changes. */
class UnsavedChangesTest {

    @Test
    void exitAndLogoutAskToSaveAndOnlyASavedOrDeclinedProjectLetsThemGo() throws Exception {
        begin();
        click(popupItem(root(), "addDevice", "Stand-in Device"));
        clickLater(menuItem("menuFile", "menuExit"));
        assertEquals(text("askSaveProject"), answer("Cancel"));
        assertTrue(frame().isShowing());
        clickLater(menuItem("menuFile", "menuLogout"));
        assertEquals(text("askSaveProject"), answer("Cancel"));
        assertEquals(1, root().getChildCount());

        clickLater(menuItem("menuFile", "menuLogout"));
        answer("Yes");
        waitFor(() -> chooser() != null);
        edt(() -> chooser().cancelSelection());
        assertEquals(text("errmsgFailedSaveProject"), answer("OK"));
        assertNotNull(app.eNodeUserManager.getUserLoggedIn());
        assertTrue(frame().isShowing());

        clickLater(menuItem("menuFile", "menuLogout"));
        answer("Yes");
        chooseFile(new File(HOME, "job11/p"));
        waitWindow(ENodeGUIWelcomeScreen.class);
        assertNull(app.eNodeUserManager.getUserLoggedIn());
        assertTrue(Files.readString(new File(HOME, "job11/p.EDP").toPath()).contains("TREENODE_DEVICE"));

        assertLogin("admin", "admin");
        click(popupItem(root(), "addDevice", "Stand-in Device"));
        clickLater(menuItem("menuFile", "menuLogout"));
        answer("No");
        waitWindow(ENodeGUIWelcomeScreen.class);
        assertNull(app.eNodeUserManager.getUserLoggedIn());
    }

    /** Logs in as admin, or starts a new project when logged in, without a save prompt. */
    private static void begin() throws Exception {
        if (app != null && app.eNodeUserManager.getUserLoggedIn() != null) {
            JMenuItem item = menuItem("menuFile", "menuLogout");
            edt(() -> {
                field("hasUnsavedChanges", false);
                item.doClick(0);
            });
        }
        start("admin", "admin");
    }

    private static JFileChooser chooser() {
        for (Window window : Window.getWindows()) {
            JFileChooser chooser = window.isShowing() ? find(window, JFileChooser.class, c -> true) : null;
            if (chooser != null) {
                return chooser;
            }
        }
        return null;
    }
}
