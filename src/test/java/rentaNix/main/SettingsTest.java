/*
 * Checks settings that outlive a login or a project: a user's locale and load-last-project choice,
 * the manufacturer's splash image, tree-group style sheets and ADH groups. Each test drives the
 * menus and dialogs through ENodeTestSupport, then inspects the app's managers, users.xml under
 * HOME, or a project loaded back from disk. Tests that change stored user or manufacturer settings
 * reset them in finally blocks, so later tests do not inherit them.
 */
package rentaNix.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rentaNix.main.ENodeTestSupport.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import org.junit.jupiter.api.Test;
import rentaNix.GUI.ENodeGUIADHConfigurationWindow;
import rentaNix.GUI.ENodeGUIManufacturerSettings;
import rentaNix.GUI.ENodeGUIUserSettings;
import rentaNix.GUI.ENodeGUIWelcomeScreen;
import rentaNix.GUI.treegroup.ENodeGUITreeGroupEditStyleSheets;
import rentaNix.treegroup.ENodeTreeGroupManager;
import rentaNix.user.ENodeUser;

/** User settings, manufacturer settings, group style sheets and ADH groups. */
class SettingsTest {

    @Test
    void userLocaleAndLoadLastProjectApplyAtNextLogin() throws Exception {
        start("FAE_Superuser", "fae");
        // The logged-in user is captured up front so that the finally block can reset its settings
        // after the logout and new login.
        ENodeUser user = app.eNodeUserManager.getUserLoggedIn();
        try {
            addDevice(root());
            // Saving first gives the user a last project to load at the next login.
            File project = saveAs(new File(Files.createTempDirectory("edp").toFile(), "last.EDP"));
            clickLater(menuItem("menuSettings", "menuUserSettings"));
            ENodeGUIUserSettings window = waitWindow(ENodeGUIUserSettings.class);
            edt(() -> {
                // The window's first combo box takes the locale.
                find(window, JComboBox.class, c -> true).setSelectedItem(Locale.GERMAN);
                button(window, "ENodeGUIUserSettings.loadLastProject").setSelected(true);
            });
            click(button(window, "ENodeGUI.ok"));
            // An empty event-thread task waits for the events queued by OK, such as the locale
            // switch, to run.
            edt(() -> { });
            assertEquals(Locale.GERMAN, Locale.getDefault());
            // All three attributes must appear on the same line as the user's name.
            assertTrue(Files.readAllLines(new File(HOME, ".rentaNix/users.xml").toPath()).stream().anyMatch(line ->
                    line.contains("name=\"FAE_Superuser\"") && line.contains("locale=\"de\"") && line.contains("loadLast=\"true\"")));

            // Clearing hasUnsavedChanges keeps the logout from asking to save.
            field("hasUnsavedChanges", false);
            click(menuItem("menuFile", "menuLogout"));
            // Logout switches back to English, so the German locale seen after the login can only
            // come from the user's stored choice.
            assertEquals(Locale.ENGLISH, Locale.getDefault());
            assertLogin("FAE_Superuser", "fae");
            // The last project loads in the background; its single device shows that loading has
            // finished.
            waitFor(() -> root().getChildCount() == 1);
            assertEquals(project, app.rentaNixSettings.getActiveProjectFile());
            assertEquals(Locale.GERMAN, Locale.getDefault());
        } finally {
            // The user's choices are reset and users.xml is written again, so other tests that log
            // in as this user get neither German nor an auto-loaded project.
            user.setLoadLastProjectOnStartup(false);
            edt(() -> app.eNodeUserManager.setPreferredLocale(user, null));
            app.eNodeUserManager.saveToFile();
        }
    }

    @Test
    void splashImageShowsOnWelcomeScreenAndEngineersCannotChangeIt() throws Exception {
        start("ATOP_Superuser", "atop");
        File image = new File(Files.createTempDirectory("splash").toFile(), "splash.png");
        // The image is 40 pixels wide so that the welcome screen's icon width can identify it.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image);
        try {
            clickLater(menuItem("menuSettings", "menuManufacturerSettings"));
            ENodeGUIManufacturerSettings window = waitWindow(ENodeGUIManufacturerSettings.class);
            clickLater(button(window, "browse"));
            chooseFile(image);
            click(button(window, "ENodeGUI.ok"));
            field("hasUnsavedChanges", false);
            click(menuItem("menuFile", "menuLogout"));
            ENodeGUIWelcomeScreen welcome = waitWindow(ENodeGUIWelcomeScreen.class);
            assertEquals(40, find(welcome, JLabel.class, l -> l.getIcon() != null).getIcon().getIconWidth());
            assertLogin("FAE_Superuser", "fae");
            // menuItem throws an AssertionError here, which shows that this login cannot reach
            // Manufacturer Settings.
            assertThrows(AssertionError.class, () -> menuItem("menuSettings", "menuManufacturerSettings"));
        } finally {
            // Clearing the image keeps it off the welcome screen in later tests.
            app.rentaNixSettings.setSplashScreenImageFile(null);
        }
    }

