package rentaNix.main;

import enode.common.generic.ENode;
import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import javax.swing.JOptionPane;
import rentaNix.resources.ABundleLocator;

/**
 * The program's log, written to a text file in the logging folder, and its error dialogs.
 */
public final class ENodeLogger {

    private static final Logger LOGGER = Logger.getLogger("rentaNix");

    private ENodeLogger() {
    }

    /**
     * Returns the program's logger. It may be used before {@link #setup(File, ResourceBundle)}.
     *
     * @return the logger named "rentaNix"
     */
    public static Logger getLogger() {
        return LOGGER;
    }

    /**
     * Starts writing the log to a file "rentaNix_&lt;date&gt;.txt" in the logging folder, with every level.
     *
     * @param loggingDirectory the folder of the log files
     * @param resourceBundle not used: the error dialogs take their texts from the current bundle
     */
    public static void setup(File loggingDirectory, ResourceBundle resourceBundle) {
        // The logger and the handler both accept every level, so nothing is filtered.
        LOGGER.setLevel(Level.ALL);
        final File logFile = new File(loggingDirectory, "rentaNix_" + ENode.FILE_DATE_FORMAT.format(new Date()) + ".txt");
        try {
            // FileHandler reads '%' in its pattern as a placeholder, so a literal one is doubled.
            final FileHandler handler = new FileHandler(logFile.getAbsolutePath().replace("%", "%%"), true);
            handler.setEncoding(StandardCharsets.UTF_8.name());
            handler.setFormatter(new SimpleFormatter());
            handler.setLevel(Level.ALL);
            LOGGER.addHandler(handler);
        } catch (IOException e) {
            // Without the file, this warning goes only to the handlers the logger already reaches.
            LOGGER.log(Level.WARNING, "Failed to open the log file " + logFile, e);
        }
    }

    /**
     * Logs a message, then each throwable.
     *
     * @param level the level
     * @param message the message
     * @param thrown the throwables to log after the message
     */
    public static void log(Level level, String message, Throwable... thrown) {
        LOGGER.log(level, message);
        for (Throwable t : thrown) {
            // Each throwable gets its own entry with its stack trace.
            LOGGER.log(level, t.toString(), t);
        }
    }

    /**
     * Shows an error dialog.
     *
     * @param parent the parent component, may be null
     * @param message the message shown
     */
    public static void generateErrorMessage(Component parent, String message) {
        // The bundle is looked up on each call so the title follows the current bundle.
        JOptionPane.showMessageDialog(parent, message, ABundleLocator.getResourceBundle().getString("error"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Logs a message and each throwable, and shows the message in an error dialog.
     *
     * @param parent the parent component, may be null
     * @param message the message
     * @param level the level of the log entry
     * @param thrown the throwables to log after the message
     */
    public static void generateErrorMessageAndLog(Component parent, String message, Level level, Throwable... thrown) {
        // Logging comes before the modal dialog, which blocks until it is dismissed.
        log(level, message, thrown);
        generateErrorMessage(parent, message);
    }
}
