package rentaNix.main;
import rentaNix.GUI.ENodeGUIFrame;
import rentaNix.GUI.treegroup.ENodeGUITreeGroupSelectStyleSheet;
import rentaNix.configuration.ENodeModuleConfigurer;
import rentaNix.treegroup.ENodeTreeGroupManager;
import enode.common.comport.ENodeSerial;
import enode.common.comport.IENodeCommunicationPort;
import enode.common.error.ENodeErrorMessage;
import enode.common.error.ENodeErrorMessageType;
import enode.common.error.ENodeRuntimeException;
import enode.common.generic.ENodeHelper;
import enode.common.generic.XMLHelper;
import enode.common.interfac.ENodeModuleInformation;
import enode.common.interfac.IENodeModule;
import enode.common.treenode.ENodeTreeNode;
import enode.common.treenode.ENodeTreeNodeType;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import org.w3c.dom.Element;

/**
 * The central class of the platform.
 */
public class ENodeMain {

    public static final Logger LOGGER = ENodeLogger.getLogger();

    private ResourceBundle bundle;
    private ENodeGUIFrame mainScreen;

    /**
     * The root of the tree, containing modules and other tree nodes.
     */
    public ENodeTreeNode rootTreeNode;

    /**
     * The JTree visually representing the tree. Its model is the root tree node.
     */
    private JTree jTree;

    public ENodeModuleLoadingManager eNodeModuleLoadingManager;

    /**
     * Copy/paste buffer which may be used for copying/pasting TreeNodes.
     */
    private ENodeCopyPasteReference eNodeCopyPasteReference;

    /**
     * Project properties.
     */
    private ENodeProjectSettings eNodeProjectSettings;

    /**
     * Manages the ADH groups.
     */
    private ENodeADHGroupManager eNodeADHGroupManager;

    private ENodeTreeGroupManager eNodeTreeGroupManager;

    private boolean hasUnsavedChanges;
    boolean reSavePorject = false;
    private static boolean serialBaudRateDefaultFlag = false;

