package rentaNix.diagnostics;

/**
 * The state of a diagnostics connection, with an optional message (for example the error).
 */
public class ENodeDiagnosticsConnectionState {

    /**
     * The kinds of connection state.
     */
    public enum Type { CONNECTING, CONNECTED, ERROR, CANCELLED, CLOSED }

    private final Type type;
    private final String message;

    /**
     * Package-private, so states are created only within the diagnostics package.
     */
    ENodeDiagnosticsConnectionState(Type type, String message) {
        this.type = type;
        this.message = message;
    }

    /**
     * @return the kind of state
     */
    public Type getType() {
        return type;
    }

    /**
     * @return the type, followed by ": " and the message when there is one
     */
    @Override
    public String toString() {
        // An empty message gives only the type, for example "CONNECTED". An error gives, for
        // example, "ERROR: REBOOT -> null".
        return message.isEmpty() ? type.toString() : type + ": " + message;
    }
}
