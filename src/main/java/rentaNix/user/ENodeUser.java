package rentaNix.user;

import java.util.Locale;

/**
 * A user account: name, group, preferences and the salted password hash.
 */
public class ENodeUser {

    private final String username;
    private ENodeUserGroup userGroup;
    private Locale preferredLocale;
    /**
     * Never null, so that saveToFile can write it directly as an attribute.
     */
    private String lastProject = "";
    private boolean loadLastProjectOnStartup;
    /** Hex salt and SHA-256 hex of salt + password, see {@link ENodeUserManager}. */
    String salt;
    String hash;

    /**
     * Package-private so that only ENodeUserManager creates users; addUser checks there that each
     * name is unique. The name cannot change afterwards.
     */
    ENodeUser(String username, ENodeUserGroup userGroup) {
        this.username = username;
        this.userGroup = userGroup;
    }

    /**
     * @return the login name
     */
    public String getUsername() {
        return username;
    }

    /**
     * @return the user's group
     */
    public ENodeUserGroup getUserGroup() {
        return userGroup;
    }

    /**
     * @return the user's preferred locale, null when the program default applies
     */
    public Locale getPreferredLocale() {
        return preferredLocale;
    }

    /**
     * Package-private so that changes go through ENodeUserManager.setPreferredLocale, which fires
     * "preferredLocale" for the logged-in user.
     */
    void setPreferredLocale(Locale preferredLocale) {
        this.preferredLocale = preferredLocale;
    }

    /**
     * @return the path of the user's last project, "" when none
     */
    public String getLastProject() {
        return lastProject;
    }

    /**
     * @param lastProject the path of the user's last project; null is stored as ""
     */
    public void setLastProject(String lastProject) {
        // Mapping null to "" keeps the field never null; a missing lastProject attribute on load
        // also arrives as "".
        this.lastProject = lastProject == null ? "" : lastProject;
    }

    /**
     * @return true when the last project is opened after login
     */
    public boolean isLoadLastProjectOnStartup() {
        return loadLastProjectOnStartup;
    }

    /**
     * @param loadLastProjectOnStartup true to open the last project after login
     */
    public void setLoadLastProjectOnStartup(boolean loadLastProjectOnStartup) {
        this.loadLastProjectOnStartup = loadLastProjectOnStartup;
    }

    @Override
    public String toString() {
        return username;
    }
}
