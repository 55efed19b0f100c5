package rentaNix.main;

/**
 * Result of checking whether a module may be added to the project: the answer and, when it may
 * not, the message for the user.
 */
public class AddModuleInfo {

    /** True when the module may be added. */
    public boolean canAddModule;

    /** The message for the user when the module may not be added; empty otherwise. */
    public String ErrorMessage = "";

    /**
     * Creates a result that does not allow adding and has an empty message.
     */
    public AddModuleInfo() {
    }
}
