package rentaNix.main;
import rentaNix.GUI.ENodeGUIApplicationInformation;
import rentaNix.GUI.ENodeGUIConfirmLogin;
import rentaNix.GUI.ENodeGUIDataPointAddReferences;
import rentaNix.GUI.ENodeGUIDeviceSettings;
import rentaNix.GUI.ENodeGUIFrame;
import rentaNix.configuration.ENodeModuleConfigurer;
import rentaNix.treegroup.ENodeTreeGroupManager;
import rentaNix.user.ENodeUserManager;
import enode.common.datapoint.AENodeDataPoint;
import enode.common.datapoint.ENodeDataPointReference;
import enode.common.error.ENodeErrorMessage;
import enode.common.events.ENodeModuleDataPointAddMappingEvent;
import enode.common.events.ENodeModuleEvent;
import enode.common.events.ENodeModuleEventListener;
import enode.common.generic.ENodeHelper;
import enode.common.generic.XMLHelper;
import enode.common.interfac.IENodeDeviceModule;
import enode.common.interfac.IENodeModule;
import enode.common.treenode.ENodeTreeMap;
import enode.common.treenode.ENodeTreeNode;
import enode.common.treenode.ENodeTreeNodeType;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

import jxl.JXLException;

public class ENodeMain {

    public static final Logger LOGGER = ENodeLogger.getLogger();
    private ResourceBundle bundle;
    private ENodeGUIFrame mainScreen;
    public ENodeTreeNode rootTreeNode;
    private JTree jTree;
    public RentaNixSettings rentaNixSettings;
    public ENodeUserManager eNodeUserManager;
    private ENodeDataPointsDatabase eNodeDataPointsDatabase;
    private ENodeADHGroupManager eNodeADHGroupManager;
    private ENodeModuleSettingsManager eNodeModuleSettingsManager;
    private ENodeTreeGroupManager eNodeTreeGroupManager;
    boolean userPermissionATOP = false;
    private final boolean IS_DUMMY;

   /**
    * Builds the right-click menu for a tree node; the first additional object of the event must be
    * the MouseEvent, because its coordinates place the popup on the tree.
    */
   private void processPopupMenuEvent(ENodeModuleEvent evt) {
        ENodeTreeNode treeNode;
        if( evt.getSource() instanceof ENodeTreeNode ) {
            treeNode = (ENodeTreeNode)evt.getSource();
        } else {
            treeNode = ((IENodeModule)evt.getSource()).getTreeNode();
        }
        boolean hasModifyTreePrivileges = loggedInRestrictions().isCanModifyProjectTree();
        boolean isDevice = treeNode.getENodeTreeNodeType() == ENodeTreeNodeType.TREENODE_DEVICE;
        boolean isADHApp = treeNode.getENodeTreeNodeType() == ENodeTreeNodeType.TREENODE_ADH_APPLICATION;
        // ADH applications whose text contains "IED" are treated as IED applications; all other
        // ADH applications count as protocol applications, and only those can be copied or cut.
        boolean isADHAppIED = isADHApp && treeNode.getText().contains("IED");
		boolean isADHAppProtocol = isADHApp && !treeNode.getText().contains("IED");
		
        boolean isCommPort = treeNode.getENodeTreeNodeType() == ENodeTreeNodeType.TREENODE_COMMUNICATION_PORT;
        boolean isGroup = treeNode.getENodeTreeNodeType() == ENodeTreeNodeType.TREENODE_GROUP;
        boolean isRoot = treeNode.getENodeTreeNodeType() == ENodeTreeNodeType.TREENODE_ROOT;
        MouseEvent mouseEvent = (MouseEvent)evt.getAdditionalObjects()[0];
        JPopupMenu popupMenu = new JPopupMenu();
        // Title
        if( isDevice || isADHApp ) {
            popupMenu.add(getMenuInformationLabel(treeNode.getENodeModule()) );
        }
        // Module add
        if( hasModifyTreePrivileges ) {
            if( (isRoot || isGroup) && userPermissionATOP ) {
                popupMenu.add(getMenuAddGroup(treeNode) );
            }
            if( isGroup || isRoot ) {
                popupMenu.add(getMenuAddDevice(treeNode) );
            }
			if(isCommPort) { 
				popupMenu.add(getMenuAddADHApplication(treeNode) );
			} 
		}
		// These items depend only on userPermissionATOP, not on tree modification rights, so a
		// device under an ATOP user can get Add ADH application even without modify rights.
		if( isDevice && userPermissionATOP ) {
			popupMenu.add(getMenuAddADHApplication(treeNode));
            popupMenu.add(getMenuBrowseProjectHistory(treeNode) );
        }
	
        // Copy / Cut / Paste
        if( hasModifyTreePrivileges ) {
            popupMenu.addSeparator();
            if(isGroup || isADHAppProtocol ) {
                popupMenu.add(getMenuCopy(treeNode) );
                popupMenu.add(getMenuCut(treeNode) );
            }
            if(isRoot || isCommPort ) {
                popupMenu.add(getMenuPaste(treeNode) );
            }
        }
        // Rename 
        if( hasModifyTreePrivileges ) {
            if( isTreeNodeRenamable(treeNode) ) {
                popupMenu.add(getMenuRename(treeNode) );
            }
        }
        // Delete
        if( hasModifyTreePrivileges ) {
            if( isTreeNodeDeletable(treeNode) ) {
                popupMenu.addSeparator();
                popupMenu.add(getMenuDelete(treeNode) );
            }
        }
        // Device settings / info
        if( isDevice ) {
            popupMenu.add(getMenuDeviceSettings(treeNode));
            if( loggedInRestrictions().isCanViewConfigurationInformation() ) {
                popupMenu.add(getMenuDiagnosticApplicationInformation(treeNode));
            }
        }
		// ADH application info
        if( isADHApp ) {
            if( loggedInRestrictions().isCanViewConfigurationInformation() ) {
                popupMenu.add(getMenuApplicationInformation(treeNode));
            }
        }
		// Custom menus
        ArrayList<Component> customMenuItems = treeNode.getPopupMenuItems().getMenus(true);
        // A separator goes before custom items only when standard items were added before them, so
        // the menu never starts with a separator.
        if( customMenuItems.size()>0 ) {
            if( popupMenu.getComponentCount()>0 ) {
                popupMenu.addSeparator();
            }
            for(Component menuItem : customMenuItems) {
                addMenuItemCloneAndSetUnsavedChanges(menuItem,popupMenu);
            }
        }
		// Show popup
        popupMenu.show(jTree, mouseEvent.getX(), mouseEvent.getY());
    }


