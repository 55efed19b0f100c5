package enode.common.interfac;

import enode.common.generic.ModuleBitEnum;
import enode.common.treenode.ENodeTreeNode;

/**
 * What a module tells about itself: its ID, version, menu name and protocol bit, and the command
 * port code set when it is pasted.
 */
public class ENodeModuleInformation {

    /** The module's bit in the supported-protocol mask of a device. */
    public ModuleBitEnum moduleBitOffset;

    private final ENodeModuleID moduleID;
    private final int moduleVersion;
    private final String menuName;
    /**
     * This is 0 until setCommandPort is called, and 0 is no ModulePortEnum code, since those start
     * at 0x11.
     */
    private int commandPort;

    /**
     * @param moduleID the module's ID
     * @param moduleVersion the module's version
     * @param menuName the name shown in menus
     * @param moduleBitOffset the module's protocol bit
     */
    public ENodeModuleInformation(ENodeModuleID moduleID, int moduleVersion, String menuName, ModuleBitEnum moduleBitOffset) {
        this.moduleID = moduleID;
        this.moduleVersion = moduleVersion;
        this.menuName = menuName;
        // Unlike the ID, version and name, the protocol bit is public and not final, so it can
        // change after construction.
        this.moduleBitOffset = moduleBitOffset;
    }

    /**
     * @return the module's ID
     */
    public ENodeModuleID getModuleID() {
        return moduleID;
    }

    /**
     * @return the module's version
     */
    public int getModuleVersion() {
        return moduleVersion;
    }

    /**
     * @return the name shown in menus
     */
    public String getMenuName() {
        return menuName;
    }

    /**
     * @param parentTreeNode the node the module would be added under
     * @return the name shown in the add menus; the same as {@link #getMenuName()}
     */
    public String getMenuName(ENodeTreeNode parentTreeNode) {
        // parentTreeNode is not used here; an overriding subclass can vary the name by parent.
        return getMenuName();
    }

    /**
     * @param commandPort the command port code (see {@code ModulePortEnum.toBinary()})
     */
    public void setCommandPort(int commandPort) {
        this.commandPort = commandPort;
    }

    /**
     * @return menu name, version and save ID
     */
    @Override
    public String toString() {
        // Menu "Modbus", version 3 and save ID "mb" give "Modbus v3 [mb]".
        return menuName + " v" + moduleVersion + " [" + moduleID.getSaveID() + "]";
    }
}
