package enode.common.events;

import enode.common.datapoint.AENodeDataPoint;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A module's request to add data points, each with the object number it would like (or null).
 */
public class ENodeModuleDataPointAddEvent extends ENodeModuleEvent {

    private final LinkedHashMap<AENodeDataPoint, Integer> pointListAndDesiredObjectNumbers;

    /**
     * @param source the module
     * @param pointListAndDesiredObjectNumbers the points and their desired object numbers (null = any)
     */
    public ENodeModuleDataPointAddEvent(Object source, Map<AENodeDataPoint, Integer> pointListAndDesiredObjectNumbers) {
        super(source, ENodeModuleEventType.DATA_POINT_ADD);
        // The map is copied into a LinkedHashMap, which keeps the caller's order and ignores later
        // changes to the caller's map. A null value means any object number.
        this.pointListAndDesiredObjectNumbers = new LinkedHashMap<>(pointListAndDesiredObjectNumbers);
    }

    /**
     * @return the points and their desired object numbers, in the given order
     */
    public Map<AENodeDataPoint, Integer> getPointListAndDesiredObjectNumbers() {
        // This returns the live map, not a copy, so a listener's changes are visible to every
        // reader of the event.
        return pointListAndDesiredObjectNumbers;
    }

    /**
     * @return the points to add
     */
    public ArrayList<AENodeDataPoint> getPointList() {
        // A new list is returned on each call, in the map's order.
        return new ArrayList<>(pointListAndDesiredObjectNumbers.keySet());
    }
}