    @Test
    void styleSheetsAndADHGroupsAreSavedAndLoadedWithTheProject() throws Exception {
        start("FAE_Superuser", "fae");
        addDevice(root());
        clickLater(menuItem("menuTools", "menuEditStyleSheets"));
        ENodeGUITreeGroupEditStyleSheets sheets = waitWindow(ENodeGUITreeGroupEditStyleSheets.class);
        enter(button(sheets, "ENodeGUITreeGroupEditStyleSheets.addStyleSheet"), "Site");
        enter(button(sheets, "ENodeGUITreeGroupEditStyleSheets.addField"), "Cabinet");
        click(button(sheets, "ENodeGUI.close"));

        clickLater(menuItem("menuView", "menuADHConfiguration"));
        ENodeGUIADHConfigurationWindow groups = waitWindow(ENodeGUIADHConfigurationWindow.class);
        enter(button(groups, "ENodeGUI.add"), "North");
        // Column 2 of the first row is set to the ADH group object itself, looked up by name, not
        // to a string.
        edt(() -> find(groups, JTable.class, t -> true).setValueAt(((ENodeADHGroupManager) field("eNodeADHGroupManager")).getADHGroupByName("North"), 0, 2));
        click(button(groups, "ENodeGUI.close"));
        File project = saveAs(new File(Files.createTempDirectory("edp").toFile(), "groups.EDP"));

        // A new project comes first, so the groups and sheets found afterwards can only come from
        // loading the file.
        newProject();
        clickLater(menuItem("menuFile", "menuLoadProject"));
        chooseFile(project);
        waitFor(() -> root().getChildCount() == 1);
        ENodeADHGroupManager adhGroups = (ENodeADHGroupManager) field("eNodeADHGroupManager");
        assertEquals("North", adhGroups.getADHGroup(node(n -> n.isModule()).getENodeModule()).getName());
        ENodeTreeGroupManager styleSheets = (ENodeTreeGroupManager) field("eNodeTreeGroupManager");
        // Index 1 is used because a sheet named Default comes first, as the rename test shows.
        assertEquals("Site", styleSheets.getStyleSheets().get(1).getName());
        assertEquals(List.of("Cabinet"), styleSheets.getStyleSheets().get(1).getFieldNames());
    }

    @Test
    void styleSheetIsNotRenamedToAnotherSheetsName() throws Exception {
        start("FAE_Superuser", "fae");
        clickLater(menuItem("menuTools", "menuEditStyleSheets"));
        ENodeGUITreeGroupEditStyleSheets sheets = waitWindow(ENodeGUITreeGroupEditStyleSheets.class);
        enter(button(sheets, "ENodeGUITreeGroupEditStyleSheets.addStyleSheet"), "Substation");
        enter(button(sheets, "ENodeGUITreeGroupEditStyleSheets.addStyleSheet"), "Cabinet");
        // Renaming to a name another sheet already has must be refused, leaving the names and
        // their order unchanged.
        enter(button(sheets, "ENodeGUITreeGroupEditStyleSheets.renameStyleSheet"), "Substation");
        click(button(sheets, "ENodeGUI.close"));
        ENodeTreeGroupManager styleSheets = (ENodeTreeGroupManager) field("eNodeTreeGroupManager");
        assertEquals(List.of("Default", "Substation", "Cabinet"), styleSheets.getStyleSheets().stream().map(sheet -> sheet.getName()).toList());
    }

    /** Presses the button and types the text into the input dialog it shows. */
    private static void enter(AbstractButton button, String text) throws Exception {
        // clickLater is used because the button waits on a modal input pane until answer presses
        // OK.
        clickLater(button);
        waitFor(() -> optionPane() != null);
        edt(() -> find(optionPane(), JTextField.class, f -> true).setText(text));
        answer(text("ENodeGUI.ok"));
    }
}