    /**
     * Recursively loads a ProjectTreeElement (IENodeModule/TreeNode) into a
     * TreeNode of type specified by element. Expects "element" to be 'TreeNode'.
     * This may throw a RuntimeException.
     * <br> <br>
     * This itself adds: root, group.<br>
     * Calls addModuleToProject: Devices and ADH applications.<br>
     * Calls communicationPort.loadFromXMLElement(): communication ports.<br>
     *
     * @param element            The element describing the xml element.
     * @param parentTreeNode     The TreeNode in which to add the new child.
     * @param eNodeModuleConfigurer The loading class which handles module configurations.
     * @param possiblePortClasses The possible port classes which may be loaded.
     * These are used to create instances of those ports.
     * @return The new TreeNode of the loaded element, or null if it could not be loaded.
     */
    private ENodeTreeNode loadProjectTreeElementInto(final Element element, final ENodeTreeNode parentTreeNode, final ENodeModuleConfigurer eNodeModuleConfigurer, final Class<? extends IENodeCommunicationPort>... possiblePortClasses) {
        // Checked once per element, so cancelling a project load stops at the next tree node
        // rather than mid-module; the whole recursive load unwinds through the thrown runtime
        // exception.
        if (Thread.interrupted()) {
            throw new ENodeRuntimeException(new ENodeErrorMessage(ENodeErrorMessageType.INTERRUPTED));
        }
        // Get information from element
        final String typeValue = element.getAttribute("type");
        // Boolean.valueOf is true only for "true" ignoring case; a missing or empty attribute
        // yields false, so the node stays collapsed.
        final boolean expanded = Boolean.valueOf(element.getAttribute("expanded"));
        String customName = element.getAttribute("customName");
        // getAttribute returns an empty string, not null, for a missing attribute, so an absent
        // customName arrives here as "" and keeps that value.
        if (customName==null) {
            customName = "???";
        }
        // Initialise based on node type:
        final ENodeTreeNodeType eNodeTreeNodeType = ENodeTreeNodeType.valueOf(typeValue);

        switch(eNodeTreeNodeType) {
            // Applications and Devices:
            case TREENODE_ADH_APPLICATION:
            case TREENODE_DEVICE:
                // Get properties required for loading specific modules
                final String moduleIDSaveID = XMLHelper.getChildByTagName(element, "moduleID").getTextContent();
                // Integer.valueOf throws NumberFormatException on missing or non-numeric version
                // text; that exception propagates out of the load rather than being reported per
                // module.
                final Integer moduleVersion = Integer.valueOf(XMLHelper.getChildByTagName(element, "version").getTextContent());
                final Element elementModuleConfiguration = XMLHelper.getFirstElementChild(XMLHelper.getChildElementByTagName(element, "configuration"));
                final Element elementModuleSettingsManager = XMLHelper.getChildElementByTagName(element, "ModuleSettings");
                // Initialise a new module, according to the settings specified
                // Get Data ADH if device
                final ENodeADHGroup eNodeADHGroup;
                if (eNodeTreeNodeType == ENodeTreeNodeType.TREENODE_DEVICE) {
                    // A device associated with the data ADH.
                    final String szADHGroup = XMLHelper.getTextElement(element, "ADHGroup");
                    eNodeADHGroup = eNodeADHGroupManager.getADHGroupByName(szADHGroup);
                }
                else {
                    eNodeADHGroup = null;
                }

                // The supplier yields candidate module instances one after another and null when
                // exhausted; each candidate is tried in turn until one loads.
                final Supplier<IENodeModule> moduleSupplier = eNodeModuleLoadingManager.getModules(moduleIDSaveID, moduleVersion);
                IENodeModule module;
                int moduleSupplierCount=0;

                // The loop ends on the first candidate that initialises without a runtime
                // exception, which returns its tree node; a failed candidate records an error and
                // the next one is tried.
                while ((module = moduleSupplier.get()) != null) {
                    // A project saved with a module version below 270 is flagged so it can be
                    // saved again; this flag is set on every candidate tried, not only on a
                    // successful one.
                    if (moduleVersion<270)
                        reSavePorject=true;
                    moduleSupplierCount++;
                    try {
                        // Add and load settings
                        initialiseModule(parentTreeNode, module, eNodeADHGroup, eNodeModuleConfigurer.getIsLoadingProject(), elementModuleConfiguration, elementModuleSettingsManager, eNodeModuleConfigurer);
                        addModuleToProject(parentTreeNode, module, eNodeADHGroup, eNodeModuleConfigurer.getIsLoadingProject(), false, null);
                        // Add custom name
                        module.getTreeNode().setCustomName(customName);
                        if (expanded) {
                            jTree.expandPath(new TreePath(module.getTreeNode().getPath()));
                        }
                        // The finally block still runs after this return, so a success on the
                        // second or later candidate gets logged.
                        return module.getTreeNode();
                    }
                    catch (RuntimeException ex) {
                        //check version first and then give error message
                        final boolean update = !moduleVersion.equals(270);
                        if (update) {
                            final String message = MessageFormat.format(bundle.getString("PLEASE UPDATE ENODE {0}"), ENodeHelper.stringForLog(module.getENodeModuleInformation()));
                            eNodeModuleConfigurer.addErrorMessage(message);
                        } else {
                            final String message = MessageFormat.format(bundle.getString("FAILED TO LOAD MODULE {0}"), ENodeHelper.stringForLog(module.getENodeModuleInformation()));
                            eNodeModuleConfigurer.addErrorMessage(message, ex);
                        }
                        // Clearing the reference keeps the finally block from logging a success
                        // for a candidate that failed.
                        module = null;
                    }
                    finally {
                        // A count above 1 means earlier candidates failed, so a success here is
                        // worth logging at INFO level.
                        if (module != null && moduleSupplierCount > 1) {
                            LOGGER.log(Level.INFO, MessageFormat.format(bundle.getString("SUCCEEDED LOADING MODULE WITH VERSION={0}"), module.getENodeModuleInformation().getModuleVersion()));
                        }
                    }
                }
                // Zero means the supplier offered no candidate at all, which is reported as an
                // unknown module ID. When candidates existed but all failed, only the
                // per-candidate errors are recorded.
                if (moduleSupplierCount == 0) {
                    eNodeModuleConfigurer.addUnknownModuleID(moduleIDSaveID, moduleVersion);
                }
                return null;

            case TREENODE_COMMUNICATION_PORT:
                String portID = XMLHelper.getTextElement(element, "portID");
                // Saved IDs may use the prefix "eNodeCommunicationPort." and are rewritten to the
                // current package name before matching. The unescaped dot in the pattern matches
                // any single character.
                portID = portID.replaceFirst("^eNodeCommunicationPort.", "enode.common.comport.");
                // Find class which matches given port ID
                Class<? extends IENodeCommunicationPort> communicationPortClass = null;
                // The first port class whose save ID equals the stored ID wins; a null portID
                // matches only a class whose save ID is also null.
                for (final Class possiblePortClass: possiblePortClasses) {
                    if (Objects.equals(portID, getPortSaveID(possiblePortClass))) {
                        communicationPortClass = possiblePortClass;
                        break;
                    }
                }

            // This block is still part of the TREENODE_COMMUNICATION_PORT case; every path through
            // it returns, so control never falls into the root and group cases.
            if (communicationPortClass != null) {
                final Element ePortSave = XMLHelper.getChildElementByTagName(element, "PortSave");
                try {
                    // Create uninitialised instance of port
                    final IENodeCommunicationPort communicationPort = communicationPortClass.newInstance();
                    // Configure the port
                    communicationPort.loadFromXMLElement(ePortSave, eNodeModuleConfigurer);
                    // Remember whether a serial port uses the default baud rate
                    if(communicationPort.getClass()==ENodeSerial.class){
                        // The flag is static and set at most once, so it stays true for later
                        // loads once any serial port with a default baud rate has been seen.
                        if(!serialBaudRateDefaultFlag){
                            ENodeSerial eNodeSerial = (ENodeSerial)communicationPort;
                            if (eNodeSerial.getisBaudRateDefault()) {
                                // Set only once
                                serialBaudRateDefaultFlag=true;
                            }
                        }
                    }
                    // Add custom name
                    communicationPort.getTreeNode().setCustomName(customName);
                    // Add port to tree
                    parentTreeNode.add(communicationPort.getTreeNode());
                    // Load children of port to port's children
                    final Element eChild = XMLHelper.getChildElementByTagName(element, "Children");

                    // The port's children are loaded through the configurer with the same
                    // candidate port classes, so nested ports resolve against the same set.
                    eNodeModuleConfigurer.loadChildren(eChild, communicationPort.getTreeNode(), possiblePortClasses);
                    if (expanded) {
                        // Port expansion is deferred to the configurer instead of being applied to
                        // jTree directly, unlike modules and groups.
                        eNodeModuleConfigurer.addTreeExpansion(communicationPort.getTreeNode());
                    }
                    return communicationPort.getTreeNode();
                }
                catch (final Throwable thrown) {
                    // Throwable is caught so that errors thrown while reflectively creating or
                    // configuring the port are also recorded as a load failure, not only runtime
                    // exceptions.
                    eNodeModuleConfigurer.addErrorMessage(MessageFormat.format(bundle.getString("FAILED TO LOAD PORT {0} AT {1}"), portID, parentTreeNode.getTreeLocationStringConcise()), thrown);
                    return null;
                }
            }
            else {
                eNodeModuleConfigurer.addErrorMessage(MessageFormat.format(bundle.getString("DID NOT FIND PORT WITH ID={0} IN {1}"), portID, Arrays.toString(possiblePortClasses)));
                return null;
            }

            case TREENODE_ROOT:
                // fall through
            case TREENODE_GROUP:

                // A root element replaces both rootTreeNode and jTree, so loading a root must come
                // before any child that expands paths on jTree.
                final ENodeTreeNode treeNode = new ENodeTreeNode(customName, null, eNodeTreeNodeType);
                // Root specific actions
                if (eNodeTreeNodeType == ENodeTreeNodeType.TREENODE_ROOT) {
                    // Save root as root
                    rootTreeNode = treeNode;
                    // Set tree root
                    jTree = new JTree(new DefaultTreeModel(treeNode));
                }
                else {
                    // Load new style sheet into tree node
                    eNodeTreeGroupManager.loadTreeNode(XMLHelper.getChildElementByTagName(element, "UserInformation"), treeNode);
                    // Add tree node to parent tree node
                    parentTreeNode.add(treeNode);
                }
                // Recursively load tree nodes into "treeNode" for node children
                for (final Element childElement: XMLHelper.getElementChildren(element)) {
                    // Only child elements tagged "TreeNode" are tree children; others such as
                    // UserInformation are read separately. The recursive call passes no port
                    // classes, so ports nested directly under a group or root find no match and
                    // are reported as not found.
                    if (childElement.getTagName().equals("TreeNode")) {
                        // A child that cannot be loaded returns null; the result is not needed here.
                        loadProjectTreeElementInto(childElement, treeNode, eNodeModuleConfigurer);
                    }
                }
                if (expanded) {
                    jTree.expandPath(new TreePath(treeNode.getPath()));
                }
                return treeNode;
            // Reached for enum types with no case here; the error is recorded and no node is
            // created.
            default:
                // Fault - eNodeTreeNodeType is unknown
                eNodeModuleConfigurer.addErrorMessage(MessageFormat.format(bundle.getString("CANNOT LOAD {0} AT {1}"), eNodeTreeNodeType, parentTreeNode));
                return null;
        }
    }

