package rentaNix.main.moduleaccess;

import enode.common.interfac.IENodeDesignerPlatformInformation;
import java.io.File;
import rentaNix.main.ENodeModuleSettingsManager;
import rentaNix.main.RentaNixSettings;

/**
 * The program information given to modules.
 */
public class RentaNixInformation implements IENodeDesignerPlatformInformation {

    private final RentaNixSettings settings;

    /**
     * Creates the information for the current project.
     *
     * @param moduleSettingsManager the project's module settings
     * @param settings the program settings
     */
    public RentaNixInformation(ENodeModuleSettingsManager moduleSettingsManager, RentaNixSettings settings) {
        this.settings = settings;
    }

    /**
     * @return the active project file, or null when the project has not been saved
     */
    @Override
    public File getProjectSaveFile() {
        // The file is read on each call rather than stored, so modules see a project file that was
        // saved or loaded after this object was made.
        return settings.getActiveProjectFile();
    }
}
