/*
 * Builds a modal, read-only tree that lists each ADH group, the devices assigned to it, the real
 * data points inside each device's subtree, and under each point the references mapped to it. The
 * tree is built once in the constructor from the group manager, the project tree and the database,
 * and is not refreshed while it is open. Groups and devices are matched by identity.
 */
package rentaNix.GUI;

import rentaNix.main.ENodeADHGroup;
import rentaNix.main.ENodeADHGroupManager;
import rentaNix.main.ENodeDataPointsDatabase;
import rentaNix.main.ENodeMain;
import rentaNix.main.ENodeModuleSettingsManager;

import enode.common.datapoint.ENodeDataPoint;
import enode.common.datapoint.ENodeDataPointReference;
import enode.common.treenode.ENodeTreeNode;
import enode.common.treenode.ENodeTreeNodeType;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A read-only view of the ADH configuration: each ADH group, its devices, each device's real data
 * points and the references mapped to them.
 */
public class ENodeGUIADHConfigurationWindowDiagnostic extends JDialog {

    private final ResourceBundle eNodeBundle = ENodeMain.getResourceBundle();

    /**
     * @param owner the main window
     * @param adhGroupManager the groups and their devices
     * @param db the real points and references shown
     * @param jTree the project tree; its model root holds the devices
     * @param settingsManager gives each device's ID
     */
    public ENodeGUIADHConfigurationWindowDiagnostic(ENodeGUIFrame owner, ENodeADHGroupManager adhGroupManager, ENodeDataPointsDatabase db,
            JTree jTree, ENodeModuleSettingsManager settingsManager) {
        super(owner, ENodeMain.getResourceBundle().getString("menuADHDiagnostic"));
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        ENodeTreeNode root = (ENodeTreeNode) jTree.getModel().getRoot();
        // includeSelf is true, so the root is included if it is a device node.
        ArrayList<ENodeTreeNode> deviceNodes = root.getDescendants(node -> node.getENodeTreeNodeType() == ENodeTreeNodeType.TREENODE_DEVICE, true);
        ArrayList<ENodeDataPoint> points = db.getDataPoints();
        ArrayList<ENodeDataPointReference> references = db.getReferences();

        DefaultMutableTreeNode viewRoot = new DefaultMutableTreeNode(eNodeBundle.getString("ENodeGUIADHConfigurationWindow.groups"));
        for (ENodeADHGroup group : adhGroupManager.getADHGroups()) {
            DefaultMutableTreeNode groupNode = new DefaultMutableTreeNode(group.getName());
            viewRoot.add(groupNode);
            for (ENodeTreeNode deviceNode : deviceNodes) {
                // A device appears only under the group the manager returns for it, compared by
                // identity.
                if (adhGroupManager.getADHGroup(deviceNode.getENodeModule()) != group) {
                    continue;
                }
                String deviceID = settingsManager.getDeviceSettings(deviceNode.getENodeModule()).getDeviceID();
                // Each device shows its full tree path followed by its device ID in brackets, for
                // example "Root / Line1 / Meter [12]".
                DefaultMutableTreeNode deviceViewNode = new DefaultMutableTreeNode(deviceNode.getTreeLocationStringFull() + " [" + deviceID + "]");
                groupNode.add(deviceViewNode);
                for (ENodeDataPoint point : points) {
                    // isNodeDescendant is also true for the device node itself, so the points of
                    // the device and of every application below it are listed.
                    if (!deviceNode.isNodeDescendant(point.getOwnerModule().getTreeNode())) {
                        continue;
                    }
                    DefaultMutableTreeNode pointNode = new DefaultMutableTreeNode(
                            point.getOwnerModule().getTreeNode().getTreeLocationStringConcise() + " / " + point);
                    deviceViewNode.add(pointNode);
                    for (ENodeDataPointReference reference : references) {
                        // References are matched to points by identity; a reference whose mapped
                        // point is null matches no point and is not shown.
                        if (reference.getMappedPoint() == point) {
                            pointNode.add(new DefaultMutableTreeNode(
                                    "<- " + reference.getOwnerModule().getTreeNode().getTreeLocationStringFull() + " / " + reference.getName()));
                        }
                    }
                }
            }
        }

        JTree jTreeView = new JTree(viewRoot);
        // getRowCount grows as each row expands, so this single loop opens every level of the
        // tree.
        for (int row = 0; row < jTreeView.getRowCount(); row++) {
            jTreeView.expandRow(row);
        }
        JScrollPane jScrollPane = new JScrollPane(jTreeView);
        jScrollPane.setPreferredSize(new Dimension(700, 500));

        JButton jButtonClose = new JButton(eNodeBundle.getString("ENodeGUI.close"));
        jButtonClose.addActionListener(e -> dispose());

        getContentPane().add(jScrollPane, BorderLayout.CENTER);
        ENodeGUIHelper.finishDialog(this, owner, null, jButtonClose);
    }
}
