/*
 * Logs out of an admin session and checks that the welcome screen refuses a wrong password with
 * the invalidLogin text and stays open. It then logs in as FAE_Superuser and checks the session
 * user, a root-type tree and the main window title.
 */
package rentaNix.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rentaNix.main.ENodeTestSupport.*;

import enode.common.treenode.ENodeTreeNodeType;
import org.junit.jupiter.api.Test;
import rentaNix.GUI.ENodeGUIWelcomeScreen;

/** Logging in on the welcome screen. */
class LoginTest {

    @Test
    void wrongPasswordIsRefusedAndListedAccountLogsIn() throws Exception {
        start("admin", "admin");
        logout();
        ENodeGUIWelcomeScreen welcome = waitWindow(ENodeGUIWelcomeScreen.class);
        // assertLogin signals a refused login with an AssertionError. The IllegalStateException
        // thrown when it succeeds is not one, so it escapes the catch and fails the test.
        try {
            assertLogin("admin", "wrong");
            throw new IllegalStateException("a wrong password logged in");
        } catch (AssertionError refused) {
            assertTrue(refused.getMessage().contains(text("invalidLogin")));
        }
        assertTrue(welcome.isShowing());
        assertLogin("FAE_Superuser", "fae");
        assertEquals("FAE_Superuser", app.eNodeUserManager.getUserLoggedIn().getUsername());
        assertEquals(ENodeTreeNodeType.TREENODE_ROOT, root().getENodeTreeNodeType());
        assertEquals(text("mainTitle"), frame().getTitle());
    }
}
