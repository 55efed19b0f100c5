package enode.common.datapoint;

import enode.common.generic.XMLHelper;
import enode.common.interfac.IENodeModule;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A real data point. Its ID, "deviceID,objectClass,objectNumber", is assigned by the data points
 * database.
 */
public class ENodeDataPoint extends AENodeDataPoint {

    /**
     * The ID stays null until the database assigns it. After that it holds three comma-separated
     * parts.
     */
    private String id;

    /**
     * @param ownerModule the module holding the point
     * @param objectClass the point's object class
     * @param name the point's name
     */
    public ENodeDataPoint(IENodeModule ownerModule, String objectClass, String name) {
        super(ownerModule, objectClass, name);
    }

    /**
     * @return the ID "deviceID,objectClass,objectNumber", or null before one is assigned
     */
    public String getID() {
        return id;
    }

    /**
     * @param id the ID "deviceID,objectClass,objectNumber"
     */
    public void setID(String id) {
        this.id = id;
    }

    /**
     * @return the object number (the ID's last part), or -1 without an ID
     */
    public int getObjectNumber() {
        // The text after the last comma is trimmed and parsed: "12,AI,7" and "12,AI, 7 " both give
        // 7. A non-numeric last part throws NumberFormatException.
        return id == null ? -1 : Integer.parseInt(id.substring(id.lastIndexOf(',') + 1).trim());
    }

    /**
     * @return true
     */
    @Override
    public boolean isRealPoint() {
        return true;
    }

    /**
     * Writes the name and class, and the &lt;ID&gt; when set.
     */
    @Override
    public void getSaveData(Document document, Element container) {
        super.getSaveData(document, container);
        // A point saved without an ID has no ID element, and it loads back with a null ID.
        if (id != null) {
            XMLHelper.addTextElement(document, container, "ID", id);
        }
    }

    /**
     * Rebuilds a point written by {@link #getSaveData}, with its ID.
     *
     * @param element the element the point was written into
     * @param ownerModule the module holding the point
     * @return the point
     */
    public static ENodeDataPoint loadSaveData(Element element, IENodeModule ownerModule) {
        ENodeDataPoint point = new ENodeDataPoint(ownerModule,
                XMLHelper.getTextElement(element, "ObjectClass"), XMLHelper.getTextElement(element, "Name"));
        point.setID(loadIDString(element));
        return point;
    }

    /**
     * @param element the element a point was written into
     * @return the saved ID, or null when absent
     */
    public static String loadIDString(Element element) {
        return XMLHelper.getTextElement(element, "ID");
    }

    /**
     * @return the name and the ID
     */
    @Override
    public String toString() {
        // Before an ID is assigned this prints "[null]", for example "Temp [null]".
        return getName() + " [" + id + "]";
    }
}