    /**
     * Asks the user for the name of a group to add to the tree, and adds that group to the tree.
     *
     * @param parentTreeNode The parent under which to add the to-be-created group.
     */
    private void requestAddGroup(final ENodeTreeNode parentTreeNode) {
        final boolean isGroup = (parentTreeNode.getENodeTreeNodeType() == ENodeTreeNodeType.TREENODE_GROUP);
        final boolean isRoot = (parentTreeNode.getENodeTreeNodeType() == ENodeTreeNodeType.TREENODE_ROOT);
        // Groups may be nested only under the root or another group.
        if (isGroup || isRoot) {
            // Only allow user to add group if selected treenode is root or group
            if(loggedInRestrictions().isCanModifyProjectTree()) {
                // Ask user for name and style sheet
                final ENodeGUITreeGroupSelectStyleSheet window = new ENodeGUITreeGroupSelectStyleSheet(mainScreen, eNodeTreeGroupManager, null);
                window.setVisible(true);
                // A cancelled dialog does nothing and shows no message.
                if (window.wasAccepted()) {
                    final String groupName = window.getGroupName();

                    // Only an empty name is rejected here; a name of blanks is accepted.
                    if (groupName.length() > 0) {
                        // The name has been chosen - create group

                        final ENodeTreeNode newTreeNode = createAndAddNewGroup(parentTreeNode, groupName);
                        // Set style sheet
                        eNodeTreeGroupManager.setTreeNodeInformation(newTreeNode, window.getSelectedStyleSheet().newInstance());
                        // Select newly created node
                        jTree.setSelectionPath(new TreePath(newTreeNode.getPath()));
                        LOGGER.info(MessageFormat.format(bundle.getString("ADDED GROUP TO TREE. NAME=\"{0}\"  PARENT={1}"), groupName, parentTreeNode));
                        // Visually update the tree
                        reloadTree();
                    }
                    else {
                        // Empty name, not allowed
                        generateErrorMessage(bundle.getString("nameTooShort"));
                    }

                }
            }
            else {
                // The user/officer does not have the privilege to alter the tree.
                generateMessageInsufficientPrivileges();
            }

        }
        else {
            // Can't add group to the selected treenode. show error.
            generateErrorMessage(MessageFormat.format(bundle.getString("CANNOT ADD GROUP TO THIS TREE NODE: {0}"), parentTreeNode));
        }
    }

