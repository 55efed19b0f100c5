package rentaNix.main;

/**
 * A named ADH group: a set of devices that share their application data.
 * Instances come from {@link ENodeADHGroupManager}.
 */
public class ENodeADHGroup {

    private String name;

    /**
     * Creates a group.
     *
     * @param name the group name
     */
    ENodeADHGroup(String name) {
        // Created only within this package, normally by ENodeADHGroupManager.
        this.name = name;
    }

    /**
     * @return the group name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the new group name
     */
    public void setName(String name) {
        // The manager finds groups by name, so a rename changes which group a name lookup returns.
        // With two groups of the same name, the first in the list wins.
        this.name = name;
    }

    /**
     * @return the group name
     */
    @Override
    public String toString() {
        return name;
    }
}
