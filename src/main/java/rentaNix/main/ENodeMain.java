package rentaNix.main;
import rentaNix.GUI.ENodeGUIFrame;
import rentaNix.GUI.ENodeGUIWelcomeScreen;
import rentaNix.main.moduleaccess.RentaNixInformation;
import rentaNix.resources.ABundleLocator;
import rentaNix.treegroup.ENodeTreeGroupManager;
import rentaNix.user.ENodeUser;
import rentaNix.user.ENodeUserManager;
import enode.common.events.ENodeModuleEventType;
import enode.common.generic.ENode;
import enode.common.generic.ENodeHelper;
import enode.common.generic.ENodeLocaliser;
import enode.common.interfac.IENodeDesignerPlatformInformation;
import enode.common.interfac.IENodeModule;
import enode.common.treenode.ENodeTreeNode;
import enode.common.treenode.ENodeTreeNodeRenderer;
import enode.common.treenode.ENodeTreeNodeType;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;
import tope.Tope;

public class ENodeMain {
    
    private static enum ENodeSavedState {
        SAVE_SUCCESS, SAVE_REJECTED, CANCEL_OPERATION, SAVE_ERROR
    }
    
    private final JTreeListeners jTreeListeners = new JTreeListeners();
    
    public final static Logger LOGGER = ENodeLogger.getLogger();
    
    private ResourceBundle bundle;
    private ENodeGUIFrame mainScreen;
    public ENodeTreeNode rootTreeNode;
    private JTree jTree;
    public ENodeModuleLoadingManager eNodeModuleLoadingManager;
    public RentaNixSettings rentaNixSettings;
    private ENodeModuleGlobalSettingsManager eNodeModuleGlobalSettingsManager;
    public ENodeUserManager eNodeUserManager;
    private ENodeComputerUserSettings eNodeComputerUserSettings;
    private ENodeDataPointsDatabase eNodeDataPointsDatabase;
    private ENodeCopyPasteReference eNodeCopyPasteReference;
    private ENodeProjectSettings eNodeProjectSettings;
    private ENodeADHGroupManager eNodeADHGroupManager;
    private ENodeModuleSettingsManager eNodeModuleSettingsManager;
    private ENodeTreeGroupManager eNodeTreeGroupManager;
    private boolean hasUnsavedChanges;
    private boolean disableCut = true;
    boolean userPermissionFAE = false;
    boolean userPermissionATOP = false;
    
    private final boolean IS_DUMMY;

    /**
     * Returns the restrictions of the user currently logged in.
     *
     * @return the restrictions of the logged in user
     */
    public RentaNixUserRestrictions loggedInRestrictions() {
        return eNodeUserManager.getRentaNixRestrictions();
    }

    private boolean IS_SAVING = false;
    boolean reSavePorject = false;
    private Throwable saveTreeNodeThrowable;
    public static Tope tope = null;
    private static boolean serialBaudRateDefaultFlag;
    public static int NICIndexHistory = 0;
    
    public static ResourceBundle getResourceBundle() {
        return ABundleLocator.getResourceBundle();
    }

    
    /**
     * Creates a dummy instance that shares the managers and settings of the original.
     * @param original the instance whose managers and settings are shared
     */
    public ENodeMain(ENodeMain original){
        IS_DUMMY = true;
        this.eNodeModuleLoadingManager = original.eNodeModuleLoadingManager;
        this.rentaNixSettings = original.rentaNixSettings;
        this.eNodeModuleGlobalSettingsManager = original.eNodeModuleGlobalSettingsManager;
        this.eNodeUserManager = original.eNodeUserManager;
        this.eNodeComputerUserSettings = original.eNodeComputerUserSettings;
        this.eNodeProjectSettings = new ENodeProjectSettings();
        this.eNodeADHGroupManager = new ENodeADHGroupManager();
        this.eNodeModuleSettingsManager = new ENodeModuleSettingsManager();
        this.eNodeDataPointsDatabase = new ENodeDataPointsDatabase(eNodeModuleSettingsManager);
        this.eNodeTreeGroupManager = new ENodeTreeGroupManager();
        this.mainScreen = new ENodeGUIFrame();
        this.rootTreeNode = new ENodeTreeNode("dummy", null, ENodeTreeNodeType.TREENODE_ROOT);
        this.jTree = new JTree(rootTreeNode);
        this.bundle = getResourceBundle();
    }
    /* - - - - - Base initialization and control  - - - - - */
    public ENodeMain() {
        this.IS_DUMMY = false;
        try {
            tope = new Tope(55954, "224.1.0.250");
        } catch (Throwable thrown) {
            generateErrorMessageAndLog(thrown.toString(),Level.SEVERE, thrown);
        }
    }

