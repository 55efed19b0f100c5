package rentaNix.main;

import enode.common.treenode.ENodeTreeNode;

/**
 * The copy/cut buffer of a project: the tree node that was copied or cut, and which of the two.
 */
public class ENodeCopyPasteReference {

    /** Mode of a copied node. */
    static final int MODE_COPY = 0;
    /** Mode of a cut node. */
    static final int MODE_CUT = 1;

    private ENodeTreeNode treeNode;
    /**
     * Meaningful only while treeNode is set. isCut and isCopy ignore it when the buffer is empty.
     */
    private int mode;

    /**
     * Creates an empty buffer.
     */
    public ENodeCopyPasteReference() {
    }

    /**
     * Puts a tree node in the buffer.
     *
     * @param node the tree node copied or cut
     * @param mode MODE_COPY or MODE_CUT
     */
    public void setup(ENodeTreeNode node, int mode) {
        // A null node empties the buffer. A mode other than MODE_COPY or MODE_CUT leaves
        // hasPastable true while isCut and isCopy are both false.
        this.treeNode = node;
        this.mode = mode;
    }

    /**
     * @return the buffered tree node, or null when nothing is buffered
     */
    public ENodeTreeNode getTreeNode() {
        return treeNode;
    }

    /**
     * @return true when a tree node is buffered
     */
    public boolean hasPastable() {
        return treeNode != null;
    }

    /**
     * @return true when the buffered tree node was cut
     */
    public boolean isCut() {
        return treeNode != null && mode == MODE_CUT;
    }

    /**
     * @return true when the buffered tree node was copied
     */
    public boolean isCopy() {
        return treeNode != null && mode == MODE_COPY;
    }

    /**
     * Empties the buffer after a paste.
     */
    public void pasted() {
        // The mode is left as it is, and it is ignored while the buffer is empty.
        treeNode = null;
    }

    /**
     * Empties the buffer when the buffered tree node lies in a deleted subtree.
     *
     * @param deletedRoot the root of the deleted subtree
     */
    public void notifyDelete(ENodeTreeNode deletedRoot) {
        // A null root does nothing, and a delete outside the buffered node's ancestry leaves the
        // buffer as it is.
        if (treeNode != null && deletedRoot != null && treeNode.isNodeAncestor(deletedRoot)) {
            treeNode = null;
        }
    }
}
