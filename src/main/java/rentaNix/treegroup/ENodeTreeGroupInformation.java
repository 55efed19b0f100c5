package rentaNix.treegroup;

import java.util.LinkedHashMap;

/**
 * The information of one group tree node: the style sheet it was made from and a value per field.
 */
public class ENodeTreeGroupInformation {

    private final ENodeTreeGroupStyleSheet styleSheet;
    /**
     * Insertion order is kept. It is the order in which saveTreeNode writes the values, and the
     * order of the fields shown when the style sheet has been removed.
     */
    private final LinkedHashMap<String, String> values = new LinkedHashMap<>();

    /**
     * Creates information without values.
     *
     * @param styleSheet the style sheet it is made from
     */
    ENodeTreeGroupInformation(ENodeTreeGroupStyleSheet styleSheet) {
        this.styleSheet = styleSheet;
    }

    /**
     * @return the style sheet it was made from
     */
    ENodeTreeGroupStyleSheet getStyleSheet() {
        return styleSheet;
    }

    /**
     * @return the name of the style sheet it was made from
     */
    public String getStyleSheetName() {
        return styleSheet.getName();
    }

    /**
     * @return the value of each field by field name; the map may be edited
     */
    public LinkedHashMap<String, String> getValues() {
        return values;
    }
}
