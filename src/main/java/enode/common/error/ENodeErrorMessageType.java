package enode.common.error;

/**
 * The kinds of error messages.
 */
public enum ENodeErrorMessageType {
    /**
     * This is the type used by the constructors that take no type.
     */
    ERROR,
    INTERRUPTED
}
