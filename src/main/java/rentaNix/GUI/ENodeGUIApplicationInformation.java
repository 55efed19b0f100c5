/*
 * Builds a modal dialog that shows a module's facts as read-only labels above an editable
 * key/value table filled from the module's settings Properties, sorted by key. Add and Remove
 * change only the table model, so nothing reaches the settings until OK. OK clears the Properties
 * object returned by the settings manager and refills it from the table rows. Cancel or closing
 * the window only disposes, which leaves the settings as they were. Remove and OK both end any
 * cell edit in progress first, so the text being typed is in the model when the rows are read.
 */
package rentaNix.GUI;

import rentaNix.main.ENodeMain;
import rentaNix.main.ENodeModuleSettingsManager;

import enode.common.interfac.ENodeModuleInformation;
import enode.common.interfac.IENodeModule;
import enode.common.treenode.ENodeTreeNode;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Shows a module's information (menu name, module ID, version, tree location, number of data
 * points) and edits its key/value settings held by the module settings manager; OK applies them.
 */
public class ENodeGUIApplicationInformation extends JDialog {

    private final ResourceBundle eNodeBundle = ENodeMain.getResourceBundle();

    /**
     * The table model is the only place edits live until OK. The Add, Remove and OK handlers all
     * work on this same model.
     */
    private final DefaultTableModel tableModel;
    private final JTable jTableSettings;

    /**
     * @param owner the main window
     * @param settingsManager holds the module's settings
     * @param module the module shown
     * @param treeNode the tree node the window was opened from, for the title and location
     */
    public ENodeGUIApplicationInformation(ENodeGUIFrame owner, ENodeModuleSettingsManager settingsManager, IENodeModule module, ENodeTreeNode treeNode) {
        super(owner, treeNode.getText());
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Information
        ENodeModuleInformation information = module.getENodeModuleInformation();
        JPanel jPanelInformation = new JPanel(new GridBagLayout());
        jPanelInformation.setBorder(BorderFactory.createTitledBorder(eNodeBundle.getString("ENodeGUIApplicationInformation.information")));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 5, 2, 5);
        c.anchor = GridBagConstraints.WEST;
        ENodeGUIHelper.addRow(jPanelInformation, c, 0, "ENodeGUIApplicationInformation.menuName", new JLabel(information.getMenuName()));
        ENodeGUIHelper.addRow(jPanelInformation, c, 1, "ENodeGUIApplicationInformation.moduleID", new JLabel(String.valueOf(information.getModuleID())));
        ENodeGUIHelper.addRow(jPanelInformation, c, 2, "ENodeGUIApplicationInformation.version", new JLabel(String.valueOf(information.getModuleVersion())));
        ENodeGUIHelper.addRow(jPanelInformation, c, 3, "ENodeGUIApplicationInformation.location", new JLabel(treeNode.getTreeLocationStringFull()));
        ENodeGUIHelper.addRow(jPanelInformation, c, 4, "ENodeGUIApplicationInformation.dataPoints", new JLabel(String.valueOf(module.getDataPoints().size())));

        // Settings
        Properties settings = settingsManager.getModuleSettings(module);
        tableModel = new DefaultTableModel(new Object[]{
            eNodeBundle.getString("ENodeGUIApplicationInformation.key"),
            eNodeBundle.getString("ENodeGUIApplicationInformation.value")}, 0);
        // Copying the key names into a TreeSet makes the rows appear in ascending key order,
        // whatever order the Properties object keeps internally.
        for (String key : new TreeSet<>(settings.stringPropertyNames())) {
            tableModel.addRow(new Object[]{key, settings.getProperty(key)});
        }
        jTableSettings = new JTable(tableModel);
        JScrollPane jScrollPane = new JScrollPane(jTableSettings);
        jScrollPane.setPreferredSize(new Dimension(450, 200));

        JButton jButtonAdd = new JButton(eNodeBundle.getString("ENodeGUI.add"));
        // Adds a row with an empty key. If the key is still blank (after trimming) when OK is
        // pressed, the OK handler drops the row.
        jButtonAdd.addActionListener(e -> tableModel.addRow(new Object[]{"", ""}));
        JButton jButtonRemove = new JButton(eNodeBundle.getString("ENodeGUI.remove"));
        jButtonRemove.addActionListener(e -> {
            // Ends an active edit before the selection is read, so the model and the selected row
            // indices agree when rows are removed.
            stopEditing();
            int[] rows = jTableSettings.getSelectedRows();
            // Rows are removed from the highest selected index down, because removing a row shifts
            // every later row up by one. Example: with rows 1 and 3 selected, removing 3 and then
            // 1 is correct. Removing 1 first would move old row 3 to index 2, and the second
            // removal would then hit the wrong row.
            for (int index = rows.length - 1; index >= 0; index--) {
                tableModel.removeRow(rows[index]);
            }
        });
        JPanel jPanelTableButtons = ENodeGUIHelper.buttonRow(FlowLayout.LEFT, jButtonAdd, jButtonRemove);

        JPanel jPanelSettings = new JPanel(new BorderLayout());
        jPanelSettings.setBorder(BorderFactory.createTitledBorder(eNodeBundle.getString("ENodeGUIApplicationInformation.settings")));
        jPanelSettings.add(jScrollPane, BorderLayout.CENTER);
        jPanelSettings.add(jPanelTableButtons, BorderLayout.SOUTH);

        // OK / Cancel
        JButton jButtonOK = new JButton(eNodeBundle.getString("ENodeGUI.ok"));
        jButtonOK.addActionListener(e -> {
            stopEditing();
            // Clearing first makes the settings match the table exactly, so keys whose rows were
            // removed disappear. Duplicate keys are resolved by setProperty overwriting: rows
            // ("a","1") then ("a","2") leave a=2. Keys are trimmed but values are stored as typed.
            settings.clear();
            for (int row = 0; row < tableModel.getRowCount(); row++) {
                String key = String.valueOf(tableModel.getValueAt(row, 0)).trim();
                if (!key.isEmpty()) {
                    settings.setProperty(key, String.valueOf(tableModel.getValueAt(row, 1)));
                }
            }
            dispose();
        });
        JButton jButtonCancel = new JButton(eNodeBundle.getString("ENodeGUI.cancel"));
        jButtonCancel.addActionListener(e -> dispose());

        JPanel jPanelMain = new JPanel(new BorderLayout(5, 5));
        jPanelMain.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        jPanelMain.add(jPanelInformation, BorderLayout.NORTH);
        jPanelMain.add(jPanelSettings, BorderLayout.CENTER);
        getContentPane().add(jPanelMain, BorderLayout.CENTER);
        ENodeGUIHelper.finishDialog(this, owner, null, jButtonOK, jButtonCancel);
    }

    /**
     * Commits the value in the cell being edited into the model. Without this, the last typed
     * entry would still sit in the editor and be missed when the rows are read.
     */
    private void stopEditing() {
        if (jTableSettings.isEditing()) {
            jTableSettings.getCellEditor().stopCellEditing();
        }
    }
}
