package rentaNix.main;

import rentaNix.GUI.ENodeGUIADHConfigurationWindow;
import rentaNix.GUI.ENodeGUIFrame;
import rentaNix.user.ENodeUserManager;
import enode.common.generic.ENode;
import enode.common.generic.ENodeHelper;
import enode.common.generic.ModuleBitEnum;
import enode.common.generic.ModulePortEnum;
import enode.common.interfac.ENodeModuleInformation;
import enode.common.interfac.IENodeDeviceModule;
import enode.common.interfac.IENodeModule;
import enode.common.treenode.ENodeTreeNode;
import enode.common.treenode.ENodeTreeNodeType;
import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

public class ENodeMain {

    public static final Logger LOGGER = ENodeLogger.getLogger();

    private ResourceBundle bundle;
    private ENodeGUIFrame mainScreen;
    public ENodeTreeNode rootTreeNode;
    private JTree jTree;
    public RentaNixSettings rentaNixSettings;
    public ENodeUserManager eNodeUserManager;
    private ENodeDataPointsDatabase eNodeDataPointsDatabase;
    private ENodeCopyPasteReference eNodeCopyPasteReference;
    private ENodeADHGroupManager eNodeADHGroupManager;
    private ENodeModuleSettingsManager eNodeModuleSettingsManager;
    private boolean disableCut = true;
    boolean userPermissionATOP = false;

    /**
     * Copies a treenode.
     *
     * @param treeNode the treenode to be copied.
     */
    private void copyTreeNode(ENodeTreeNode treeNode) {
        // Mode 0 marks a copy. cutTreeNode uses 1 for a cut.
        eNodeCopyPasteReference.setup(treeNode, 0);
    }

    /**
     * Cuts a tree node.
     *
     * @param treeNode the treenode to be cut.
     */
    private void cutTreeNode(ENodeTreeNode treeNode) {
        eNodeCopyPasteReference.setup(treeNode, 1);
    }

    /**
     * Gets the expansion state of the treeNode and all its descendants.
     *
     * @param treeNode the treenode at the root of the check.
     * @return the expansion state
     */
    private ArrayList<Boolean> getExpansionState(ENodeTreeNode treeNode) {

        // Gives one entry per node in preorder, starting with treeNode itself. setExpansionState
        // reads the list back in the same order.
        ArrayList<Boolean> wasExpandedList = new ArrayList<>();
        Enumeration enumeration = treeNode.preorderEnumeration();
        while (enumeration.hasMoreElements()) {

            ENodeTreeNode enumerationTreeNode = (ENodeTreeNode) enumeration.nextElement();
            wasExpandedList.add(jTree.isExpanded(new TreePath(enumerationTreeNode.getPath())));
        }
        return wasExpandedList;
    }

    /**
     * Sets the expansion state.
     *
     * @param treeNode the treenode at the root of the section to have their
     * expansion states set.
     * @param wasExpandedList the input expansion state.
     */
    private void setExpansionState(ENodeTreeNode treeNode, ArrayList<Boolean> wasExpandedList) {
        // Restores the states produced by getExpansionState. Call it on the same subtree root
        // after a rebuild that keeps the node order.
        int enumerationIndex = 0;
        Enumeration enumeration = treeNode.preorderEnumeration();
        while (enumeration.hasMoreElements()) {

            ENodeTreeNode enumerationTreeNode = (ENodeTreeNode) enumeration.nextElement();
            TreePath newPath = new TreePath(enumerationTreeNode.getPath());

            // This relies on the tree having the same preorder shape as when the list was
            // captured. The list index follows the enumeration one to one, so an extra node past
            // the list's end throws IndexOutOfBoundsException.
            if (wasExpandedList.get(enumerationIndex)) {
                jTree.expandPath(newPath);
            } else {
                // getRowForPath returns -1 for a path that is not visible. Collapsing that row is
                // then left to JTree's handling of an out-of-range row.
                jTree.collapseRow(jTree.getRowForPath(newPath));
            }

            enumerationIndex++;
        }
    }

