package enode.common.treenode;

import enode.common.comport.IENodeCommunicationPort;
import enode.common.events.ENodeModuleEvent;
import enode.common.events.ENodeModuleEventListener;
import enode.common.events.ENodeModuleEventType;
import enode.common.interfac.ENodeModuleMenus;
import enode.common.interfac.IENodeModule;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Predicate;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import rentaNix.resources.ABundleLocator;

/**
 * A node of the project tree: the root, a group, a device, an application or a communication port.
 * Its owner is the module or port it stands for. It fires its events to its listeners with itself
 * as the source.
 */
public class ENodeTreeNode extends DefaultMutableTreeNode {

    private final Object owner;
    private final ENodeTreeNodeType type;
    private String baseName = "";
    private String customName = "";
    private final ArrayList<ENodeModuleEventListener> listeners = new ArrayList<>();
    private Boolean hasRenameMenu;
    private Boolean hasDeleteMenu;
    private int maxChildCount = Integer.MAX_VALUE;
    private final ENodeModuleMenus popupMenuItems = new ENodeModuleMenus();

    /**
     * Creates a node.
     *
     * @param customName the user-given name, may be null
     * @param owner the module (device or application node), the port (port node) or null
     * @param type the node type
     */
    public ENodeTreeNode(String customName, Object owner, ENodeTreeNodeType type) {
        this.owner = owner;
        this.type = type;
        // The setter is used so that a null name is stored as "".
        setCustomName(customName);
    }

    /**
     * @return the parent node, or null for the root
     */
    @Override
    public ENodeTreeNode getParent() {
        // This cast fails with ClassCastException if the parent is a plain DefaultMutableTreeNode.
        return (ENodeTreeNode) super.getParent();
    }

    /**
     * @return the node type
     */
    public ENodeTreeNodeType getENodeTreeNodeType() {
        return type;
    }

    /**
     * @return true for device and application nodes
     */
    public boolean isModule() {
        return type == ENodeTreeNodeType.TREENODE_DEVICE || type == ENodeTreeNodeType.TREENODE_ADH_APPLICATION;
    }

    /**
     * @return true for group nodes
     */
    public boolean isGroup() {
        return type == ENodeTreeNodeType.TREENODE_GROUP;
    }

    /**
     * @return the owner if it is a module, else null
     */
    public IENodeModule getENodeModule() {
        // A null owner fails instanceof, so a node without an owner returns null.
        return owner instanceof IENodeModule ? (IENodeModule) owner : null;
    }

    /**
     * @return the owner if it is a communication port, else null
     */
    public IENodeCommunicationPort getENodeCommunicationPort() {
        return owner instanceof IENodeCommunicationPort ? (IENodeCommunicationPort) owner : null;
    }

    /**
     * @return the base (type or protocol) name, never null
     */
    public String getBaseName() {
        return baseName;
    }

    /**
     * @param baseName the base name; null is stored as ""
     */
    public void setBaseName(String baseName) {
        this.baseName = baseName == null ? "" : baseName;
    }

    /**
     * @return the user-given name, never null
     */
    public String getCustomName() {
        return customName;
    }

    /**
     * @param customName the user-given name; null is stored as ""
     */
    public void setCustomName(String customName) {
        this.customName = customName == null ? "" : customName;
    }

    /**
     * @return the display text: base name and custom name separated by a space, or the one that is
     *         not empty
     */
    public String getText() {
        // For example, base "Modbus" with custom "Pump1" gives "Modbus Pump1", base "Modbus" alone
        // gives "Modbus", and two empty names give "".
        if (baseName.isEmpty()) {
            return customName;
        }
        if (customName.isEmpty()) {
            return baseName;
        }
        return baseName + " " + customName;
    }

    /**
     * @return the texts of the nodes from the root down to this node, joined by " / "
     */
    public String getTreeLocationStringFull() {
        // A null start never matches a node, so the walk always goes up to the root.
        return locationFrom(null);
    }

    /**
     * @return the texts of the nodes from the nearest device at or above this node down to this
     *         node, joined by " / "; the full location when there is no device above
     */
    public String getTreeLocationStringConcise() {
        // The search includes this node, so a device node's concise location is its own text
        // alone. For Project / Hall / D1 / A with D1 a device, the concise location of A is "D1 /
        // A".
        return locationFrom(getAncestor(t -> t.getENodeTreeNodeType() == ENodeTreeNodeType.TREENODE_DEVICE, true));
    }

    /** Joins the texts from start (or the root when null) down to this node. */
    private String locationFrom(ENodeTreeNode start) {
        ArrayList<String> texts = new ArrayList<>();
        ENodeTreeNode node = this;
        while (node != null) {
            // The walk goes upward, so each text is put at the front and the result reads from the
            // root down.
            texts.add(0, node.getText());
            // The break comes after the add, so start is part of the location.
            if (node == start) {
                break;
            }
            node = node.getParent();
        }
        return String.join(" / ", texts);
    }

