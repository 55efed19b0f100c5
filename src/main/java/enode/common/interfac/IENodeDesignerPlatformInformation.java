package enode.common.interfac;

import java.io.File;

/**
 * Information the platform gives to modules.
 */
public interface IENodeDesignerPlatformInformation {

    /**
     * @return the active project file, or null
     */
    File getProjectSaveFile();
}