    private void requestRename(final ENodeTreeNode treeNode) {
        if (isTreeNodeRenamable(treeNode)){
            // Only allowed to rename treenode if privileges are sufficient
            if (loggedInRestrictions().isCanModifyProjectTree()) {
                // Prompt user to enter new name, using the current custom name as the default.
                final String newName = JOptionPane.showInputDialog(mainScreen, bundle.getString("askNewName"), treeNode.getCustomName());
                // A cancelled input dialog returns null and is reported the same way as an empty
                // name.
                if(newName==null){
                    generateErrorMessage(bundle.getString("nameTooShort"));
                    return;
                }
                // Save old name for logging
                final String previousName = treeNode.getText();
                // Check if "roots" type is "ENodeTreeNodeType.TREENODE_ROOT".
                if (treeNode.getENodeTreeNodeType().equals(ENodeTreeNodeType.TREENODE_ROOT)) {
                    // only if it has a length greater or equal to 1
                    if (newName.length() == 0) {
                        generateErrorMessage(bundle.getString("nameTooShort"));
                    }
                    else {
                        // Renaming the root changes the project name in the settings, not the
                        // node's custom name.
                        eNodeProjectSettings.setName(newName);
                        reloadTree();
                        LOGGER.info(MessageFormat.format(bundle.getString("RENAMED {0} FROM {1} TO {2}"), treeNode.toString(), previousName, treeNode.getText()));
                    }

                }
                // devices rename - only if it has a length greater or equal to 1
                if (treeNode.getENodeTreeNodeType().equals(ENodeTreeNodeType.TREENODE_DEVICE)) {
                    if (newName.length() == 0) {
                        generateErrorMessage(bundle.getString("nameTooShort"));
                    }
                    else {
                        // Device names must be a whole number in parentheses, such as "(2)".
                        if(!checkNewName(newName)) {
                            generateErrorMessage(bundle.getString("formatError"));
                        } else {
                            treeNode.setCustomName(newName);
                            reloadTree();
                            LOGGER.info(MessageFormat.format(bundle.getString("RENAMED {0} FROM {1} TO {2}"), treeNode.toString(), previousName, treeNode.getText()));
                        }
                    }
                }
                // An application whose base name contains "IED" takes a free-text suffix in its
                // base name instead of a custom name. For example, "IED-old" renamed to "A"
                // becomes "IED-A", and an empty name restores "IED".
                if(treeNode.getENodeTreeNodeType().equals(ENodeTreeNodeType.TREENODE_ADH_APPLICATION)) {
                    // Check if application is an IED
                    if (treeNode.getBaseName().contains("IED")) {
                        // Check if IED has custom name
                        int index = treeNode.getBaseName().indexOf("-");
                        String baseName = treeNode.getBaseName();
                        if (index > -1) {
                            baseName = treeNode.getBaseName().substring(0, index);
                        }
                        if (newName.length() == 0) {
                            treeNode.setBaseName(baseName);
                        }
                        else {
                            treeNode.setBaseName(baseName + "-" + newName);
                        }
                        reloadTree();
                        LOGGER.info(MessageFormat.format(bundle.getString("RENAMED {0} FROM {1} TO {2}"), treeNode.toString(), previousName, treeNode.getText()));
                    } else {
                        if (newName.length() == 0) {
                            generateErrorMessage(bundle.getString("nameTooShort"));
                        }
                        else {
                            if(!checkNewName(newName)) {
                                generateErrorMessage(bundle.getString("formatError"));
                            } else {
                                treeNode.setCustomName(newName);
                                reloadTree();
                                LOGGER.info(MessageFormat.format(bundle.getString("RENAMED {0} FROM {1} TO {2}"), treeNode.toString(), previousName, treeNode.getText()));
                            }
                        }
                    }

                }
            }
            else {
                // User does not have sufficient privileges to rename treenode
                generateMessageInsufficientPrivileges();
            }
        }
    }
    /**Check that the new name is a number enclosed in parentheses. (For instance (2))*/
    private boolean checkNewName (final String name) {
        // "(2)" and "(-3)" pass, while "()" and "( 2 )" fail, because parseInt rejects empty text
        // and spaces.
        if (name.startsWith("(") && name.endsWith(")")) {
            final String tempStr = name.substring(1, name.length() - 1);
            try {
                Integer.parseInt(tempStr);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }
    public void requestNewProject() {
        // A new project starts only after a successful save, or when there was nothing to save or
        // the user declined; cancel and save errors keep the current project.
        switch (askAndDoSaveIfUnsavedChanges()) {
            case SAVE_SUCCESS:
            case SAVE_REJECTED:
                doNewProject();
                break;
            default:
                break;
        }
    }

    /**
     * Possible results from asking the user to save the appropriate things.
     */
    private enum ENodeSavedState {
        /**
         * The save process was performed successfully.
         */
        SAVE_SUCCESS,
        /**
         * The user declined to save, or there was nothing to save.
         */
        SAVE_REJECTED,
        /**
         * The user wanted to cancel all operations pertaining to the saving.
         */
        CANCEL_OPERATION,
        /**
         * The user said to save the changes, but the save process could not be
         * completed for whatever reason.
         */
        SAVE_ERROR
    }

    /**
     * Asks user to save the project if there are unsaved changes. If the
     * user agrees, undergoes save process.
     *
     * @return The user's response to appropriate options and/or errors
     * encountered when trying to save program. Return saveerror if program is
     * unable to save; an error message is generated and logged in this event.
     */
    private ENodeSavedState askAndDoSaveIfUnsavedChanges() {
        // When there are no unsaved changes the user is not asked at all, and this counts as a
        // rejected save.
        if (hasUnsavedChanges) {
            // There are unsaved changes. Ask user to save project.
            final int saveCurrentProject = JOptionPane.showConfirmDialog(mainScreen, bundle.getString("askSaveProject"), bundle.getString("askSaveProjectTitle"), JOptionPane.YES_NO_CANCEL_OPTION);
            switch (saveCurrentProject) {
                case JOptionPane.YES_OPTION:
                    // perform save
                    final boolean successfulSave = saveProject();
                    if (successfulSave) {
                        return ENodeSavedState.SAVE_SUCCESS;
                    } else {
                        // if problem arises whilst saving, produce warning message to user (await response)
                        generateErrorMessageAndLog(bundle.getString("errmsgFailedSaveProject"), Level.WARNING);
                        return ENodeSavedState.SAVE_ERROR;
                    }
                case JOptionPane.NO_OPTION:
                    return ENodeSavedState.SAVE_REJECTED;
                case JOptionPane.CANCEL_OPTION:
                // Closing the dialog returns CLOSED_OPTION, which lands here and is treated as a
                // cancel.
                default:
                    return ENodeSavedState.CANCEL_OPERATION;
            }
        } else {
            return ENodeSavedState.SAVE_REJECTED;
        }
    }

    /**
     * Generates the menu item for adding a group under the given tree node.
     * @param treeNode The TreeNode under which the group will be added.
     * @return The menu item to add a group.
     */
    private JMenuItem getMenuAddGroup(final ENodeTreeNode treeNode) {
        final JMenuItem menuitem = new JMenuItem(bundle.getString("addGroup"));
        menuitem.setMnemonic('G');
        // The shortcut is G with no modifier key, so it fires only while the menu is open.
        menuitem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, 0));
        // The listener captures the node the menu was built for, so it acts on that node even if
        // the selection changes later.
        menuitem.addActionListener((final ActionEvent e) -> {
            requestAddGroup(treeNode);
        });
        return menuitem;
    }

