/*
 * A modal window with two lists side by side: the style sheets the manager holds and the field
 * names of the selected one. Each button asks for a name where needed, changes the selected sheet
 * or its field list directly, then rebuilds the lists through refreshStyleSheets, refreshFields
 * and refreshButtons. These three run in a chain, each calling the next, so the buttons are always
 * enabled against the current selection. The manager must hold at least one style sheet when the
 * window opens, since the first sheet is selected at once.
 */
package rentaNix.GUI.treegroup;

import rentaNix.GUI.ENodeGUIFrame;
import rentaNix.GUI.ENodeGUIHelper;
import rentaNix.main.ENodeMain;
import rentaNix.treegroup.ENodeTreeGroupManager;
import rentaNix.treegroup.ENodeTreeGroupStyleSheet;

import enode.common.treenode.ENodeTreeNode;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Edits the tree-group style sheets: adds, renames and removes style sheets, and the field names
 * of the selected one. Changes apply to the manager at once.
 */
public class ENodeGUITreeGroupEditStyleSheets extends JDialog {

    private final ResourceBundle eNodeBundle = ENodeMain.getResourceBundle();

    private final ENodeTreeGroupManager eNodeTreeGroupManager;
    private final JList<ENodeTreeGroupStyleSheet> jListStyleSheets = new JList<>();
    private final JList<String> jListFields = new JList<>();
    /**
     * The buttons are fields because refreshButtons enables and disables them; the add-style-sheet
     * button is local as it is never disabled.
     */
    private final JButton jButtonRemoveStyleSheet;
    private final JButton jButtonAddField;
    private final JButton jButtonRenameField;
    private final JButton jButtonRemoveField;
    private final JButton jButtonRenameStyleSheet;

    /**
     * Builds the window over the manager's style sheets.
     *
     * @param owner the main window
     * @param eNodeTreeGroupManager the style sheets edited
     */
    public ENodeGUITreeGroupEditStyleSheets(ENodeGUIFrame owner, ENodeTreeGroupManager eNodeTreeGroupManager) {
        // The bundle is fetched directly because instance fields such as eNodeBundle are only set
        // after super returns.
        super(owner, ENodeMain.getResourceBundle().getString("ENodeGUITreeGroupEditStyleSheets.title"));
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.eNodeTreeGroupManager = eNodeTreeGroupManager;

        // Single selection lets every rename and remove act on exactly one selected value or
        // index.
        jListStyleSheets.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jListFields.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JButton jButtonAddStyleSheet = new JButton(eNodeBundle.getString("ENodeGUITreeGroupEditStyleSheets.addStyleSheet"));
        jButtonRenameStyleSheet = new JButton(eNodeBundle.getString("ENodeGUITreeGroupEditStyleSheets.renameStyleSheet"));
        jButtonRemoveStyleSheet = new JButton(eNodeBundle.getString("ENodeGUITreeGroupEditStyleSheets.removeStyleSheet"));
        jButtonAddField = new JButton(eNodeBundle.getString("ENodeGUITreeGroupEditStyleSheets.addField"));
        jButtonRenameField = new JButton(eNodeBundle.getString("ENodeGUITreeGroupEditStyleSheets.renameField"));
        jButtonRemoveField = new JButton(eNodeBundle.getString("ENodeGUITreeGroupEditStyleSheets.removeField"));
        jButtonAddStyleSheet.addActionListener(e -> addStyleSheet());
        jButtonRenameStyleSheet.addActionListener(e -> renameStyleSheet());
        jButtonRemoveStyleSheet.addActionListener(e -> removeStyleSheet());
        jButtonAddField.addActionListener(e -> addField());
        jButtonRenameField.addActionListener(e -> renameField());
        jButtonRemoveField.addActionListener(e -> removeField());

        JScrollPane styleSheetsScroll = new JScrollPane(jListStyleSheets);
        styleSheetsScroll.setPreferredSize(new Dimension(220, 250));
        JScrollPane fieldsScroll = new JScrollPane(jListFields);
        fieldsScroll.setPreferredSize(new Dimension(220, 250));

        JPanel lists = new JPanel(new GridLayout(1, 2, 10, 0));
        lists.add(ENodeGUIHelper.titledPanel("ENodeGUITreeGroupEditStyleSheets.styleSheets", styleSheetsScroll, FlowLayout.LEFT,
                jButtonAddStyleSheet, jButtonRenameStyleSheet, jButtonRemoveStyleSheet));
        lists.add(ENodeGUIHelper.titledPanel("ENodeGUITreeGroupEditStyleSheets.fields", fieldsScroll, FlowLayout.LEFT,
                jButtonAddField, jButtonRenameField, jButtonRemoveField));

        JButton jButtonClose = new JButton(eNodeBundle.getString("ENodeGUI.close"));
        jButtonClose.addActionListener(e -> dispose());
        ENodeGUIHelper.setPaddedContentPane(this, lists);

        // Listeners are added before the first refresh, so the initial selection already fills the
        // field list and sets the buttons.
        jListStyleSheets.addListSelectionListener(e -> refreshFields());
        jListFields.addListSelectionListener(e -> refreshButtons());
        // get(0) throws on an empty manager; with a single sheet the remove button stays disabled,
        // so this window never empties the list itself.
        refreshStyleSheets(eNodeTreeGroupManager.getStyleSheets().get(0));

        ENodeGUIHelper.finishDialog(this, owner, null, jButtonClose);
    }

