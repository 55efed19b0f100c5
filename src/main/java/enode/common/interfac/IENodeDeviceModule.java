package enode.common.interfac;

import enode.common.treenode.ENodeTreeNode;

/**
 * A device module: the root of a device's ports and applications.
 */
public interface IENodeDeviceModule extends IENodeModule {

    /**
     * Tells the device that an application under it was added or is being removed.
     *
     * @param module the application
     * @param parentTreeNode the application's parent node
     * @param added true when added, false when removed
     */
    void informModuleAddedOrRemoved(IENodeModule module, ENodeTreeNode parentTreeNode, boolean added);
}