    /**
     * Generates the text of a menu item for a module.
     *
     * @param moduleInfo Defines the information about the module.
     * @param parentTreeNode The parent tree node of the context menu, and what
     * to add the module under.
     * @return The menu name of the module followed by its version.
     */
    private String getMenuItemString(final ENodeModuleInformation moduleInfo, final ENodeTreeNode parentTreeNode) {
        return moduleInfo.getMenuName(parentTreeNode) + "    v" + moduleInfo.getModuleVersion();
    }

    /**
     * Generates a disabled label showing the text of the <code>module</code>'s tree node.
     * @param module The module to describe.
     * @return The label.
     */
    private JLabel getMenuInformationLabel(final IENodeModule module) {
        final JLabel label = new JLabel(module.getTreeNode().getText());
        label.setEnabled(false);
        return label;
    }

    /**
     * Adds a module to the project (under the given parent TreeNode) specified
     * by its provided reference. Also logs to LOGGER depending on outcome.
     *
     * @param parentTreeNode       The parent TreeNode beneath which to add the
     *                             to-be-added module.
     * @param moduleJARReference   Defines the module's reference information.
     */
    public void tryAddModuleToProjectAndLog(final ENodeTreeNode parentTreeNode, final ENodeModuleJARReference moduleJARReference) {
        if (loggedInRestrictions().isCanModifyProjectTree()) {
            try {
                final IENodeModule eNodeModule = moduleJARReference.newUninitialisedInstance();
                // Modules added from the menu go into the default ADH group and are not in
                // project-loading mode.
                if (addModuleToProject(parentTreeNode, eNodeModule, eNodeADHGroupManager.getDefaultADHGroup(), false, true, null )) {
                    LOGGER.info(MessageFormat.format(bundle.getString("ADDED MODULE TO PROJECT UNDER {0}: {1}"), parentTreeNode, eNodeModule.getENodeModuleInformation().toString()));
                } else {
                    LOGGER.info(MessageFormat.format(bundle.getString("FAILED TO ADD MODULE TO PROJECT UNDER {0}: {1}"), parentTreeNode, eNodeModule.getENodeModuleInformation().toString()));
                }
            } catch (final AbstractMethodError ex) {
                // Module does not fully implement the module interface
                generateErrorMessageAndLog(bundle.getString("errmsgInvalidModuleDoesNotMeetInterface") + "\n" + ex.toString(), Level.SEVERE, ex);
            } catch (final Throwable ex) {
                // Any other failure to create or add the module
                generateErrorMessageAndLog(bundle.getString("errmsgInvalidModule") + "\n" + ex.toString(), Level.SEVERE, ex);
            }
        } else {
            generateMessageInsufficientPrivileges();
        }

    }

