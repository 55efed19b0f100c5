/*
 * Builds a modal dialog for editing ADH groups and which group each project device belongs to,
 * with a group list on the left and a device table on the right. The constructor collects the
 * device modules from the tree once, in preorder, and that list's order is the table's row order.
 * Adding, renaming and removing a group go through the group manager and then refreshGroups, which
 * reloads the list, the combo editor and the table. A group chosen in the table's combo is written
 * to the manager by setValueAt as soon as the edit is committed.
 */
package rentaNix.GUI;

import rentaNix.main.ENodeADHGroup;
import rentaNix.main.ENodeADHGroupManager;
import rentaNix.main.ENodeDataPointsDatabase;
import rentaNix.main.ENodeMain;
import rentaNix.main.ENodeModuleSettingsManager;

import enode.common.generic.ENodeHelper;
import enode.common.interfac.IENodeDeviceModule;
import enode.common.interfac.IENodeModule;
import enode.common.treenode.ENodeTreeNode;
import enode.common.treenode.ENodeTreeNodeType;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

/**
 * Edits the ADH configuration: the ADH groups (add, rename, remove other than the default group)
 * and the group of each device of the project. Changes apply at once to the group manager.
 */
public class ENodeGUIADHConfigurationWindow extends JDialog {

    private final ResourceBundle eNodeBundle = ENodeMain.getResourceBundle();

    private final ENodeADHGroupManager adhGroupManager;
    private final ENodeModuleSettingsManager settingsManager;

    private final JList<ENodeADHGroup> jListGroups = new JList<>();
    private final JComboBox<ENodeADHGroup> jComboBoxGroups = new JComboBox<>();
    /**
     * Device modules in tree preorder; a device's index here is its table row, so the list must
     * not be reordered while the dialog is open.
     */
    private final List<IENodeModule> devices = new ArrayList<>();
    private final DeviceTableModel deviceTableModel = new DeviceTableModel();
    private final JTable jTableDevices = new JTable(deviceTableModel);

    /**
     * @param owner the main window
     * @param adhGroupManager the groups and device memberships edited
     * @param db the data points database
     * @param jTree the project tree; its model root holds the devices
     * @param settingsManager gives each device's ID
     */
    public ENodeGUIADHConfigurationWindow(ENodeGUIFrame owner, ENodeADHGroupManager adhGroupManager, ENodeDataPointsDatabase db,
            JTree jTree, ENodeModuleSettingsManager settingsManager) {
        super(owner, ENodeMain.getResourceBundle().getString("menuADHConfiguration"));
        this.adhGroupManager = adhGroupManager;
        this.settingsManager = settingsManager;
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        ENodeTreeNode root = (ENodeTreeNode) jTree.getModel().getRoot();
        // includeSelf is true, so the root is listed too if it is itself a device node.
        for (ENodeTreeNode deviceNode : root.getDescendants(node -> node.getENodeTreeNodeType() == ENodeTreeNodeType.TREENODE_DEVICE, true)) {
            devices.add(deviceNode.getENodeModule());
        }

        // Groups (the list, combo and table show a group by its toString, the name)
        jListGroups.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JButton jButtonAdd = new JButton(eNodeBundle.getString("ENodeGUI.add"));
        jButtonAdd.addActionListener(e -> addGroup());
        JButton jButtonRename = new JButton(eNodeBundle.getString("Rename"));
        jButtonRename.addActionListener(e -> renameGroup());
        JButton jButtonRemove = new JButton(eNodeBundle.getString("ENodeGUI.remove"));
        jButtonRemove.addActionListener(e -> removeGroup());
        jButtonRename.setEnabled(false);
        jButtonRemove.setEnabled(false);
        jListGroups.addListSelectionListener(e -> {
            ENodeADHGroup selected = jListGroups.getSelectedValue();
            jButtonRename.setEnabled(selected != null);
            // The default group can be renamed but not removed, so Remove stays disabled while it
            // is selected.
            jButtonRemove.setEnabled(selected != null && selected != adhGroupManager.getDefaultADHGroup());
        });
        JPanel jPanelGroups = ENodeGUIHelper.titledPanel("ENodeGUIADHConfigurationWindow.groups", new JScrollPane(jListGroups), FlowLayout.LEFT,
                jButtonAdd, jButtonRename, jButtonRemove);

        // Devices
        jTableDevices.setRowHeight(Math.max(jTableDevices.getRowHeight(), jComboBoxGroups.getPreferredSize().height));
        // Column 2 is the group column; the combo's items are kept in step with the manager by
        // refreshGroups.
        jTableDevices.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(jComboBoxGroups));
        jTableDevices.getColumnModel().getColumn(0).setPreferredWidth(300);
        jTableDevices.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JPanel jPanelDevices = new JPanel(new BorderLayout());
        jPanelDevices.setBorder(BorderFactory.createTitledBorder(eNodeBundle.getString("ENodeGUIADHConfigurationWindow.devices")));
        jPanelDevices.add(new JScrollPane(jTableDevices), BorderLayout.CENTER);

        // Preselect the device of the tree selection (for example the double-clicked application)
        TreePath selectionPath = jTree.getSelectionPath();
        // Only the device row is selected; the row stays unselected when the selected node has no
        // device ancestor in the list, because indexOf then gives -1.
        if (selectionPath != null && selectionPath.getLastPathComponent() instanceof ENodeTreeNode) {
            IENodeDeviceModule device = ENodeHelper.getDeviceAncestor((ENodeTreeNode) selectionPath.getLastPathComponent());
            int row = devices.indexOf(device);
            if (row >= 0) {
                jTableDevices.setRowSelectionInterval(row, row);
            }
        }

