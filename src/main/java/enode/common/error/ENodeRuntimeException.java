package enode.common.error;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * An unchecked exception carrying one or more error messages.
 */
public class ENodeRuntimeException extends RuntimeException {

    private final ArrayList<ENodeErrorMessage> errorMessages;

    /**
     * @param message the message, held as one error message
     */
    public ENodeRuntimeException(String message) {
        this(new ENodeErrorMessage(message));
    }

    /**
     * @param errorMessage the error message
     */
    public ENodeRuntimeException(ENodeErrorMessage errorMessage) {
        // List.of rejects null, so errorMessage must not be null.
        this(List.of(errorMessage));
    }

    /**
     * @param errorMessages the error messages
     */
    public ENodeRuntimeException(List<ENodeErrorMessage> errorMessages) {
        // The exception message lists every error's text, one per line. An empty list gives "".
        super(errorMessages.stream().map(ENodeErrorMessage::toString).collect(Collectors.joining("\n")));
        // The list is copied, so later changes to the caller's list do not reach the exception,
        // and the stored list is mutable even when List.of was passed.
        this.errorMessages = new ArrayList<>(errorMessages);
    }

    /**
     * @return the error messages, never null
     */
    public ArrayList<ENodeErrorMessage> getErrorMessages() {
        return errorMessages;
    }
}