    /**
     * @param treeNode The TreeNode for which to obtain the keyboard shortcut.
     * @return CTRL modifier mask if <code>treeNode</code> is <code>null</code>, otherwise 0.
     */
    private int getMenuModifiersMask(final ENodeTreeNode treeNode) {
        // A null node means the menu is the global one, whose shortcuts need Ctrl; context menus
        // built for a specific node use the bare key.
        return treeNode == null ? InputEvent.CTRL_DOWN_MASK : 0;
    }

    /**
     * Generates submenu for adding devices, and the list within.
     * @param treeNode The TreeNode on which the menu will be displayed, and where added devices will be added under. Cannot be null.
     * @return Submenu containing JMenuItems to add devices.
     */
    private JMenuItem getMenuAddDevice(final ENodeTreeNode treeNode) {
        final JMenu submenuAddDevice = new JMenu(bundle.getString("addDevice"));
        for (final ENodeModuleJARReference jarReference: eNodeModuleLoadingManager.getEnabledDeviceReferences()){

            final String menuitemString = getMenuItemString(jarReference.getENodeModuleInformation(), treeNode);
            final JMenuItem menuitemDevice = new JMenuItem(menuitemString);
            submenuAddDevice.add(menuitemDevice);
            menuitemDevice.addActionListener((final ActionEvent e) -> {
                tryAddModuleToProjectAndLog(treeNode, jarReference);
            });
        }
        // A disabled placeholder keeps the submenu from opening empty.
        if (submenuAddDevice.getMenuComponentCount()==0){
            final JMenuItem menuitemNoneAvailable = new JMenuItem(bundle.getString("noItemsAvailable"));
            menuitemNoneAvailable.setEnabled(false);
            submenuAddDevice.add(menuitemNoneAvailable);
        }
        return submenuAddDevice;
    }

