package rentaNix.main;

import rentaNix.GUI.ENodeGUIFrame;
import rentaNix.GUI.ENodeProjectSettingsMainPanel;
import rentaNix.treegroup.ENodeTreeGroupManager;
import enode.common.datapoint.AENodeDataPoint;
import enode.common.events.ENodeModuleDataPointAddEvent;
import enode.common.events.ENodeModuleDataPointRemoveEvent;
import enode.common.events.ENodeModuleEvent;
import enode.common.events.ENodeModuleEventListener;
import enode.common.generic.ENodeHelper;
import enode.common.interfac.IENodeModule;
import enode.common.treenode.ENodeTreeNode;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Main Application Window. Main Controller
 *
 */
public class ENodeMain {

    public static final Logger LOGGER = ENodeLogger.getLogger();

    private ResourceBundle bundle;
    private ENodeGUIFrame mainScreen;

    public ENodeTreeNode rootTreeNode;
    private JTree jTree;
    public RentaNixSettings rentaNixSettings;
    private ENodeDataPointsDatabase eNodeDataPointsDatabase;
    private ENodeCopyPasteReference eNodeCopyPasteReference;
    private ENodeProjectSettings eNodeProjectSettings;
    private ENodeADHGroupManager eNodeADHGroupManager;
    private ENodeTreeGroupManager eNodeTreeGroupManager;
    private boolean hasUnsavedChanges;
    private final boolean IS_DUMMY;


    private final ENodeModuleEventListener eNodeEventListener = new ENodeModuleEventListener() {

        @Override
        public void ENodeModuleEventOccured(ENodeModuleEvent evt) {
            ENodeMain.this.processEvent(evt);
        }
    };
    private final JTreeListeners jTreeListeners = new JTreeListeners();

    /**
     * Checks whether treeNode may be copied under parentTreeNode.
     *
     * @param parentTreeNode the port node to copy to
     * @param treeNode the protocol node to copy
     * @return an error message, or an empty string if the copy is allowed
     */
    private String existClientAndServerForCopy(ENodeTreeNode parentTreeNode, ENodeTreeNode treeNode) {
        // The source is serial when the node's current parent port name contains "COM"; the target
        // is serial when the new parent's name does. Only DNP3 and Modbus protocols may cross
        // between serial and ethernet ports.
        boolean fromIsSerial = treeNode.getParent().getBaseName().contains("COM");
        boolean toIsSerial = parentTreeNode.getBaseName().contains("COM");
        String baseName = treeNode.getBaseName();
        boolean isClient = treeNode.getBaseName().contains("(C)");
        //1check ethernet and serial
        if (fromIsSerial && !toIsSerial && !baseName.contains("DNP3") && !baseName.contains("Modbus")) {
            return bundle.getString("errmsgCopyTo") + " ethernet";
        }
        if (!fromIsSerial && toIsSerial && !baseName.contains("DNP3") && !baseName.contains("Modbus")) {
            return bundle.getString("errmsgCopyTo") + " serial";
        }
        //2check name:
        ENodeTreeNode device = parentTreeNode.getParent();
        // The search covers every port of the device that owns the target port, not only the
        // target port itself.
        for (ENodeTreeNode port : device.childrenList()) {

            // A client protocol pasted onto a serial port skips the duplicate check against serial
            // ports, so only ethernet ports are searched for a protocol with the same base name.
            if (toIsSerial && port.getBaseName().contains("COM") && isClient) {
                continue;
            }

            // Any protocol on any port of the same device with an equal base name blocks the copy,
            // since the copied node is not yet in the tree.
            for (ENodeTreeNode protocol : port.childrenList()) {
                if (protocol.getBaseName().equals(baseName)) {
                    return bundle.getString("errmsgTooManyCommPortChildren");
                }
            }
        }

        return "";
    }

