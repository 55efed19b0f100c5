package enode.common.treenode;

/**
 * The kinds of project tree nodes; the names are saved in project files.
 */
public enum ENodeTreeNodeType {
    /**
     * Renaming a constant stops project files saved with the old name from loading.
     */
    TREENODE_ROOT,
    TREENODE_GROUP,
    TREENODE_DEVICE,
    TREENODE_ADH_APPLICATION,
    TREENODE_COMMUNICATION_PORT
}
