/*
 * Checks the Help menu. About must answer with the main title and the version text on two lines.
 * Each document entry must write its file into .rentaNix/manuals under HOME. The program manual
 * must match, byte for byte, the copy among the program's resources, and the module guide must
 * match its entry inside target/modules/standin-modules.jar.
 */
package rentaNix.main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static rentaNix.main.ENodeTestSupport.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.jar.JarFile;
import org.junit.jupiter.api.Test;

/** The Help menu: About, the program's manual and the modules' documents. */
class HelpTest {

    @Test
    void aboutShowsVersionAndManualAndModuleGuideAreCopiedToManualsFolder() throws Exception {
        start("ATOP_Superuser", "atop");
        clickLater(menuItem("menuHelp", "menuAbout"));
        assertEquals(text("mainTitle") + "\n" + text("M_HelpAbout.version"), answer(text("ENodeGUI.ok")));

        File manuals = new File(HOME, ".rentaNix/manuals");
        File manual = new File(manuals, "eNode Designer User Manual.pdf");
        // Deleting the file first means the isFile wait can pass only once the menu action has
        // written it again, not because of a copy left by an earlier run.
        manual.delete();
        clickLater(menuItem("menuHelp", "eNode Designer User Manual"));
        waitOpened(manual::isFile);
        try (InputStream shipped = ENodeMain.class.getResourceAsStream("/userdocs/eNode Designer User Manual.pdf")) {
            assertArrayEquals(shipped.readAllBytes(), Files.readAllBytes(manual.toPath()));
        }

        File guide = new File(manuals, "Stand-in modules guide.txt");
        guide.delete();
        clickLater(menuItem("menuHelp", "Modbus (S)", "Stand-in modules guide.txt"));
        waitOpened(guide::isFile);
        try (JarFile jar = new JarFile("target/modules/standin-modules.jar")) {
            assertArrayEquals(jar.getInputStream(jar.getEntry("userdocs/Stand-in modules guide.txt")).readAllBytes(),
                    Files.readAllBytes(guide.toPath()));
        }
    }
}
