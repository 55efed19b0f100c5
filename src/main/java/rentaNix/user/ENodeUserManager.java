package rentaNix.user;

import enode.common.generic.ENode;
import enode.common.generic.XMLHelper;
import enode.common.interfac.ENodeModuleID;
import enode.common.interfac.IENodeModule;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import rentaNix.main.ENodeLogger;
import rentaNix.main.ENodeModuleGlobalSettingsManager;
import rentaNix.main.RentaNixSettings;
import rentaNix.main.RentaNixUserRestrictions;

/**
 * The users and user groups, who is logged in, and the rights that follow from that.
 * <p>
 * They are kept in "users.xml" in the data folder, which is copied on first start from the
 * classpath resource {@code /rentaNix/user/users.xml}:
 * <pre>
 * &lt;Users&gt;
 *   &lt;Group name=".."&gt;&lt;Restriction name="canModifyProjectTree"&gt;true&lt;/Restriction&gt;...
 *     &lt;Module id="saveID" canModify="false"/&gt;&lt;/Group&gt;
 *   &lt;User name=".." group=".." salt=".." hash=".." locale=".." lastProject=".." loadLast="true|false"/&gt;
 * &lt;/Users&gt;
 * </pre>
 * The hash is the lower-case hex SHA-256 of the UTF-8 bytes of salt (its hex text) followed by the
 * password; the locale is a language tag, empty when the user has none.
 * Fires "preferredLocale" when the logged-in user's preferred locale changes.
 */
public class ENodeUserManager {

    private static final String RESOURCE = "/rentaNix/user/users.xml";

    /**
     * The data folder is resolved once, when the manager is created.
     */
    private final File usersFile = new File(ENode.getDataDirectory(), "users.xml");
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    private final ArrayList<ENodeUserGroup> userGroups = new ArrayList<>();
    private final ArrayList<ENodeUser> users = new ArrayList<>();
    private ENodeUser userLoggedIn;

    /**
     * Loads the users file, copying the shipped one into the data folder first when it is missing.
     *
     * @param globalSettingsManager the modules' global settings
     * @param settings the program settings
     */
    public ENodeUserManager(ENodeModuleGlobalSettingsManager globalSettingsManager, RentaNixSettings settings) {
        try {
            // Copied only when missing, so later changes written to the copy are kept across
            // starts.
            if (!usersFile.exists()) {
                usersFile.getParentFile().mkdirs();
                try (InputStream in = ENodeUserManager.class.getResourceAsStream(RESOURCE)) {
                    Files.copy(in, usersFile.toPath());
                }
            }
            // Groups are read before users so that getUserGroup can resolve each user's group
            // attribute.
            final Element root = readUsersFile();
            // getElementsByTagName searches all descendants in document order, not only direct
            // children.
            final NodeList groupElements = root.getElementsByTagName("Group");
            for (int i = 0; i < groupElements.getLength(); i++) {
                final Element groupElement = (Element) groupElements.item(i);
                final ENodeUserGroup group = new ENodeUserGroup(groupElement.getAttribute("name"));
                loadRestrictions(groupElement, group.getRestrictions());
                loadModuleRestrictions(groupElement, group, null);
                userGroups.add(group);
            }
            final NodeList userElements = root.getElementsByTagName("User");
            for (int i = 0; i < userElements.getLength(); i++) {
                final Element userElement = (Element) userElements.item(i);
                // A group name that matches no loaded group gives the user a null group.
                final ENodeUser user = new ENodeUser(userElement.getAttribute("name"), getUserGroup(userElement.getAttribute("group")));
                user.salt = userElement.getAttribute("salt");
                user.hash = userElement.getAttribute("hash");
                final String locale = userElement.getAttribute("locale");
                // An empty attribute means the user has no preferred locale, and the program
                // default applies.
                user.setPreferredLocale(locale.isEmpty() ? null : Locale.forLanguageTag(locale));
                user.setLastProject(userElement.getAttribute("lastProject"));
                // parseBoolean gives true only for "true", ignoring case. A missing attribute
                // gives false.
                user.setLoadLastProjectOnStartup(Boolean.parseBoolean(userElement.getAttribute("loadLast")));
                users.add(user);
            }
        } catch (Exception ex) {
            // Any failure is only logged. The lists keep whatever was loaded before it, so the
            // program can start with some or no users.
            ENodeLogger.log(Level.SEVERE, "Failed to load the users file " + usersFile, ex);
        }
    }

    /**
     * @param listener receives "preferredLocale" changes
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Logs a user in when the name and password are right.
     *
     * @param username the login name
     * @param password the password
     * @return the user now logged in, or null on a wrong name or password (who is logged in then stays)
     */
    public ENodeUser login(String username, String password) {
        for (ENodeUser user : users) {
            // Names are compared with equals, so a login name is case-sensitive. A failed check
            // leaves userLoggedIn unchanged.
            if (user.getUsername().equals(username) && checkPassword(user, password)) {
                userLoggedIn = user;
                return user;
            }
        }
        return null;
    }

