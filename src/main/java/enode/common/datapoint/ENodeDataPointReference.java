package enode.common.datapoint;

import enode.common.generic.XMLHelper;
import enode.common.interfac.IENodeModule;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A reference: a module's data point mapped onto a real point, usually of another module.
 */
public class ENodeDataPointReference extends AENodeDataPoint {

    private ENodeDataPoint mappedPoint;
    /**
     * The value -1 means the database has not set it. This number is stored apart from the mapped
     * point's own ID.
     */
    private int mappingObjectNumber = -1;

    /**
     * Creates a reference to a point, taking its class and name.
     *
     * @param ownerModule the module holding the reference
     * @param mappedPoint the point to map onto
     */
    public ENodeDataPointReference(IENodeModule ownerModule, ENodeDataPoint mappedPoint) {
        // mappedPoint must not be null, because its class and name are read here.
        super(ownerModule, mappedPoint.getObjectClass(), mappedPoint.getName());
        this.mappedPoint = mappedPoint;
    }

    /** Creates an unmapped reference (for loading). */
    private ENodeDataPointReference(IENodeModule ownerModule, String objectClass, String name) {
        super(ownerModule, objectClass, name);
    }

    /**
     * @return the mapped point, or null
     */
    public ENodeDataPoint getMappedPoint() {
        return mappedPoint;
    }

    /**
     * @param mappedPoint the mapped point, or null
     */
    public void setMappedPoint(ENodeDataPoint mappedPoint) {
        this.mappedPoint = mappedPoint;
    }

    /**
     * @return the mapped point's object number as set by the database, -1 when not set
     */
    public int getMappingObjectNumber() {
        return mappingObjectNumber;
    }

    /**
     * @param mappingObjectNumber the mapped point's object number
     */
    public void setMappingObjectNumber(int mappingObjectNumber) {
        this.mappingObjectNumber = mappingObjectNumber;
    }

    /**
     * @return false
     */
    @Override
    public boolean isRealPoint() {
        return false;
    }

    /**
     * Writes the name and class, and the mapped point's ID as &lt;MappedID&gt; when mapped.
     */
    @Override
    public void getSaveData(Document document, Element container) {
        super.getSaveData(document, container);
        // Only the mapped point's ID is saved. A reference mapped to a point that has no ID yet is
        // saved as if it were unmapped.
        if (mappedPoint != null && mappedPoint.getID() != null) {
            XMLHelper.addTextElement(document, container, "MappedID", mappedPoint.getID());
        }
    }

    /**
     * Rebuilds a reference written by {@link #getSaveData}, unmapped; the caller restores the
     * mapping from {@link #loadMappedID}.
     *
     * @param element the element the reference was written into
     * @param ownerModule the module holding the reference
     * @param isLoadingProject true while a project loads (the reference is unmapped either way)
     * @return the reference
     */
    public static ENodeDataPointReference loadSaveData(Element element, IENodeModule ownerModule, boolean isLoadingProject) {
        // The mapping number is not saved either, so a loaded reference starts with
        // mappingObjectNumber -1.
        return new ENodeDataPointReference(ownerModule,
                XMLHelper.getTextElement(element, "ObjectClass"), XMLHelper.getTextElement(element, "Name"));
    }

    /**
     * @param element the element a reference was written into
     * @return the saved mapped point ID, or null when absent
     */
    public static String loadMappedID(Element element) {
        return XMLHelper.getTextElement(element, "MappedID");
    }

    /**
     * @return the name and the mapped point's ID ("?" when unmapped)
     */
    @Override
    public String toString() {
        // A mapped point without an ID prints as "null", for example "Temp -> null". An unmapped
        // reference prints "?" instead.
        return getName() + " -> " + (mappedPoint == null ? "?" : mappedPoint.getID());
    }
}