    /**
     * @param listener the listener to add
     */
    public void addENodeModuleEventListener(ENodeModuleEventListener listener) {
        // Duplicates are kept, so a listener added twice gets every event twice. Removing it takes
        // out one copy.
        listeners.add(listener);
    }

    /**
     * @param listener the listener to remove; an absent listener is ignored
     */
    public void removeENodeModuleEventListener(ENodeModuleEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Delivers the event to every listener, synchronously.
     *
     * @param event the event
     */
    public void fireENodeModuleEvent(ENodeModuleEvent event) {
        // Iterating over a copy lets a listener add or remove listeners while being called. A
        // listener added this way only gets later events. A listener that throws stops delivery to
        // the rest.
        for (ENodeModuleEventListener listener : new ArrayList<>(listeners)) {
            listener.ENodeModuleEventOccured(event);
        }
    }

    /**
     * @return whether the node has a rename menu item, null for the default of its type
     */
    public Boolean isHasRenameMenu() {
        return hasRenameMenu;
    }

    /**
     * @return whether the node has a delete menu item, null for the default of its type
     */
    public Boolean isHasDeleteMenu() {
        return hasDeleteMenu;
    }

    /**
     * @param max the most children this node may have
     */
    public void setMaxChildCount(int max) {
        this.maxChildCount = max;
    }

    /**
     * Checks that another child may be added.
     *
     * @throws Exception with a user-readable message when the node already has the most children
     */
    public void CheckifcanaddChild() throws Exception {
        // The test is >=, so with a maximum of 2 a node holding 1 child may take one more, and a
        // maximum of 0 forbids any child. Lowering the maximum never removes children. Adding a
        // node does not call this check itself.
        if (getChildCount() >= maxChildCount) {
            throw new Exception(ABundleLocator.getResourceBundle().getString("errmsgTooManyCommPortChildren"));
        }
    }

    /**
     * Fires TREE_NODE_DELETED.
     */
    public void triggerNodeDelete() {
        fireENodeModuleEvent(new ENodeModuleEvent(this, ENodeModuleEventType.TREE_NODE_DELETED));
    }

    /**
     * Fires TREE_NODE_SELECTED.
     */
    public void triggerNodeSelected() {
        fireENodeModuleEvent(new ENodeModuleEvent(this, ENodeModuleEventType.TREE_NODE_SELECTED));
    }

    /**
     * Fires TREE_NODE_UNSELECTED.
     */
    public void triggerNodeUnselected() {
        fireENodeModuleEvent(new ENodeModuleEvent(this, ENodeModuleEventType.TREE_NODE_UNSELECTED));
    }

    /**
     * Fires TREE_NODE_POPUP_MENU_REQUEST with the mouse event as the additional object.
     *
     * @param e the mouse event that asked for the popup menu
     */
    public void triggerPopupMenuRequestEvent(MouseEvent e) {
        fireENodeModuleEvent(new ENodeModuleEvent(this, ENodeModuleEventType.TREE_NODE_POPUP_MENU_REQUEST, e));
    }

    /**
     * @return the children, in order
     */
    public List<ENodeTreeNode> childrenList() {
        ArrayList<ENodeTreeNode> list = new ArrayList<>();
        Enumeration<TreeNode> children = children();
        while (children.hasMoreElements()) {
            // Every child must be an ENodeTreeNode, or this cast throws.
            list.add((ENodeTreeNode) children.nextElement());
        }
        return list;
    }

    /**
     * @param filter which nodes to return
     * @param includeSelf whether this node itself may be returned
     * @return the matching nodes of this subtree, in preorder
     */
    public ArrayList<ENodeTreeNode> getDescendants(Predicate<ENodeTreeNode> filter, boolean includeSelf) {
        ArrayList<ENodeTreeNode> list = new ArrayList<>();
        Enumeration<TreeNode> nodes = preorderEnumeration();
        while (nodes.hasMoreElements()) {
            ENodeTreeNode node = (ENodeTreeNode) nodes.nextElement();
            // In preorder a node comes before its children and siblings stay in order. Setting
            // includeSelf to false leaves out only this node, not its descendants.
            if ((includeSelf || node != this) && filter.test(node)) {
                list.add(node);
            }
        }
        return list;
    }

    /**
     * @param filter which node to return
     * @param includeSelf whether this node itself may be returned
     * @return the nearest matching ancestor, or null
     */
    public ENodeTreeNode getAncestor(Predicate<ENodeTreeNode> filter, boolean includeSelf) {
        // This returns null when no node up to and including the root matches.
        ENodeTreeNode node = includeSelf ? this : getParent();
        while (node != null && !filter.test(node)) {
            node = node.getParent();
        }
        return node;
    }

    /**
     * @return the node's popup menu items, to which an owner may add menus; never null
     */
    public ENodeModuleMenus getPopupMenuItems() {
        return popupMenuItems;
    }

    /**
     * @return the display text
     */
    @Override
    public String toString() {
        // JTree and JList show a node by this text.
        return getText();
    }
}
