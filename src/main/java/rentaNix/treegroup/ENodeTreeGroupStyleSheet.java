package rentaNix.treegroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A template of the information shown for group tree nodes: a name and the names of its fields.
 * Instances come from {@link ENodeTreeGroupManager}.
 */
public class ENodeTreeGroupStyleSheet {

    private String name;
    private final ArrayList<String> fieldNames = new ArrayList<>();

    /**
     * Creates a style sheet without fields.
     *
     * @param name the style sheet name
     */
    ENodeTreeGroupStyleSheet(String name) {
        this.name = name;
    }

    /**
     * @return the style sheet name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the new style sheet name
     */
    public void setName(String name) {
        // Information is saved with the sheet name. Values saved under the old name make
        // loadTreeNode add a new sheet with that name.
        this.name = name;
    }

    /**
     * @return the field names, in display order; the list may be edited
     */
    public List<String> getFieldNames() {
        // Edits to this live list apply to every information made from this sheet, and the node's
        // panel is rebuilt the next time it is requested.
        return fieldNames;
    }

    /**
     * @return new group information made from this style sheet, with every field empty
     */
    public ENodeTreeGroupInformation newInstance() {
        ENodeTreeGroupInformation information = new ENodeTreeGroupInformation(this);
        for (String fieldName : fieldNames) {
            // Every field gets an empty value so that saveTreeNode writes a Value for each one,
            // even if it was never edited.
            information.getValues().put(fieldName, "");
        }
        return information;
    }

    /**
     * @return the style sheet name
     */
    @Override
    public String toString() {
        return name;
    }
}
