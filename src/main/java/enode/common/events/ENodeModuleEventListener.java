package enode.common.events;

import java.util.EventListener;

/**
 * Receives module and tree node events.
 */
@FunctionalInterface
public interface ENodeModuleEventListener extends EventListener {

    /**
     * @param event the event that occurred
     */
    void ENodeModuleEventOccured(ENodeModuleEvent event);
}
