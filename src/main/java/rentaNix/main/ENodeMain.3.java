package rentaNix.main;

import HelpAbout.M_HelpAbout;

import rentaNix.GUI.ENodeGUIADHConfigurationWindow;
import rentaNix.GUI.ENodeGUIADHConfigurationWindowDiagnostic;
import rentaNix.GUI.ENodeGUICommunicationOverview;
import rentaNix.GUI.ENodeGUIDeviceSettings;
import rentaNix.GUI.ENodeGUIFrame;
import rentaNix.GUI.ENodeGUIManufacturerSettings;
import rentaNix.GUI.ENodeGUIModuleManagementWindow;
import rentaNix.GUI.ENodeGUIProjectHistoryBrowser;
import rentaNix.GUI.ENodeGUIProjectHistoryBrowserSelector;
import rentaNix.GUI.ENodeGUISocketConfig;
import rentaNix.GUI.ENodeGUIUserManagement;
import rentaNix.GUI.ENodeGUIUserSettings;
import rentaNix.GUI.treegroup.ENodeGUITreeGroupEditStyleSheets;
import rentaNix.treegroup.ENodeTreeGroupManager;
import rentaNix.user.ENodeUserManager;
import enode.common.generic.ENode;
import enode.common.generic.ENodeHelper;
import enode.common.interfac.ENodeDeviceSettings;
import enode.common.interfac.ENodeModuleMenus;
import enode.common.interfac.IENodeDeviceModule;
import enode.common.interfac.IENodeModule;
import enode.common.treenode.ENodeTreeNode;
import enode.common.treenode.ENodeTreeNodeType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.ResourceBundle;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

import tope.Device;

public class ENodeMain
{
  private ResourceBundle bundle;
  private ENodeGUIFrame	mainScreen;
  public  ENodeTreeNode rootTreeNode;
  private JTree         jTree;

  public ENodeModuleLoadingManager eNodeModuleLoadingManager;
  public RentaNixSettings rentaNixSettings;
  public ENodeUserManager eNodeUserManager;

  private ENodeComputerUserSettings eNodeComputerUserSettings;
  private ENodeDataPointsDatabase eNodeDataPointsDatabase;
  private ENodeProjectSettings eNodeProjectSettings;
  private ENodeADHGroupManager eNodeADHGroupManager;
  private ENodeModuleSettingsManager eNodeModuleSettingsManager;
  private ENodeTreeGroupManager eNodeTreeGroupManager;
  
  boolean userPermissionFAE = false;
  boolean userPermissionATOP = false;  
  
  private final boolean IS_DUMMY;

  private enum ENodeSavedState {SAVE_SUCCESS, SAVE_REJECTED, CANCEL_OPERATION, SAVE_ERROR}
  