    /**
     * Main initialisation.
     *
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        ENode.initialise();
        //initial delay before tool tip displayed
        ToolTipManager.sharedInstance().setInitialDelay(300);
        //dismiss delay - tooltip goes away after x seconds
        ToolTipManager.sharedInstance().setDismissDelay(5000);
        //timeout for tooltip to reappear
        ToolTipManager.sharedInstance().setReshowDelay(800);
        UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);
        new ENodeMain().start();
    }

    /**
     * Main start.
     */
    private void start() {
        //Create the EDP settings first as other objects may need it
        rentaNixSettings = new RentaNixSettings();
        rentaNixSettings.addPropertyChangeListener(platformPropertyChangeListener);
            //Locale must be set before creating the map otherwise text created for things like
            //the ENodeUserManager and the ENodeModuleGlobalSettingsManager will not be published in the correct language
        edpSetLocale(); //Sets the locale as per the user, or default.
        // The bundle field is first assigned by edpSetLocale just above, so this call must stay
        // after it.
        ENodeLogger.setup(rentaNixSettings.getLoggingDirectory(), bundle);

        
        eNodeModuleGlobalSettingsManager = new ENodeModuleGlobalSettingsManager();
        eNodeUserManager = new ENodeUserManager(eNodeModuleGlobalSettingsManager, rentaNixSettings);
        eNodeUserManager.addPropertyChangeListener(platformPropertyChangeListener);
        eNodeComputerUserSettings = new ENodeComputerUserSettings();
        
        // The main screen is not created here; it is started from the welcome screen's listener
        // only after a successful login.
        startWelcomeScreen();
    }

    private final PropertyChangeListener platformPropertyChangeListener = pce -> {
        final String name = pce.getPropertyName();
        switch (name) {
            case "defaultLocale":
            case "preferredLocale":
                edpSetLocale();
                break;
            case "activeProjectFile":
                edpSetMainScreenTitle();
                break;
            default:
                break;
        }
    };
    
    /**
     * Handles the platform project settings changes
     */
    private final PropertyChangeListener projectPropertyChangeListener = pce -> {
        final String name = pce.getPropertyName();
        switch (name) {
            case "name":
                rootTreeNode.setCustomName(eNodeProjectSettings.getName());
                reloadTreeNoRefresh();
                break;
            default:
                break;
        }
    };

    /**
     * Sets the main screen title, adding the name of the active project file if there is one.
     */
    private void edpSetMainScreenTitle() {
        String newTitle = bundle.getString("mainTitle");
        final File activeProject = rentaNixSettings.getActiveProjectFile();
        if (activeProject != null) {
            newTitle = newTitle + " - " + activeProject.getName();
        }
        mainScreen.setTitle(newTitle);
    }

    /**
     * Used to set the bundle used for localisation. This will be the bundle of the platform default locale unless there has been a successful
     * user login and a different locale has been specified for that user.
     */
    private void edpSetLocale() {
        Locale newLocale;
        final Locale oldLocale = rentaNixSettings.getActiveLocale();
        // The user manager is still null during the first call from start, so the platform default
        // locale is used until a user has logged in.
        final ENodeUser user = eNodeUserManager == null ? null : eNodeUserManager.getUserLoggedIn();
        if (user != null && user.getPreferredLocale() != null) {
            newLocale = user.getPreferredLocale();
        } else {
            newLocale = rentaNixSettings.getDefaultLocale();
        }
        // Only a real change of locale updates the settings, notifies listeners, reloads the
        // bundle and informs every module, so repeated calls with the same locale cost nothing and
        // trigger no refresh.
        if (oldLocale == null || !oldLocale.equals(newLocale)) {
            rentaNixSettings.setActiveLocale(newLocale);
            ENodeLocaliser.fireLocaleChanged(oldLocale, newLocale);
            bundle = getResourceBundle();

            //Inform modules
            sendMessageEDPSettingsChanged();
        }
    }

