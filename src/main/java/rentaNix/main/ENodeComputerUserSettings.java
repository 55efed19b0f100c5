package rentaNix.main;

import enode.common.generic.ENode;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * The settings of the person using this computer: the recently used project files, newest first,
 * kept in "recentFiles.txt" in the data folder.
 */
public class ENodeComputerUserSettings {

    private static final int MAX_RECENT_FILES = 10;

    /**
     * Resolved once, when the settings are created.
     */
    private final File recentFilesFile = new File(ENode.getDataDirectory(), "recentFiles.txt");
    private final List<File> recentFiles = new ArrayList<>();

    /**
     * Loads the recent files saved in the data folder, if any.
     */
    public ENodeComputerUserSettings() {
        if (recentFilesFile.isFile()) {
            try {
                for (String line : Files.readAllLines(recentFilesFile.toPath(), StandardCharsets.UTF_8)) {
                    // Blank lines are skipped, and lines after the tenth non-blank one are
                    // ignored. The file order, newest first, is kept.
                    if (!line.isEmpty() && recentFiles.size() < MAX_RECENT_FILES) {
                        recentFiles.add(new File(line));
                    }
                }
            } catch (IOException e) {
                // readAllLines fails before any entry is added, so the list starts empty.
                ENodeLogger.log(Level.WARNING, "Failed to read " + recentFilesFile, e);
            }
        }
    }

    /**
     * Puts a project file first in the recent files, removing an earlier entry of it and the
     * oldest entries beyond ten, and saves the list.
     *
     * @param file the project file used
     */
    public void addRecentFile(File file) {
        // Made absolute so a relative and an absolute form of the same path give one entry.
        // File.equals compares paths as text, not canonically.
        final File absoluteFile = file.getAbsoluteFile();
        // Removing the earlier entry first prevents duplicates.
        recentFiles.remove(absoluteFile);
        recentFiles.add(0, absoluteFile);
        // Adding an 11th file drops the oldest one.
        while (recentFiles.size() > MAX_RECENT_FILES) {
            recentFiles.remove(recentFiles.size() - 1);
        }
        final List<String> lines = new ArrayList<>();
        for (File recentFile : recentFiles) {
            lines.add(recentFile.getPath());
        }
        try {
            // Creates the data folder when it is missing. If writing fails, the in-memory list is
            // still updated.
            recentFilesFile.getParentFile().mkdirs();
            Files.write(recentFilesFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            ENodeLogger.log(Level.WARNING, "Failed to write " + recentFilesFile, e);
        }
    }

    /**
     * @return the recent project files, newest first
     */
    public List<File> getRecentFiles() {
        return new ArrayList<>(recentFiles);
    }
}
