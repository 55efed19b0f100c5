package enode.common.datapoint;

import enode.common.generic.XMLHelper;
import enode.common.interfac.IENodeModule;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A data point held by a module: a real point or a reference mapped onto a real point.
 */
public abstract class AENodeDataPoint {

    private final IENodeModule ownerModule;
    private final String objectClass;
    private String name;

    /**
     * @param ownerModule the module holding the point
     * @param objectClass the point's object class
     * @param name the point's name
     */
    protected AENodeDataPoint(IENodeModule ownerModule, String objectClass, String name) {
        this.ownerModule = ownerModule;
        this.objectClass = objectClass;
        this.name = name;
    }

    /**
     * @return the module holding the point
     */
    public IENodeModule getOwnerModule() {
        return ownerModule;
    }

    /**
     * @return the point's object class
     */
    public String getObjectClass() {
        return objectClass;
    }

    /**
     * @return the point's name
     */
    public String getName() {
        return name;
    }

    /**
     * @return true for a real point, false for a reference
     */
    public abstract boolean isRealPoint();

    /**
     * @return true for a reference
     */
    public boolean isReference() {
        // For every point, exactly one of isRealPoint() and isReference() is true.
        return !isRealPoint();
    }

    /**
     * @return this point as a reference
     */
    public ENodeDataPointReference asReference() {
        // Check isReference() first, because for an ENodeDataPoint this cast throws
        // ClassCastException.
        return (ENodeDataPointReference) this;
    }

    /**
     * Writes the point's &lt;Name&gt; and &lt;ObjectClass&gt; into the container.
     *
     * @param document the document
     * @param container the element to write into
     */
    public void getSaveData(Document document, Element container) {
        // Subclasses call this before adding their own elements, so Name and ObjectClass always
        // come before ID or MappedID.
        XMLHelper.addTextElement(document, container, "Name", name);
        XMLHelper.addTextElement(document, container, "ObjectClass", objectClass);
    }
}
