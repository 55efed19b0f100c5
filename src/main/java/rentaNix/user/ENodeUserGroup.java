package rentaNix.user;

import enode.common.interfac.ENodeModuleID;
import java.util.LinkedHashMap;
import rentaNix.main.RentaNixUserRestrictions;

/**
 * A user group: its program rights and, per module, whether its users may modify that module.
 * Groups are compared by identity; the user manager holds one instance per group.
 */
public class ENodeUserGroup {

    private final String name;
    /**
     * Created together with the group, so getRestrictions always returns the same object. It stays
     * all false until the users file sets its rights.
     */
    private final RentaNixUserRestrictions restrictions = new RentaNixUserRestrictions();
    /** Module save ID to "may modify"; a module that is absent may be modified. */
    final LinkedHashMap<ENodeModuleID, Boolean> moduleRestrictions = new LinkedHashMap<>();

    ENodeUserGroup(String name) {
        this.name = name;
    }

    /**
     * @return the group's name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the group's program rights (the live object; changes apply to the group)
     */
    public RentaNixUserRestrictions getRestrictions() {
        return restrictions;
    }

    /**
     * @param moduleID the module
     * @return true when the group's users may modify the module; true when nothing is set for it
     */
    public boolean canModifyModule(ENodeModuleID moduleID) {
        // A missing entry means allowed. reload relies on this: removed entries fall back to
        // allowed when the file no longer lists them.
        return moduleRestrictions.getOrDefault(moduleID, Boolean.TRUE);
    }

    /**
     * @param moduleID the module
     * @param canModify true when the group's users may modify the module
     */
    public void setCanModifyModule(ENodeModuleID moduleID, boolean canModify) {
        moduleRestrictions.put(moduleID, canModify);
    }

    @Override
    public String toString() {
        return name;
    }
}