    /**
     * Generates submenu for adding ADH applications, and the list within.
     * @param treeNode The TreeNode on which the menu will be displayed, and where added modules will be added under. Cannot be null.
     * @return Submenu containing JMenuItems to add ADH applications.
     */
    private JMenuItem getMenuAddADHApplication(final ENodeTreeNode treeNode){
        final JMenu submenuAddADHApplication = new JMenu(bundle.getString("addADHApplication"));
        final ArrayList<ENodeModuleJARReference> jarReferences = eNodeModuleLoadingManager.getEnabledADHApplicationReferences();
        for (final ENodeModuleJARReference jarReference: jarReferences){
            // Unlike devices, ADH applications are filtered per target node before being offered.
            if (canModuleBeConsidered(treeNode, jarReference.getInformationInstance())) {
                final String menuitemString = getMenuItemString(jarReference.getENodeModuleInformation(), treeNode);
                final JMenuItem menuitemADHApplication = new JMenuItem(menuitemString);
                submenuAddADHApplication.add(menuitemADHApplication);
                menuitemADHApplication.addActionListener((final ActionEvent e) -> {
                    tryAddModuleToProjectAndLog(treeNode, jarReference);
                });
            }
        }
        if (submenuAddADHApplication.getMenuComponentCount() == 0){
            final JMenuItem menuitemNoneAvailable = new JMenuItem(bundle.getString("noItemsAvailable"));
            menuitemNoneAvailable.setEnabled(false);
            submenuAddADHApplication.add(menuitemNoneAvailable);
        }
        return submenuAddADHApplication;
    }