    /**
     * Paste a tree node at the requested tree node. If a cut action is to be
     * performed, the source tree node is deleted after pasting.
     *
     * @param treeNode the treenode to paste the other tree node contents.
     */
    private void pasteTreeNodeAt(ENodeTreeNode treeNode) {

        ENodeTreeNode treeNodeCut = eNodeCopyPasteReference.getTreeNode();

        IENodeDeviceModule originalDeviceAncestor = null;
        IENodeDeviceModule newDeviceAncestor = null;
        originalDeviceAncestor = ENodeHelper.getDeviceAncestor(treeNodeCut);
        newDeviceAncestor = ENodeHelper.getDeviceAncestor(treeNode);

//(1) Set the command port attribute before paste or copy
        String treeNodeCutCommunicationPort = treeNodeCut.getParent().getENodeCommunicationPort().getName().substring(0, 3);
        String treeNodeCommunicationPort = treeNode.getENodeCommunicationPort().getName().substring(0, 3);

        boolean sameCommunicationPort = treeNodeCutCommunicationPort.equals(treeNodeCommunicationPort);

        // The command port is derived from the copied module's base name and is written onto that
        // module before any viability check runs. It stays set even if the paste is later refused.
        int commandCheck = getModulePortEnumFromString(treeNodeCut.getBaseName(), sameCommunicationPort).toBinary();
        treeNodeCut.getENodeModule().getENodeModuleInformation().setCommandPort(commandCheck);

        if (treeNode == null) {
            return;
        }

        // (2) Module number check and paste viability check
        try {
            CheckMoudleNumber(treeNode);

            if (isPasteViable(treeNode)) {
                // ATOP and QA users may paste servers across devices
                if (userPermissionATOP || eNodeUserManager.getUserLoggedIn().getUsername().equals("QA_admin")) {
                    disableCut = false;
                }
                // (3) Save the project before pasting
                boolean res = saveProject();
                if (!res) {
                    generateErrorMessage(bundle.getString("CheckEdpFile"));
                    return;
                }

                // (4) An active project file is required
                if (rentaNixSettings.getActiveProjectFile() == null) {
                    generateErrorMessage(bundle.getString("errmsgPleaseSaveProject"));
                    return;
                }

                if (eNodeCopyPasteReference.isCut()) {
                    // (4.1) a server must not be cut across devices
                    originalDeviceAncestor = null;
                    newDeviceAncestor = null;
                    originalDeviceAncestor = ENodeHelper.getDeviceAncestor(treeNodeCut);
                    newDeviceAncestor = ENodeHelper.getDeviceAncestor(treeNode);

                    // A paste is refused only when all three hold: the base name contains "(S)",
                    // disableCut is still set, and the source and target have different device
                    // ancestors. Device ancestors are compared by reference.
                    boolean cannotActCopyPaste = treeNodeCut.getBaseName().contains("(S)")
                            && (disableCut && (originalDeviceAncestor != newDeviceAncestor));

                    if (!(cannotActCopyPaste)) {
                        String originalLocation = treeNodeCut.getTreeLocationStringFull();
                        placeTreeNodeClone(treeNodeCut, treeNode, true, null);
                        String message = MessageFormat.format(bundle.getString("COPIED {0} TO {1}"), originalLocation, treeNodeCut.getTreeLocationStringFull());
                        LOGGER.info(message);
                        // delete original treenode
                        requestDeleteTreeNode(treeNodeCut, false);
                    } else {
                        String message = "  Limit rules for cut & paste : " + isCrossDevice(originalDeviceAncestor, newDeviceAncestor);
                        LOGGER.info(message);
                    }
                } else if (eNodeCopyPasteReference.isCopy()) {
                    // (4.2) a server must not be copied across devices
                    originalDeviceAncestor = null;
                    newDeviceAncestor = null;
                    originalDeviceAncestor = ENodeHelper.getDeviceAncestor(treeNodeCut);
                    newDeviceAncestor = ENodeHelper.getDeviceAncestor(treeNode);

                    boolean cannotActCopyPaste = treeNodeCut.getBaseName().contains("(S)")
                            && (disableCut && (originalDeviceAncestor != newDeviceAncestor));

                    if (!(cannotActCopyPaste)) {
                        String originalLocation = treeNodeCut.getTreeLocationStringFull();
                        placeTreeNodeClone(treeNodeCut, treeNode, true, null);
                        String message = MessageFormat.format(bundle.getString("COPIED {0} TO {1}"), originalLocation, treeNodeCut.getTreeLocationStringFull());
                        LOGGER.info(message);
                    } else {
                        String message = "  Limit rules for cut & paste : " + isCrossDevice(originalDeviceAncestor, newDeviceAncestor);
                        LOGGER.info(message);
                    }

                } else {
                    generateErrorMessageAndLog("No copy or cut operation specified.", Level.WARNING);
                }

                // (5) Reset cut, copy and rebuild tree.
                eNodeCopyPasteReference.pasted();
                reloadTree();

                // (6) Save the modified project and then reload it
                saveProject();
                // The project is reloaded from its save file, so the in-memory tree is rebuilt
                // from what was just written.
                doLoadProject(getEDPInformation().getProjectSaveFile());

            } else {
                generateErrorMessage(bundle.getString("errmsgCouldNotPaste") + "\n" + isPasteViableMessage(treeNode));
            }
        } catch (Exception ex) {
            generateErrorMessageAndLog(bundle.getString("errmsgCouldNotPaste") + ":" + ex.getMessage(), Level.FINE);
            fullRefresh();
        }
    }