    /**
     * Sends a message to all modules to inform them that the ENode Designer Settings have changed, then refreshes.
     */
    private void sendMessageEDPSettingsChanged() {
        // Before the first project exists there is no tree, so modules are not informed and no
        // refresh happens.
        if (rootTreeNode != null) {
            final Enumeration treeEnumeration = rootTreeNode.preorderEnumeration();
            final IENodeDesignerPlatformInformation edpInformation = this.getEDPInformation();
            
            while (treeEnumeration.hasMoreElements()) {
                final ENodeTreeNode treeNode = (ENodeTreeNode) treeEnumeration.nextElement();
                if (treeNode.isModule()) {
                    final IENodeModule module = treeNode.getENodeModule();
                    // Each module is called inside its own try block so that one module throwing
                    // cannot stop the others from being informed or skip the refresh.
                    try {
                        module.informENodeDesignerSettingsChanged(edpInformation, false, false);    //No user or project change here
                    } catch (Exception e) {
                        //No action. Not the best but as this could be any module, we don't know what exceptions could be thrown
                    }
                }
            }
            fullRefresh();
        }
    }
    
    /**
     * Returns a fresh EDP information object which may be used by a module
     *
     * @return a new EDP information object
     */
    
    public IENodeDesignerPlatformInformation getEDPInformation() {
        return new RentaNixInformation(eNodeModuleSettingsManager, rentaNixSettings);
    }

    /**
     * Creates and displays the welcome screen, and starts the main screen after a successful login.
     */
    private ENodeGUIWelcomeScreen startWelcomeScreen() {
        final ENodeGUIWelcomeScreen welcomeScreen = new ENodeGUIWelcomeScreen(rentaNixSettings.getSplashScreenImageFile());
        welcomeScreen.addENodeModuleEventListener(arg -> {
                try {
                    System.out.printf("received event!!!");
                    if (arg.getEventType() == ENodeModuleEventType.CUSTOM_MODULE_EVENT) {
                        // The login event carries the username at index 0 and the password at
                        // index 1 of its additional objects.
                        final String username = (String) arg.getAdditionalObjects()[0];
                        final String password = (String) arg.getAdditionalObjects()[1];
                        final ENodeUser user = eNodeUserManager.login(username, password);
                        if (user != null) {
                            welcomeScreen.dispose();
                            startMainScreen();
                        } else {
                            String message = bundle.getString("invalidLogin");

                            // The username is added only to the logged message, after the dialog
                            // text has been shown.
                            generateErrorMessage(message);
                            message += " ";
                            message += MessageFormat.format(bundle.getString("(USERNAME={0})"), username);
                            LOGGER.log(Level.FINEST, message);
                        }
                    }
                } catch (Throwable thrown) {
                    String message = bundle.getString("FAILED TO START ENODE DESIGNER MAIN SCREEN");// FAILED TO START ENODE DESIGNER MAIN SCREEN
                    message += "  " + thrown.toString();
                    generateErrorMessageAndLog(message, Level.SEVERE, thrown);
                    
                }
        });
        welcomeScreen.setVisible(true);
        return welcomeScreen;
    }