    private String existClientAndServerForCut(ENodeTreeNode parentTreeNode, ENodeTreeNode treeNode) {
        boolean fromIsSerial = treeNode.getParent().getBaseName().contains("COM");
        boolean toIsSerial = parentTreeNode.getBaseName().contains("COM");
        String baseName = treeNode.getBaseName();
        boolean isClient = treeNode.getBaseName().contains("(C)");
        //1check ethernet and serial
        if (fromIsSerial && !toIsSerial && !baseName.contains("DNP3") && !baseName.contains("Modbus")) {
            return bundle.getString("errmsgCutTo") + " ethernet";
        }
        if (!fromIsSerial && toIsSerial && !baseName.contains("DNP3") && !baseName.contains("Modbus")) {
            return bundle.getString("errmsgCutTo") + " serial";
        }
        // For IEC 61850 protocols the module settings must save without error before a cut is
        // allowed.
        if (!checkSCLFile(treeNode)) {
            return bundle.getString("errmsgAddSCLBeforeCut");
        }
        // When both ends have the same port kind, when moving ethernet to serial, or when moving a
        // server from serial to ethernet, the cut is allowed without a name check. Only a client
        // moved from serial to ethernet reaches the count below.
        if (fromIsSerial == toIsSerial) {

            return "";
        } else if (fromIsSerial == false && toIsSerial == true) {
            return "";
        } else if (fromIsSerial == true && toIsSerial == false && isClient== false) {
                return "";
          
            
        }
        //2check name:
        int count = 0;
        ENodeTreeNode device = parentTreeNode.getParent();
        for (ENodeTreeNode port : device.childrenList()) {

            for (ENodeTreeNode protocol : port.childrenList()) {

                if (protocol.getBaseName().equals(baseName)) {
                    count++;

                }

                if (count > 1) {
                    return bundle.getString("errmsgTooManyCommPortChildren");
                }
            }
        }

        return "";
    }

