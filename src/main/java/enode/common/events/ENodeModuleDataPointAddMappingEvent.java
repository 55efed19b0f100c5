package enode.common.events;

import enode.common.datapoint.AENodeDataPoint;
import enode.common.datapoint.ENodeDataPointReference;
import java.util.ArrayList;
import java.util.function.Function;

/**
 * A module's request to create new references to points the user picks, or to change the mapping
 * of one of its references.
 */
public class ENodeModuleDataPointAddMappingEvent extends ENodeModuleEvent {

    private final AENodeDataPoint inDataPoint;
    private final Function<AENodeDataPoint, Boolean> functionAcceptablePoints;
    /**
     * The list starts empty, so if no listener sets references the getter returns an empty list
     * rather than null.
     */
    private ArrayList<ENodeDataPointReference> newReferences = new ArrayList<>();

    /**
     * @param source the module
     * @param inDataPoint the reference whose mapping to change, or null to create new references
     * @param functionAcceptablePoints tells which points may be picked
     */
    public ENodeModuleDataPointAddMappingEvent(Object source, AENodeDataPoint inDataPoint,
            Function<AENodeDataPoint, Boolean> functionAcceptablePoints) {
        super(source, ENodeModuleEventType.ADD_DATA_POINT_MAPPING_REQUEST);
        // A null value selects creating new references rather than remapping an existing one.
        this.inDataPoint = inDataPoint;
        this.functionAcceptablePoints = functionAcceptablePoints;
    }

    /**
     * @return the reference whose mapping to change, or null to create new references
     */
    public AENodeDataPoint getInDataPoint() {
        return inDataPoint;
    }

    /**
     * @return the function telling which points may be picked
     */
    public Function<AENodeDataPoint, Boolean> getFunctionAcceptablePoints() {
        return functionAcceptablePoints;
    }

    /**
     * @param newReferences the references created for the picked points
     */
    public void setNewReferences(ArrayList<ENodeDataPointReference> newReferences) {
        // Null is replaced by an empty list. Any other list is kept as given, not copied.
        this.newReferences = newReferences == null ? new ArrayList<>() : newReferences;
    }

    /**
     * @return the references created for the picked points, never null
     */
    public ArrayList<ENodeDataPointReference> getNewReferences() {
        return newReferences;
    }
}