  private void rebuildMenu()
  {
    // The menu bar is emptied first so that every rebuild starts from nothing; otherwise menus
    // fetched by getMenu would collect duplicate items on each call.
    mainScreen.jMenuBar.removeAll();
    
    // A null loading manager or a dummy instance leaves the menu bar empty, and none of the fields
    // used below are touched.
    if (eNodeModuleLoadingManager == null || IS_DUMMY) {
      return;
    }
    // Both flags are only ever set to true here and never cleared, so a permission granted to one
    // login stays in effect after a later login on the same instance.
    if(eNodeUserManager.getUserLoggedIn().getUsername().equals("FAE_Superuser") ){
    	userPermissionFAE = true;
    }if(eNodeUserManager.getUserLoggedIn().getUsername().equals("ATOP_Superuser")){
    	userPermissionFAE = true;
    	userPermissionATOP = true;
    }     

    ENodeModuleMenus moduleMenus = null;
    TreePath selectedTreePath = jTree.getSelectionPath();
    // With no selection the node stays null, so no module menus are gathered and the style sheet
    // window receives null.
    ENodeTreeNode selectedTreeNode = selectedTreePath == null ? null : (ENodeTreeNode)selectedTreePath.getLastPathComponent();
    String moduleMenusGenerator = null;
    if (selectedTreeNode != null) {
      if (selectedTreeNode.isModule()) {
        IENodeModule module = selectedTreeNode.getENodeModule();
        // The base name is kept so it can label the module's items when they are merged into a
        // menu that already holds entries.
        moduleMenusGenerator = module.getTreeNode().getBaseName();
        moduleMenus = module.getMenus();
      } else if (selectedTreeNode.getENodeTreeNodeType() == ENodeTreeNodeType.TREENODE_COMMUNICATION_PORT) {
        moduleMenusGenerator = selectedTreeNode.getBaseName();
        moduleMenus = selectedTreeNode.getENodeCommunicationPort().getMenus();
      } 
    }

    JMenuItem MenuItemNewProject;

    
    
    JMenu MenuFile = getMenu(mainScreen.jMenuBar, bundle.getString("menuFile"));
    JMenu menu = MenuFile;

    MenuItemNewProject = new JMenuItem(bundle.getString("menuNewProject"));
    menu.add(MenuItemNewProject);
    MenuItemNewProject.addActionListener(ae -> requestNewProject() );

    JMenuItem MenuItemSaveProject = new JMenuItem(bundle.getString("menuSaveProject"));
    menu.add(MenuItemSaveProject);
    // The mapping object number is recalculated before every save path, so the saved project
    // carries a current count.
    MenuItemSaveProject.addActionListener(e -> { eNodeDataPointsDatabase.calculateMappingObjectMunber(); saveProject(); });

    JMenuItem MenuItemSaveProjectAs = new JMenuItem(bundle.getString("menuSaveProjectAs"));
    menu.add(MenuItemSaveProjectAs);
    MenuItemSaveProjectAs.addActionListener(e -> { eNodeDataPointsDatabase.calculateMappingObjectMunber(); saveProjectAs(); } );

    if(userPermissionFAE){
    	
    	JMenuItem menuItem = menu.add(new JMenuItem(bundle.getString("menuSaveProjectCopy")));
		menuItem.addActionListener(e ->{
			eNodeDataPointsDatabase.calculateMappingObjectMunber();
			File fileProjectCopy = selectSaveProjectLocation();
			// The copy is added to the recent files, and the menu is rebuilt, only when saving
			// succeeds; a cancelled or failed save leaves the list as it was.
			if(saveProjectCopy(fileProjectCopy)){
				eNodeComputerUserSettings.addRecentFile(fileProjectCopy);
				// The rebuild is what makes the new recent file show up under Open Recent.
				rebuildMenu();
			}
		});
    }

    JMenuItem MenuItemLoadProject = new JMenuItem(bundle.getString("menuLoadProject"));
    menu.add(MenuItemLoadProject);
    MenuItemLoadProject.addActionListener(e -> requestLoadProjectAskSave());
    
    JMenu MenuOpenRecent = (JMenu) menu.add(new JMenu(bundle.getString("menuOpenRecent")));
    // With no recent files the submenu is still added but disabled, so the File menu keeps the
    // same layout.
    if (eNodeComputerUserSettings.getRecentFiles().isEmpty()) {
      MenuOpenRecent.setEnabled(false);
    } else {
      for(File recentFile : eNodeComputerUserSettings.getRecentFiles())
      {
    	JMenuItem menuItem = MenuOpenRecent.add(new JMenuItem(recentFile.toString()));
        // Each listener captures its own loop variable, so every item opens the file whose name it
        // shows.
        menuItem.addActionListener(e -> requestLoadProjectAskSave(recentFile));
      }
    }

    MenuFile.addSeparator();

    JMenuItem menuItem = MenuFile.add(new JMenuItem(bundle.getString("menuSendConfigurationFiles")));
    menuItem.addActionListener(ae -> 
    									{
    										// A root with no children means no device has been
    										// added; sending is refused before any save is
    										// attempted.
    										if (rootTreeNode.isLeaf())
    										{ // No modules have been added
    											JOptionPane.showMessageDialog(mainScreen,"No any device exists!","Error",JOptionPane.ERROR_MESSAGE);
    										}else
    										{
    											eNodeDataPointsDatabase.calculateMappingObjectMunber();
    											// Configuration files are sent only after a
    											// successful save, so what is sent always matches a
    											// saved project.
    											if (saveProject())
    												generateAndSendConfigurationFiles();
    										}
    									}
    );
    
    if(userPermissionFAE){
    	menuItem = MenuFile.add(new JMenuItem(bundle.getString("menuLoadProjectFromDevice")));
        menuItem.addActionListener(ae -> 
                {
                	// The selector is given a separate ENodeMain made with the copy constructor
                	// instead of this instance.
                	ENodeMain dummyENodeMain = new ENodeMain(this);
                	ENodeGUIProjectHistoryBrowserSelector eNodeGUIProjectHistoryBrowserSelector = new ENodeGUIProjectHistoryBrowserSelector(mainScreen, dummyENodeMain, eNodeModuleLoadingManager, null);
                	eNodeGUIProjectHistoryBrowserSelector.setVisible(true);
                	// An accept type of 1, together with a selected device, is the only case that
                	// opens the history browser.
                	if (eNodeGUIProjectHistoryBrowserSelector.getDeviceSettingsToBrowse() != null && eNodeGUIProjectHistoryBrowserSelector.getAcceptType() == 1)
        	    		openProjectHistoryBrowser(mainScreen, eNodeGUIProjectHistoryBrowserSelector.getDeviceSettingsToBrowse(), null);
                }
          );
    }
   
    // Edit menu
    if(userPermissionATOP){
	    JMenu MenuEdit = getMenu(mainScreen.jMenuBar, bundle.getString("menuEdit"));
	    // When the Edit menu is skipped, menu still points at File; the same applies to the items
	    // added later through menu.
	    menu = MenuEdit;
	    menu.add(getMenuCopy(null));
	    menu.add(getMenuCut(null));
	    menu.add(getMenuPaste(null));
	    menu.add(getMenuDelete(null));
    }
    
    if(userPermissionFAE){
	    JMenu MenuView = getMenu(mainScreen.jMenuBar, bundle.getString("menuView"));
	    menu = MenuView;
	
	    menuItem = menu.add(new JMenuItem(bundle.getString("menuADHDiagnostic")));
	    // Closing either ADH window marks the project as changed, even when nothing was edited in
	    // it.
	    menuItem.addActionListener(e -> { new ENodeGUIADHConfigurationWindowDiagnostic(mainScreen, eNodeADHGroupManager, eNodeDataPointsDatabase, jTree, eNodeModuleSettingsManager).setVisible(true); setHasUnsavedChanges(true); });

	    
	    menuItem = menu.add(new JMenuItem(bundle.getString("menuADHConfiguration")));
	    menuItem.addActionListener(e -> { new ENodeGUIADHConfigurationWindow(mainScreen, eNodeADHGroupManager, eNodeDataPointsDatabase, jTree, eNodeModuleSettingsManager).setVisible(true); setHasUnsavedChanges(true); });
	    
	    JMenuItem MenuItemViewLogFolder = new JMenuItem(bundle.getString("menuViewLogFolder"));
	    MenuView.add(MenuItemViewLogFolder);
	    MenuItemViewLogFolder.addActionListener(ae -> openExternalFile(rentaNixSettings.getLoggingDirectory()) );
	    
	    menuItem = MenuView.add(new JMenuItem(bundle.getString("menuViewDataPointReportsFolder")));
	    menuItem.addActionListener(ae -> openExternalFile(rentaNixSettings.getDataPointReportsDirectory()) );
	
	    menuItem = MenuView.add(new JMenuItem(bundle.getString("menuViewDataPointReportTemplatesFolder")));
	    menuItem.addActionListener(ae -> openExternalFile(rentaNixSettings.getDataPointReportsTemplateDirectory()) );
	    
	    menuItem = MenuView.add(new JMenuItem(bundle.getString("menuViewConfigurationDirectory")));
	    menuItem.addActionListener(ae -> { 
	    														File file = ENode.getLocalBaseConfigurationDirectory();
	    														// The configuration directory is created on demand
	    														// so that opening it does not fail on a fresh
	    														// machine.
	    														if (!file.exists()) file.mkdirs();
	    														openExternalFile(file);
	    														}
	    );
    }
    
    if(userPermissionATOP){   
	    // This adds to whatever menu was assigned last: View when the FAE flag is set, otherwise
	    // File or Edit.
	    menuItem = menu.add(new JMenuItem(bundle.getString("menuCommunicationOverview")));
	    menuItem.addActionListener(e -> { new ENodeGUICommunicationOverview(mainScreen, eNodeADHGroupManager, eNodeDataPointsDatabase, jTree).setVisible(true); setHasUnsavedChanges(true); });
    }
    
    if(userPermissionFAE){
	    // Tools menu
	    JMenu MenuTools = getMenu(mainScreen.jMenuBar, bundle.getString("menuTools"));
	    menu = MenuTools;
	
	    menuItem = menu.add(new JMenuItem(bundle.getString("menuModuleManagement")));
	    menuItem.addActionListener(e -> 
	    				{
	    					ENodeGUIModuleManagementWindow window = new ENodeGUIModuleManagementWindow(mainScreen, eNodeModuleLoadingManager);
	    					window.setVisible(true);
	    					// Modules changed in the management window are applied as soon as the
	    					// window returns.
	    					modulesReplaced(window.getModifiedModulesInformation());
	    				}
	    );
	
	    menuItem = menu.add(new JMenuItem(bundle.getString("menuEditStyleSheets")));
	    menuItem.addActionListener(e -> 
	    				{
	    					ENodeGUITreeGroupEditStyleSheets window = new ENodeGUITreeGroupEditStyleSheets(mainScreen, eNodeTreeGroupManager);
	    					window.setSelectedStyleSheet(selectedTreeNode);
	    					window.setVisible(true);
	    					// The module panel is redrawn after the style sheets window closes so
	    					// any edits are shown.
	    					setModulePanel();
	    				}
	    );
	    
	    menu.add(getMenuGenerateDataPointReport(null, true));
	    menu.add(getMenuGenerateDataPointReport(null, false));
	    menu.add(getMenuGenerateMapReport());
    }
    
    // Settings menu
    JMenu MenuSettings = getMenu(mainScreen.jMenuBar, bundle.getString("menuSettings"));
    menu = MenuSettings;

    if (loggedInRestrictions().isCanModifyUsers()) {
      menuItem = menu.add(new JMenuItem(bundle.getString("menuAddRemoveUsers")));
      menuItem.addActionListener(ae -> 	{
    											ENodeGUIUserManagement window = new ENodeGUIUserManagement(mainScreen, eNodeUserManager, eNodeModuleLoadingManager);
    											window.setVisible(true);
    											// The menu is rebuilt because the current user's
    											// rights may have changed; then only the modified
    											// restrictions for that user's group are sent again.
    											rebuildMenu();
    											resendModuleRestrictions((ArrayList) window.getModifiedRestrictionsMap().get(eNodeUserManager.getUserLoggedIn().getUserGroup()));
    										}
      );  
    }

    if(userPermissionFAE){
    	menu.addSeparator();
    
	    menuItem = menu.add(new JMenuItem(bundle.getString("menuUserSettings")));
	    menuItem.addActionListener(ae -> {
	    												new ENodeGUIUserSettings(mainScreen, eNodeUserManager, rentaNixSettings).setVisible(true);
	    												setHasUnsavedChanges(true);
	    												}
	    );
    }
    
    // Manufacturer settings need both the flag and the restriction from the user's group.
    if(userPermissionATOP && loggedInRestrictions().isCanAccessManufacturerSettings()){
    	menuItem = menu.add(new JMenuItem(bundle.getString("menuManufacturerSettings")));
        menuItem.addActionListener(ae -> 
        				{
        					ENodeGUIManufacturerSettings manufacturerSettings = new ENodeGUIManufacturerSettings(mainScreen, 
        															rentaNixSettings, bundle.getString("splashNoFileSelectedText"));
        					manufacturerSettings.setVisible(true);
        				}
        );
    }
    
    // Ask modules for new menu options
    if(userPermissionATOP && moduleMenus != null) 
    {
      // Module menu items are cloned into the main menu bar
      for (JMenu moduleMenuBarItem : moduleMenus.getMenus()) {
        JMenu destinationMenu = getMenu(mainScreen.jMenuBar, moduleMenuBarItem.getText());
        Color bgColour = new Color(220, 220, 220);
        
        // A separator and a disabled label are added only when the target menu already has items,
        // to keep module items apart from the platform's own.
        if (destinationMenu.getMenuComponentCount() > 0) {
          destinationMenu.addSeparator();
          JLabel jLabelModuleMenuItems = new JLabel(moduleMenusGenerator == null ? bundle.getString("menuModuleMenuItems") : moduleMenusGenerator);
          jLabelModuleMenuItems.setEnabled(false);
          jLabelModuleMenuItems.setBackground(bgColour);
          destinationMenu.add(jLabelModuleMenuItems);
        }

        for (int menuIndex = 0; menuIndex < moduleMenuBarItem.getMenuComponentCount(); menuIndex++) {
          Component c = moduleMenuBarItem.getMenuComponent(menuIndex);
          // The clone helper may return null; in that case no colour is applied.
          Component copy = addMenuItemCloneAndSetUnsavedChanges(c, destinationMenu);
          if (copy != null) {
            copy.setBackground(bgColour);
          }
        }
      }
    }
    
    // Logout option
    MenuFile.addSeparator();
    JMenuItem MenuItemLogout = MenuFile.add(new JMenuItem(bundle.getString("menuLogout")));
    MenuItemLogout.addActionListener(ae -> 
				{
					// The last project is stored and the user file written before the save prompt,
					// so it is kept even if the user cancels the logout.
					eNodeUserManager.getUserLoggedIn().setLastProject(rentaNixSettings.getActiveProjectFilename());
					eNodeUserManager.saveToFile(); // to make sure this gets saved
					ENodeSavedState savedState = askAndDoSaveIfUnsavedChanges();
					switch (savedState) 
					{
						case SAVE_SUCCESS:
						// Logout continues when the save succeeded or the user declined to save; a
						// cancel or a save error leaves the user logged in.
						case SAVE_REJECTED:	
													mainScreen.dispose();
													eNodeUserManager.logout();
													edpSetLocale();
													startWelcomeScreen();
			    								break;
			    				
						default:
			    				break;
					}
				} 
	);

    // The exit option                  
    menuItem = MenuFile.add(new JMenuItem(bundle.getString("menuExit")));
    // 201 is WindowEvent.WINDOW_CLOSING, so Exit takes the same path as closing the window,
    // including any close handling.
    menuItem.addActionListener(ae -> { mainScreen.dispatchEvent(new WindowEvent(mainScreen, 201)); });
    
    //Help menu
    JMenu MenuHelp = getMenu(mainScreen.jMenuBar, bundle.getString("menuHelp"));
    menu = MenuHelp;    
    
    menuItem = menu.add(new JMenuItem(bundle.getString("menuAbout")));
    menuItem.addActionListener(ae -> M_HelpAbout.showHelpAbout(mainScreen) );
    
		if (userPermissionATOP || eNodeUserManager.getUserLoggedIn().getUsername().equals("QA_admin")) {
			menuItem = menu.add(new JMenuItem(bundle.getString("TestingSocket")));
		    menuItem.addActionListener(ae -> 
						    				{
						    					ENodeGUISocketConfig window = new ENodeGUISocketConfig(mainScreen, this, eNodeProjectSettings, eNodeUserManager, eNodeModuleLoadingManager);
						    					window.setVisible(true);
						    					rebuildMenu();
						    				}
		    );			
		}
		
		if(userPermissionATOP){
		    menu.addSeparator();
		    
		    JMenuItem jMenuItem = new JMenuItem(" -- User Documents -- ");
		    jMenuItem.setEnabled(false);
		    menu.add(jMenuItem);
		    
		    menuItem = menu.add(new JMenuItem("eNode Designer User Manual"));
		    // Key code 112 is F1 with no modifiers.
		    menuItem.setAccelerator(KeyStroke.getKeyStroke(112, 0));
		    
		    menuItem.addActionListener(ae -> 
		    					{
		    						openUserManual(getClass().getResourceAsStream("/userdocs/eNode Designer User Manual.pdf"), "eNode Designer User Manual.pdf");
		    					}
		    );
		    
		    ArrayList<ENodeModuleJARReference> eNodeModuleJARReferences = new ArrayList<>();
		    // Documents are collected for both device modules and ADH applications, devices listed
		    // first.
		    eNodeModuleJARReferences.addAll(eNodeModuleLoadingManager.getAllDeviceReferences());
		    eNodeModuleJARReferences.addAll(eNodeModuleLoadingManager.getAllADHApplicationReferences());

		    for (ENodeModuleJARReference jarReference : eNodeModuleJARReferences) {
		      ENodeModuleLoadingManager.ENodeClassLoader eNodeClassLoader = jarReference.getENodeClassLoader();

		      JMenu jMenuModule = new JMenu(jarReference.getENodeModuleInformation().getMenuName());

		      for (ENodeModuleLoadingManager.ENodeUserDocument eNodeUserDocument : eNodeClassLoader.getUserDocuments()) {
		        JMenuItem menuItemDocumentFile = jMenuModule.add(new JMenuItem(eNodeUserDocument.getFileName()));
		        
		        menuItemDocumentFile.addActionListener(e -> 
        												{
        													openUserManual(eNodeUserDocument.newInputStream(), eNodeUserDocument.getFileName());
        												}
		        );
		      }

		      // A module gets a submenu only when it supplies at least one user document.
		      if (jMenuModule.getMenuComponentCount() > 0) menu.add(jMenuModule);
		    }
		}
    
    // The bar is revalidated and repainted because its contents were replaced after it was
    // displayed.
    mainScreen.jMenuBar.revalidate();
    mainScreen.jMenuBar.repaint();
  }
  

