package rentaNix.treegroup;

import enode.common.generic.XMLHelper;
import enode.common.treenode.ENodeTreeNode;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import rentaNix.GUI.ENodeGUIHelper;
import rentaNix.configuration.ENodeModuleConfigurer;

/**
 * The style sheets of a project and the information of each group tree node, with the panel that
 * shows and edits a group's information.
 */
public class ENodeTreeGroupManager {

    private final ArrayList<ENodeTreeGroupStyleSheet> styleSheets = new ArrayList<>();
    private final Map<ENodeTreeNode, ENodeTreeGroupInformation> informations = new HashMap<>();
    /**
     * One cached panel per node. Its entry is dropped whenever the node's information is replaced
     * or the node is deleted.
     */
    private final Map<ENodeTreeNode, JPanel> panels = new HashMap<>();

    /**
     * Creates a manager with the style sheet "Default" with the fields "Description" and "Location".
     */
    public ENodeTreeGroupManager() {
        // Added first because the first style sheet is the default used by newDefault.
        ENodeTreeGroupStyleSheet styleSheet = addStyleSheet("Default");
        styleSheet.getFieldNames().add("Description");
        styleSheet.getFieldNames().add("Location");
    }

    /**
     * @return the style sheets, the default one first
     */
    public List<ENodeTreeGroupStyleSheet> getStyleSheets() {
        // Read-only so that changes go through addStyleSheet and removeStyleSheet, which keep the
        // list from becoming empty.
        return Collections.unmodifiableList(styleSheets);
    }

    /**
     * Adds a style sheet without fields.
     *
     * @param name the style sheet name
     * @return the new style sheet, or the existing one of that name
     */
    public ENodeTreeGroupStyleSheet addStyleSheet(String name) {
        // Names stay unique only through this lookup. getStyleSheetByName returns the first match.
        ENodeTreeGroupStyleSheet styleSheet = getStyleSheetByName(name);
        if (styleSheet == null) {
            styleSheet = new ENodeTreeGroupStyleSheet(name);
            styleSheets.add(styleSheet);
        }
        return styleSheet;
    }

    /**
     * Removes a style sheet, unless it is the last one. Groups made from it keep their values.
     *
     * @param styleSheet the style sheet to remove
     */
    public void removeStyleSheet(ENodeTreeGroupStyleSheet styleSheet) {
        // At least one style sheet is kept so that newDefault always finds index 0. Removing the
        // first one makes the next one the default.
        if (styleSheets.size() > 1) {
            styleSheets.remove(styleSheet);
        }
    }

    /**
     * @param groupNode a group node
     * @return the style sheet the node's information was made from, or null when the node has no
     *         information or the style sheet was removed
     */
    public ENodeTreeGroupStyleSheet getStyleSheet(ENodeTreeNode groupNode) {
        ENodeTreeGroupInformation information = informations.get(groupNode);
        // Information keeps a reference to its style sheet even after that sheet is removed. The
        // contains check reports such a sheet as null.
        if (information == null || !styleSheets.contains(information.getStyleSheet())) {
            return null;
        }
        return information.getStyleSheet();
    }

    /**
     * @return new information made from the default (first) style sheet
     */
    public ENodeTreeGroupInformation newDefault() {
        // Relies on the list never being empty; removeStyleSheet and loadStyleSheets both keep at
        // least one entry.
        return styleSheets.get(0).newInstance();
    }

    /**
     * Sets the information of a group node.
     *
     * @param groupNode the group node
     * @param information the information
     */
    public void setTreeNodeInformation(ENodeTreeNode groupNode, ENodeTreeGroupInformation information) {
        informations.put(groupNode, information);
        // Without this, the cached panel's text fields would keep writing into the replaced
        // information object.
        panels.remove(groupNode);
    }

