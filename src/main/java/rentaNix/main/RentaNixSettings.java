package rentaNix.main;

import enode.common.generic.ENode;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

/**
 * The program settings of this computer: its folders, the default locale and the splash image,
 * kept in "settings.properties" in the data folder, and the active project file and locale.
 * Fires "defaultLocale" and "activeProjectFile" property changes.
 */
public class RentaNixSettings {

    private static final String SETTINGS_FILE_NAME = "settings.properties";
    private static final String KEY_DEFAULT_LOCALE = "defaultLocale";
    private static final String KEY_SPLASH_SCREEN_IMAGE = "splashScreenImageFile";

    /**
     * Listeners receive the events of setDefaultLocale and setActiveProjectFile.
     * PropertyChangeSupport fires nothing when the old and new values are equal and not null.
     */
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    private final Properties properties = new Properties();
    private File activeProjectFile;
    private Locale activeLocale;

    /**
     * Loads the settings saved in the data folder, if any.
     */
    public RentaNixSettings() {
        final File file = getSettingsFile();
        // On first start there is no file yet, so the properties stay empty and the getters return
        // their defaults: English and no splash image.
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                properties.load(in);
            } catch (IOException e) {
                // A file that cannot be read is only logged so the program still starts; keys that
                // were not read fall back to their defaults.
                ENodeLogger.log(Level.WARNING, "Failed to read " + file, e);
            }
        }
    }

    /**
     * Adds a listener for the "defaultLocale" and "activeProjectFile" property changes.
     *
     * @param listener the listener
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * @return the folder of the log files, created when missing
     */
    public File getLoggingDirectory() {
        return dataSubdirectory("logs");
    }

    /**
     * @return the folder of the project files, created when missing
     */
    public File getProjectDirectory() {
        return dataSubdirectory("projects");
    }

    /**
     * @return the folder of the data point reports, created when missing
     */
    public File getDataPointReportsDirectory() {
        return dataSubdirectory("reports");
    }

    /**
     * @return the folder of the data point report templates, created when missing
     */
    public File getDataPointReportsTemplateDirectory() {
        return dataSubdirectory("reportTemplates");
    }

    /**
     * @return the folder of the module JAR files, created when missing
     */
    public File getModulesDirectory() {
        return dataSubdirectory("modules");
    }

    /**
     * @return the splash image shown on the welcome screen, or null when none is set
     */
    public File getSplashScreenImageFile() {
        final String path = properties.getProperty(KEY_SPLASH_SCREEN_IMAGE);
        // An empty stored value counts as none, the same as a missing key.
        return path == null || path.isEmpty() ? null : new File(path);
    }

    /**
     * Sets and saves the splash image shown on the welcome screen.
     *
     * @param file the image file, or null for none
     */
    public void setSplashScreenImageFile(File file) {
        if (file == null) {
            properties.remove(KEY_SPLASH_SCREEN_IMAGE);
        } else {
            // Stored as an absolute path so that the setting does not depend on the working
            // directory at the next start.
            properties.setProperty(KEY_SPLASH_SCREEN_IMAGE, file.getAbsolutePath());
        }
        save();
    }

    /**
     * @return the default locale of the program, English when none is set
     */
    public Locale getDefaultLocale() {
        final String tag = properties.getProperty(KEY_DEFAULT_LOCALE);
        // Locale.forLanguageTag does not throw on a malformed tag; it drops the ill-formed subtag
        // and those after it.
        return tag == null || tag.isEmpty() ? Locale.ENGLISH : Locale.forLanguageTag(tag);
    }

    /**
     * Sets and saves the default locale of the program, and fires "defaultLocale".
     *
     * @param locale the new default locale, or null for English
     */
    public void setDefaultLocale(Locale locale) {
        // The effective value is read before the change. Setting null when nothing is stored keeps
        // English on both sides, so no event is fired.
        final Locale oldLocale = getDefaultLocale();
        if (locale == null) {
            properties.remove(KEY_DEFAULT_LOCALE);
        } else {
            // Stored as a language tag so that getDefaultLocale can read it back with
            // forLanguageTag; for example, Locale.GERMANY is stored as "de-DE".
            properties.setProperty(KEY_DEFAULT_LOCALE, locale.toLanguageTag());
        }
        // The file is written before listeners run, so a listener already sees the saved value.
        save();
        propertyChangeSupport.firePropertyChange("defaultLocale", oldLocale, getDefaultLocale());
    }

    /**
     * @return the locale in use, or null before one has been set
     */
    public Locale getActiveLocale() {
        return activeLocale;
    }

    /**
     * Sets the locale in use. Fires no event.
     *
     * @param locale the locale in use
     */
    public void setActiveLocale(Locale locale) {
        // Unlike the default locale, this is neither saved nor announced; callers that need to
        // react must read it themselves.
        this.activeLocale = locale;
    }

    /**
     * @return the file of the open project, or null when it has not been saved or loaded
     */
    public File getActiveProjectFile() {
        return activeProjectFile;
    }

    /**
     * Sets the file of the open project and fires "activeProjectFile".
     *
     * @param file the project file, or null for none
     */
    public void setActiveProjectFile(File file) {
        final File oldFile = this.activeProjectFile;
        this.activeProjectFile = file;
        // Setting a file equal to the current one fires no event.
        propertyChangeSupport.firePropertyChange("activeProjectFile", oldFile, file);
    }

    /**
     * @return the absolute path of the open project's file, or "" when there is none
     */
    public String getActiveProjectFilename() {
        return activeProjectFile == null ? "" : activeProjectFile.getAbsolutePath();
    }

    private static File getSettingsFile() {
        return new File(ENode.getDataDirectory(), SETTINGS_FILE_NAME);
    }

    private static File dataSubdirectory(String name) {
        final File directory = new File(ENode.getDataDirectory(), name);
        // The result of mkdirs is not checked. A folder that already exists and a failure both
        // give false, and the path is returned in either case.
        directory.mkdirs();
        return directory;
    }

    private void save() {
        final File file = getSettingsFile();
        // The constructor never creates the data folder, so the first save creates it.
        file.getParentFile().mkdirs();
        // Each save replaces the whole file with the full property set.
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            properties.store(out, "Program settings");
        } catch (IOException e) {
            // A failed write is only logged. The new value still applies in memory until the
            // program exits.
            ENodeLogger.log(Level.WARNING, "Failed to write " + file, e);
        }
    }
}
