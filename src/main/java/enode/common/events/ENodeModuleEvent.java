package enode.common.events;

import java.util.Arrays;
import java.util.EventObject;

/**
 * An event of a module or tree node. Listeners may mark it caught and accepted; the firing side
 * reads the result after the synchronous delivery.
 */
public class ENodeModuleEvent extends EventObject {

    private final ENodeModuleEventType eventType;
    private final Object[] additionalObjects;
    /**
     * Both flags start false. Listeners set them during delivery, and the firing side reads them
     * afterwards.
     */
    private boolean caught;
    private boolean accepted;

    /**
     * @param source the module or tree node the event comes from
     * @param eventType the event type
     * @param additionalObjects the type-specific extra objects
     */
    public ENodeModuleEvent(Object source, ENodeModuleEventType eventType, Object... additionalObjects) {
        super(source);
        this.eventType = eventType;
        // Varargs with no arguments already give an empty array. Only an explicit null array needs
        // replacing, so getAdditionalObjects never returns null.
        this.additionalObjects = additionalObjects == null ? new Object[0] : additionalObjects;
    }

    /**
     * @return the event type
     */
    public ENodeModuleEventType getEventType() {
        return eventType;
    }

    /**
     * @return the extra objects, never null
     */
    public Object[] getAdditionalObjects() {
        // This returns the array itself, not a copy.
        return additionalObjects;
    }

    /**
     * @param caught true when a listener handled the event
     */
    public void setCaught(boolean caught) {
        this.caught = caught;
    }

    /**
     * @return true when a listener handled the event
     */
    public boolean isCaught() {
        return caught;
    }

    /**
     * @param accepted true when the request was accepted
     */
    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    /**
     * @return true when the request was accepted
     */
    public boolean wasAccepted() {
        return accepted;
    }

    /**
     * @return the type, source and extra objects
     */
    @Override
    public String toString() {
        // An event with no extra objects ends in "[]".
        return eventType + " from " + getSource() + " " + Arrays.toString(additionalObjects);
    }
}