    /**
     * Creates and displays the main screen after a successful login.
     */
    private void startMainScreen() {
        // The logged-in user may have a preferred locale that differs from the platform default,
        // so the locale is re-evaluated before any main screen text is built.
        edpSetLocale(); //User has probably changed
        final ENodeGUIFrame mainScreen = new ENodeGUIFrame();
        this.mainScreen = mainScreen;
        ENodeHelper.setActiveFrame(mainScreen);
        edpSetMainScreenTitle();
        // This must follow the creation of the main screen, because setProjectTree places the new
        // tree in the main screen's scroll pane.
        doNewProject(); //Start with a fresh and empty project.

        //Display the main screen
        mainScreen.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        mainScreen.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // The last project is stored before the save prompt, so it records the file that
                // was active when closing began, not one chosen while saving.
                eNodeUserManager.getUserLoggedIn().setLastProject(rentaNixSettings.getActiveProjectFilename());
                eNodeUserManager.saveToFile();
                final ENodeSavedState savedState = askAndDoSaveIfUnsavedChanges();
                
                switch (savedState) {
                    case SAVE_SUCCESS:
                    case SAVE_REJECTED:
                         {
                            try {
                                mainScreen.dispose();
                            } catch (Throwable thrown) {
                                ENodeLogger.log(Level.WARNING, "Failed to dispose main window", thrown);
                            } finally {
                                // Exit runs even if disposing the window throws, so the
                                // application never stays running after the user agreed to close.
                                System.exit(0);
                            }
                        }
                }
            }
        });
        mainScreen.setVisible(true);

        //Autoload the last project for the user
        
        if (eNodeUserManager.getUserLoggedIn().isLoadLastProjectOnStartup()) { 
            final String szLastProject = eNodeUserManager.getUserLoggedIn().getLastProject();
            // An empty last-project path is skipped before any file lookup, and a path that no
            // longer exists is silently ignored, leaving the fresh empty project from doNewProject
            // in place.
            final File lastProject = new File(szLastProject);
            if(!szLastProject.isEmpty() && lastProject.exists()){
                doLoadProject(lastProject);
            }
        }
    }

    
    /**
     * This is used to start a new project. No regard for whether a current project has been saved or not, that should be handled elsewhere.
     */
    private void doNewProject() {
        LOGGER.info(MessageFormat.format(bundle.getString("STARTING NEW PROJECT. USER={0}"), eNodeUserManager.getUserLoggedIn().getUsername()));// STARTING NEW PROJECT. USER=
        
        this.eNodeProjectSettings = new ENodeProjectSettings();
        this.eNodeProjectSettings.addPropertyChangeListener(projectPropertyChangeListener);
        this.eNodeCopyPasteReference = new ENodeCopyPasteReference();
        this.eNodeADHGroupManager = new ENodeADHGroupManager();
        this.eNodeModuleSettingsManager = new ENodeModuleSettingsManager();
        this.eNodeTreeGroupManager = new ENodeTreeGroupManager();
        this.eNodeDataPointsDatabase = new ENodeDataPointsDatabase(this.eNodeModuleSettingsManager);
        
        // Clearing the active file fires an activeProjectFile change, which resets the title to
        // the plain main title.
        rentaNixSettings.setActiveProjectFile(null);
        // The root node takes the project name here; later renames reach it through
        // projectPropertyChangeListener.
        this.rootTreeNode = new ENodeTreeNode(this.eNodeProjectSettings.getName(), null, ENodeTreeNodeType.TREENODE_ROOT);
        setProjectTree(new JTree(new DefaultTreeModel(this.rootTreeNode)));
        this.eNodeProjectSettings.setAuthors(eNodeUserManager.getUserLoggedIn().getUsername() + " / " + eNodeUserManager.getUserLoggedIn().getUserGroup().getName());
        this.eNodeProjectSettings.setUserLoggedIn(eNodeUserManager.getUserLoggedIn().getUsername());
        
        
        if (this.eNodeModuleLoadingManager == null) {
            this.eNodeModuleLoadingManager = new ENodeModuleLoadingManager(this.rentaNixSettings, this.eNodeProjectSettings, this.bundle);
        }
        this.eNodeModuleLoadingManager.setENodeProjectSettings(this.eNodeProjectSettings);
        fullRefresh();
        // A brand-new project starts with no unsaved changes, so closing straight away does not
        // prompt to save.
        setHasUnsavedChanges(false);
        
    }


    
    /**
     * Configures the project tree, replacing the listeners of any previous tree.
     *
     * @param jTree The JTree to set up.
     */
    private void setProjectTree(JTree jTree) {
        // The old tree's listeners and tooltip registration are removed first, so a replaced tree
        // stays neither listened to nor registered with the tooltip manager.
        if (this.jTree != null) {
            //Remove any listeners
            jTreeListeners.removeListeners(this.jTree);
            ToolTipManager.sharedInstance().unregisterComponent(this.jTree);
        }
        this.jTree = jTree;
        // The root node is always taken from the given tree's model, so rootTreeNode and the
        // displayed tree cannot disagree.
        this.rootTreeNode = (ENodeTreeNode) jTree.getModel().getRoot();
        ToolTipManager.sharedInstance().registerComponent(jTree);

        jTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        jTree.setCellRenderer(new ENodeTreeNodeRenderer(true));
        mainScreen.jScrollPaneLeft.setViewportView(jTree);

        addListenersToDescendants(this.rootTreeNode);
        jTreeListeners.addListeners(jTree);
        
        // The root is kept expanded and selected at row 0, so a selection always exists after the
        // tree is replaced.
        ENodeHelper.refuseCollapseRoot(jTree);
        this.jTree.expandPath(new javax.swing.tree.TreePath((this.rootTreeNode).getPath()));
        jTree.setSelectionRow(0);
        reloadTree();
    } // setProjectTree()
}