    private String isCrossDevice(IENodeDeviceModule originalDeviceAncestor, IENodeDeviceModule newDeviceAncestor) {

        // This always reports failure. It shows the cross-device error dialog and returns the same
        // text for the log line.
        AddModuleInfo addinfo = new AddModuleInfo();
        addinfo.canAddModule = false;
        addinfo.ErrorMessage = bundle.getString("errmsgPasteCrossDevice");
        generateErrorMessage(addinfo.ErrorMessage);

        return addinfo.ErrorMessage;

    }

    /**
     * Tests whether a paste operation is viable at the current treenode.
     *
     * @param parentTreeNode the treenode to check the validity of the paste at.
     * @return true if it is possible to paste at the treenode.
     */
    private boolean isPasteViable(ENodeTreeNode parentTreeNode) {
        // Paste is viable exactly when isPasteViableMessage returns an empty string.
        return isPasteViableMessage(parentTreeNode).isEmpty();
    }

    /**
     * Gets the error message describing why paste not possible.
     *
     * @param pasteLocationTreeNode the treenode to paste at.
     * @return the error message.
     */
    private String isPasteViableMessage(ENodeTreeNode pasteLocationTreeNode) {

        // The checks run in order and the first failure wins: nothing copied, client/server
        // conflict, target inside the source, incompatible types, and finally module limits.
        if (!eNodeCopyPasteReference.hasPastable()) {
            return bundle.getString("errmsgNothingCopied");
        }

        ENodeTreeNode treeNode = eNodeCopyPasteReference.getTreeNode();

        String errorMessage = existClientAndServerForPaste(eNodeCopyPasteReference.isCopy(), pasteLocationTreeNode, treeNode);
        if (!errorMessage.equals("")) {
            return errorMessage;
        }

        // This stops a node from being pasted into itself or one of its own descendants.
        if (pasteLocationTreeNode.isNodeAncestor(treeNode)) {
            return bundle.getString("errmsgPasteIntoDescendant");
        }

        boolean compatibleNodeTypes;

        ENodeTreeNodeType childType = treeNode.getENodeTreeNodeType();
        ENodeTreeNodeType locationType = pasteLocationTreeNode.getENodeTreeNodeType();

        // Allowed placements are: ADH applications under a device or communication port, and
        // groups or devices under the root or a group. Nothing can be pasted under an ADH
        // application.
        switch (locationType) {

            case TREENODE_ADH_APPLICATION:
                compatibleNodeTypes = false;
                break;

            case TREENODE_DEVICE:
                compatibleNodeTypes = (ENodeTreeNodeType.TREENODE_ADH_APPLICATION == childType);
                break;

            case TREENODE_COMMUNICATION_PORT:
                compatibleNodeTypes = (ENodeTreeNodeType.TREENODE_ADH_APPLICATION == childType);
                break;

            case TREENODE_ROOT:
            case TREENODE_GROUP:
                compatibleNodeTypes = (ENodeTreeNodeType.TREENODE_GROUP == childType || ENodeTreeNodeType.TREENODE_DEVICE == childType);

                break;

            default:
                compatibleNodeTypes = false;
        }

        if (!compatibleNodeTypes) {
            return bundle.getString("errmsgPasteIncompatibleTypes") + "\n" + bundle.getString("pasteTreeNodeItem") + treeNode.getTreeLocationStringFull()
                    + "\n" + bundle.getString("pasteTreeNodeLocation") + pasteLocationTreeNode.getTreeLocationStringFull();
        }

        if (treeNode.isModule()) {
            IENodeModule module = treeNode.getENodeModule();
            // If the module cannot be added, a second call is made only to build the user-facing
            // reason.
            AddModuleInfo addinfo = canAddModuleToProject(pasteLocationTreeNode, module, false, true);
            if (!addinfo.canAddModule) {
                addinfo = messageCanAddModuleToProject(pasteLocationTreeNode, module, true);
                return addinfo.ErrorMessage;
            }
        }

        return "";
    }

