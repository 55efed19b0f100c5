package rentaNix.main;

/**
 * The program rights of a user group. Every right is false until it is set.
 */
public class RentaNixUserRestrictions {

    /**
     * These field names, through their isX/setX pairs, are the bean property names that
     * ENodeUserManager writes as Restriction names in users.xml. Renaming a getter or setter
     * changes the saved name, and entries under the old name are then ignored on load.
     */
    private boolean canSendConfigurationFiles;
    private boolean canModifyUsers;
    private boolean canAccessManufacturerSettings;
    private boolean canAccessDeviceProjects;
    private boolean canModifyProjectTree;
    private boolean canViewConfigurationInformation;

    /**
     * Creates restrictions with every right false.
     */
    public RentaNixUserRestrictions() {
    }

    /**
     * @return true when configuration files may be sent to devices
     */
    public boolean isCanSendConfigurationFiles() {
        // Each right needs both its getter and its setter. Saving calls the read method of every
        // bean property, and loading calls the write method.
        return canSendConfigurationFiles;
    }

    /**
     * @param canSendConfigurationFiles true when configuration files may be sent to devices
     */
    public void setCanSendConfigurationFiles(boolean canSendConfigurationFiles) {
        this.canSendConfigurationFiles = canSendConfigurationFiles;
    }

    /**
     * @return true when users may be added, removed and changed
     */
    public boolean isCanModifyUsers() {
        return canModifyUsers;
    }

    /**
     * @param canModifyUsers true when users may be added, removed and changed
     */
    public void setCanModifyUsers(boolean canModifyUsers) {
        this.canModifyUsers = canModifyUsers;
    }

    /**
     * @return true when the manufacturer settings may be opened
     */
    public boolean isCanAccessManufacturerSettings() {
        return canAccessManufacturerSettings;
    }

    /**
     * @param canAccessManufacturerSettings true when the manufacturer settings may be opened
     */
    public void setCanAccessManufacturerSettings(boolean canAccessManufacturerSettings) {
        this.canAccessManufacturerSettings = canAccessManufacturerSettings;
    }

    /**
     * @return true when the projects stored on devices may be browsed and loaded
     */
    public boolean isCanAccessDeviceProjects() {
        return canAccessDeviceProjects;
    }

    /**
     * @param canAccessDeviceProjects true when the projects stored on devices may be browsed and loaded
     */
    public void setCanAccessDeviceProjects(boolean canAccessDeviceProjects) {
        this.canAccessDeviceProjects = canAccessDeviceProjects;
    }

    /**
     * @return true when the project tree may be changed
     */
    public boolean isCanModifyProjectTree() {
        return canModifyProjectTree;
    }

    /**
     * @param canModifyProjectTree true when the project tree may be changed
     */
    public void setCanModifyProjectTree(boolean canModifyProjectTree) {
        this.canModifyProjectTree = canModifyProjectTree;
    }

    /**
     * @return true when the configuration information of modules may be viewed
     */
    public boolean isCanViewConfigurationInformation() {
        return canViewConfigurationInformation;
    }

    /**
     * @param canViewConfigurationInformation true when the configuration information of modules may be viewed
     */
    public void setCanViewConfigurationInformation(boolean canViewConfigurationInformation) {
        this.canViewConfigurationInformation = canViewConfigurationInformation;
    }
}