    /**
     * Returns the panel that shows and edits a group's information: its style sheet name and a
     * text field per field. The same panel is returned until the node's information or the
     * fields of its style sheet change. A node without information gets the default information.
     *
     * @param groupNode a group node
     * @return the panel
     */
    public JPanel getTreeNodeInformationPanel(ENodeTreeNode groupNode) {
        ENodeTreeGroupInformation information = informations.get(groupNode);
        if (information == null) {
            information = newDefault();
            // The default information is stored, not just shown, so text typed into the panel is
            // kept and saved.
            setTreeNodeInformation(groupNode, information);
        }
        List<String> fieldNames = getFieldNames(information);
        JPanel panel = panels.get(groupNode);
        // Rebuilt when the field list, compared element by element and in order, or the style
        // sheet name differs from what the panel was built with. Renaming or reordering fields
        // therefore gives a new panel.
        if (panel == null || !fieldNames.equals(panel.getClientProperty("fieldNames"))
                || !information.getStyleSheetName().equals(panel.getClientProperty("styleSheetName"))) {
            panel = newInformationPanel(information, fieldNames);
            panels.put(groupNode, panel);
        }
        return panel;
    }

    /**
     * Forgets the information of the given node and of its descendants.
     *
     * @param deletedRoot the root of the deleted subtree
     */
    public void notifyDelete(ENodeTreeNode deletedRoot) {
        // removeIf on the key set removes the entries from the map itself. Both maps are pruned so
        // that no panel outlives its node.
        informations.keySet().removeIf(deletedRoot::isNodeDescendant);
        panels.keySet().removeIf(deletedRoot::isNodeDescendant);
    }

    /**
     * Saves the style sheets: one {@code <StyleSheet name="..">} per style sheet holding a
     * {@code <Field>} per field name.
     *
     * @param document the document
     * @param element the {@code <TreeGroupStyleSheets>} element to fill
     * @param configurer the configurer of the save
     * @return the element
     */
    public Element saveStyleSheets(Document document, Element element, ENodeModuleConfigurer configurer) {
        for (ENodeTreeGroupStyleSheet styleSheet : styleSheets) {
            Element elementStyleSheet = document.createElement("StyleSheet");
            elementStyleSheet.setAttribute("name", styleSheet.getName());
            for (String fieldName : styleSheet.getFieldNames()) {
                // The order of the Field elements is the display order, and loadStyleSheets reads
                // them back in that order.
                XMLHelper.addTextElement(document, elementStyleSheet, "Field", fieldName);
            }
            element.appendChild(elementStyleSheet);
        }
        return element;
    }

    /**
     * Replaces the style sheets with those saved by {@link #saveStyleSheets}; nothing changes when
     * the element is null or holds none.
     *
     * @param element the {@code <TreeGroupStyleSheets>} element, may be null
     * @param configurer the configurer of the load
     */
    public void loadStyleSheets(Element element, ENodeModuleConfigurer configurer) {
        if (element == null) {
            return;
        }
        ArrayList<ENodeTreeGroupStyleSheet> loaded = new ArrayList<>();
        for (Element elementStyleSheet : XMLHelper.getElementChildren(element)) {
            if (elementStyleSheet.getTagName().equals("StyleSheet")) {
                // Names are taken as saved, without the duplicate check of addStyleSheet.
                ENodeTreeGroupStyleSheet styleSheet = new ENodeTreeGroupStyleSheet(elementStyleSheet.getAttribute("name"));
                for (Element elementField : XMLHelper.getElementChildren(elementStyleSheet)) {
                    if (elementField.getTagName().equals("Field")) {
                        styleSheet.getFieldNames().add(elementField.getTextContent());
                    }
                }
                loaded.add(styleSheet);
            }
        }
        // An element without any StyleSheet child keeps the current sheets, so the list never
        // becomes empty.
        if (!loaded.isEmpty()) {
            // Information that already exists keeps references to the old sheet objects. After
            // this it counts as made from a removed sheet, unless loadTreeNode later sets it
            // again, so style sheets must be loaded before the tree nodes.
            styleSheets.clear();
            styleSheets.addAll(loaded);
        }
    }

    /**
     * Saves a group's information: the style sheet name as the attribute {@code styleSheet} and one
     * {@code <Value name="..">} per field.
     *
     * @param document the document
     * @param element the {@code <UserInformation>} element to fill
     * @param groupNode the group node
     * @param configurer the configurer of the save
     * @return the element
     */
    public Element saveTreeNode(Document document, Element element, ENodeTreeNode groupNode,
            ENodeModuleConfigurer configurer) {
        ENodeTreeGroupInformation information = informations.get(groupNode);
        if (information != null) {
            // Only the name is saved. loadTreeNode finds the sheet by name, so a sheet renamed
            // before loading is not matched.
            element.setAttribute("styleSheet", information.getStyleSheetName());
            // Every value is saved, including values of fields that the style sheet no longer has.
            for (Map.Entry<String, String> value : information.getValues().entrySet()) {
                Element elementValue = document.createElement("Value");
                elementValue.setAttribute("name", value.getKey());
                elementValue.setTextContent(value.getValue());
                element.appendChild(elementValue);
            }
        }
        return element;
    }

