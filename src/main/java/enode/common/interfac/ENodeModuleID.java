package enode.common.interfac;

import java.util.Objects;

/**
 * The identity of a module kind: the ID under which its modules are saved in project files.
 */
public class ENodeModuleID {

    private final String saveID;

    /**
     * @param saveID the ID saved in project files
     */
    public ENodeModuleID(String saveID) {
        this.saveID = saveID;
    }

    /**
     * @return the ID saved in project files
     */
    public String getSaveID() {
        return saveID;
    }

    /**
     * @return true when the other object is a module ID with the same save ID
     */
    @Override
    public boolean equals(Object other) {
        // Equality and hash use only saveID, so instances with the same ID are interchangeable as
        // map keys. Two null IDs are equal, and a subclass instance can equal a base one.
        return other instanceof ENodeModuleID && Objects.equals(saveID, ((ENodeModuleID) other).saveID);
    }

    /**
     * @return the hash of the save ID
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(saveID);
    }

    /**
     * @return the save ID
     */
    @Override
    public String toString() {
        return saveID;
    }
}