    /**
     * Preselects the style sheet of the given node when it is a group node; does nothing for
     * null or other nodes.
     *
     * @param node the tree node selected in the project tree, may be null
     */
    public void setSelectedStyleSheet(ENodeTreeNode node) {
        // Only group nodes have a style sheet; a group without one leaves the current selection as
        // it is.
        if (node != null && node.isGroup()) {
            ENodeTreeGroupStyleSheet styleSheet = eNodeTreeGroupManager.getStyleSheet(node);
            if (styleSheet != null) {
                jListStyleSheets.setSelectedValue(styleSheet, true);
            }
        }
    }

    private void refreshStyleSheets(ENodeTreeGroupStyleSheet selected) {
        // setListData replaces the model and clears the selection, so the wanted sheet is selected
        // again right after.
        jListStyleSheets.setListData(eNodeTreeGroupManager.getStyleSheets().toArray(new ENodeTreeGroupStyleSheet[0]));
        jListStyleSheets.setSelectedValue(selected, true);
        // Called explicitly so fields and buttons are updated even when selecting fires no event,
        // for example when the selected sheet is not in the list.
        refreshFields();
    }

    private void refreshFields() {
        ENodeTreeGroupStyleSheet styleSheet = jListStyleSheets.getSelectedValue();
        // With no sheet selected the field list is emptied instead of left showing the old sheet's
        // fields.
        jListFields.setListData(styleSheet == null ? new String[0] : styleSheet.getFieldNames().toArray(new String[0]));
        refreshButtons();
    }

    private void refreshButtons() {
        boolean hasStyleSheet = jListStyleSheets.getSelectedValue() != null;
        boolean hasField = jListFields.getSelectedIndex() >= 0;
        jButtonRenameStyleSheet.setEnabled(hasStyleSheet);
        // A sheet can only be removed while at least two exist, which keeps the get(0) calls in
        // the constructor and removeStyleSheet valid.
        jButtonRemoveStyleSheet.setEnabled(hasStyleSheet && eNodeTreeGroupManager.getStyleSheets().size() > 1);
        jButtonAddField.setEnabled(hasStyleSheet);
        jButtonRenameField.setEnabled(hasField);
        jButtonRemoveField.setEnabled(hasField);
    }

    /** Asks for a name; null when cancelled or empty. */
    private String askName(String titleKey, String initialValue) {
        Object answer = JOptionPane.showInputDialog(this, eNodeBundle.getString("ENodeGUITreeGroupEditStyleSheets.name"),
                eNodeBundle.getString(titleKey), JOptionPane.QUESTION_MESSAGE, null, null, initialValue);
        // Cancel gives null and blank input counts as cancel; input "  Site A " is returned as
        // "Site A".
        if (answer == null || answer.toString().trim().isEmpty()) {
            return null;
        }
        return answer.toString().trim();
    }

    private void addStyleSheet() {
        String name = askName("ENodeGUITreeGroupEditStyleSheets.addStyleSheet", "");
        if (name != null) {
            // The sheet returned by the manager becomes the selection, so the user sees the new
            // sheet's empty field list.
            refreshStyleSheets(eNodeTreeGroupManager.addStyleSheet(name));
        }
    }

    private void renameStyleSheet() {
        // Never null here, because the rename button is only enabled while a sheet is selected.
        ENodeTreeGroupStyleSheet styleSheet = jListStyleSheets.getSelectedValue();
        String name = askName("ENodeGUITreeGroupEditStyleSheets.renameStyleSheet", styleSheet.getName());
        // Like an add, a name another sheet already has is not given to a second one
        if (name != null && eNodeTreeGroupManager.getStyleSheetByName(name) == null) {
            styleSheet.setName(name);
            refreshStyleSheets(styleSheet);
        }
    }

    private void removeStyleSheet() {
        eNodeTreeGroupManager.removeStyleSheet(jListStyleSheets.getSelectedValue());
        // The removed sheet is gone from the list, so the selection moves to the first remaining
        // sheet.
        refreshStyleSheets(eNodeTreeGroupManager.getStyleSheets().get(0));
    }

    private void addField() {
        // Field edits go straight into the list returned by getFieldNames; the field list is then
        // rebuilt from it, and duplicate field names are not checked.
        List<String> fieldNames = jListStyleSheets.getSelectedValue().getFieldNames();
        String name = askName("ENodeGUITreeGroupEditStyleSheets.addField", "");
        if (name != null) {
            fieldNames.add(name);
            refreshFields();
            // The new name is last, so with three fields it lands at index 3 and is selected for
            // further edits.
            jListFields.setSelectedIndex(fieldNames.size() - 1);
        }
    }

    private void renameField() {
        List<String> fieldNames = jListStyleSheets.getSelectedValue().getFieldNames();
        int index = jListFields.getSelectedIndex();
        String name = askName("ENodeGUITreeGroupEditStyleSheets.renameField", fieldNames.get(index));
        if (name != null) {
            fieldNames.set(index, name);
            refreshFields();
            // refreshFields cleared the selection, so the renamed entry is selected again at the
            // same index.
            jListFields.setSelectedIndex(index);
        }
    }

    private void removeField() {
        jListStyleSheets.getSelectedValue().getFieldNames().remove(jListFields.getSelectedIndex());
        // After the rebuild no field is selected, so the rename and remove field buttons turn off
        // until the user picks another.
        refreshFields();
    }
}