  /**
   * The node must have a device ancestor; the device's own tree node is passed to the settings
   * window.
   */
  public void openDeviceSettings(ENodeTreeNode treeNodeWithDeviceAncestor) {
    IENodeDeviceModule device = ENodeHelper.getDeviceAncestor(treeNodeWithDeviceAncestor);
    ENodeDeviceSettings eNodeDeviceSettings = eNodeModuleSettingsManager.getDeviceSettings(device);
    new ENodeGUIDeviceSettings(mainScreen, eNodeDeviceSettings, eNodeUserManager, device.getTreeNode()).setVisible(true);
  }
  
  public void openProjectHistoryBrowser(Window parentWindow, ENodeDeviceSettings eNodeDeviceSettings, Device tmpDevice) {
    // Without the access right only an error message is produced and no browser window opens.
    if (!loggedInRestrictions().isCanAccessDeviceProjects()) {
      String message = bundle.getString("priverrCanAccessDeviceProjects");
      ENodeLogger.generateErrorMessage(null, message);
    } else {
      // A null parent window falls back to the main screen.
      if (parentWindow == null) parentWindow = mainScreen;

      ENodeGUIProjectHistoryBrowser eNodeGUIProjectHistoryBrowser = new ENodeGUIProjectHistoryBrowser(parentWindow, this, eNodeDeviceSettings, rentaNixSettings, tmpDevice);
      eNodeGUIProjectHistoryBrowser.setVisible(true);

      // The browser is expected to block until closed, since its results are read right after
      // setVisible.
      File projectToLoad = eNodeGUIProjectHistoryBrowser.getProjectToLoad();
      if(	 projectToLoad != null	)  requestLoadProjectAskSave(projectToLoad);
      // A new project is started first, and then the selected module is added with the browser's
      // address and its supported protocols.
      if (	eNodeGUIProjectHistoryBrowser.getCreateflag()	) {
    	  requestNewProject();
    	  
    	  String ipAddress = eNodeGUIProjectHistoryBrowser.ipAddress;
    	  IENodeModule eNodeModule = eNodeGUIProjectHistoryBrowser.getMedule();
    	  addModuleToProject(null, eNodeModule, eNodeADHGroupManager.getDefaultADHGroup(), false, true, ipAddress);
    	  addProtocol( eNodeGUIProjectHistoryBrowser.getSupportProtocolList(), eNodeModule );
      	}
      }
     }

}