    /**
     * Sets a group's information from what {@link #saveTreeNode} saved. A missing element gives the
     * default information; an unknown style sheet is added with the saved fields.
     *
     * @param element the {@code <UserInformation>} element, may be null
     * @param groupNode the group node
     */
    public void loadTreeNode(Element element, ENodeTreeNode groupNode) {
        // saveTreeNode writes no attribute for a node without information, so such a node is
        // reloaded with the default information.
        if (element == null || !element.hasAttribute("styleSheet")) {
            setTreeNodeInformation(groupNode, newDefault());
            return;
        }
        String styleSheetName = element.getAttribute("styleSheet");
        ENodeTreeGroupStyleSheet styleSheet = getStyleSheetByName(styleSheetName);
        // Only a newly added sheet takes its fields from the saved values. An existing sheet keeps
        // its own fields, and saved values under other names stay in the map but are not shown.
        boolean isNewStyleSheet = styleSheet == null;
        if (isNewStyleSheet) {
            styleSheet = addStyleSheet(styleSheetName);
        }
        ENodeTreeGroupInformation information = new ENodeTreeGroupInformation(styleSheet);
        for (Element elementValue : XMLHelper.getElementChildren(element)) {
            if (elementValue.getTagName().equals("Value")) {
                information.getValues().put(elementValue.getAttribute("name"), elementValue.getTextContent());
                if (isNewStyleSheet) {
                    styleSheet.getFieldNames().add(elementValue.getAttribute("name"));
                }
            }
        }
        setTreeNodeInformation(groupNode, information);
    }

    /**
     * @param name a style sheet name
     * @return the style sheet of that name, or null
     */
    public ENodeTreeGroupStyleSheet getStyleSheetByName(String name) {
        for (ENodeTreeGroupStyleSheet styleSheet : styleSheets) {
            if (styleSheet.getName().equals(name)) {
                return styleSheet;
            }
        }
        return null;
    }

    /**
     * The fields to show: those of the information's style sheet, or its own value names when the
     * style sheet was removed.
     */
    private List<String> getFieldNames(ENodeTreeGroupInformation information) {
        if (styleSheets.contains(information.getStyleSheet())) {
            // A copy, so that later edits to the sheet's field list do not also change the list
            // stored on the panel, which would hide the change from the comparison in
            // getTreeNodeInformationPanel.
            return new ArrayList<>(information.getStyleSheet().getFieldNames());
        }
        return new ArrayList<>(information.getValues().keySet());
    }

    private JPanel newInformationPanel(ENodeTreeGroupInformation information, List<String> fieldNames) {
        JPanel panel = new JPanel(new GridBagLayout());
        // Read back by getTreeNodeInformationPanel to decide whether this panel still fits the
        // information.
        panel.putClientProperty("fieldNames", fieldNames);
        panel.putClientProperty("styleSheetName", information.getStyleSheetName());

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        ENodeGUIHelper.addRow(panel, c, 0, "treeGroupStyleSheet", new JLabel(information.getStyleSheetName()));
        int row = 1;
        for (String fieldName : fieldNames) {
            // A field without a value starts empty, and it enters the map only once its text
            // changes.
            JTextField textField = new JTextField(information.getValues().getOrDefault(fieldName, ""));
            textField.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    // Each edit writes the whole text straight into the information, so there is
                    // no separate commit step.
                    information.getValues().put(fieldName, textField.getText());
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    information.getValues().put(fieldName, textField.getText());
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    information.getValues().put(fieldName, textField.getText());
                }
            });
            ENodeGUIHelper.addRow(panel, c, row++, new JLabel(fieldName), textField);
        }

        // Keeps the rows at the top of the panel.
        GridBagConstraints fillerConstraints = new GridBagConstraints();
        fillerConstraints.gridx = 0;
        // Placed in the row below the last field, and its weight takes all the spare height.
        fillerConstraints.gridy = row;
        fillerConstraints.weighty = 1;
        panel.add(new JPanel(), fillerConstraints);
        return panel;
    }
}