    /**
     * Returns true for any node whose base name does not contain "IEC 61850". For IEC 61850 nodes,
     * any Throwable from saving, including errors, counts as failure.
     */
    private boolean checkSCLFile(ENodeTreeNode treeNode) {
        if (!treeNode.getBaseName().contains("IEC 61850")) {
            return true;
        }
        try {
            IENodeModule module = treeNode.getENodeModule();
            module.saveModuleSetting();

            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private void CheckMoudleNumber(ENodeTreeNode parentTreeNode) throws Exception {
        try {
            // The child-count check runs only when a copy or cut reference has been set. Any
            // exception it throws is passed on to the caller unchanged.
            if (eNodeCopyPasteReference != null) {
                parentTreeNode.CheckifcanaddChild();
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    private void moduleDataPointAdd(IENodeModule module, ENodeModuleEvent in_event) {
        ENodeModuleDataPointAddEvent event = (ENodeModuleDataPointAddEvent) in_event;
        Throwable thrown = null;
        // Points are added one by one. If any add throws, every point in the event is removed,
        // including the ones that were never added, so the database does not keep a partly added
        // set.
        try {
            for (Map.Entry<AENodeDataPoint, Integer> entry : event.getPointListAndDesiredObjectNumbers().entrySet()) {
                eNodeDataPointsDatabase.addDataPoint(entry.getKey(), entry.getValue());
            }
        } catch (Throwable thrownInside) {
            thrown = thrownInside;
            for (Map.Entry<AENodeDataPoint, Integer> entry : event.getPointListAndDesiredObjectNumbers().entrySet()) {
                eNodeDataPointsDatabase.removeDataPoint(entry.getKey());
            }
        }
        if (thrown == null) {
            event.setAccepted(true);
            // A dummy instance only logs. A real one also reports to the user through
            // generateErrorMessageAndLog on failure.
            if (!IS_DUMMY) {
                LOGGER.info(MessageFormat.format(bundle.getString("ADDED DATA POINTS TO MODULE {0}  {1}"), logString(module), event.getPointList()));
            }
        } else {
            event.setAccepted(false);
            String message = MessageFormat.format(bundle.getString("FAILED TO ADD DATA POINTS TO MODULE {0}: {1} {2}"), logString(module), thrown.toString(), event.getPointList());
            if (!IS_DUMMY) {
                generateErrorMessageAndLog(message, Level.WARNING, thrown);
            } else {
                LOGGER.log(Level.WARNING, message, thrown);
            }
        }
        // The module is always told the result, whether or not the add was accepted.
        module.informDataPointChange(event.wasAccepted(), in_event);
    }

    private void moduleDataPointRemove(IENodeModule module, ENodeModuleEvent in_event) {
        ENodeModuleDataPointRemoveEvent event = (ENodeModuleDataPointRemoveEvent) in_event;
        boolean confirmDelete;
        // When the event asks for a mapping warning, deletion is refused if any mapped point
        // depends on the points being removed. The dialog lists at most 10 entries from each list.
        if (event.getWarnIfMappingAffected()) {
            ArrayList<AENodeDataPoint> affectedPoints = eNodeDataPointsDatabase.getAffectedPointsByDeleting(event.getPointList());
            ArrayList<AENodeDataPoint> affectPoints = eNodeDataPointsDatabase.getAffectPointsByDeleting(event.getPointList());
            if (affectedPoints.isEmpty()) {
                confirmDelete = true;
            } else {
                JOptionPane.showMessageDialog(mainScreen, bundle.getString("cannotDeleteDataPointAffectsMapping") + "\n" + bundle.getString("cannotDeleteDataPointSelectList") + "\n"
                        + ENodeHelper.listToLines(affectPoints, 10) + "\n\n"
                        + bundle.getString("cannotDeleteDataPointMappedToModules") + "\n"
                        + ENodeHelper.listToLines(affectedPoints, 10), bundle.getString("cannotDeleteDataPointTitle"), JOptionPane.OK_OPTION);

                confirmDelete = false;
            }
        } else {
            confirmDelete = true;
        }
        // The database removal happens only after the event is marked accepted.
        if (confirmDelete) {
            event.setAccepted(true);
            LOGGER.info(MessageFormat.format(bundle.getString("REMOVED DATA POINTS FROM MODULE {0}  {1}"), logString(module), event.getPointList()));
            eNodeDataPointsDatabase.removeDataPoints(event.getPointList());
            module.informDataPointChange(true, in_event);
        } else {
            event.setAccepted(false);
        }

        module.informDataPointChange(event.wasAccepted(), in_event);
    }

    private String logString(IENodeModule module) {
        return module.getTreeNode().getTreeLocationStringFull();
    }

    private void addListenersToDescendants(ENodeTreeNode treeNode) {
        // Preorder covers the node itself and all of its descendants.
        Enumeration enumeration = treeNode.preorderEnumeration();
        while (enumeration.hasMoreElements()) {
            ENodeTreeNode child = (ENodeTreeNode) enumeration.nextElement();
            // Removing before adding makes the call idempotent, so a subtree that is processed
            // twice ends up with one listener per node rather than two.
            child.removeENodeModuleEventListener(eNodeEventListener);
            child.addENodeModuleEventListener(eNodeEventListener);
            if (child.isModule()) {
                child.getENodeModule().removeENodeModuleEventListener(eNodeEventListener);
                child.getENodeModule().addENodeModuleEventListener(eNodeEventListener);
            }
        }
    }

    private void removeListenersFromDescendants(ENodeTreeNode treeNode) {
        Enumeration enumeration = treeNode.preorderEnumeration();
        while (enumeration.hasMoreElements()) {
            ENodeTreeNode child = (ENodeTreeNode) enumeration.nextElement();
            child.removeENodeModuleEventListener(eNodeEventListener);
            if (child.isModule()) {
                child.getENodeModule().removeENodeModuleEventListener(eNodeEventListener);
            }
        }
    }

    /**
     * Tree selection listeners are detached while the model reloads, so the selection changes
     * caused by the reload do not fire the normal selection handling.
     */
    private void reloadTreeNoRefresh() {
        jTreeListeners.removeListeners(jTree);
        reloadTree();
        jTreeListeners.addListeners(jTree);
    }

    private void reloadTree() {
        // The selection and expanded paths are captured before reload() because a model reload
        // collapses the tree and clears the selection.
        TreePath selectedTreePath = jTree.getSelectionPath();
        Enumeration<TreePath> expandedPaths = jTree.getExpandedDescendants(new TreePath(rootTreeNode.getPath()));
        ((DefaultTreeModel) jTree.getModel()).reload();
        // getExpandedDescendants returns null when the root is not expanded.
        while (expandedPaths != null && expandedPaths.hasMoreElements()) {
            jTree.expandPath(expandedPaths.nextElement());
        }
        jTree.setSelectionPath(selectedTreePath);
        // If the old selection no longer exists after the reload, the right panel is reset to show
        // nothing.
        if (jTree.getSelectionCount() == 0) {
            setModulePanel();
        }
    }

    /**
     * A new project settings panel is built on every call, so the identity check in setModulePanel
     * always treats it as a different panel.
     */
    private JPanel getProjectSettingsMainPanel() {
        return new ENodeProjectSettingsMainPanel(mainScreen, eNodeProjectSettings, eNodeADHGroupManager, eNodeDataPointsDatabase, rentaNixSettings, jTree, this);
    }

    private void setHasUnsavedChanges(boolean newValue) {
        hasUnsavedChanges = newValue;
    }
    /**
     * Listener which sets the unsaved changes notification when it loses or
     * gains focus.
     */
    private final FocusListener setUnsavedChangesFocusListener = new FocusListener() {

        @Override
        public void focusGained(FocusEvent fe) {
            setHasUnsavedChanges(true);
        }

        @Override
        public void focusLost(FocusEvent fe) {
            setHasUnsavedChanges(true);
        }
    };

    /**
     * Listener which sets the unsaved changes notification when its parent
     * changes.
     */
    private final HierarchyListener setUnsavedChangesHierarchyListener = (HierarchyEvent he) -> {
        // Only parent changes count. Other hierarchy changes, such as showing or hiding, do not
        // set the flag.
        boolean parentChanged = (he.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) > 0;
        if (parentChanged) {
            setHasUnsavedChanges(true);
        }
    };

    private ENodeTreeNode getSelectedTreeNode() {
        // get last selected node
        TreePath treePath = jTree.getSelectionPath();
        // Returns null when nothing is selected.
        ENodeTreeNode treeNode = treePath == null ? null : (ENodeTreeNode) treePath.getLastPathComponent();
        return treeNode;
    }

    private ENodeTreeNode GetTreeNodeRoot() {
        ENodeTreeNode root = (ENodeTreeNode) jTree.getModel().getRoot();

        return root;
    }
    private void DisableEditStatusNodes(ENodeTreeNode node) {

        // Recurses down to the leaves. Only leaf nodes of the ADH application type are inspected.
        if (node.getChildCount() > 0) {
            Enumeration e = node.children();
            while (e.hasMoreElements()) {
                ENodeTreeNode n = (ENodeTreeNode) e.nextElement();
                DisableEditStatusNodes(n);
            }
        } else {
            switch (node.getENodeTreeNodeType()) {
                case TREENODE_ADH_APPLICATION: {
                    IENodeModule module = node.getENodeModule();
                    JPanel panelToShow = module.getPanel();
                    Component[] components = panelToShow.getComponents();
                    
                    Component tabbedPaneComponent = null;
                    for (int i = 0; i < components.length; i++) {
                        tabbedPaneComponent = components[i];
                        if (tabbedPaneComponent instanceof javax.swing.JTabbedPane) 
                        { int j=0;
                            JTabbedPane tabbedPane = (JTabbedPane) tabbedPaneComponent;
                             int tabCount = tabbedPane.getTabCount();
                             for ( j=0;j<tabbedPane.getTabCount();j++  )
                             {
                             Component[] comps=tabbedPane.getComponents();
                             List<Component> compList = new ArrayList<>();
        for (Component comp: comps) compList.add(comp);
        
        
                              
                             }
                        }
                     }
                   
                }
            
                    break;

                default:
                    break;
            }

        }
    }

    private void setModulePanel() {
        ENodeTreeNode treeNode = getSelectedTreeNode();
        JPanel panelToShow;
        // With no selection, or with an unhandled node type, panelToShow is null and the right
        // pane is cleared.
        if (treeNode == null) {
            panelToShow = null;
        } else {
            switch (treeNode.getENodeTreeNodeType()) {
                case TREENODE_ADH_APPLICATION:
                case TREENODE_DEVICE: {
                    IENodeModule module = treeNode.getENodeModule();
                    panelToShow = module.getPanel();
                    break;
                }
                case TREENODE_COMMUNICATION_PORT:
                    panelToShow = treeNode.getENodeCommunicationPort().getDefaultPanel();
                    break;
                case TREENODE_ROOT:
                    panelToShow = getProjectSettingsMainPanel();
                    break;
                case TREENODE_GROUP:
                    panelToShow = eNodeTreeGroupManager.getTreeNodeInformationPanel(treeNode);
                    break;
                default:
                    panelToShow = null;
                    break;
            }
        }
        // check if panel is different from last one
        Component lastPanel = null;
        if (mainScreen.jScrollPaneRight.getComponentCount() > 0) {
            lastPanel = mainScreen.jScrollPaneRight.getComponent(0);
        }
        // The pane is rebuilt when a different panel is chosen, and also every time the result is
        // null. Reselecting the same panel keeps the existing component and its listeners.
        if (panelToShow != lastPanel || panelToShow == null) {
            // delete the last panel and set the new one
            removeListenersForHasUnsavedChanges(lastPanel);
            mainScreen.jScrollPaneRight.removeAll();
            // The menu is rebuilt before the new panel is added, so it reflects the new selection.
            rebuildMenu();
            if (panelToShow != null) {
                addListenersForHasUnsavedChanges(panelToShow);
                mainScreen.jScrollPaneRight.add(panelToShow);
            }
        }
        // update the panel
        mainScreen.jScrollPaneRight.revalidate();
        mainScreen.jScrollPaneRight.repaint();
        mainScreen.jMenuBar.revalidate();
        mainScreen.jMenuBar.repaint();
    }

    private void addListenersForHasUnsavedChanges(Component component) {
        // Each listener is removed before it is added, so calling this method again on the same
        // tree of components does not register duplicates.
        removeListenersForHasUnsavedChanges(component);
        component.addFocusListener(setUnsavedChangesFocusListener);
        component.addHierarchyListener(setUnsavedChangesHierarchyListener);
        // Every nested component receives the listeners, because focus events reach only the
        // component that actually holds focus.
        if (component instanceof Container) {
            Container container = (Container) component;
            for (int childIndex = 0; childIndex < container.getComponentCount(); childIndex++) {
                Component child = container.getComponent(childIndex);
                addListenersForHasUnsavedChanges(child);
            }
        }
    }

    private void removeListenersForHasUnsavedChanges(Component component) {
        if (component != null) {
            component.removeFocusListener(setUnsavedChangesFocusListener);
            component.removeHierarchyListener(setUnsavedChangesHierarchyListener);
        }
    }

    private boolean isTreeNodeRenamable(ENodeTreeNode treeNode) {
        boolean canBeRenamed = false;
        if (treeNode != null) {
            switch (treeNode.getENodeTreeNodeType()) {
                case TREENODE_ADH_APPLICATION:
                case TREENODE_DEVICE:
                case TREENODE_ROOT:
                case TREENODE_GROUP:
                    // If the node does not set a rename flag (null), modules, devices, the root
                    // and groups may be renamed by default. Communication ports may not be renamed
                    // unless the node explicitly allows it.
                    canBeRenamed = treeNode.isHasRenameMenu() == null ? true : treeNode.isHasRenameMenu();
                    break;
                case TREENODE_COMMUNICATION_PORT:
                    canBeRenamed = treeNode.isHasRenameMenu() == null ? false : treeNode.isHasRenameMenu();
                    break;
            }
        }
        return canBeRenamed;
    }

    private boolean isTreeNodeDeletable(ENodeTreeNode treeNode) {
        boolean canBeDeleted = false;
        if (treeNode != null) {
            switch (treeNode.getENodeTreeNodeType()) {
                case TREENODE_ADH_APPLICATION:
                case TREENODE_DEVICE:
                case TREENODE_GROUP:
                    // If the node does not set a delete flag (null), modules, devices and groups
                    // may be deleted by default. Communication ports need an explicit true. The
                    // root and all other node types can never be deleted.
                    canBeDeleted = treeNode.isHasDeleteMenu() == null ? true : treeNode.isHasDeleteMenu();
                    break;
                case TREENODE_COMMUNICATION_PORT:
                    canBeDeleted = treeNode.isHasDeleteMenu() == null ? false : treeNode.isHasDeleteMenu();
                    break;
            }
        }
        return canBeDeleted;
    }
}
