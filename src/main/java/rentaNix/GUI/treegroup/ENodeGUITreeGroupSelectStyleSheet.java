package rentaNix.GUI.treegroup;

import rentaNix.GUI.ENodeGUIFrame;
import rentaNix.GUI.ENodeGUIHelper;
import rentaNix.main.ENodeMain;
import rentaNix.treegroup.ENodeTreeGroupManager;
import rentaNix.treegroup.ENodeTreeGroupStyleSheet;

import enode.common.treenode.ENodeTreeNode;

import java.awt.Dialog;
import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for a new group's name and the style sheet its information is made from. The name is not
 * checked here (the caller rejects an empty one).
 */
public class ENodeGUITreeGroupSelectStyleSheet extends JDialog {

    private final ResourceBundle eNodeBundle = ENodeMain.getResourceBundle();

    private final JTextField jTextFieldGroupName = new JTextField(20);
    private final JComboBox<ENodeTreeGroupStyleSheet> jComboBoxStyleSheet;
    private boolean accepted = false;

    /**
     * Builds the dialog over the manager's style sheets (the first one selected).
     *
     * @param owner the main window
     * @param eNodeTreeGroupManager the style sheets offered
     * @param treeNode always null at the call site; not used
     */
    public ENodeGUITreeGroupSelectStyleSheet(ENodeGUIFrame owner, ENodeTreeGroupManager eNodeTreeGroupManager, ENodeTreeNode treeNode) {
        super(owner, ENodeMain.getResourceBundle().getString("ENodeGUITreeGroupSelectStyleSheet.title"));
        // Once shown, the caller waits until OK, Cancel or closing, then reads wasAccepted and the
        // values.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // The combo box holds the sheets as they are at construction; a non-empty list starts with
        // its first sheet selected.
        jComboBoxStyleSheet = new JComboBox<>(eNodeTreeGroupManager.getStyleSheets().toArray(new ENodeTreeGroupStyleSheet[0]));

        JPanel fields = new JPanel(new GridLayout(2, 2, 5, 5));
        fields.add(new JLabel(eNodeBundle.getString("ENodeGUITreeGroupSelectStyleSheet.groupName")));
        fields.add(jTextFieldGroupName);
        fields.add(new JLabel(eNodeBundle.getString("ENodeGUITreeGroupSelectStyleSheet.styleSheet")));
        fields.add(jComboBoxStyleSheet);

        JButton jButtonOK = new JButton(eNodeBundle.getString("ENodeGUI.ok"));
        JButton jButtonCancel = new JButton(eNodeBundle.getString("ENodeGUI.cancel"));
        jButtonOK.addActionListener(e -> {
            // With no sheet to choose, OK counts as not accepted, the same as Cancel.
            accepted = jComboBoxStyleSheet.getSelectedItem() != null;
            dispose();
        });
        // Cancel and closing the window both leave accepted false.
        jButtonCancel.addActionListener(e -> dispose());

        ENodeGUIHelper.setPaddedContentPane(this, fields);
        ENodeGUIHelper.finishDialog(this, owner, jButtonOK, jButtonOK, jButtonCancel);
    }

    /**
     * @return true when the dialog was closed with OK
     */
    public boolean wasAccepted() {
        return accepted;
    }

    /**
     * @return the entered group name (trimmed), never null
     */
    public String getGroupName() {
        // Empty when nothing or only blanks were typed.
        return jTextFieldGroupName.getText().trim();
    }

    /**
     * @return the chosen style sheet
     */
    public ENodeTreeGroupStyleSheet getSelectedStyleSheet() {
        // Null only when the combo box is empty, and then wasAccepted is false.
        return (ENodeTreeGroupStyleSheet) jComboBoxStyleSheet.getSelectedItem();
    }
}