    /**
     * Clones a menu component into the destination; when the clone is a JMenuItem, running it
     * marks the project as having unsaved changes.
     */
    private Component addMenuItemCloneAndSetUnsavedChanges( Component in_menuComponent, JComponent destinationMenu ) {
        Component newMenuComponent = ENodeHelper.addMenuItemCloneTo(in_menuComponent, destinationMenu);
        if( newMenuComponent instanceof JMenuItem ) {
            ((JMenuItem)newMenuComponent).addActionListener(ae -> setHasUnsavedChanges(true));
        }
        return newMenuComponent;
    }

    /**
     * The listeners are attached before the node is added to its parent, and group information is
     * set last with the default settings.
     */
    private ENodeTreeNode createAndAddNewGroup(ENodeTreeNode parentTreeNode, String groupName) {

        ENodeTreeNode newTreeNode = new ENodeTreeNode( groupName, null, ENodeTreeNodeType.TREENODE_GROUP );
        addListenersToDescendants(newTreeNode);
        parentTreeNode.add(newTreeNode);
        eNodeTreeGroupManager.setTreeNodeInformation(newTreeNode,eNodeTreeGroupManager.newDefault());
        return newTreeNode;
    }

    /**
     * Clones a module subtree or a group tree under destination; the outermost call passes a null
     * configurer, and only that call creates a configurer and checks errors, so all nested clones
     * collect their errors in one configurer.
     */
    private void placeTreeNodeClone( ENodeTreeNode toBeCloned, ENodeTreeNode destination, boolean addCopyStringToGroups, ENodeModuleConfigurer eNodeModuleConfigurer ) {
		ENodeModuleConfigurer originalENodeModuleConfigurer = eNodeModuleConfigurer;
        if( originalENodeModuleConfigurer == null ) {
            eNodeModuleConfigurer = getNewENodeModuleConfigurer(this,false);
        }
        if( toBeCloned.isModule() ) {

            try {

                // Create clone
                ENodeTreeNode cloneTreeNode = eNodeModuleConfigurer.loadTreeNode( 
                        eNodeModuleConfigurer.saveTreeNode(
                                toBeCloned, // Tree node to be cloned
                                XMLHelper.getNewDefaultDocument() // Helper document
                        ), 
                        destination, // Tree node to be placed as cloned's parent
                        new Class[0] // Class filter not used
                );
                // Name the clone automatically
                if( cloneTreeNode != null ) {
                    autoName(cloneTreeNode, null);
                }

            } catch( Throwable ex ) {
                String message = bundle.getString("ENODE MODULE ERROR.");
                generateErrorMessageAndLog(message+"\n"+ex.toString(), Level.SEVERE, ex );
            }
        } else if( toBeCloned.isGroup() ) {

            // Create top-level group
            ENodeTreeNode newGroup = createAndAddNewGroup(destination,toBeCloned.getText()+ (addCopyStringToGroups?" copy":""));

            // Clone children 
            Enumeration childrenEnumeration = toBeCloned.children();
            while( childrenEnumeration.hasMoreElements() ) {

                // Get child info
                ENodeTreeNode child = (ENodeTreeNode)childrenEnumeration.nextElement();

                placeTreeNodeClone(
                        // TreeNode to be cloned
                        child,
                        // New parent
                        newGroup,
                        // Group name copies not used further down
                        false,
                        // Existing ENodeModuleConfigurer reused
                        eNodeModuleConfigurer
                );
            } // End cloning children
            // The expansion state of the source group is copied onto the new group.
            boolean expanded = jTree.isExpanded( new TreePath( toBeCloned.getPath() ) );
            if( expanded ) {
                jTree.expandPath(new TreePath( newGroup.getPath() ));
            }
        } else {
            generateErrorMessage( MessageFormat.format( bundle.getString("DON'T KNOW HOW TO PASTE {0}  @{1}"), toBeCloned.getENodeTreeNodeType(), destination ) );
        }

        // Assess errors if this is the initial clone request
		if( originalENodeModuleConfigurer == null  ) {
            // Check for errors
            ArrayList<ENodeErrorMessage> errorMessages = eNodeModuleConfigurer.getENodeErrorMessages();
            if( errorMessages.isEmpty() ) {
                errorMessages = finaliseLoading( eNodeModuleConfigurer );
            }
            if( errorMessages.isEmpty() ) {
    			// Expand tree 
                eNodeModuleConfigurer.expandJTree(jTree);
            } else {
                generateErrorMessageAndLog( bundle.getString("PASTE ERRORS"), errorMessages, Level.SEVERE );
            }
		}
	}
	