    /**
     * Generates the menu item for copying the selected treenode(s) to the copy-paste buffer.
     * @param treeNode The TreeNode to be copied. If null, defaults to the currently selected node.
     * @return The menu item to copy node(s).
     */
    private JMenuItem getMenuCopy(final ENodeTreeNode treeNode) {
        final JMenuItem menuitemCopy = new JMenuItem(bundle.getString("Copy"));
        menuitemCopy.setMnemonic('C');
        menuitemCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, getMenuModifiersMask(treeNode)));
        menuitemCopy.addActionListener((final ActionEvent e) -> {
            copyTreeNode(treeNode == null ? getSelectedTreeNode() : treeNode);
        });
        return menuitemCopy;
    }

    /**
     * Generates the menu item for removing the selected treenode(s) to the copy-paste buffer.
     * @param treeNode The TreeNode to be removed. If null, defaults to the currently selected node.
     * @return The menu item to cut node(s).
     */
    private JMenuItem getMenuCut(final ENodeTreeNode treeNode) {
        final JMenuItem menuitemCut = new JMenuItem(bundle.getString("Cut"));
        menuitemCut.setMnemonic('X');
        menuitemCut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, getMenuModifiersMask(treeNode)));
        menuitemCut.addActionListener((final ActionEvent e) -> {
            cutTreeNode(treeNode == null ? getSelectedTreeNode() : treeNode);
        });
        return menuitemCut;
    }

    /**
     * Generates the menu item for pasting the stored treenode(s) in the copy-paste buffer.
     * @param treeNode The treenode to add the branches to. If <code>null</code>, defaults to the currently selected node.
     * @return The menu item to paste node(s).
     */
    private JMenuItem getMenuPaste(final ENodeTreeNode treeNode) {
        final JMenuItem menuitemPaste = new JMenuItem(bundle.getString("Paste"));
        // Paste is enabled or disabled when the menu is built, so the menu has to be rebuilt to
        // reflect later copies.
        if (!eNodeCopyPasteReference.hasPastable()) {
            menuitemPaste.setEnabled(false);
        }
        menuitemPaste.setMnemonic('V');
        menuitemPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, getMenuModifiersMask(treeNode)));
        menuitemPaste.addActionListener((final ActionEvent e) -> {
            pasteTreeNodeAt(treeNode == null ? getSelectedTreeNode() : treeNode);
        });
        return menuitemPaste;
    }

}
