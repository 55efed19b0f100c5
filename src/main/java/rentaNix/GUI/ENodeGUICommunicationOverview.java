/*
 * Builds a read-only table with one row per device node found under the project tree's root. For
 * each device it walks the data points of the device's descendants and splits them into real
 * points and references with isRealPoint. It also asks the ADH group manager for the group name of
 * the device's module, and joins the base names of its communication-port and ADH-application
 * descendants. The table is filled once, while the dialog is being built. The close button only
 * disposes the dialog.
 */
package rentaNix.GUI;

import rentaNix.main.ENodeADHGroupManager;
import rentaNix.main.ENodeDataPointsDatabase;
import rentaNix.main.ENodeMain;

import enode.common.datapoint.AENodeDataPoint;
import enode.common.generic.ENodeHelper;
import enode.common.treenode.ENodeTreeNode;
import enode.common.treenode.ENodeTreeNodeType;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.util.ResourceBundle;
import java.util.StringJoiner;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.DefaultTableModel;

/**
 * A read-only overview of the project's communication, one row per device: its ADH group, its
 * ports, its applications and the numbers of real points and references of its modules.
 */
public class ENodeGUICommunicationOverview extends JDialog {

    private final ResourceBundle eNodeBundle = ENodeMain.getResourceBundle();

    /**
     * @param owner the main window
     * @param adhGroupManager gives each device's ADH group
     * @param db the data points database
     * @param jTree the project tree; its model root holds the devices
     */
    public ENodeGUICommunicationOverview(ENodeGUIFrame owner, ENodeADHGroupManager adhGroupManager, ENodeDataPointsDatabase db, JTree jTree) {
        super(owner, ENodeMain.getResourceBundle().getString("menuCommunicationOverview"));
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        DefaultTableModel tableModel = new DefaultTableModel(new Object[]{
            eNodeBundle.getString("ENodeGUIADHConfigurationWindow.device"),
            eNodeBundle.getString("ENodeGUIADHConfigurationWindow.group"),
            eNodeBundle.getString("ENodeGUICommunicationOverview.ports"),
            eNodeBundle.getString("ENodeGUICommunicationOverview.applications"),
            eNodeBundle.getString("ENodeGUICommunicationOverview.realPoints"),
            eNodeBundle.getString("ENodeGUICommunicationOverview.references")}, 0) {
            // Every cell refuses editing, so the table is for display only even though a
            // DefaultTableModel is editable by default.
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        ENodeTreeNode root = (ENodeTreeNode) jTree.getModel().getRoot();
        // Each tree node whose type is device yields one row, in the order getDescendants returns
        // the nodes.
        for (ENodeTreeNode deviceNode : root.getDescendants(node -> node.getENodeTreeNodeType() == ENodeTreeNodeType.TREENODE_DEVICE, true)) {
            // The counters start at zero for each device, so a row counts only that device's
            // points. Each point goes into exactly one of the two columns, so realPoints plus
            // references equals the number of points returned for the device.
            int realPoints = 0;
            int references = 0;
            for (AENodeDataPoint point : ENodeHelper.getDataPointsOfDescendants(deviceNode, true)) {
                if (point.isRealPoint()) {
                    realPoints++;
                } else {
                    references++;
                }
            }
            // The values are listed in the same order as the column headers declared in the model
            // above.
            tableModel.addRow(new Object[]{
                deviceNode.getText(),
                adhGroupManager.getADHGroup(deviceNode.getENodeModule()).getName(),
                baseNames(deviceNode, ENodeTreeNodeType.TREENODE_COMMUNICATION_PORT),
                baseNames(deviceNode, ENodeTreeNodeType.TREENODE_ADH_APPLICATION),
                realPoints,
                references});
        }

        JTable jTable = new JTable(tableModel);
        JScrollPane jScrollPane = new JScrollPane(jTable);
        jScrollPane.setPreferredSize(new Dimension(900, 350));

        JButton jButtonClose = new JButton(eNodeBundle.getString("ENodeGUI.close"));
        jButtonClose.addActionListener(e -> dispose());

        getContentPane().add(jScrollPane, BorderLayout.CENTER);
        ENodeGUIHelper.finishDialog(this, owner, null, jButtonClose);
    }

    /**
     * @return the base names of the descendants of the given type, joined by ", "
     */
    private static String baseNames(ENodeTreeNode deviceNode, ENodeTreeNodeType type) {
        // If no descendant has the type, the joiner returns an empty string, so the cell stays
        // blank. Two ports with base names A and B give "A, B".
        StringJoiner joiner = new StringJoiner(", ");
        for (ENodeTreeNode node : deviceNode.getDescendants(n -> n.getENodeTreeNodeType() == type, false)) {
            joiner.add(node.getBaseName());
        }
        return joiner.toString();
    }
}