        JSplitPane jSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, jPanelGroups, jPanelDevices);
        jSplitPane.setPreferredSize(new Dimension(850, 400));
        jSplitPane.setDividerLocation(320);

        JButton jButtonClose = new JButton(eNodeBundle.getString("ENodeGUI.close"));
        jButtonClose.addActionListener(e -> {
            // Commits an open combo edit first, so the last group chosen reaches the manager
            // before the dialog closes.
            stopEditing();
            dispose();
        });

        // Fills the list, combo and table for the first time; the constructor only builds the
        // widgets.
        refreshGroups();
        getContentPane().add(jSplitPane, BorderLayout.CENTER);
        ENodeGUIHelper.finishDialog(this, owner, null, jButtonClose);
    }

    /**
     * Reloads the group list, the group combo and the device table from the manager.
     */
    private void refreshGroups() {
        // Commits any pending group edit before the combo's items are removed, so the edit is not
        // lost.
        stopEditing();
        ENodeADHGroup selected = jListGroups.getSelectedValue();
        ENodeADHGroup[] groups = adhGroupManager.getADHGroups().toArray(new ENodeADHGroup[0]);
        jListGroups.setListData(groups);
        // Restores the previous selection by identity; after a remove the caller clears the
        // selection first, so the removed group is not looked up.
        jListGroups.setSelectedValue(selected, true);
        jComboBoxGroups.removeAllItems();
        for (ENodeADHGroup group : groups) {
            jComboBoxGroups.addItem(group);
        }
        // With no devices the range would be 0 to -1, so the update event is skipped.
        if (!devices.isEmpty()) {
            deviceTableModel.fireTableRowsUpdated(0, devices.size() - 1);
        }
    }

    /**
     * @return the trimmed name, or null (after an error message) when it is empty or already used
     */
    private String askName(String initialName, ENodeADHGroup renamed) {
        String name = (String) JOptionPane.showInputDialog(this, eNodeBundle.getString("askNewName"), getTitle(),
                JOptionPane.QUESTION_MESSAGE, null, null, initialName);
        // Null means the user cancelled, which returns without any message.
        if (name == null) {
            return null;
        }
        name = name.trim();
        // A name made only of spaces trims to "" and is rejected here, so no group gets a blank
        // name.
        if (name.isEmpty()) {
            JOptionPane.showMessageDialog(this, eNodeBundle.getString("nameTooShort"), getTitle(), JOptionPane.ERROR_MESSAGE);
            return null;
        }
        // The group being renamed is skipped, so keeping its own name is accepted; with a group
        // "A" present, adding " A " trims to "A" and is rejected.
        for (ENodeADHGroup group : adhGroupManager.getADHGroups()) {
            if (group != renamed && group.getName().equals(name)) {
                JOptionPane.showMessageDialog(this, eNodeBundle.getString("ENodeGUIADHConfigurationWindow.nameExists"), getTitle(), JOptionPane.ERROR_MESSAGE);
                return null;
            }
        }
        return name;
    }

    private void addGroup() {
        String name = askName("", null);
        if (name != null) {
            ENodeADHGroup group = adhGroupManager.addADHGroup(name);
            // Refreshes before selecting, because refreshGroups would otherwise restore the old
            // selection over the new group.
            refreshGroups();
            jListGroups.setSelectedValue(group, true);
        }
    }

    private void renameGroup() {
        // Not null here: Rename is enabled only while a group is selected.
        ENodeADHGroup group = jListGroups.getSelectedValue();
        String name = askName(group.getName(), group);
        if (name != null) {
            // The group object is changed in place; the refresh is needed because the list, combo
            // and table show groups by their name.
            group.setName(name);
            refreshGroups();
        }
    }

    private void removeGroup() {
        ENodeADHGroup group = jListGroups.getSelectedValue();
        // The same guard as the Remove button, repeated so the default group is never removed by
        // this method.
        if (group != null && group != adhGroupManager.getDefaultADHGroup()) {
            adhGroupManager.removeADHGroup(group);
            // Clearing first stops refreshGroups from trying to reselect the group just removed.
            jListGroups.clearSelection();
            refreshGroups();
        }
    }

    private void stopEditing() {
        if (jTableDevices.isEditing()) {
            jTableDevices.getCellEditor().stopCellEditing();
        }
    }

    /**
     * One row per device: its tree location, its device ID and its ADH group (editable).
     */
    private class DeviceTableModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            // One row per collected device; the count is fixed while the dialog is open.
            return devices.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
                case 0:
                    return eNodeBundle.getString("ENodeGUIADHConfigurationWindow.device");
                case 1:
                    return eNodeBundle.getString("ENodeGUIADHConfigurationWindow.deviceID");
                default:
                    return eNodeBundle.getString("ENodeGUIADHConfigurationWindow.group");
            }
        }

        @Override
        public Object getValueAt(int row, int column) {
            IENodeModule device = devices.get(row);
            switch (column) {
                case 0:
                    // Column 0 shows the full path from the root, which tells apart devices with
                    // equal names in different groups.
                    return device.getTreeNode().getTreeLocationStringFull();
                case 1:
                    return settingsManager.getDeviceSettings(device).getDeviceID();
                default:
                    // Returns the group object itself, which the table renders by toString and the
                    // combo editor starts from.
                    return adhGroupManager.getADHGroup(device);
            }
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return column == 2;
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            // A null value, such as from a combo with nothing selected, is ignored, so a device
            // never has its group set to null here.
            if (column == 2 && value != null) {
                adhGroupManager.setADHGroup(devices.get(row), (ENodeADHGroup) value);
                fireTableCellUpdated(row, column);
            }
        }
    }
}
