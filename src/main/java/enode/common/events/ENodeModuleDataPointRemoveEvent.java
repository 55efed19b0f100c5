package enode.common.events;

import enode.common.datapoint.AENodeDataPoint;
import java.util.ArrayList;

/**
 * A module's request to remove data points.
 */
public class ENodeModuleDataPointRemoveEvent extends ENodeModuleEvent {

    private final ArrayList<AENodeDataPoint> pointList;
    private final boolean warnIfMappingAffected;

    /**
     * @param source the module
     * @param pointList the points to remove
     * @param warnIfMappingAffected true to refuse the removal when references are mapped to the points
     */
    public ENodeModuleDataPointRemoveEvent(Object source, ArrayList<AENodeDataPoint> pointList, boolean warnIfMappingAffected) {
        super(source, ENodeModuleEventType.DATA_POINT_REMOVE);
        // The caller's list is kept, not copied, so changing it after firing changes what the
        // event holds.
        this.pointList = pointList;
        this.warnIfMappingAffected = warnIfMappingAffected;
    }

    /**
     * @return the points to remove
     */
    public ArrayList<AENodeDataPoint> getPointList() {
        return pointList;
    }

    /**
     * @return true to refuse the removal when references are mapped to the points
     */
    public boolean getWarnIfMappingAffected() {
        return warnIfMappingAffected;
    }
}
