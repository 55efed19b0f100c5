package enode.common.generic;

import enode.common.interfac.ENodeDeviceSettings;
import enode.common.interfac.IENodeModule;
import java.io.File;
import java.text.SimpleDateFormat;

/**
 * Program-wide folders and constants of the common library.
 */
public final class ENode {

    /** Date format for file names, e.g. 20240131_235959. */
    public static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss");

    private ENode() {
    }

    /**
     * Sets the library up: creates the data folder.
     */
    public static void initialise() {
        // mkdirs also creates missing parent folders and does nothing when the folder already
        // exists.
        getDataDirectory().mkdirs();
    }

    /**
     * @return the user's data folder, {@code ~/.rentaNix}
     */
    public static File getDataDirectory() {
        // The path is rebuilt from user.home on each call, for example /home/user/.rentaNix.
        return new File(System.getProperty("user.home"), ".rentaNix");
    }

    /**
     * @return the folder generated configuration files are written under
     */
    public static File getLocalBaseConfigurationDirectory() {
        // This gives ~/.rentaNix/configuration. The folder is not created here.
        return new File(getDataDirectory(), "configuration");
    }

    /**
     * @param module the module whose files are written (any module of the device)
     * @param deviceSettings the settings of the module's device
     * @return the device's configuration folder, named after its device ID
     */
    public static File getLocalDeviceConfigurationDirectory(IENodeModule module, ENodeDeviceSettings deviceSettings) {
        // The folder is named Config: SFTP uploads it as a whole into the device's /home
        return new File(new File(getLocalBaseConfigurationDirectory(), "Device_" + deviceSettings.getDeviceID()), "Config");
    }

    /**
     * @return the folder user manuals are copied to, created when missing
     */
    public static File getUserManualsDirectory() {
        // Unlike the other folders, this one is created on every call, so callers can copy into it
        // at once.
        File directory = new File(getDataDirectory(), "manuals");
        directory.mkdirs();
        return directory;
    }
}
