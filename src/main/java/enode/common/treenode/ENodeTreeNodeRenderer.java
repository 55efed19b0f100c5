package enode.common.treenode;

import java.awt.Component;
import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws project tree nodes with their text and an icon for their type, and optionally their full
 * location as the tooltip.
 */
public class ENodeTreeNodeRenderer extends DefaultTreeCellRenderer {

    private final boolean showToolTips;

    /**
     * @param showToolTips true to show each node's full location as its tooltip
     */
    public ENodeTreeNodeRenderer(boolean showToolTips) {
        this.showToolTips = showToolTips;
    }

    /**
     * Sets the node's text, icon and tooltip.
     */
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        // The super call comes first so selection colours, font and a default icon are set before
        // the text and icon are overridden.
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        if (value instanceof ENodeTreeNode) {
            ENodeTreeNode node = (ENodeTreeNode) value;
            setText(node.getText());
            Icon icon = UIManager.getIcon(iconKey(node.getENodeTreeNodeType()));
            // If the look and feel has no icon for the key, the default icon from super stays.
            if (icon != null) {
                setIcon(icon);
            }
            // The tooltip is set to null explicitly because one renderer component is reused for
            // every row, and an old tooltip would otherwise carry over. The tree must be
            // registered with ToolTipManager for tooltips to show.
            setToolTipText(showToolTips ? node.getTreeLocationStringFull() : null);
        }
        return this;
    }

    /** The UIManager key of the icon of a node type. */
    private static String iconKey(ENodeTreeNodeType type) {
        switch (type) {
            case TREENODE_ROOT:
                return "FileView.computerIcon";
            case TREENODE_GROUP:
                return "FileView.directoryIcon";
            case TREENODE_DEVICE:
                return "FileView.hardDriveIcon";
            case TREENODE_COMMUNICATION_PORT:
                return "FileView.floppyDriveIcon";
            // Application nodes get the file icon.
            default:
                return "FileView.fileIcon";
        }
    }
}
