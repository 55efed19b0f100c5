package enode.common.error;

/**
 * An error of a module, a transfer or the platform: a message and optionally the throwable behind
 * it.
 */
public class ENodeErrorMessage {

    /**
     * This field is not final so that prependToMessage can extend it. It is never null.
     */
    private String message;
    private final Throwable thrown;

    /**
     * @param message the message
     */
    public ENodeErrorMessage(String message) {
        this(ENodeErrorMessageType.ERROR, message, null);
    }

    /**
     * @param message the message
     * @param thrown the cause, may be null
     */
    public ENodeErrorMessage(String message, Throwable thrown) {
        this(ENodeErrorMessageType.ERROR, message, thrown);
    }

    /**
     * @param type the type
     */
    public ENodeErrorMessage(ENodeErrorMessageType type) {
        // A message created from a type alone starts with empty text.
        this(type, "", null);
    }

    /**
     * @param type the type
     * @param message the message
     */
    public ENodeErrorMessage(ENodeErrorMessageType type, String message) {
        this(type, message, null);
    }

    /**
     * @param type the type
     * @param message the message
     * @param thrown the cause, may be null
     */
    public ENodeErrorMessage(ENodeErrorMessageType type, String message, Throwable thrown) {
        // A null message is stored as "", so toString and prependToMessage never show "null" for
        // it.
        this.message = message == null ? "" : message;
        this.thrown = thrown;
    }

    /**
     * Puts the prefix and a space in front of the message.
     *
     * @param prefix the text to put in front, for example a tree location
     */
    public void prependToMessage(String prefix) {
        // Each call adds a prefix in front of the previous ones. "failed", then "Pump", then
        // "Site" gives "Site Pump failed".
        message = prefix + " " + message;
    }

    /**
     * @return the cause, or null
     */
    public Throwable getThrown() {
        return thrown;
    }

    /**
     * @return the message, followed by ": " and the throwable when there is one (just the throwable
     *         when the message is empty)
     */
    @Override
    public String toString() {
        if (thrown == null) {
            return message;
        }
        return message.isEmpty() ? thrown.toString() : message + ": " + thrown;
    }
}