    private final ENodeModuleEventListener eNodeEventListener = new ENodeModuleEventListener() {

        @Override
        public void ENodeModuleEventOccured(ENodeModuleEvent evt) {
        	processEvent(evt); 
        }
    };

    private JMenuItem getMenuRename(ENodeTreeNode treeNode) {

        JMenuItem menuitemRename = new JMenuItem(bundle.getString("Rename"));
        menuitemRename.setMnemonic('R');
        // The accelerator modifiers come from getMenuModifiersMask for the same node, so each menu
        // item gets a shortcut that depends on where it is built.
        menuitemRename.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, getMenuModifiersMask(treeNode)));
        menuitemRename.addActionListener( e -> {
            // A null node means the item was built without a fixed node, so the tree selection at
            // click time is used.
            requestRename(treeNode==null ? getSelectedTreeNode() : treeNode);
        });
        return menuitemRename;
    }

    private JMenuItem getMenuDelete(ENodeTreeNode treeNode) {

        JMenuItem menuitem = new JMenuItem(bundle.getString("Delete"));
        menuitem.setMnemonic('D');
        menuitem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, getMenuModifiersMask(treeNode)));
        // When the node is null, the enabled state reflects the selection at build time, while the
        // action uses the selection at click time.
        menuitem.setEnabled( isTreeNodeDeletable(treeNode==null ? getSelectedTreeNode() : treeNode) );
        menuitem.addActionListener( e -> {
            requestDeleteTreeNode( treeNode==null ? getSelectedTreeNode() : treeNode,true);
        });
        return menuitem;
    }

    private JMenuItem getMenuDeviceSettings(ENodeTreeNode treeNode) {

        JMenuItem menuitem = new JMenuItem(bundle.getString("deviceSettings"));
        menuitem.setMnemonic('T');
        menuitem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, getMenuModifiersMask(treeNode)));
        menuitem.addActionListener( e -> {
            new ENodeGUIDeviceSettings(
                    mainScreen,
                    eNodeModuleSettingsManager.getDeviceSettings(treeNode.getENodeModule()),
                    eNodeUserManager,
                    treeNode
            ).setVisible(true);
        });
        return menuitem;
    }

    private JMenuItem getMenuDiagnosticApplicationInformation(ENodeTreeNode treeNode) {

        JMenuItem menuitem = new JMenuItem(bundle.getString("diagnosticsSettings"));
        menuitem.setMnemonic('Y');
        menuitem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, getMenuModifiersMask(treeNode)));
        menuitem.addActionListener( e -> {
            new ENodeGUIApplicationInformation(
                    mainScreen,
                    eNodeModuleSettingsManager,
                    eNodeModuleSettingsManager.getDiagnosticsApplication((IENodeDeviceModule)treeNode.getENodeModule()),
                    treeNode
            ).setVisible(true);
        });
        return menuitem;
    }


    private JMenuItem getMenuApplicationInformation(ENodeTreeNode treeNode) {
        JMenuItem menuitem = new JMenuItem(bundle.getString("applicationInformation"));
        // 'T' and VK_T are also used by device settings; they cannot clash in one popup because a
        // node is never both a device and an ADH application.
        menuitem.setMnemonic('T');
        menuitem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, getMenuModifiersMask(treeNode)));
        menuitem.addActionListener( e -> {
            new ENodeGUIApplicationInformation(
                    mainScreen,
                    eNodeModuleSettingsManager,
                    treeNode.getENodeModule(),
                    treeNode                                
            ).setVisible(true);
        });
        return menuitem;
    }

    private JMenuItem getMenuBrowseProjectHistory(ENodeTreeNode treeNode) {
        JMenuItem menuitem = new JMenuItem(bundle.getString("browseProjectHistory")); 
        menuitem.setMnemonic('B');
        menuitem.setAccelerator(KeyStroke.getKeyStroke( KeyEvent.VK_B, getMenuModifiersMask(treeNode)));
        menuitem.addActionListener( e -> {
            openProjectHistoryBrowser(mainScreen, eNodeModuleSettingsManager.getDeviceSettings(treeNode.getENodeModule()),null);
        });
        return menuitem;
    }

    // Data point report generator
    private JMenuItem getMenuGenerateDataPointReport(ENodeTreeNode treeNode,boolean displayMapping) {
        JMenuItem menuitem = new JMenuItem();
        
        if (displayMapping) {
            menuitem.setText(bundle.getString("menuGenerateReportWithMapping"));
        } else { menuitem.setText(bundle.getString("menuGenerateReportWithoutMapping"));
            
        }
        menuitem.addActionListener(  e -> {
            try {
                ENodeDataPointReporter reporter = new ENodeDataPointReporter(rentaNixSettings,displayMapping);
                reporter.report(treeNode==null ? getSelectedTreeNode() : treeNode);
                openExternalFile( reporter.getOutputFile());
                 
            } catch( IOException | JXLException ex ) {
                generateErrorMessageAndLog(MessageFormat.format(bundle.getString("REPORTING ERROR - {0}"),ex.toString()),Level.SEVERE,ex); 
            }
           
        });
         return menuitem; 
    } 
     private JMenuItem getMenuGenerateMapReport() {
        JMenuItem menuitem = new JMenuItem();
        menuitem.setText("Generate Detail Data Point Report");
        menuitem.addActionListener(  e -> {
            ENodeTreeMap reporter = new ENodeTreeMap(rootTreeNode);
            reporter.genFileName(rentaNixSettings.getDataPointReportsDirectory());
            try {    
               reporter.getMap();
            // An empty point list shows an error, but the report is still written and opened
            // afterwards.
            if (reporter.points.size() == 0){
             generateErrorMessage("Generate Report Failed: No Data Point to Generate.");}
             reporter.reportExcl();
             openExternalFile(reporter.outputFile);
            } catch (NullPointerException n) {
               generateErrorMessage("Generate Report Failed: Null Data Exist.");
            } catch (IndexOutOfBoundsException io){
                if (reporter.points.size() != 0) {
                generateErrorMessage("Generate Report Failed: Data Point Reference Miss.");}}
      
        });  
        return menuitem;      
    }
    
    private void generateErrorMessage(String errorMessage) {

        ENodeLogger.generateErrorMessage(mainScreen,errorMessage);
    }

    private void generateMessageInsufficientPrivileges() {

        generateErrorMessage(bundle.getString("priverrModifyProjectTree"));
    }

    private void generateErrorMessageAndLog(String errorMessage,Level level,Throwable... thrownList) {

        ENodeLogger.generateErrorMessageAndLog(mainScreen,errorMessage,level,thrownList);
    }
    
    /**
     * The dialog lists at most 20 message lines (passed to listToLines); the attached exceptions
     * are also logged at FINER for every message, including ones not shown.
     */
    private void generateErrorMessageAndLog(String title, ArrayList<?> errorMessages, Level level) {
        
        String errorMessage = title+"\n\n"+ENodeHelper.listToLines(errorMessages,20);
        generateErrorMessageAndLog( errorMessage, level );
        // Log the exceptions attached to the messages
        for(Object message : errorMessages) {
            if( message instanceof ENodeErrorMessage ) {
                ENodeErrorMessage msg = (ENodeErrorMessage)message;
                if( msg.getThrown()!=null ) {
                    ENodeLogger.log(Level.FINER, msg.toString(), msg.getThrown());
                }
            }
        }
    }

    // ----- TREE PROCESSING -----


    private void processEvent(ENodeModuleEvent event) {

        // Mark as caught
        event.setCaught(true);

        // The event source may be either a module or a tree node; both references are resolved so
        // each case below can use whichever it needs, and both stay null for any other source
        // type.
        IENodeModule module =( event.getSource() instanceof IENodeModule ? (IENodeModule)event.getSource() : null );
        ENodeTreeNode treeNode =( event.getSource() instanceof ENodeTreeNode ? (ENodeTreeNode)event.getSource() : null );
        // Try to fill in missing reference
        if( module==null && treeNode!=null ) {
            module = treeNode.getENodeModule();
        }
        if( treeNode==null && module!=null ) {
            treeNode = module.getTreeNode();
        }

        try {

            // Every event waits 5 ms before it is handled; an interrupt here lands in the catch
            // below and the event is only logged, not processed.
            Thread.sleep(5);

            // Dummy instances skip all GUI work; only data point add/remove and log events are
            // handled in the else branch, so any GUI-dependent event must stay inside this branch.
            if( IS_DUMMY == false ) {
                switch(event.getEventType()) {
					
					// Login confirm 
					case LOGIN:
                        // The optional first additional object is the message shown in the login
                        // window; the event is accepted only if the user confirms the login.
                        String message = event.getAdditionalObjects().length > 0 ? ENodeHelper.stringOrNull(event.getAdditionalObjects()[0]) : null;
                        ENodeGUIConfirmLogin window = new ENodeGUIConfirmLogin(mainScreen,eNodeUserManager,message);
                        window.setVisible(true);
                        event.setAccepted(window.isAccepted());
                        break;
					
                    // Request focus
                    case FOCUS_REQUEST:
                        jTree.setSelectionPath(new TreePath(treeNode.getPath()));
                        setModulePanel();
                        break;
					
                    // Tree structure changed
                    case TREE_UPDATE: 
                        // Listeners are attached to new descendants before the reload, so nodes
                        // added by the update raise events from then on.
                        addListenersToDescendants(treeNode);
                        reloadTree();
                        break;
                    // Tree structure automatic adjustment
                    case TREE_AUTO_NAME:
                        autoName(treeNode,null);
                        break;
                    case TREE_REPAINT_ICONS: // A tree icon changed => repaint
                        jTree.invalidate();
                        jTree.validate();
                        jTree.repaint();
                        break;
                    case EXPAND_TREE_NODE:
                        // Expands when no additional object is given; any first object other than
                        // Boolean.TRUE, including null, collapses the row instead.
                        boolean expand = event.getAdditionalObjects().length == 0 ? true : Boolean.TRUE.equals(event.getAdditionalObjects()[0]);
                        if( expand ) {
                            jTree.expandPath(new TreePath(treeNode.getPath()));
                        } else {
                            // getRowForPath returns -1 when the path is not visible, for example
                            // under a collapsed ancestor; the collapse then has no effect.
                            int treeRow = jTree.getRowForPath(new TreePath(treeNode.getPath()));
                            jTree.collapseRow(treeRow);
                        }
                        break;
                    // Panel changed
                    case PANEL_UPDATE: 
                        setModulePanel();
                        break;

                    // Data point add / remove
                    case DATA_POINT_ADD:
                        moduleDataPointAdd(module, event );
                        break;
                    case DATA_POINT_REMOVE:
                        moduleDataPointRemove( module, event );
                        break;
                    // Tree node popup request
                    case TREE_NODE_POPUP_MENU_REQUEST:
                        processPopupMenuEvent( event );
                        break;
                    case DELETE_REQUEST:
                        // Confirmation defaults to true when no additional object is given; a
                        // non-Boolean first object throws ClassCastException and a null one throws
                        // NullPointerException, both caught below.
                        boolean askConfirmation = event.getAdditionalObjects().length==0 ? true : ((Boolean)event.getAdditionalObjects()[0]).booleanValue();
                        requestDeleteTreeNode( treeNode ,askConfirmation );
                        break;
					case LOG_EVENT: 
						processLogEvent( event );
						break;
                    case ADD_DATA_POINT_MAPPING_REQUEST: 
                        processAddDataPointReferencesRequest( event );
                        break;

                    // No actions required here
                    case TREE_NODE_SELECTED: 
                    case TREE_NODE_UNSELECTED: 
                    case TREE_NODE_DELETED:
                    case TREE_NODE_PARENT_CHANGED:
                    case TREE_NODE_LOCATION_CHANGED:
                    case TREE_NODE_LOCATION_TEXT_CHANGED:
                        break;
                        
                    default: 
                        // Any event type not listed above is only printed, so new event types must
                        // be added here to take effect.
                        System.out.println("Unhandled event "+event.getEventType());
                }
            } else {

                // Dummy: only data point and log events are handled
                switch(event.getEventType()) {					
					case DATA_POINT_ADD:
						moduleDataPointAdd(module, event);
                        break;
					case DATA_POINT_REMOVE:
						moduleDataPointRemove( module, event );
                        break;
					case LOG_EVENT: 
						processLogEvent( event );
						break;
					default:
				} 
            }
        } catch(Throwable thrown) {
            // Any failure while handling an event, including a ClassCastException from a wrongly
            // typed additional object, is logged as SEVERE and never propagated to the module that
            // raised the event.
            LOGGER.log(Level.SEVERE,MessageFormat.format(bundle.getString("FAILED TO PROCESS EVENT: {0}"),event), thrown);
        }
    }

    private void processAddDataPointReferencesRequest( ENodeModuleEvent in_event ) {
        ENodeModuleDataPointAddMappingEvent event = (ENodeModuleDataPointAddMappingEvent)in_event;
        IENodeModule source = (IENodeModule)event.getSource();
        // A null incoming data point means the user creates new references filtered by the event's
        // predicate; otherwise the mapping of that one existing point is edited.
        boolean generateNewReferences = event.getInDataPoint()==null;
        ENodeGUIDataPointAddReferences window;
        if( generateNewReferences ) {
            Function<AENodeDataPoint,Boolean> functionAcceptablePoint = event.getFunctionAcceptablePoints();
            window = new ENodeGUIDataPointAddReferences( 
                    mainScreen, 
                    eNodeADHGroupManager, 
                    eNodeDataPointsDatabase, 
                    jTree,
                    source,
                    functionAcceptablePoint
            );
        } else {
            window = new ENodeGUIDataPointAddReferences( 
                    mainScreen, 
                    eNodeADHGroupManager, 
                    eNodeDataPointsDatabase, 
                    jTree,
                    event.getInDataPoint()
            );
        }
        // setVisible is expected to block until the window closes, as with a modal dialog; the
        // results are read right after it returns.
        window.setVisible(true);
        if( generateNewReferences ) {
            ArrayList<ENodeDataPointReference> newMappedPoints = window.generateReferences();
            // The event is accepted only when at least one reference was produced; an edit is
            // accepted only if the mapping changed.
            if( newMappedPoints.size()>0 ) {
                event.setAccepted(true);
                event.setNewReferences(newMappedPoints);
            } else {
                event.setAccepted(false);
            }
        } else {
            event.setAccepted( window.isMappingChanged() );
        }
        // Inform source
        source.informDataPointChange( event.wasAccepted(), event );
    }

    /**
     * Additional objects hold the Level first, then an optional message, then an optional
     * Throwable; a missing Level throws ArrayIndexOutOfBoundsException, which the caller catches.
     */
    private void processLogEvent( ENodeModuleEvent event ) {
        
        Object[] additionalObjects = event.getAdditionalObjects();
        String sourceString=ENodeHelper.stringForLog(event.getSource());
        Level level = (Level)additionalObjects[0];
        // The entry records the logged-in user's name and the source, so a user must be logged in
        // when log events arrive.
        String message = MessageFormat.format(bundle.getString("LogEvent"), eNodeUserManager.getUserLoggedIn().getUsername(),  sourceString );
        if( additionalObjects.length > 1 ) {
            message+="\n"+additionalObjects[1];
        }
        Throwable thrown = additionalObjects.length > 2 ? (Throwable)additionalObjects[2] : null;
        LOGGER.log(level, message, thrown );
    }
}
