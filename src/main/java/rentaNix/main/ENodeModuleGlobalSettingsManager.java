package rentaNix.main;

import enode.common.generic.ENode;
import enode.common.interfac.ENodeModuleID;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * The global settings of the modules on this computer (not part of a project): one
 * "&lt;saveID&gt;.properties" file per module in the data folder's "moduleSettings" folder.
 */
public class ENodeModuleGlobalSettingsManager {

    private static final String EXTENSION = ".properties";

    private final File directory = new File(ENode.getDataDirectory(), "moduleSettings");
    private final Map<String, Properties> settingsBySaveID = new HashMap<>();

    /**
     * Loads the global settings of every module that has a settings file.
     */
    public ENodeModuleGlobalSettingsManager() {
        // listFiles gives null when the folder is missing or cannot be read. In that case no
        // settings are loaded and nothing fails.
        final File[] files = directory.listFiles((dir, name) -> name.endsWith(EXTENSION));
        if (files != null) {
            for (File file : files) {
                // Strips the extension. For example, "abc.properties" (14 chars) minus 11 gives
                // the save ID "abc".
                final String saveID = file.getName().substring(0, file.getName().length() - EXTENSION.length());
                load(saveID);
            }
        }
    }

    /**
     * Reads again the global settings of the given modules, after their JAR files were replaced.
     *
     * @param replacedModules the IDs of the replaced modules
     */
    public void reload(ArrayList<ENodeModuleID> replacedModules) {
        for (ENodeModuleID moduleID : replacedModules) {
            // The entry is removed first, so a module whose new file is missing or unreadable
            // keeps no old settings.
            settingsBySaveID.remove(moduleID.getSaveID());
            load(moduleID.getSaveID());
        }
    }

    private void load(String saveID) {
        final File file = new File(directory, saveID + EXTENSION);
        // A module without a settings file simply gets no entry. This is not an error.
        if (!file.isFile()) {
            return;
        }
        final Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            properties.load(in);
            // The entry is put only after the whole file is read, so a read failure leaves no
            // partial settings.
            settingsBySaveID.put(saveID, properties);
        } catch (IOException e) {
            ENodeLogger.log(Level.WARNING, "Failed to read " + file, e);
        }
    }
}