    /**
     * Opens a user manual
     *
     * @param fileInputStream the input stream for the file.
     * @param fileName the file name for the new user manual.
     */
    private void openUserManual(InputStream fileInputStream, String fileName) {
        try {
            File outFile = new File(ENode.getUserManualsDirectory(), fileName);
            // An existing file with the same name in the manuals directory is overwritten on each
            // open.
            Files.copy(fileInputStream, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            openExternalFile(outFile);
        } catch (IOException ex) {
            generateErrorMessage(ex.getLocalizedMessage());
        } catch (RuntimeException ex) {
            generateErrorMessageAndLog("Failed to open user manual\n" + fileName, Level.SEVERE, ex);
        }
    }

    /**
     * Opens a file externally, this is intended for opening a file for e.g. a
     * text file with the user's externally set editor.
     *
     * @param file the file to open.
     */
    public void openExternalFile(File file) {

        // A null file is reported as an error rather than thrown.
        if (file == null) {
            generateErrorMessageAndLog("Cannot open a file which is null.", Level.SEVERE, new NullPointerException());
        } else {
            // The callback runs only if opening fails. The message differs for directories and
            // files.
            ENodeHelper.openExternalFile(file, ex -> {
                //This is called if an exception occurs.
                String message;
                if (file.isDirectory()) {
                    message = bundle.getString("errmsgCouldNotOpenDirectory");
                    message += "\n" + file.getAbsolutePath();
                } else {
                    message = bundle.getString("errmsgCouldNotOpenFile");
                    message += "\n" + file.getAbsolutePath();
                }
                generateErrorMessageAndLog(message + "\n" + ex.toString(), Level.WARNING, ex);
            });
        }

    }

    // Important utility functions
    /**
     * Brings up a file dialog to search for a file, optionally search for a
     * directory rather than a file.
     *
     * @param componentToShowOver the component to show the dialog over.
     * @param save true if the dialog is for saving as (as opposed to open
     * file).
     * @param directory the directory to initially open.
     * @param fileSelectionMode the mode for how a file should be selected, or
     * NULL.
     * @param confirmOverwrite true if confirm overwrite when saving files.
     * @param fileDescription for file saving mode, the description.
     * @param extensions for file saving mode, the extension.
     *
     * @return the selected file.
     */
    public static File selectFile(Component componentToShowOver, boolean save, File directory, Integer fileSelectionMode, boolean confirmOverwrite, String fileDescription, String... extensions) {

        ResourceBundle bundle = ENodeMain.getResourceBundle();
        String overwriteMessage = bundle.getString("msgOverwriteFile");
        String overwriteTitle = bundle.getString("titleConfirmOverwrite");

        // The overwrite prompt text comes from the resource bundle, so the helper shows localized
        // text.
        return ENodeHelper.selectFile(componentToShowOver, save, directory, fileSelectionMode, confirmOverwrite, overwriteMessage, overwriteTitle, fileDescription, extensions);
    }

    // listeners
    private final JTreeListeners jTreeListeners = new JTreeListeners();

    private class JTreeListeners {

        private final TreeSelectionListener treeSelectionListener;
        private final MouseListener mouseListener;
        private final KeyListener keyListener;
        private final TreeModelListener treeModelListener;

        private void addListeners(JTree jTree) {
            // The model listener is attached to the current model only. A tree given a new model
            // must be re-registered.
            jTree.getSelectionModel().addTreeSelectionListener(treeSelectionListener);
            jTree.addMouseListener(mouseListener);
            jTree.addKeyListener(keyListener);
            jTree.getModel().addTreeModelListener(treeModelListener);
        }

        private void removeListeners(JTree jTree) {
            // A null tree is ignored, so it is safe to call before any tree has been attached.
            if (jTree != null) {
                jTree.getSelectionModel().removeTreeSelectionListener(treeSelectionListener);
                jTree.removeMouseListener(mouseListener);
                jTree.removeKeyListener(keyListener);
                jTree.getModel().removeTreeModelListener(treeModelListener);
            }
        }

        private JTreeListeners() {
            treeSelectionListener = new TreeSelectionListener() {
                @Override
                public void valueChanged(final TreeSelectionEvent e) {
                    TreePath[] paths = e.getPaths();
                    if (null != paths) {
                        for (TreePath treePath : paths) {
                            // A single event can carry both added and removed paths. Added ones
                            // trigger selection and refresh the module panel, and removed ones
                            // trigger unselection.
                            if (e.isAddedPath(treePath)) {
                                ENodeTreeNode selectedTreeNode = (ENodeTreeNode) treePath.getLastPathComponent();
                                selectedTreeNode.triggerNodeSelected();
                                setModulePanel();
                            } else {
                                ((ENodeTreeNode) treePath.getLastPathComponent()).triggerNodeUnselected();
                            }
                        }
                    }
                }
            };

            mouseListener = new MouseAdapter() {

                @Override
                public void mousePressed(MouseEvent e) {

                    // This picks the closest path, so a double click beside a row still counts for
                    // that row.
                    TreePath treePath = jTree.getClosestPathForLocation(e.getX(), e.getY());

                    if (treePath != null) {
                        if (e.getClickCount() == 2) {

                            ENodeTreeNode treeNode = (ENodeTreeNode) treePath.getLastPathComponent();
                            if (treeNode.getENodeTreeNodeType() == ENodeTreeNodeType.TREENODE_ADH_APPLICATION) {
                                new ENodeGUIADHConfigurationWindow(mainScreen, eNodeADHGroupManager, eNodeDataPointsDatabase, jTree, eNodeModuleSettingsManager).setVisible(true);
                            }
                        }
                    }
                }

                @Override
                public void mouseReleased(MouseEvent e) {

                    if (e.isPopupTrigger()) {
                        try {
                            // The popup opens only when the click falls inside the row's bounds. A
                            // null path or bounds throws, and that exception is caught and logged
                            // at FINER.
                            if (jTree.getUI().getPathBounds(jTree, jTree.getClosestPathForLocation(e.getX(), e.getY())).contains(e.getX(), e.getY())) {
                                ENodeTreeNode treeNode = (ENodeTreeNode) jTree.getClosestPathForLocation(e.getX(), e.getY()).getLastPathComponent();
                                treeNode.triggerPopupMenuRequestEvent(e);
                            }
                        } catch (Exception ex) {
                            LOGGER.log(Level.FINER, "JTree popup error", ex);
                        }
                    }
                }
            };

            keyListener = new KeyAdapter() {

                @Override
                public void keyPressed(final KeyEvent e) {

                    if (jTree.getSelectionPath() != null) {

                        ENodeTreeNode selectedTreeNode = (ENodeTreeNode) jTree.getSelectionPath().getLastPathComponent();

                        if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                            // The root node can never be deleted from the keyboard.
                            if (selectedTreeNode != rootTreeNode) {
                                requestDeleteTreeNode(selectedTreeNode, true);
                            }
                        }
                        if (e.isControlDown()) {
                            switch (e.getKeyCode()) {
                                case KeyEvent.VK_X:
                                    cutTreeNode(selectedTreeNode);
                                    break;

                                case KeyEvent.VK_C:
                                    copyTreeNode(selectedTreeNode);
                                    break;

                                case KeyEvent.VK_V:
                                    pasteTreeNodeAt(selectedTreeNode);
                                    break;

                                case KeyEvent.VK_R:
                                    requestRename(selectedTreeNode);
                                    break;

                                case KeyEvent.VK_G:
                                    requestAddGroup(selectedTreeNode);
                                    break;

                                case KeyEvent.VK_T:
                                    // Ctrl+T opens device settings only for device nodes.
                                    if (selectedTreeNode.getENodeTreeNodeType() == ENodeTreeNodeType.TREENODE_DEVICE) {
                                        getMenuDeviceSettings(selectedTreeNode).doClick();
                                    }
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                }
            };

            treeModelListener = new TreeModelListener() {

                @Override
                public void treeNodesChanged(TreeModelEvent tme) {
                    setHasUnsavedChanges(true);
                }

                @Override
                public void treeNodesInserted(TreeModelEvent tme) {
                    setHasUnsavedChanges(true);
                }

                @Override
                public void treeNodesRemoved(TreeModelEvent tme) {
                    setHasUnsavedChanges(true);
                }

                @Override
                public void treeStructureChanged(TreeModelEvent tme) {
                    setHasUnsavedChanges(true);
                }
            };
        }
    }

    /**
     * Checks whether all protocols used by the modules under the working
     * module's tree location are supported.
     *
     * @param supportPtorocol bit mask of supported protocols
     * @param workingModule the module whose tree location is checked
     * @param errMsg unused
     * @return true if every used protocol is supported
     */
    public boolean checkSupportProtocol(long supportPtorocol, IENodeModule workingModule, String errMsg) {
        Enumeration treeWalker = rootTreeNode.preorderEnumeration();

        ArrayList<IENodeModule> moduleList = new ArrayList<>();
        while (treeWalker.hasMoreElements()) {
            ENodeTreeNode child = (ENodeTreeNode) treeWalker.nextElement();
            if (child.isModule()) {
                IENodeModule module = child.getENodeModule();
                // Modules count only when their concise location starts with the working module's
                // node text. This is a prefix match, so any other node whose location begins with
                // the same text is also included.
                if (child.getTreeLocationStringConcise().startsWith(workingModule.getTreeNode().getText())) {
                    moduleList.add(module);
                }
            }
        }
        int check = 0;
        for (int moduleListIndex = 0; moduleListIndex < moduleList.size(); moduleListIndex++) {
            IENodeModule module = moduleList.get(moduleListIndex);
            // Set the bit of each protocol used by the modules
            ENodeModuleInformation ModuleInformation = module.getENodeModuleInformation();
            // Modules whose offset is BIT_MAX are left out, so they never cause the check to fail.
            if (ModuleInformation.moduleBitOffset != ModuleBitEnum.BIT_MAX) {
                // Each module contributes one bit at its bit offset. Two modules with the same
                // offset set the same bit, so duplicates do not change the result. The check is an
                // int shifted by the offset, so offsets must stay below 32.
                check |= (1 << ModuleInformation.moduleBitOffset.bit_offset) ;
            }
        }

        // Fail if any used protocol bit is missing from the supported set
        if ((~supportPtorocol & check) != 0) {
            return false;
        } else {
            return true;
        }
    }

    public RentaNixSettings geteNodeDesignerPlatformSettings() {
        return rentaNixSettings;
    }

    public ModulePortEnum getModulePortEnumFromString(String moduleName, boolean sameCommunicationPort) {

        LOGGER.log(Level.INFO, "getModulePortEnumFromString :" + moduleName);

        // Names must match exactly, including the double space in the 101 and 104 names. Any other
        // name, including unrecognised spellings, falls through to MODULE_PORT_COMMAND_TEMP.
        switch (moduleName) {
            case "Modbus (C)":
                return ModulePortEnum.MODULE_PORT_COMMAND_MODBUS_C;
            case "Modbus (S)":
                return ModulePortEnum.MODULE_PORT_COMMAND_MODBUS_S;
            case "IEC 60870-5-101  (C)":
                // When the ports differ, the 101 and 104 variants swap. A 101 module pasted onto a
                // different port is recorded as 104, and a 104 module as 101. For example, "IEC
                // 60870-5-104  (C)" with sameCommunicationPort false returns
                // MODULE_PORT_COMMAND_101_C.
                if (sameCommunicationPort) {
                    return ModulePortEnum.MODULE_PORT_COMMAND_101_C;
                } else {
                    return ModulePortEnum.MODULE_PORT_COMMAND_104_C;
                }

            case "IEC 60870-5-101  (S)":
                if (sameCommunicationPort) {
                    return ModulePortEnum.MODULE_PORT_COMMAND_101_S;
                } else {
                    return ModulePortEnum.MODULE_PORT_COMMAND_104_S;
                }

            case "IEC 60870-5-103 (C)":
                return ModulePortEnum.MODULE_PORT_COMMAND_103_C;
            case "IEC 60870-5-103 (S)":
                return ModulePortEnum.MODULE_PORT_COMMAND_103_S;
            case "IEC 60870-5-104  (C)":
                if (sameCommunicationPort) {
                    return ModulePortEnum.MODULE_PORT_COMMAND_104_C;
                } else {
                    return ModulePortEnum.MODULE_PORT_COMMAND_101_C;
                }

            case "IEC 60870-5-104  (S)":
                if (sameCommunicationPort) {
                    return ModulePortEnum.MODULE_PORT_COMMAND_104_S;
                } else {
                    return ModulePortEnum.MODULE_PORT_COMMAND_101_S;
                }
            case "IEC 61850 (C)":
                return ModulePortEnum.MODULE_PORT_COMMAND_61850_C;
            case "IEC 61850 (S)":
                return ModulePortEnum.MODULE_PORT_COMMAND_61850_S;
            case "DNP3 (C)":
                return ModulePortEnum.MODULE_PORT_COMMAND_DNP3_C;
            case "DNP3 (S)":
                return ModulePortEnum.MODULE_PORT_COMMAND_DNP3_S;
            case "Profibus (C)":
                return ModulePortEnum.MODULE_PORT_COMMAND_PROFIBUS_C;
            case "Profibus (S)":
                return ModulePortEnum.MODULE_PORT_COMMAND_PROFIBUS_S;
            default:
                return ModulePortEnum.MODULE_PORT_COMMAND_TEMP;
        }
    }
}