    /**
     * Logs the current user out.
     */
    public void logout() {
        userLoggedIn = null;
    }

    /**
     * @return the logged-in user, null when nobody is logged in
     */
    public ENodeUser getUserLoggedIn() {
        return userLoggedIn;
    }

    /**
     * Checks a password without changing who is logged in.
     *
     * @param user the user
     * @param password the password to check
     * @return true when it is the user's password
     */
    public boolean checkPassword(ENodeUser user, String password) {
        // A user without a hash never matches. isEqual is used rather than equals so that the
        // comparison time does not depend on where the first byte differs.
        return user.hash != null && MessageDigest.isEqual(
                user.hash.getBytes(StandardCharsets.UTF_8), hash(user.salt, password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the program rights of the logged-in user's group, or all-false rights when nobody is logged in
     */
    public RentaNixUserRestrictions getRentaNixRestrictions() {
        // When nobody is logged in, a new all-false object is returned each time, and edits to it
        // are not kept.
        return userLoggedIn == null ? new RentaNixUserRestrictions() : userLoggedIn.getUserGroup().getRestrictions();
    }

    /**
     * @param module the module
     * @return true when the logged-in user's group may modify the module; true when nobody is logged in
     */
    public boolean getModuleRestrictions(IENodeModule module) {
        // With nobody logged in, every module counts as modifiable.
        return userLoggedIn == null
                || userLoggedIn.getUserGroup().canModifyModule(module.getENodeModuleInformation().getModuleID());
    }

    /**
     * @return the users, in file order (a copy)
     */
    public List<ENodeUser> getUsers() {
        // Editing the returned list does not change the users; use addUser and removeUser instead.
        return new ArrayList<>(users);
    }

    /**
     * @return the user groups, in file order (a copy)
     */
    public List<ENodeUserGroup> getUserGroups() {
        return new ArrayList<>(userGroups);
    }

    /**
     * Adds a user.
     *
     * @param name the login name
     * @param password the password
     * @param group the user's group
     * @return the new user, or null when a user of that name exists
     */
    public ENodeUser addUser(String name, String password, ENodeUserGroup group) {
        // Case-sensitive, like login, so names differing only in case can both exist.
        for (ENodeUser user : users) {
            if (user.getUsername().equals(name)) {
                return null;
            }
        }
        final ENodeUser user = new ENodeUser(name, group);
        // Nothing is written to the file until saveToFile is called.
        setPassword(user, password);
        users.add(user);
        return user;
    }

    /**
     * @param user the user to remove
     */
    public void removeUser(ENodeUser user) {
        // Removing the logged-in user does not log that user out.
        users.remove(user);
    }

    /**
     * Gives a user a new password (with a new salt).
     *
     * @param user the user
     * @param password the new password
     */
    public void setPassword(ENodeUser user, String password) {
        // 16 random bytes give a 32-character hex salt. A new salt on every change makes the same
        // password give a different hash.
        final byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        // The salt is kept and hashed as its hex text, not as the raw bytes; hash(salt, password)
        // must use this same text.
        user.salt = HexFormat.of().formatHex(salt);
        user.hash = hash(user.salt, password);
    }

    /**
     * Sets a user's preferred locale; fires "preferredLocale" when it is the logged-in user.
     *
     * @param user the user
     * @param locale the locale, null for the program default
     */
    public void setPreferredLocale(ENodeUser user, Locale locale) {
        final Locale oldLocale = user.getPreferredLocale();
        user.setPreferredLocale(locale);
        if (user == userLoggedIn) {
            // Fired only for the logged-in user, and not at all when the old and new locales are
            // equal.
            propertyChangeSupport.firePropertyChange("preferredLocale", oldLocale, locale);
        }
    }

    /**
     * Writes the users and groups to the users file; a failure is logged.
     */
    public void saveToFile() {
        try {
            final Document document = XMLHelper.getNewDefaultDocument();
            final Element root = document.createElement("Users");
            document.appendChild(root);
            for (ENodeUserGroup group : userGroups) {
                final Element groupElement = document.createElement("Group");
                groupElement.setAttribute("name", group.getName());
                // One Restriction per bean property of the rights, named by the property name that
                // loadRestrictions matches.
                for (PropertyDescriptor property : restrictionProperties()) {
                    final Element restriction = document.createElement("Restriction");
                    restriction.setAttribute("name", property.getName());
                    // The read method returns a Boolean, written as "true" or "false", which
                    // parseBoolean reads back.
                    restriction.setTextContent(String.valueOf(property.getReadMethod().invoke(group.getRestrictions())));
                    groupElement.appendChild(restriction);
                }
                // Written in the order the modules were first set, because the map keeps insertion
                // order.
                group.moduleRestrictions.forEach((moduleID, canModify) -> {
                    final Element module = document.createElement("Module");
                    module.setAttribute("id", moduleID.getSaveID());
                    module.setAttribute("canModify", String.valueOf(canModify));
                    groupElement.appendChild(module);
                });
                root.appendChild(groupElement);
            }
            for (ENodeUser user : users) {
                final Element userElement = document.createElement("User");
                userElement.setAttribute("name", user.getUsername());
                // A user without a group is written with an empty group name.
                userElement.setAttribute("group", user.getUserGroup() == null ? "" : user.getUserGroup().getName());
                userElement.setAttribute("salt", user.salt);
                userElement.setAttribute("hash", user.hash);
                userElement.setAttribute("locale", user.getPreferredLocale() == null ? "" : user.getPreferredLocale().toLanguageTag());
                userElement.setAttribute("lastProject", user.getLastProject());
                userElement.setAttribute("loadLast", String.valueOf(user.isLoadLastProjectOnStartup()));
                root.appendChild(userElement);
            }
            // The whole file is rewritten. A failure is logged, and the in-memory state is kept.
            usersFile.getParentFile().mkdirs();
            XMLHelper.writeToFile(document, usersFile);
        } catch (Exception ex) {
            ENodeLogger.log(Level.SEVERE, "Failed to save the users file " + usersFile, ex);
        }
    }

    /**
     * Re-reads, from the users file, every group's restrictions of the given modules.
     *
     * @param moduleIDs the modules whose restrictions are read again
     */
    public void reload(ArrayList<ENodeModuleID> moduleIDs) {
        try {
            // The file is read before any entry is removed, so a read failure changes nothing.
            final NodeList groupElements = readUsersFile().getElementsByTagName("Group");
            for (ENodeUserGroup group : userGroups) {
                // Only the given modules are cleared and read again, and other module entries keep
                // their in-memory values. A module the file no longer lists for this group falls
                // back to allowed.
                group.moduleRestrictions.keySet().removeAll(moduleIDs);
                for (int i = 0; i < groupElements.getLength(); i++) {
                    final Element groupElement = (Element) groupElements.item(i);
                    // Groups are matched by name. A group missing from the file keeps the given
                    // modules cleared, which means allowed.
                    if (groupElement.getAttribute("name").equals(group.getName())) {
                        loadModuleRestrictions(groupElement, group, moduleIDs);
                    }
                }
            }
        } catch (Exception ex) {
            ENodeLogger.log(Level.SEVERE, "Failed to reload the users file " + usersFile, ex);
        }
    }

    private Element readUsersFile() throws Exception {
        return XMLHelper.readFile(usersFile).getDocumentElement();
    }

    private ENodeUserGroup getUserGroup(String name) {
        for (ENodeUserGroup group : userGroups) {
            if (group.getName().equals(name)) {
                return group;
            }
        }
        return null;
    }

    /** Sets each right named by a Restriction child of the group element. */
    private static void loadRestrictions(Element groupElement, RentaNixUserRestrictions restrictions) throws Exception {
        final NodeList restrictionElements = groupElement.getElementsByTagName("Restriction");
        for (int i = 0; i < restrictionElements.getLength(); i++) {
            final Element restriction = (Element) restrictionElements.item(i);
            for (PropertyDescriptor property : restrictionProperties()) {
                // Unknown names are ignored. When a name appears twice, the later value wins.
                if (property.getName().equals(restriction.getAttribute("name"))) {
                    // trim lets text with surrounding whitespace, as in an indented file, still
                    // parse as true.
                    property.getWriteMethod().invoke(restrictions, Boolean.parseBoolean(restriction.getTextContent().trim()));
                }
            }
        }
    }

    /** Reads the Module children of the group element; only the given modules when the list is not null. */
    private static void loadModuleRestrictions(Element groupElement, ENodeUserGroup group, List<ENodeModuleID> onlyModuleIDs) {
        final NodeList moduleElements = groupElement.getElementsByTagName("Module");
        for (int i = 0; i < moduleElements.getLength(); i++) {
            final Element module = (Element) moduleElements.item(i);
            final ENodeModuleID moduleID = new ENodeModuleID(module.getAttribute("id"));
            // A null list means every module, as used when loading at startup.
            if (onlyModuleIDs == null || onlyModuleIDs.contains(moduleID)) {
                group.setCanModifyModule(moduleID, Boolean.parseBoolean(module.getAttribute("canModify")));
            }
        }
    }

    /** The boolean rights of {@link RentaNixUserRestrictions} (canModifyUsers, ...). */
    private static PropertyDescriptor[] restrictionProperties() throws IntrospectionException {
        // Using Object as the stop class leaves out getClass, so only the rights of the
        // restrictions class are listed.
        return Introspector.getBeanInfo(RentaNixUserRestrictions.class, Object.class).getPropertyDescriptors();
    }

    private static String hash(String salt, String password) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The salt text and password are joined before UTF-8 encoding, so a password with
            // non-ASCII characters hashes the same on every platform. The result is 64 lower-case
            // hex characters.
            return HexFormat.of().formatHex(digest.digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException ex) {
            // SHA-256 is required on every Java platform, so this is not expected to happen.
            throw new IllegalStateException(ex);
        }
    }
}
