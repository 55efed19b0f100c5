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
import rentaNix.GUI.ENodeGUIAddVersion;
import rentaNix.GUI.ENodeGUIFileTransferDialog;
import rentaNix.configuration.ENodeConfigurationGenerator;
import enode.common.comport.ENodeBACNetCSV;
import enode.common.error.ENodeErrorMessage;
import enode.common.error.ENodeErrorMessageType;
import enode.common.error.ENodeRuntimeException;
import enode.common.interfac.ENodeDeviceSettings;
import enode.common.interfac.ENodeModuleID;
import enode.common.interfac.IENodeDeviceModule;
import enode.common.treenode.ENodeTreeMap;
import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import HelpAbout.M_HelpAbout;
import rentaNix.GUI.ENodeGUIADHConfigurationWindow;
import rentaNix.GUI.ENodeGUIADHConfigurationWindowDiagnostic;
import rentaNix.GUI.ENodeGUICommunicationOverview;
import rentaNix.GUI.ENodeGUIDeviceSettings;
import rentaNix.GUI.ENodeGUIManufacturerSettings;
import rentaNix.GUI.ENodeGUIModuleManagementWindow;
import rentaNix.GUI.ENodeGUIProjectHistoryBrowser;
import rentaNix.GUI.ENodeGUIProjectHistoryBrowserSelector;
import rentaNix.GUI.ENodeGUISocketConfig;
import rentaNix.GUI.ENodeGUIUserManagement;
import rentaNix.GUI.ENodeGUIUserSettings;
import rentaNix.GUI.treegroup.ENodeGUITreeGroupEditStyleSheets;
import enode.common.interfac.ENodeModuleMenus;
import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;
import tope.Device;
import rentaNix.GUI.ENodeProjectSettingsMainPanel;
import enode.common.datapoint.AENodeDataPoint;
import enode.common.events.ENodeModuleDataPointAddEvent;
import enode.common.events.ENodeModuleDataPointRemoveEvent;
import enode.common.events.ENodeModuleEvent;
import enode.common.events.ENodeModuleEventListener;
import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Map;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import rentaNix.configuration.ENodeModuleConfigurer;
import enode.common.comport.IENodeCommunicationPort;
import enode.common.datapoint.ENodeDataPoint;
import enode.common.datapoint.ENodeDataPointReference;
import enode.common.generic.XMLHelper;
import java.util.HashMap;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import rentaNix.GUI.ENodeProgressMonitor;
import rentaNix.datapoints.ENodeDataPointIdentifier;
import java.util.concurrent.CancellationException;
import rentaNix.GUI.treegroup.ENodeGUITreeGroupSelectStyleSheet;
import enode.common.comport.ENodeSerial;
import enode.common.interfac.ENodeModuleInformation;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Supplier;
import rentaNix.GUI.ENodeGUIApplicationInformation;
import rentaNix.GUI.ENodeGUIConfirmLogin;
import rentaNix.GUI.ENodeGUIDataPointAddReferences;
import enode.common.events.ENodeModuleDataPointAddMappingEvent;
import java.awt.event.MouseEvent;
import java.util.function.Function;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import jxl.JXLException;
import enode.common.generic.ModuleBitEnum;
import enode.common.generic.ModulePortEnum;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;
import java.io.InputStream;
import java.nio.file.StandardCopyOption;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * Main Application Window. Main Controller
 *
 * Main controller of the designer platform.
 * <ul>
 * <li>Manages the project tree.</li>
 * <li>Loads and saves EDP files (XML).</li>
 * <li>Load/delete data points</li>
 * <li>Manages mappings</li>
 * </ul>
 * The central class of the platform.
 */
public class ENodeMain {
    
    private final JTreeListeners jTreeListeners = new JTreeListeners();

    private final ENodeModuleEventListener eNodeEventListener = new ENodeModuleEventListener() {

        @Override
        public void ENodeModuleEventOccured(ENodeModuleEvent evt) {
            ENodeMain.this.processEvent(evt);
        }
    };
    
    public final static Logger LOGGER = ENodeLogger.getLogger();
    
    private ResourceBundle bundle;
    
    //<editor-fold defaultstate="collapsed" desc="Working Objects">
    private ENodeGUIFrame mainScreen;

    /**
     * The root of the tree, containing modules and other tree nodes.
     */
    public ENodeTreeNode rootTreeNode;

    /**
     * The JTree visually representing the tree. Its model is the root tree node.
     */
    private JTree jTree;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Managers">
    public ENodeModuleLoadingManager eNodeModuleLoadingManager;
    public RentaNixSettings rentaNixSettings;
    private ENodeModuleGlobalSettingsManager eNodeModuleGlobalSettingsManager;
    public ENodeUserManager eNodeUserManager;
    private ENodeComputerUserSettings eNodeComputerUserSettings;
    private ENodeDataPointsDatabase eNodeDataPointsDatabase;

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
    private ENodeModuleSettingsManager eNodeModuleSettingsManager;
    private ENodeTreeGroupManager eNodeTreeGroupManager;
    //</editor-fold>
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

    /**
     * true once a project save has been started.
     */
    // While set, module settings are written out when tree nodes are saved
    private boolean IS_SAVING = false;
    boolean reSaveProject = false;
    private Throwable saveTreeNodeThrowable;
    public static Tope tope = null;
    // Set when a loaded project had an unsupported baud rate that was reset to the default
    private static boolean serialBaudRateDefaultFlag = false;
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

    
    /** Method used to generate and send configuration files. */
    public void generateAndSendConfigurationFiles() {
        // Users without the send privilege get an error and no dialog.
        if (!loggedInRestrictions().isCanSendConfigurationFiles()){
            String message = bundle.getString("priverrSendConfigurationFiles");
            generateErrorMessage(message);
            return;
        }
        ENodeGUIAddVersion eNodeGUIAddVersion = new ENodeGUIAddVersion(mainScreen, eNodeProjectSettings);
        eNodeGUIAddVersion.setVisible(true);

        // Nothing is generated or sent if the version dialog was cancelled.
        if (eNodeGUIAddVersion.isCancel())
        {
            return;
        }
        
        //Show a progress dialog
        final ProgressMonitor progressMonitor = new ProgressMonitor(mainScreen, bundle.getString("GENERATING CONFIGURATION FILES..."), "-", 0, 100);
        
        //Configuration file generation task is implemented as a swing worker
        final SwingWorker<ArrayList<ENodeErrorMessage>, IENodeModule> task = new SwingWorker<ArrayList<ENodeErrorMessage>, IENodeModule>() {
            private ArrayList<IENodeDeviceModule> deviceList;
            private ArrayList<ENodeDeviceSettings> deviceSettingsList;
            private File fileProjectCopy;
            private byte[] barrProjectHash;
            
            @Override
            protected ArrayList<ENodeErrorMessage> doInBackground() throws Exception {
                //Set the progress bar to 0
                setProgress(0);
                
                //Create the error message list to return
                ArrayList<ENodeErrorMessage> errorMessages = new ArrayList<>();
                
                //Clear out old configuration files
                ENodeHelper.deleteDirectory(ENode.getLocalBaseConfigurationDirectory().toPath(), false);
                
                //Recreate the configuration file directory
                ENode.getLocalBaseConfigurationDirectory().mkdirs();
                
                //Create the common configuration files
                File commonDirectory = new File(ENode.getLocalBaseConfigurationDirectory(), "common");
                commonDirectory.mkdirs();
                
                //First, copy the current project file into the common configuration directory
                String saveProjectCurrentName = "CurrentProject.EDP";
                final String extension = ".EDP";
                // The extension check ignores case, so the extension is not doubled when the base
                // name already ends with it.
                if (saveProjectCurrentName.toUpperCase().endsWith(extension.toUpperCase())){
                    saveProjectCurrentName = saveProjectCurrentName.substring(0, saveProjectCurrentName.length()- extension.length());
                }
                String dateString = ENode.FILE_DATE_FORMAT.format(new Date());
                // Example: the base name "CurrentProject" gives "CurrentProject_<date>.EDP", where
                // the date comes from FILE_DATE_FORMAT.
                String saveProjectFilename = saveProjectCurrentName + String.format("_%s%s", dateString, extension);
                fileProjectCopy = new File(commonDirectory, saveProjectFilename);
                IS_SAVING = false;
                // A failed save throws, which reaches done() as an ExecutionException. No module
                // files are generated in that case.
                boolean saveSuccess = saveProjectCopy(fileProjectCopy);
                if (!saveSuccess){
                    throw new ENodeRuntimeException(bundle.getString("FAILED TO SAVE PROJECT COPY"));
                }
                
                
                // Example: CurrentProject_<date>.EDP becomes CurrentProject_<date>.EDP.ZIP.
                String saveProjectFilenameZip = fileProjectCopy.getPath() + "." + "ZIP";
                ENodeZip.zip(fileProjectCopy.getPath(), saveProjectFilenameZip, fileProjectCopy.getName());

                // Only the zip is kept in the common directory. The zip must be written before
                // this delete, because it reads the .EDP file.
                fileProjectCopy.delete();

                
                //Write the current data point database hash
                File databaseHash = new File(commonDirectory, "DatabaseHash");
                // The hash goes into the common files, so every device gets a copy of it.
                Files.write(databaseHash.toPath(), eNodeDataPointsDatabase.generateHash().getBytes(StandardCharsets.UTF_8));
                
                //Get the list of modules in the project
                Enumeration treeWalker = rootTreeNode.preorderEnumeration();
                ArrayList<IENodeModule> moduleList = new ArrayList<>();
                deviceList = new ArrayList<>();
                deviceSettingsList = new ArrayList<ENodeDeviceSettings>();
                Map<IENodeModule, ENodeBACNetCSV> bacnetComm_nodes = new HashMap<>();
                while(treeWalker.hasMoreElements()){
                    ENodeTreeNode child = (ENodeTreeNode) treeWalker.nextElement();
                    if (child.isModule()){
                        IENodeModule module = child.getENodeModule();
                        moduleList.add(module);
                    }
                    //Remember each device's BACNet CSV port that has a CSV file set
                    System.out.println(child.getBaseName());
                    // Each node is matched by its base name and then cast to ENodeBACNetCSV. A
                    // node named BACNETCSV with a different port type would throw here and abort
                    // the whole task.
                    if (child.getBaseName().equals("BACNETCSV")) {
                        System.out.println(child.getBaseName() + " has " + child.getChildCount() + "nodes");
                        ENodeBACNetCSV node = (ENodeBACNetCSV) child.getENodeCommunicationPort();
                        // A BACNETCSV port with an empty CSV path adds an error. That error later
                        // stops the transfer dialog from opening.
                        if (!node.getCsv_path().isEmpty()) {
                            bacnetComm_nodes.put(ENodeHelper.getDeviceAncestor(child), node);
                        }
                        else {
                            errorMessages.add(new ENodeErrorMessage("No BACNet CSV File!"));
                        }
                    }  
                        
                }
                
                //Calculate point numbers in each object in the data point database
                eNodeDataPointsDatabase.calculateMappingObjectNumber();
                
                //Generate the configuration files for each module
                for (int moduleListIndex = 0; moduleListIndex < moduleList.size() && !progressMonitor.isCanceled(); ++moduleListIndex){
                    IENodeModule module = moduleList.get(moduleListIndex);
                    ENodeDeviceSettings deviceSettings = eNodeModuleSettingsManager.getDeviceSettings(module);
                    
                    // Published modules reach process() on the event thread, so the dialog note
                    // shows the module currently being generated.
                    publish(module);
                    
                    // Only device nodes are queued for transfer. Both lists are appended together,
                    // so index i of deviceList matches index i of deviceSettingsList.
                    if (module.getTreeNode().getENodeTreeNodeType() == ENodeTreeNodeType.TREENODE_DEVICE){
                        deviceList.add((IENodeDeviceModule) module);
                        deviceSettingsList.add(deviceSettings);
                    }
                    
                    try {
                        File configurationDirectory = ENode.getLocalDeviceConfigurationDirectory(module, deviceSettings);
                        configurationDirectory.mkdirs();
                        
                        System.out.println("Rex  "+module.getTreeNode().childrenList().size());
                        
                        //A device's BACNet ini file is written into that device's own directory
                        ENodeBACNetCSV bacnetComm_node = bacnetComm_nodes.get(module);
                        if (null!=bacnetComm_node){
                            bacnetComm_node.generIni(configurationDirectory.getAbsolutePath());
                        }
                        
                        if (module.getTreeNode().getENodeTreeNodeType() == ENodeTreeNodeType.TREENODE_DEVICE){
                            //Copy the common files into the individual device directory (projection files, global date file, etc.)
                            for (File commonFile : commonDirectory.listFiles()){
                                // Files.copy without options fails if the target already exists.
                                // That happens when two devices resolve to the same configuration
                                // directory, and the failure is recorded as that module's error.
                                java.nio.file.Files.copy(commonFile.toPath(), (new File(configurationDirectory, commonFile.getName())).toPath());
                            }
                            ENodeConfigurationGenerator eNodeConfigurationGenerator = new ENodeConfigurationGenerator((IENodeDeviceModule) module, eNodeModuleSettingsManager, eNodeADHGroupManager, eNodeDataPointsDatabase, eNodeProjectSettings);
                            eNodeConfigurationGenerator.generateAll();
                        }
                        ArrayList<ENodeErrorMessage> newErrors = module.generateConfigurationFiles(configurationDirectory, getEDPInformation());
                        if (newErrors != null && !newErrors.isEmpty()){
                            //Append to error list
                            for (ENodeErrorMessage errorMessage : newErrors){
                                errorMessage.prependToMessage(module.getTreeNode().getTreeLocationStringConcise() + " ");
                                errorMessages.add(errorMessage);
                            }
                        }
                    } catch (Throwable thrown){
                        // An ENodeRuntimeException may carry several messages. Each one gets the
                        // module's tree location prepended, just like errors that are returned.
                        if (thrown instanceof ENodeRuntimeException){
                            for (ENodeErrorMessage errorMessage : ((ENodeRuntimeException) thrown).getErrorMessages()){
                                errorMessage.prependToMessage(module.getTreeNode().getTreeLocationStringConcise() + " ");
                                errorMessages.add(errorMessage);
                            }
                        } else {
                            errorMessages.add(new ENodeErrorMessage(ENodeErrorMessageType.ERROR, module.getTreeNode().getTreeLocationStringConcise(), thrown));
                        }
                    }
                    // Integer percent of modules handled: with 3 modules, progress goes 33, 66,
                    // 100. Multiplying before dividing keeps the last step at exactly 100.
                    setProgress(((moduleListIndex + 1) * 100) / moduleList.size());
                }
                return errorMessages;
            }

            @Override
            protected void process(List<IENodeModule> list) {
                //Set the most recent module being processed as the progress dialog notice
                IENodeModule lastModule = list.get(list.size() - 1);
                progressMonitor.setNote(lastModule.getTreeNode().getTreeLocationStringConcise());
            }

            @Override
            protected void done() {
                ArrayList<ENodeErrorMessage> errorMessages = null;
                boolean doSendFiles = false;
                try{
                    errorMessages = get();
                    doSendFiles = true;
                } catch (InterruptedException ex){
                } catch (ExecutionException ex){
                    errorMessages = new ArrayList<ENodeErrorMessage>();
                    // A failure outside the per-module try, such as a failed project save or hash
                    // write, ends up here as a single message with an empty location.
                    errorMessages.add(new ENodeErrorMessage("", ex.getCause()));
                } finally {
                    progressMonitor.setProgress(100);
                }
                // When the dialog was cancelled, nothing is reported and no transfer dialog opens,
                // even if errors were collected.
                if (!progressMonitor.isCanceled()){
                    // errorMessages is still null here if get() was interrupted, so this line
                    // would throw. The other two paths always set it.
                    if (errorMessages.size() > 0){
                        generateErrorMessageAndLog(bundle.getString("ERRORS WHILE GENERATING CONFIGURATION FILES FOR THE FOLLOWING MODULES:"), errorMessages, Level.SEVERE);
                    } else if (doSendFiles){
                        ENodeLogger.log(Level.INFO, bundle.getString("CONFIGURATION FILES GENERATED."));
                        
                        // barrProjectHash is never assigned in this worker, so it is passed as
                        // null. fileProjectCopy points to the .EDP file that was deleted after
                        // zipping, not to the zip.
                        ENodeGUIFileTransferDialog eNodeGUIFileTransferDialog = new ENodeGUIFileTransferDialog(mainScreen, ENodeMain.this, eNodeModuleSettingsManager, deviceList, deviceSettingsList, fileProjectCopy, barrProjectHash);
                        eNodeGUIFileTransferDialog.setVisible(true);
                    }
                }
            }
        };
        
        //Add a listener for the state changes from the swing worker
        task.addPropertyChangeListener(new PropertyChangeListener(){
            @Override
            public void propertyChange(PropertyChangeEvent pce) {
                if("progress".equals(pce.getPropertyName())){
                    // Progress events are forwarded on the event thread; the worker's setProgress
                    // calls are what drive the bar.
                    progressMonitor.setProgress((Integer) pce.getNewValue());
                }
            }
        });
        // Zero delays make the progress dialog appear at once, without waiting for the monitor's
        // default decision time.
        progressMonitor.setMillisToPopup(0);
        progressMonitor.setMillisToDecideToPopup(0);
        progressMonitor.setProgress(0);
        
        //Run the swing worker to generate the configuration files
        task.execute();
    }
    
    /**
     * Returns false when the map has no points or when report building throws a
     * NullPointerException or an IndexOutOfBoundsException. An empty map is still written to the
     * report.
     */
    public boolean generateDataPointReportsForSocket(String fileName)
    {
        boolean generateSuccess=true;
        
        ENodeTreeMap reporter = new ENodeTreeMap(this.rootTreeNode);
        reporter.genFileNameForSocket(rentaNixSettings.getDataPointReportsDirectory(), fileName);
                
        try {
            reporter.getMap();
            // An empty point list marks the call as failed, but reportExcl still runs after this
            // check.
            if (reporter.points.size()==0){
                generateSuccess=false;
            }
            reporter.reportExcl();
            
        } catch (NullPointerException n){
            generateSuccess=false;
        } catch (IndexOutOfBoundsException io){
            generateSuccess=false;
            if(reporter.points.size() != 0) {
            }
        }
        
        return generateSuccess;
    
    }
    
    
    /**
     * Same generation steps as generateAndSendConfigurationFiles, but with no privilege check, no
     * version dialog, no BACNet CSV handling and no transfer dialog. The outcome is only logged or
     * shown as errors.
     */
    public void generateConfigurationFilesForSocket(){
        //Show a progress dialog
        final ProgressMonitor progressMonitor = new ProgressMonitor(mainScreen, bundle.getString("GENERATING CONFIGURATION FILES..."), "-", 0, 100);
        
        //Configuration file generation task is implemented as a swing worker
        final SwingWorker<ArrayList<ENodeErrorMessage>, IENodeModule> task = new SwingWorker<ArrayList<ENodeErrorMessage>, IENodeModule>() {
            private ArrayList<IENodeDeviceModule> deviceList;
            private ArrayList<ENodeDeviceSettings> deviceSettingsList;
            private File fileProjectCopy;
            private byte[] barrProjectHash;
            
            @Override
            protected ArrayList<ENodeErrorMessage> doInBackground() throws Exception {
                //Set the progress bar to 0
                setProgress(0);
                
                //Create the error message list to return
                ArrayList<ENodeErrorMessage> errorMessages = new ArrayList<>();
                
                //Clear out old configuration files
                ENodeHelper.deleteDirectory(ENode.getLocalBaseConfigurationDirectory().toPath(), false);
                
                //Recreate the configuration file directory
                ENode.getLocalBaseConfigurationDirectory().mkdirs();
                
                //Create the common configuration files
                File commonDirectory = new File(ENode.getLocalBaseConfigurationDirectory(), "common");
                commonDirectory.mkdirs();
                
                //First, copy the current project file into the common configuration directory
                String saveProjectCurrentName = "CurrentProject.EDP";
                final String extension = ".EDP";
                if (saveProjectCurrentName.toUpperCase().endsWith(extension.toUpperCase())){
                    saveProjectCurrentName = saveProjectCurrentName.substring(0, saveProjectCurrentName.length()- extension.length());
                }
                String dateString = ENode.FILE_DATE_FORMAT.format(new Date());
                String saveProjectFilename = saveProjectCurrentName + String.format("_%s%s", dateString, extension);
                fileProjectCopy = new File(commonDirectory, saveProjectFilename);
                IS_SAVING = false;
                boolean saveSuccess = saveProjectCopy(fileProjectCopy);
                if (!saveSuccess){
                    throw new ENodeRuntimeException(bundle.getString("FAILED TO SAVE PROJECT COPY"));
                }
                
                
                String saveProjectFilenameZip = fileProjectCopy.getPath() + "." + "ZIP";
                ENodeZip.zip(fileProjectCopy.getPath(), saveProjectFilenameZip, fileProjectCopy.getName());

                fileProjectCopy.delete();
                
                //Write the current data point database hash
                File databaseHash = new File(commonDirectory, "DatabaseHash");
                Files.write(databaseHash.toPath(), eNodeDataPointsDatabase.generateHash().getBytes(StandardCharsets.UTF_8));
                
                //Get the list of modules in the project
                Enumeration treeWalker = rootTreeNode.preorderEnumeration();
                ArrayList<IENodeModule> moduleList = new ArrayList<>();
                deviceList = new ArrayList<>();
                deviceSettingsList = new ArrayList<ENodeDeviceSettings>();
                while(treeWalker.hasMoreElements()){
                    ENodeTreeNode child = (ENodeTreeNode) treeWalker.nextElement();
                    if (child.isModule()){
                        IENodeModule module = child.getENodeModule();
                        moduleList.add(module);
                    }
                        
                }
                
                //Calculate point numbers in each object in the data point database
                eNodeDataPointsDatabase.calculateMappingObjectNumber();
                
                //Generate the configuration files for each module
                for (int moduleListIndex = 0; moduleListIndex < moduleList.size() && !progressMonitor.isCanceled(); ++moduleListIndex){
                    IENodeModule module = moduleList.get(moduleListIndex);
                    ENodeDeviceSettings deviceSettings = eNodeModuleSettingsManager.getDeviceSettings(module);
                    
                    publish(module);
                    
                    if (module.getTreeNode().getENodeTreeNodeType() == ENodeTreeNodeType.TREENODE_DEVICE){
                        deviceList.add((IENodeDeviceModule) module);
                        deviceSettingsList.add(deviceSettings);
                    }
                    
                    try {
                        File configurationDirectory = ENode.getLocalDeviceConfigurationDirectory(module, deviceSettings);
                        configurationDirectory.mkdirs();
                        if (module.getTreeNode().getENodeTreeNodeType() == ENodeTreeNodeType.TREENODE_DEVICE){
                            //Copy the common files into the individual device directory (projection files, global date file, etc.)
                            for (File commonFile : commonDirectory.listFiles()){
                                java.nio.file.Files.copy(commonFile.toPath(), (new File(configurationDirectory, commonFile.getName())).toPath());
                            }
                            ENodeConfigurationGenerator eNodeConfigurationGenerator = new ENodeConfigurationGenerator((IENodeDeviceModule) module, eNodeModuleSettingsManager, eNodeADHGroupManager, eNodeDataPointsDatabase, eNodeProjectSettings);
                            eNodeConfigurationGenerator.generateAll();
                        }
                        ArrayList<ENodeErrorMessage> newErrors = module.generateConfigurationFiles(configurationDirectory, getEDPInformation());
                        if (newErrors != null && !newErrors.isEmpty()){
                            //Append to error list
                            for (ENodeErrorMessage errorMessage : newErrors){
                                errorMessage.prependToMessage(module.getTreeNode().getTreeLocationStringConcise() + " ");
                                errorMessages.add(errorMessage);
                            }
                        }
                    } catch (Throwable thrown){
                        if (thrown instanceof ENodeRuntimeException){
                            for (ENodeErrorMessage errorMessage : ((ENodeRuntimeException) thrown).getErrorMessages()){
                                errorMessage.prependToMessage(module.getTreeNode().getTreeLocationStringConcise() + " ");
                                errorMessages.add(errorMessage);
                            }
                        } else {
                            errorMessages.add(new ENodeErrorMessage(ENodeErrorMessageType.ERROR, module.getTreeNode().getTreeLocationStringConcise(), thrown));
                        }
                    }
                    // Integer percent of modules done, for example 2 of 4 gives 50.
                    setProgress(((moduleListIndex + 1) * 100) / moduleList.size());
                }
                return errorMessages;
            }

            @Override
            protected void process(List<IENodeModule> list) {
                //Set the most recent module being processed as the progress dialog notice
                IENodeModule lastModule = list.get(list.size() - 1);
                progressMonitor.setNote(lastModule.getTreeNode().getTreeLocationStringConcise());
            }

            @Override
            protected void done() {
                ArrayList<ENodeErrorMessage> errorMessages = null;
                boolean doSendFiles = false;
                try{
                    errorMessages = get();
                    doSendFiles = true;
                } catch (InterruptedException ex){
                } catch (ExecutionException ex){
                    errorMessages = new ArrayList<ENodeErrorMessage>();
                    errorMessages.add(new ENodeErrorMessage("", ex.getCause()));
                } finally {
                    progressMonitor.setProgress(100);
                }
                if (!progressMonitor.isCanceled()){
                    // errorMessages is null here after an interrupted get(), just as in the
                    // sending variant.
                    if (errorMessages.size() > 0){
                        generateErrorMessageAndLog(bundle.getString("ERRORS WHILE GENERATING CONFIGURATION FILES FOR THE FOLLOWING MODULES:"), errorMessages, Level.SEVERE);
                    } else if (doSendFiles){
                        ENodeLogger.log(Level.INFO, bundle.getString("CONFIGURATION FILES GENERATED."));
                    }
                }
            }
        };
        
        //Add a listener for the state changes from the swing worker
        task.addPropertyChangeListener(new PropertyChangeListener(){
            @Override
            public void propertyChange(PropertyChangeEvent pce) {
                if("progress".equals(pce.getPropertyName())){
                    progressMonitor.setProgress((Integer) pce.getNewValue());
                }
            }
        });
        progressMonitor.setMillisToPopup(0);
        progressMonitor.setMillisToDecideToPopup(0);
        progressMonitor.setProgress(0);
        
        //Run the swing worker to generate the configuration files
        task.execute();   
    
    }
    
    /**
     * A null list means nothing changed. Only modules whose ID is in the list get their
     * restrictions read again from the user manager.
     */
    private void resendModuleRestrictions(ArrayList<ENodeModuleID> modifiedRestrictionsModuleIDs){
        if (modifiedRestrictionsModuleIDs != null){
            //Update the restrictions of every project module whose restrictions were modified
            for (IENodeModule moduleInProject : ENodeHelper.getModuleDescendants(rootTreeNode)){
                if (modifiedRestrictionsModuleIDs.contains(moduleInProject.getENodeModuleInformation().getModuleID())){
                    moduleInProject.setModuleRestrictions(eNodeUserManager.getModuleRestrictions(moduleInProject));
                }
            }
        }
    }
    
    /**
     * Settings and user data are always reloaded for all replaced IDs. The project itself is
     * reloaded only when at least one replaced module is actually used in it.
     */
    private void modulesReplaced(ArrayList<ENodeModuleID> replacedModules){
        //Find the replaced modules that are used in the open project
        ArrayList<ENodeModuleID> modifiedModulesInProject = new ArrayList<>();
        for (ENodeTreeNode descendant : rootTreeNode.getDescendants(t -> t.isModule(), false)){
            ENodeModuleID moduleID = descendant.getENodeModule().getENodeModuleInformation().getModuleID();
            // Each module ID is gathered once, even when several tree nodes use the same module.
            if (replacedModules.contains(moduleID) && !modifiedModulesInProject.contains(moduleID)){
                modifiedModulesInProject.add(moduleID);
            }
        }
        try {
            eNodeModuleGlobalSettingsManager.reload(replacedModules);
            eNodeUserManager.reload(replacedModules);
            if (modifiedModulesInProject.size() > 0){
                // The message lists the replaced modules. The value 15 is passed to listToLines as
                // it stands.
                String message = bundle.getString("modulesReplacedRestartENode") + "\n\n" + ENodeHelper.listToLines(replacedModules, 15);
                JOptionPane.showMessageDialog(mainScreen, message);
                
                //Reload the project through a temporary copy so the replaced modules are used
                Path newProjectFile = Files.createTempFile(null, null);
                File previousActiveProjectFile = rentaNixSettings.getActiveProjectFile();
                try {
                    boolean saveSuccess = saveProjectCopy(newProjectFile.toFile());
                    if (saveSuccess){
                        boolean loadSuccess = doLoadProject(newProjectFile.toFile());
                        if (loadSuccess){
                            // The project came back from a temporary file, so it is marked
                            // unsaved; this way the user's real file is written on the next save.
                            setHasUnsavedChanges(true);
                        }
                    }
                } finally {
                    try {
                        Files.delete(newProjectFile);
                    } catch (IOException e1){}
                    rentaNixSettings.setActiveProjectFile(previousActiveProjectFile);
                }
            }
        } catch (Exception ex){
            String message = bundle.getString("FAILED TO RELOAD PROJECT.");
            JOptionPane.showMessageDialog(mainScreen, message + " " + ex.toString());
            ex.printStackTrace();
        }
    }
  
  private void rebuildMenu()
  {
    // The menu bar is emptied first so that every rebuild starts from nothing; otherwise menus
    // fetched by getMenu would collect duplicate items on each call.
    mainScreen.jMenuBar.removeAll();
    
    // A null loading manager, a dummy instance or no logged-in user (a locale change on logout)
    // leaves the menu bar empty, and none of the fields used below are touched.
    if (eNodeModuleLoadingManager == null || IS_DUMMY || eNodeUserManager.getUserLoggedIn() == null) {
      return;
    }
    userPermissionFAE = false;
    userPermissionATOP = false;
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
    MenuItemSaveProject.addActionListener(e -> { eNodeDataPointsDatabase.calculateMappingObjectNumber(); saveProject(); });

    JMenuItem MenuItemSaveProjectAs = new JMenuItem(bundle.getString("menuSaveProjectAs"));
    menu.add(MenuItemSaveProjectAs);
    MenuItemSaveProjectAs.addActionListener(e -> { eNodeDataPointsDatabase.calculateMappingObjectNumber(); saveProjectAs(); } );

    if(userPermissionFAE){
    	
    	JMenuItem menuItem = menu.add(new JMenuItem(bundle.getString("menuSaveProjectCopy")));
		menuItem.addActionListener(e ->{
			eNodeDataPointsDatabase.calculateMappingObjectNumber();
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
    											eNodeDataPointsDatabase.calculateMappingObjectNumber();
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
                	// Browse, together with a selected device, is the only case that opens the
                	// history browser.
                	if (eNodeGUIProjectHistoryBrowserSelector.getDeviceSettingsToBrowse() != null && eNodeGUIProjectHistoryBrowserSelector.getAcceptType() == ENodeGUIProjectHistoryBrowserSelector.ACCEPT_BROWSE)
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
    											resendModuleRestrictions(window.getModifiedRestrictionsMap().get(eNodeUserManager.getUserLoggedIn().getUserGroup()));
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
    // Exit takes the same path as closing the window, including any close handling.
    menuItem.addActionListener(ae -> { mainScreen.dispatchEvent(new WindowEvent(mainScreen, WindowEvent.WINDOW_CLOSING)); });
    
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
		    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
		    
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
   * Returns the menu of the menu bar with the given text, adding a new menu with that text at the
   * end of the bar when there is none.
   *
   * @param menuBar the menu bar to search
   * @param text the text of the menu
   * @return the menu with the given text
   */
  private static JMenu getMenu(JMenuBar menuBar, String text) {
    for (int menuIndex = 0; menuIndex < menuBar.getMenuCount(); menuIndex++) {
      JMenu menu = menuBar.getMenu(menuIndex);
      if (menu != null && text.equals(menu.getText())) {
        return menu;
      }
    }
    return menuBar.add(new JMenu(text));
  }
  

  /**
   * The node must have a device ancestor; the device's own tree node is passed to the settings
   * window.
   */
  public void openDeviceSettings(ENodeTreeNode treeNodeWithDeviceAncestor) {
    IENodeDeviceModule device = ENodeHelper.getDeviceAncestor(treeNodeWithDeviceAncestor);
    ENodeDeviceSettings eNodeDeviceSettings = eNodeModuleSettingsManager.getDeviceSettings(device);
    new ENodeGUIDeviceSettings(mainScreen, eNodeDeviceSettings, eNodeUserManager, device.getTreeNode()).setVisible(true);
    setHasUnsavedChanges(true);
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
      // A new project is started first, and only when it was started is the selected module
      // added with the browser's address and its supported protocols.
      if (	eNodeGUIProjectHistoryBrowser.getCreateflag() && requestNewProject()	) {
    	  
    	  String ipAddress = eNodeGUIProjectHistoryBrowser.ipAddress;
    	  IENodeModule eNodeModule = eNodeGUIProjectHistoryBrowser.getModule();
    	  addModuleToProject(null, eNodeModule, eNodeADHGroupManager.getDefaultADHGroup(), false, true, ipAddress);
    	  addProtocol( eNodeGUIProjectHistoryBrowser.getSupportProtocolList(), eNodeModule );
      	}
      }
     }

  /**
   * Adds under the device one application for each protocol whose bit is set in the mask the
   * device reported, taken from the enabled application modules with that protocol bit.
   *
   * @param supportProtocols the supported protocol bit mask read from the device
   * @param device the device module to add the applications under
   */
  private void addProtocol(long supportProtocols, IENodeModule device) {
    ArrayList<ModuleBitEnum> addedProtocols = new ArrayList<>();
    for (ENodeModuleJARReference jarReference : eNodeModuleLoadingManager.getEnabledADHApplicationReferences()) {
      ModuleBitEnum protocol = jarReference.getENodeModuleInformation().moduleBitOffset;
      if (protocol != ModuleBitEnum.BIT_MAX && (supportProtocols & (1L << protocol.bit_offset)) != 0 && !addedProtocols.contains(protocol)) {
        addedProtocols.add(protocol);
        tryAddModuleToProjectAndLog(device.getTreeNode(), jarReference);
      }
    }
  }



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
     * Checks whether the buffered node may be pasted at the location by the client and server
     * rules of a copy or a cut. The rules compare the ports of one device, so they apply only to an
     * application pasted onto a communication port; other cases are left to the later checks.
     *
     * @param isCopy true for a copy, false for a cut
     * @param pasteLocationTreeNode the node to paste at
     * @param treeNode the buffered node
     * @return an error message, or an empty string if the paste is allowed
     */
    private String existClientAndServerForPaste(boolean isCopy, ENodeTreeNode pasteLocationTreeNode, ENodeTreeNode treeNode) {
        if (pasteLocationTreeNode.getENodeTreeNodeType() != ENodeTreeNodeType.TREENODE_COMMUNICATION_PORT
                || treeNode.getENodeTreeNodeType() != ENodeTreeNodeType.TREENODE_ADH_APPLICATION) {
            return "";
        }
        return isCopy ? existClientAndServerForCopy(pasteLocationTreeNode, treeNode) : existClientAndServerForCut(pasteLocationTreeNode, treeNode);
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

    private void checkModuleNumber(ENodeTreeNode parentTreeNode) throws Exception {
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
                        + ENodeHelper.listToLines(affectedPoints, 10), bundle.getString("cannotDeleteDataPointTitle"), JOptionPane.ERROR_MESSAGE);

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
        return treePath == null ? null : (ENodeTreeNode) treePath.getLastPathComponent();
    }

    private ENodeTreeNode GetTreeNodeRoot() {
        return (ENodeTreeNode) jTree.getModel().getRoot();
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
                // The listeners are attached after the panel is added, so adding it does not
                // count as a change.
                mainScreen.jScrollPaneRight.add(panelToShow);
                addListenersForHasUnsavedChanges(panelToShow);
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
            // Nested components lose the listeners too, as addListenersForHasUnsavedChanges gave
            // them to every one.
            if (component instanceof Container) {
                for (Component child : ((Container) component).getComponents()) {
                    removeListenersForHasUnsavedChanges(child);
                }
            }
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


	// Delete Tree Nodes
	/**
	 * Requests the provided tree node to be deleted.
	 * <ol>
	 * <li>Can only be done if the current user can modify the project tree.</li>
	 * <li>Informs device ancestors outside the deleted subtree of removed ADH
	 * applications.</li>
	 * <li>Removes the data points of the tree node and its descendants.</li>
	 * <li>When asking for confirmation, cannot delete if other modules are
	 * mapped to ANY of its data points</li>
	 * </ol>
	 *
	 * @param deletionRootTreeNode tree node to be deleted
	 * @param askConfirm           true to ask for confirmation
	 */
	private void requestDeleteTreeNode(final ENodeTreeNode deletionRootTreeNode,
			final boolean askConfirm) {
		if (!isTreeNodeDeletable(deletionRootTreeNode)) {
			return;
		}

		if (loggedInRestrictions().isCanModifyProjectTree()) {
			final ArrayList<AENodeDataPoint> dataPointsOfDescendants = ENodeHelper
					.getDataPointsOfDescendants(deletionRootTreeNode, true);

			final ArrayList<AENodeDataPoint> affectedPoints = eNodeDataPointsDatabase
					.getAffectedPointsByDeleting(dataPointsOfDescendants);

			final ArrayList<AENodeDataPoint> affectPoints = eNodeDataPointsDatabase
					.getAffectPointsByDeleting(dataPointsOfDescendants);

			boolean doDelete;
			if (askConfirm) {
				// Deletion is refused if any other module is mapped to a point in the subtree;
				// without confirmation this check is skipped.
				if (affectedPoints.isEmpty()) {
					String message = bundle.getString("deleteTreeNode") + "\n"
							+ deletionRootTreeNode.getText();

					doDelete = JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(mainScreen, message,
							bundle.getString("deleteTreeNodeTitle"),
							JOptionPane.YES_NO_OPTION);
				} else {
					JOptionPane.showMessageDialog(mainScreen,
							bundle.getString(
									"cannotDeleteDataPointAffectsMapping")
									+ "\n" + bundle.getString(
											"cannotDeleteDataPointSelectList")
									+ "\n"
									+ ENodeHelper.listToLines(affectPoints, 10)
									+ "\n\n" + bundle.getString(
											"cannotDeleteDataPointMappedToModules")
									+ "\n"
									+ ENodeHelper.listToLines(affectedPoints,
											10),
							bundle.getString("cannotDeleteDataPointTitle"),
							JOptionPane.ERROR_MESSAGE);
					doDelete = false;
				}
			} else {
				doDelete = true;
			}

			if (doDelete) {
				try {
					// Informs the device ancestor of each top-level ADH
					// application that it is about to be deleted
					// Does not inform the device ancestor if it is in the
					// deleted subtree (meaning it is also being deleted)

					LOGGER.info(MessageFormat.format(
							bundle.getString("DELETED TREE NODE: {0}"),
							deletionRootTreeNode.toString()));

					// Only ADH applications with no ADH application ancestor are picked, so nested
					// applications are not reported separately from their top-level one.
					for (ENodeTreeNode child : deletionRootTreeNode
							.getDescendants((final ENodeTreeNode t) -> {
								return (t.getENodeTreeNodeType() == ENodeTreeNodeType.TREENODE_ADH_APPLICATION
										&& t.getAncestor(
												(final ENodeTreeNode ancestor) -> {
													return ancestor
															.getENodeTreeNodeType() == ENodeTreeNodeType.TREENODE_ADH_APPLICATION;
												}, false) == null);
							}, true)) {
						try {
							final IENodeDeviceModule deviceAncestor = ENodeHelper
									.getDeviceAncestor(child);
							// A device ancestor inside the deleted subtree is itself being
							// deleted, so it is not informed.
							if (!deletionRootTreeNode.isNodeDescendant(
									deviceAncestor.getTreeNode())) {
								deviceAncestor.informModuleAddedOrRemoved(
										child.getENodeModule(),
										child.getParent(),
										false);
							}
						} catch (Throwable thrown) {
							LOGGER.log(Level.FINER,
									"Inform delete failed " + thrown.toString(),
									thrown);
						}
					}

					eNodeDataPointsDatabase.removeDataPoints(
							dataPointsOfDescendants);
					eNodeCopyPasteReference.notifyDelete(deletionRootTreeNode);
					eNodeTreeGroupManager.notifyDelete(deletionRootTreeNode);

					// Move selection path
					if (deletionRootTreeNode
							.getParent() != null && new TreePath(
									deletionRootTreeNode.getPath()).isDescendant(
											jTree.getSelectionPath())) {

						jTree.setSelectionPath(new TreePath(
								deletionRootTreeNode.getParent().getPath()));
					} else {
						jTree.setSelectionPath(new TreePath(
								rootTreeNode.getPath()));
					}

					// Ensure module classes do not still have a living
					// reference to the object
					Exception thrown = null;
					// Depth-first order visits children before their parents, so every module is
					// unregistered before the node that contains it.
					final Enumeration enumeration = deletionRootTreeNode
							.depthFirstEnumeration();
					while (enumeration.hasMoreElements()) {
						final ENodeTreeNode child = (ENodeTreeNode) enumeration
								.nextElement();

						try {
							if (child.isModule()) {
								final IENodeModule module = child.getENodeModule();
								eNodeADHGroupManager.removeModule(module);
								eNodeModuleSettingsManager.removeModule(module,
										module.getTreeNode().getParent());
							}
							child.triggerNodeDelete();
						} catch (Exception delThrown) {
							// Only the first failure is kept; the loop still visits every node so
							// no module stays registered because of an earlier error.
							if (thrown == null) {
								thrown = delThrown;
							}
						}
					}

					if (thrown != null) {
						throw thrown;
					}
				} catch (Throwable thrown) {
					generateErrorMessageAndLog(
							MessageFormat.format(
									bundle.getString(
											"FAILED TO DELETE TREE NODE {0}"),
									deletionRootTreeNode),
							Level.SEVERE, thrown);
				} finally {
					// Runs even when a step above failed, so the node is always detached from the
					// tree once deletion was agreed.
					deletionRootTreeNode.removeFromParent();
					reloadTree();
					setModulePanel();
				}
			}
		} else {
			generateErrorMessage(bundle.getString("priverrModifyProjectTree"));
		}
	}

	/**
	 * Lets the user select a project file and loads it.
	 */
	private void requestLoadProject() {
		String description = bundle.getString("projectFileDescription");

		File file = selectFile(mainScreen, false,
				rentaNixSettings.getProjectDirectory(),
				null, false, description, "EDP");

		if (file != null) {
			doLoadProject(file);
		}
	}

	/**
	 * Asks for a file name and saves the project to it.
	 *
	 * @return true if the project was saved
	 */
	private boolean saveProjectAs() {
		File newSaveFile = selectSaveProjectLocation();

		if (newSaveFile != null) {
			rentaNixSettings.setActiveProjectFile(newSaveFile);
			return saveProject();
		}
		return false;
	}

	/**
	 * Creates and returns a new ENodeModuleConfigurer that delegates saving and
	 * loading to the given ENodeMain.
	 *
	 * @param eNodeMain        Parent object of configurer
	 * @param isLoadingProject if the entire project is being loaded
	 * @return new ENodeModuleConfigurer for this environment
	 */
	private ENodeModuleConfigurer getNewENodeModuleConfigurer(final ENodeMain eNodeMain,
			final boolean isLoadingProject) {
		// Every save and load callback routes back to the given ENodeMain, passing this configurer
		// so nested nodes share the same collected loading state.
		return new ENodeModuleConfigurer(isLoadingProject) {

			public Element saveDataPoint(final AENodeDataPoint dataPoint,
					final Document document, final Element element) {
				return eNodeMain.saveDataPoint(dataPoint, document, element);
			}

			public AENodeDataPoint loadDataPointSkeleton(final Element element,
					final IENodeModule ownerModule) {
				return eNodeMain.loadDataPointNoMapping(element, ownerModule,
						this);
			}

			@Override
			public Element saveTreeNode(final ENodeTreeNode treeNode,
					final Document document) {
				return eNodeMain.saveTreeNode(treeNode, document, this);
			}

			@Override
			public ENodeTreeNode loadTreeNode(final Element element,
					final ENodeTreeNode destination,
					final Class<? extends IENodeCommunicationPort>... possiblePortClasses) {
				return eNodeMain.loadProjectTreeElementInto(element, destination,
						this, possiblePortClasses);
			}

			@Override
			public Element saveChildren(final ENodeTreeNode treeNode,
					final Document document, final Element element) {
				final Enumeration enumerationChildren = treeNode.children();
				while (enumerationChildren.hasMoreElements()) {
					final ENodeTreeNode child = (ENodeTreeNode) enumerationChildren
							.nextElement();
					// Children are written in their tree order, which loadChildren reads back in
					// the same order.
					element.appendChild(saveTreeNode(child, document));
				}

				return element;
			}

			@Override
			public ArrayList<ENodeTreeNode> loadChildren(final Element element,
					final ENodeTreeNode destination,
					final Class<? extends IENodeCommunicationPort>... possiblePortClasses) {
				final ArrayList<ENodeTreeNode> childrenTreeNodes = new ArrayList<>();
				for (Element eChild : XMLHelper.getElementChildren(element)) {
					childrenTreeNodes.add(loadTreeNode(eChild, destination,
							possiblePortClasses));
				}

				return childrenTreeNodes;
			}

		};
	}

	/**
	 * Asks to save unsaved changes, then loads the given project file.
	 * 
	 * @param file The absolute project file
	 */
	public void requestLoadProjectAskSave(File file) {
		ENodeSavedState didSave = askAndDoSaveIfUnsavedChanges();

		// Loading goes ahead if the changes were saved or the user chose not to save; cancel or a
		// failed save leaves the current project open.
		switch (didSave) {
			case SAVE_SUCCESS:
			case SAVE_REJECTED:
				doLoadProject(file);
				break;
			case CANCEL_OPERATION:
			case SAVE_ERROR:
			default:
				// Abort
		}
	}

	/**
	 * Asks to save unsaved changes, then lets the user select a project to
	 * load.
	 */
	private void requestLoadProjectAskSave() {
		ENodeSavedState didSave = askAndDoSaveIfUnsavedChanges();

		switch (didSave) {
			case SAVE_SUCCESS:
			case SAVE_REJECTED:
				requestLoadProject();
				break;
			case CANCEL_OPERATION:
			case SAVE_ERROR:
			default:
				// Abort
		}
	}

	/**
	 * Saves the project to the active project file, asking for a file if none
	 * is set.
	 *
	 * Overwrites given file
	 *
	 * @return true if saved to file
	 */
	private boolean saveProject() {
		// Set before the file check and never cleared here.
		IS_SAVING = true;

		if (rentaNixSettings.getActiveProjectFile() == null) {
			// With no active file this asks for a location, and saveProjectAs calls back into this
			// method once a file is set.
			return saveProjectAs();
		} else {
			// Remember the project as the logged in user's last project
			try {
				eNodeUserManager.getUserLoggedIn().setLastProject(
						rentaNixSettings.getActiveProjectFilename());
				eNodeUserManager.saveToFile();
			} catch (Throwable ex) {
				generateErrorMessageAndLog(bundle.getString(
						"errmsgFailedSaveEDP") + "\n" + ex.toString(),
						Level.SEVERE, ex);
			}

			boolean saveSuccess = saveProjectCopy(
					rentaNixSettings.getActiveProjectFile());
			if (saveSuccess) {
				LOGGER.info(
						MessageFormat.format(bundle.getString("SAVED PROJECT TO {0}"),
								rentaNixSettings.getActiveProjectFile()
										.getAbsolutePath()));
				// Add to recent files
				eNodeComputerUserSettings.addRecentFile(
						rentaNixSettings.getActiveProjectFile());

			}
			return saveSuccess;
		}
	}

	/**
	 * Finds and returns a new project file selected by the user
	 *
	 * @return The save project location, null if none selected.
	 */
	private File selectSaveProjectLocation() {
		String extension = "EDP";
		String description = bundle.getString("projectFileDescription");

		File newSaveFile = selectFile(mainScreen, true,
				rentaNixSettings.getProjectDirectory(),
				null, true, description, extension);

		if (newSaveFile != null) {
			// Creates missing parent directories so the write can succeed for a new folder.
			newSaveFile.getParentFile().mkdirs();

			return newSaveFile;
		}

		return null;
	}

	/**
	 * Saves project
	 *
	 * @param saveProjectLocation file to save to, null saves nothing
	 * @return true if saved to file
	 */
	private boolean saveProjectCopy(final File saveProjectLocation) {
		if (saveProjectLocation == null) {
			return false;
		} else {
			try {

				// Build the document to save project
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
				Document document = documentBuilder.newDocument();
				Element rootElement = document.createElement("EDPProject");
				document.appendChild(rootElement);

				// Create new Module configurer which will determine a lot of
				// saving
				ENodeModuleConfigurer eNodeModuleConfigurer = getNewENodeModuleConfigurer(
						ENodeMain.this, true);

				// Save EDP Project settings
				Element eProjectSettings = eNodeProjectSettings.saveToXMLElement(
						document, document.createElement("ProjectSettings"));
				rootElement.appendChild(eProjectSettings);

				// Save data point database hash
				XMLHelper.addTextElement(document, rootElement, "DBHash",
						eNodeDataPointsDatabase.generateHash());

				rootElement.appendChild(eNodeTreeGroupManager.saveStyleSheets(
						document, document.createElement("TreeGroupStyleSheets"),
						eNodeModuleConfigurer));

				// ADH Groups
				final Element elementADHGroups = document.createElement("ADHGroups");
				rootElement.appendChild(elementADHGroups);
				eNodeADHGroupManager.getSaveData(document, elementADHGroups);

				// Cleared before saving the tree so only errors from this save are seen; the save
				// callbacks record failures here instead of throwing.
				saveTreeNodeThrowable = null;

				Element elementProjectTree = document.createElement("ProjectTree");
				rootElement.appendChild(elementProjectTree);

				// The tree is serialised twice: this first pass only feeds sortObjectNumber, which
				// renumbers the database before the second pass builds the saved tree, so the
				// written file carries the new numbers.
				sortObjectNumber(
						saveTreeNode(rootTreeNode, document, eNodeModuleConfigurer));
				elementProjectTree.appendChild(saveTreeNode(rootTreeNode, document,
						eNodeModuleConfigurer));

				// Any error during tree saving aborts before anything is written, so an existing
				// file is left untouched.
				if (saveTreeNodeThrowable != null) {
					generateErrorMessageAndLog(
							bundle.getString("errmsgFailedSaveProject") + "\n"
									+ saveTreeNodeThrowable.getMessage(),
							Level.SEVERE, saveTreeNodeThrowable);
					LOGGER.log(Level.FINER, bundle.getString(
							"FAILED TO SAVE PROJECT COPY"), saveTreeNodeThrowable);
					saveTreeNodeThrowable.printStackTrace();
					return false;
				}

				XMLHelper.writeToFile(document, saveProjectLocation);

				// Unsaved changes are cleared only after the file was written.
				setHasUnsavedChanges(false);

				return true;
			} catch (Throwable thrown) {
				generateErrorMessageAndLog(bundle.getString("errmsgFailedSaveProject")
						+ "\n" + thrown.toString(), Level.SEVERE, thrown);
				LOGGER.log(Level.FINER, bundle.getString("FAILED TO SAVE PROJECT COPY"),
						thrown);
				thrown.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * Numbers the "ID" elements per device ID and object class, starting at
	 * 100 in document order, and updates the data points database with the
	 * result. Does nothing if an ID does not have three comma separated parts.
	 *
	 * @param element IDs in this element are evaluated
	 */
	private void sortObjectNumber(Element element) {
		Map<String, Integer> render = new HashMap();
		Map<String, Integer> maxObjectNumber = new HashMap();

		NodeList IDs = element.getElementsByTagName("ID");

		for (int i = 0; i < IDs.getLength(); i++) {
			Element IDElement = (Element) IDs.item(i);
			String ID = IDElement.getTextContent();
			String key;

			// A single ID without exactly three comma separated parts aborts the whole
			// renumbering, so neither updateStore nor calculateMappingObjectNumber runs for any
			// ID, including those already counted.
			if (ID.split(",").length != 3) {
				return;
			}

			String deviceID = ID.split(",")[0];
			String objectClass = ID.split(",")[1];
			key = deviceID + "," + objectClass;

			// Numbering restarts at 100 for each device ID and object class pair; for example
			// three IDs "D1,AI,x", "D1,AI,y", "D1,BO,z" get 100, 101 and 100.
			Integer value = 100;
			if (!maxObjectNumber.isEmpty() && maxObjectNumber.containsKey(key)) {
				value = maxObjectNumber.get(key);
			}
			maxObjectNumber.put(key, value + 1);

			// Keyed by the full ID, so a repeated ID keeps only the number given to its last
			// occurrence, while the counter still advanced for each one.
			render.put(ID, value);
		}

		eNodeDataPointsDatabase.updateStore(render);
		eNodeDataPointsDatabase.calculateMappingObjectNumber();
	}

	/**
	 * Finalises the loading the module configurer collected thus far
	 *
	 * @param eNodeModuleConfigurer can not be null
	 * @return list of error messages
	 */
	private ArrayList<ENodeErrorMessage> finaliseLoading(
			final ENodeModuleConfigurer eNodeModuleConfigurer) {
		ArrayList<ENodeErrorMessage> errorMessages = new ArrayList<>();

		// Add all data points
		Map<AENodeDataPoint, Integer> delayedLoadPointAndObjectNumbers = eNodeModuleConfigurer.getDelayedLoadPointAndObjectNumbers();
		// A point that fails to add is reported and skipped; loading carries on with the remaining
		// points.
		for (Map.Entry<AENodeDataPoint, Integer> pointWithObjectNumber : delayedLoadPointAndObjectNumbers.entrySet()) {
			AENodeDataPoint dataPoint = pointWithObjectNumber.getKey();
			Integer objectNumber = pointWithObjectNumber.getValue();

			try {
				eNodeDataPointsDatabase.addDataPoint(dataPoint, objectNumber);
			} catch (Throwable thrown) {
				String message;
				// A null object number means the point was collected without one, so the message
				// leaves it out.
				if (objectNumber == null) {
					message = MessageFormat.format(bundle.getString(
							"FAILED TO ADD DATA POINT {0}"), dataPoint);
				} else {
					message = MessageFormat.format(bundle.getString(
							"FAILED TO ADD DATA POINT {0} WITH OBJECT NUMBER {1}"),
							dataPoint, objectNumber);
				}

				errorMessages.add(new ENodeErrorMessage(dataPoint.getOwnerModule()
						.getTreeNode().getTreeLocationStringFull() + message, thrown));
			}
		}

		// Add mapped data point references
		ArrayList<ENodeDataPointReference> mappedReferences = eNodeModuleConfigurer
				.getMappedReferences();
		ArrayList<String> mappedWithIDs = eNodeModuleConfigurer.getMappedWithIDs();
		// mappedReferences and mappedWithIDs are parallel lists: entry i of one is mapped to the
		// point whose ID is entry i of the other, so both must be filled in the same order.
		for (int i = 0; i < mappedReferences.size(); i++) {
			ENodeDataPointReference point1 = mappedReferences.get(i);
			ENodeDataPoint point2 = eNodeDataPointsDatabase.getDataPointById(mappedWithIDs.get(i));

			if (point2 != null) {
				eNodeDataPointsDatabase.addMapping_loading(point1, point2);
			} else {
				errorMessages.add(new ENodeErrorMessage(MessageFormat.format(bundle.getString(
						"CAN NOT FIND DATA POINT WITH ID {0}"),
						mappedWithIDs.get(i))));
			}
		}

		return errorMessages;
	}

	private ArrayList<ENodeErrorMessage> finaliseLoadingForOpenConfig(
			final ENodeModuleConfigurer eNodeModuleConfigurer) {
		ArrayList<ENodeErrorMessage> errorMessages = new ArrayList<>();

		// Add all data points
		Map<AENodeDataPoint, Integer> delayedLoadPointAndObjectNumbers = eNodeModuleConfigurer.getDelayedLoadPointAndObjectNumbers();
		for (Map.Entry<AENodeDataPoint, Integer> pointWithObjectNumber : delayedLoadPointAndObjectNumbers.entrySet()) {
			AENodeDataPoint dataPoint = pointWithObjectNumber.getKey();
			Integer objectNumber = pointWithObjectNumber.getValue();

			try {
				eNodeDataPointsDatabase.addDataPoint(dataPoint, objectNumber);
			} catch (Throwable thrown) {
				String message;
				if (objectNumber == null) {
					message = MessageFormat.format(bundle.getString(
							"FAILED TO ADD DATA POINT {0}"), dataPoint);
				} else {
					message = MessageFormat.format(bundle.getString(
							"FAILED TO ADD DATA POINT {0} WITH OBJECT NUMBER {1}"),
							dataPoint, objectNumber);
				}
				errorMessages.add(new ENodeErrorMessage(dataPoint.getOwnerModule()
						.getTreeNode().getTreeLocationStringFull() + message, thrown));
			}
		}

		// Add mapped data point references; the last mapping is added once
		// more with the final flag set
		ArrayList<ENodeDataPointReference> mappedReferences = eNodeModuleConfigurer
				.getMappedReferences();
		ArrayList<String> mappedWithIDs = eNodeModuleConfigurer.getMappedWithIDs();
		for (int i = 0; i < mappedReferences.size(); i++) {
			ENodeDataPointReference point1 = mappedReferences.get(i);
			ENodeDataPoint point2 = eNodeDataPointsDatabase.getDataPointById(mappedWithIDs.get(i));
			if (point2 != null) {
				eNodeDataPointsDatabase.addMapping_loadingForOpenConfig(point1,
						point2, false);
				// The last mapping is added a second time with the flag set to true, after its
				// normal add; an unresolved last ID skips this final call.
				if (i == mappedReferences.size() - 1) {
					eNodeDataPointsDatabase.addMapping_loadingForOpenConfig(point1, point2, true);
				}
			} else {
				errorMessages.add(new ENodeErrorMessage(MessageFormat.format(bundle.getString(
						"CAN NOT FIND DATA POINT WITH ID {0}"),
						mappedWithIDs.get(i))));
			}
		}
		return errorMessages;

	}

	/**
	 * Saves the given data point to an element
	 *
	 * @param dataPoint data point to save
	 * @param document  XML Document to save to
	 * @param element   Element to save to
	 * @return XML Element the data point was saved to
	 */
	private Element saveDataPoint(final AENodeDataPoint dataPoint, final Document document,
			final Element element) {
		// The type attribute records whether the point is real or a reference so loading can tell
		// them apart.
		element.setAttribute("type", dataPoint.isRealPoint() ? "REAL" : "REFERENCE");

		final Element eDataPointContainer = (Element) element.appendChild(document.createElement("ENodeDataPoint"));

		dataPoint.getSaveData(document, eDataPointContainer);

		return element;
	}


    
    //<editor-fold defaultstate="collapsed" desc="Methods">
    private AENodeDataPoint loadDataPointNoMapping(Element element, IENodeModule ownerModule, ENodeModuleConfigurer eNodeModuleConfigurer) {
        boolean isLoadingProject = eNodeModuleConfigurer.getIsLoadingProject();
        AENodeDataPoint dataPoint;
        String pointID = null;
        String mappedWithID = null;
        if (element.getAttribute("type").equals("REAL")) {
            dataPoint = ENodeDataPoint.loadSaveData((Element) XMLHelper.getChildByTagName(element, "ENodeDataPoint"), ownerModule);
            pointID = ENodeDataPoint.loadIDString((Element) XMLHelper.getChildByTagName(element, "ENodeDataPoint"));
        } else if (element.getAttribute("type").equals("REFERENCE")) {
            dataPoint = ENodeDataPointReference.loadSaveData((Element) XMLHelper.getChildByTagName(element, "ENodeDataPoint"), ownerModule, isLoadingProject);
            mappedWithID = ENodeDataPointReference.loadMappedID((Element) XMLHelper.getChildByTagName(element, "ENodeDataPoint"));
        } else {
            throw new RuntimeException("Invalid save file for data point - neither REAL nor REFERENCE.");
        }
        // During a project load, points go straight into the database under their saved ID;
        // otherwise they are queued on the configurer and numbered later.
        if (isLoadingProject) {
            eNodeDataPointsDatabase.addDataPoint_loading(dataPoint, pointID);
            if (dataPoint.isReference() && mappedWithID != null) {
                eNodeModuleConfigurer.addMappingEntry(dataPoint.asReference(), mappedWithID);
            }
            return dataPoint;
        } else {
            // Outside project loading, the old point ID is only used for its object number;
            // REFERENCE points have no point ID, so they always get null here.
            Integer previousObjectNumber = pointID == null ? null : Integer.valueOf(new ENodeDataPointIdentifier(pointID).getObjectNumber());
            // Object numbers of 100 and above are not carried over and are passed on as null
            // instead.
            if (previousObjectNumber != null && previousObjectNumber.intValue() >= 100) {
                previousObjectNumber = null;
            }
            eNodeModuleConfigurer.addDelayedLoadPointObjectNumber(dataPoint, previousObjectNumber);
            if (dataPoint.isReference() && mappedWithID != null) {
                eNodeModuleConfigurer.addMappingEntry(dataPoint.asReference(), mappedWithID);
            }
            return dataPoint;
        }
    }
    
    /**
     * Builds one TreeNode element for the given node and recurses into group and root children;
     * the expanded flag is read from the live jTree, so the node must belong to that tree.
     */
    private Element saveTreeNode(ENodeTreeNode treeNode, Document document, ENodeModuleConfigurer eNodeModuleConfigurer) {
        Element element = document.createElement("TreeNode");
        element.setAttribute("customName", treeNode.getCustomName());
        element.setAttribute("expanded", String.valueOf(jTree.isExpanded(new TreePath(treeNode.getPath()))));
        element.setAttribute("type", treeNode.getENodeTreeNodeType().name());
        
        switch (treeNode.getENodeTreeNodeType()) {
            case TREENODE_DEVICE:
            case TREENODE_ADH_APPLICATION: {
                IENodeModule module = treeNode.getENodeModule();
                if (IS_SAVING) {
                    try {
                        module.saveModuleSetting();
                    } catch (Throwable t) {
                        saveTreeNodeThrowable = t;
                        break;
                    }
                }
                XMLHelper.addTextElement(document, element, "moduleID", module.getENodeModuleInformation().getModuleID().getSaveID());
                XMLHelper.addTextElement(document, element, "version", ""+module.getENodeModuleInformation().getModuleVersion());

                if (treeNode.getENodeTreeNodeType() == ENodeTreeNodeType.TREENODE_DEVICE) {
                    Element elementADHGroup = document.createElement("ADHGroup");
                    elementADHGroup.appendChild(document.createTextNode(eNodeADHGroupManager.getADHGroup(treeNode.getENodeModule()).getName()));
                    element.appendChild(elementADHGroup);
                }
                Element elementModuleSettings = (Element) element.appendChild(document.createElement("ModuleSettings"));
                eNodeModuleSettingsManager.saveToXMLElement(document, elementModuleSettings, module, eNodeModuleConfigurer);

                Element elementConfiguration = document.createElement("configuration");
                Element configuration = module.saveToXMLElement(document, eNodeModuleConfigurer);

                if (configuration != null)  {
                    elementConfiguration.appendChild(configuration);}
                element.appendChild(elementConfiguration);

                break;
            }
            // No break here: after the group's UserInformation element is appended, control falls
            // through to the TREENODE_ROOT case so the group's children are saved as well.
            case TREENODE_GROUP: {
                element.appendChild(eNodeTreeGroupManager.saveTreeNode(
                        document, document.createElement("UserInformation"), treeNode, eNodeModuleConfigurer));
            }
            case TREENODE_ROOT: {
                Enumeration children = treeNode.children();
                while (children.hasMoreElements()) {
                    ENodeTreeNode child = (ENodeTreeNode) children.nextElement();
                    element.appendChild(saveTreeNode(child, document, eNodeModuleConfigurer));
                }
                break;
            }
            case TREENODE_COMMUNICATION_PORT: {
                String portID = getPortSaveID(treeNode.getENodeCommunicationPort().getClass());
                XMLHelper.addTextElement(document, element, "portID", portID);

                Element ePortSave = treeNode.getENodeCommunicationPort().saveToXMLElement(document, document.createElement("PortSave"), eNodeModuleConfigurer);
                element.appendChild(ePortSave);

                element.appendChild(eNodeModuleConfigurer.saveChildren(treeNode, document, document.createElement("Children")));

                break;
            }
            default: {
                generateErrorMessageAndLog("Don't know how to save tree node " + treeNode.toString(), Level.WARNING, new Exception());
                break;
            }
        }
        return element;
    }

    /**
     * Returns false as soon as the first character of any "ID" text under a device node differs
     * from that node's "deviceID" text. A device node without a deviceID element, or an empty ID
     * text, throws here instead.
     */
    public boolean checkEDPDeviceID(Document fileDocument) {
        NodeList nodesTreeNode = fileDocument.getElementsByTagName("TreeNode");
        for(int i = 0; i < nodesTreeNode.getLength(); i++) {
            String TreeNodeType = nodesTreeNode.item(i).getAttributes().getNamedItem("type").getNodeValue();
            if (TreeNodeType.equals("TREENODE_DEVICE")){
                Element TreeNodeElement = (Element) nodesTreeNode.item(i);
                NodeList NodeListID = TreeNodeElement.getElementsByTagName("ID");
                String projectDeviceID = TreeNodeElement.getElementsByTagName("deviceID").item(0).getTextContent();
                for (int c = 0; c < NodeListID.getLength(); c++) {
                    String nodeDeviceID = String.valueOf(NodeListID.item(c).getTextContent().charAt(0));
                    if (!projectDeviceID.equals(nodeDeviceID)) {
                        return false;
                    }

                }

            }

        }
            return true;
    }

    /**
     * Loads into a separate dummy ENodeMain so the open project stays untouched unless loading
     * completes or the user chooses to continue after errors.
     */
    public boolean doLoadProject(final File file){
        reSaveProject = false;

        eNodeComputerUserSettings.addRecentFile(file);

        LOGGER.info(MessageFormat.format(bundle.getString("STARTING TO LOAD PROJECT: {0}"), file.getAbsolutePath()));
        final ArrayList<String> errorMessages = new ArrayList<>();
        // Thrown only to make get() fail when errors were collected; it is compared by identity
        // below to tell it apart from a real fatal exception.
        final RuntimeException dummyException = new RuntimeException("Dummy Exception");

        final ENodeMain dummyENodeMain = new ENodeMain(this);
        final ENodeModuleConfigurer eNodeModuleConfigurer = getNewENodeModuleConfigurer(dummyENodeMain, true);

        final ENodeProgressMonitor eNodeProgressMonitor = new ENodeProgressMonitor(mainScreen,
                bundle.getString("LOADING PROJECT"), bundle.getString("LOADING PROJECT"), " ");

        SwingWorker<Void, String> projectLoader = new SwingWorker<Void, String>() {
            @Override
            protected Void doInBackground() throws Exception {
                publish(bundle.getString("progressReadingFile"));

                // For a ".EDP.ZIP" file the last four characters (".ZIP") are cut off, so
                // "a.edp.zip" is unpacked next to it as "a.edp" and that file is read.
                Document document;
                if (file.getName().toUpperCase().endsWith("." + "EDP".toUpperCase() + "." + "ZIP")) {
                    final String newFileStr = file.getPath().substring(0, file.getPath().length() - 4);
                    ENodeZip.unzip(file.getPath(), newFileStr, null);
                    final File xmlFile = new File(newFileStr);
                    document = XMLHelper.readFile(xmlFile);
                } else {
                    document = XMLHelper.readFile(file);
                }

                Element rootElement = document.getDocumentElement();

                publish(bundle.getString("progressSettings"));
                try {
                    dummyENodeMain.eNodeProjectSettings.loadFromXMLElement(
                            (Element) XMLHelper.getChildByTagName(rootElement, "ProjectSettings"));
                    // A failure here is collected rather than thrown, so loading continues with
                    // the remaining sections and is reported at the end.
                    dummyENodeMain.eNodeProjectSettings.setUserLoggedIn(eNodeUserManager.getUserLoggedIn().getUsername());
                } catch (Throwable thrown) {
                    errorMessages.add(bundle.getString("FAILED TO LOAD PROJECT SETTINGS"));
                }

                final boolean passDeviceID = checkEDPDeviceID(
                    document);

                // A device ID mismatch does not stop the load; it only adds an error so the user
                // is later asked whether to continue.
                if (!passDeviceID) {
                    errorMessages.add(bundle.getString("DEVICE ID NOT ALLOW"));
                }

                try {
                    dummyENodeMain.eNodeTreeGroupManager.loadStyleSheets(XMLHelper.getChildElementByTagName(rootElement, "TreeGroupStyleSheets"), eNodeModuleConfigurer);
                } catch (Throwable thrown) {
                    // Style sheet failures are only logged and do not count as load errors.
                    generateErrorMessageAndLog(bundle.getString("FAILED TO LOAD STYLE SHEETS"), Level.WARNING, thrown);
                }

                try {
                    Element elementADHGroups = (Element) XMLHelper.getChildByTagName(rootElement, "ADHGroups");
                    dummyENodeMain.eNodeADHGroupManager.loadSaveData(elementADHGroups);
                } catch (Throwable thrown) {
                    errorMessages.add(bundle.getString("FAILED TO LOAD ADH GROUP SETTINGS"));
                }

                publish(bundle.getString("progressProjectTree"));
                try {
                    Element elementProjectTree = (Element) XMLHelper.getChildByTagName(rootElement, "ProjectTree");
                    dummyENodeMain.loadProjectTreeElementInto(
                            XMLHelper.getFirstElementChild(elementProjectTree)
                            , null, eNodeModuleConfigurer);
                    eNodeModuleConfigurer.expandJTree(dummyENodeMain.jTree);
                } catch (Throwable thrown) {
                    eNodeModuleConfigurer.addErrorMessage(bundle.getString("FAILED TO PROJECT TREE"), thrown);
                }
                if(!eNodeModuleConfigurer.getUnknownModuleIDs().isEmpty()){
                    String errorMessageUnknownModuleIDs = bundle.getString("errmsgLoadFailUnknownModuleIDs") + "\n" +
                        eNodeModuleConfigurer.getUnknownModuleIDs().toString();
                    errorMessages.add(errorMessageUnknownModuleIDs);}

                publish(bundle.getString("progressFinalising"));
                for (ENodeErrorMessage errorMessage : dummyENodeMain.finaliseLoadingForOpenConfig(eNodeModuleConfigurer)) {
                    errorMessages.add(errorMessage.toString());
                }

                // Any collected error turns into an ExecutionException at get(), which leads to
                // the error report and the continue prompt.
                if (errorMessages.size() > 0 || eNodeModuleConfigurer.hasErrors()) {
                    throw dummyException;
                }

                return null;
            }

            @Override
            protected void process(List<String> list) {
                // Only the latest published step is shown; earlier notes in the same batch are
                // skipped.
                eNodeProgressMonitor.setNote(list.get(list.size() - 1));
            }

            @Override
            protected void done() {
                eNodeProgressMonitor.dispose();
            }
        };

        eNodeProgressMonitor.setAllowCancel(true);
        eNodeProgressMonitor.setSwingWorker(projectLoader, false);
        eNodeProgressMonitor.setVisibleAndExecute();

        boolean completeLoadingProcess = false;
        try {
            // Blocks until the worker ends. Cancelling or interrupting leaves
            // completeLoadingProcess false, so the current project is kept.
            projectLoader.get();
            completeLoadingProcess = true;
        } catch (InterruptedException | CancellationException ex) {
            System.out.println("ex = " + ex);
            projectLoader.cancel(true);
        } catch (ExecutionException ex) {
            System.out.println("ex = " + ex.getCause());
            Throwable fatalThrown = ex.getCause();

            eNodeProgressMonitor.setNote(bundle.getString("error"));
            LOGGER.finer(bundle.getString("--- START OF LOG - LOAD PROJECT FAIL ---"));
            String message = bundle.getString("FAILED TO LOAD PROJECT. VIEW LOG .TXT FOR DETAILS.");
            // When the failure is the marker exception, its own text is left out of the message
            // and the log.
            if (fatalThrown != dummyException) {
                message += "\n" + fatalThrown.toString();
            }
            if (eNodeModuleConfigurer != null) {
                errorMessages.addAll(eNodeModuleConfigurer.getErrorMessageStrings());
            }
            if (!errorMessages.isEmpty()) {
                message += "\n\n";
                message += bundle.getString("ERRORS:");
                message += "\n" + ENodeHelper.listToLines(errorMessages, 30);
            }
            generateErrorMessageAndLog(message, Level.SEVERE);
            if (eNodeModuleConfigurer != null)
                for (ENodeErrorMessage eNodeErrorMessage : eNodeModuleConfigurer.getENodeErrorMessages()) {
                    Throwable thrownItem = eNodeErrorMessage.getThrown();
                    if (thrownItem != null) {
                        LOGGER.log(Level.FINER, eNodeErrorMessage.toString(), thrownItem);
                    }
                }
            if (fatalThrown != dummyException) {
                LOGGER.log(Level.FINER, "FATAL ERROR: " + fatalThrown.toString(), fatalThrown);
            }
            LOGGER.finer(bundle.getString("--- END OF LOG - LOAD PROJECT FAIL ---"));

            String loadAnywayMessage = bundle.getString("errorsLoadingProjectContinueAnywayQ");
            String loadAnywayTitle = bundle.getString("error");
            int response = JOptionPane.showConfirmDialog(mainScreen, loadAnywayMessage, loadAnywayTitle,
                    JOptionPane.YES_NO_OPTION);
            // Choosing Yes keeps the partly loaded dummy state, with whatever errors it had.
            if (response == JOptionPane.YES_OPTION) {
                completeLoadingProcess = true;
            }
        }
        if (completeLoadingProcess) {
            // The active file is set to the unpacked .EDP, not the archive, so later saves write
            // the plain file.
            if (file.getName().toUpperCase().endsWith(
                    "." + "EDP".toUpperCase() + "." + "ZIP")) {

                final String newFileStr = file.getPath().substring(0, file.getPath().length() - 4);
                final File xmlFile = new File(newFileStr);

                rentaNixSettings.setActiveProjectFile(xmlFile);
            } else {
                rentaNixSettings.setActiveProjectFile(file);
            }
            // Adopted after the active file is set, so the user's last project is the loaded one.
            loadSuccess_copyFromDummy(dummyENodeMain);
            fullRefresh();

            LOGGER.info(MessageFormat.format(bundle.getString("LOADED PROJECT SUCCESSFULLY: {0}"), rentaNixSettings.getActiveProjectFile().getAbsolutePath()));

            boolean doReSave = false;

            // The flag is static and is cleared once the notice has been shown, so it is not
            // repeated on the next load.
            if(serialBaudRateDefaultFlag){
                JOptionPane.showMessageDialog(mainScreen,"The baud rate setting in this .EDP is not supported anymore, will configure it to 9600 automatically.");
                serialBaudRateDefaultFlag = false;
            }

            if (dummyENodeMain.reSaveProject){
                String title = bundle.getString("ENodeMain.reSavePorject.title");

                String messageTip = bundle.getString("ENodeMain.reSavePorject.message.tip") +"\n";
                String messageWork = bundle.getString("ENodeMain.reSavePorject.message.work") +"\n";
                doReSave = (JOptionPane.OK_OPTION == JOptionPane.showConfirmDialog(
                        mainScreen,
                        messageTip + messageWork,
                        title,
                        JOptionPane.OK_CANCEL_OPTION));
            }

            // After a successful re-save the project is loaded again from its save file, which
            // goes through this method once more.
            if (doReSave) {
                boolean res = saveProject();
                if (res){
                    doLoadProject(dummyENodeMain.getEDPInformation().getProjectSaveFile());}
                }
            }
            return completeLoadingProcess;
        }


    /**
     * Moves the loaded state from the dummy into this instance. Listeners are removed from the
     * dummy's tree first, then the tree and managers are taken over, and the project name listener
     * is attached so the root's name keeps following the project name.
     */
    private void loadSuccess_copyFromDummy(ENodeMain dummyENodeMain) {
        dummyENodeMain.removeListenersFromDescendants((ENodeTreeNode) dummyENodeMain.jTree.getModel().getRoot());

        // A fresh copy/paste reference is created so nothing copied from the previous project
        // carries over.
        eNodeCopyPasteReference = new ENodeCopyPasteReference();

        setProjectTree(dummyENodeMain.jTree);
        eNodeProjectSettings = dummyENodeMain.eNodeProjectSettings;
        eNodeProjectSettings.addPropertyChangeListener(projectPropertyChangeListener);
        eNodeDataPointsDatabase = dummyENodeMain.eNodeDataPointsDatabase;
        eNodeADHGroupManager= dummyENodeMain.eNodeADHGroupManager;
        eNodeModuleSettingsManager = dummyENodeMain.eNodeModuleSettingsManager;
        eNodeTreeGroupManager = dummyENodeMain.eNodeTreeGroupManager;

        eNodeModuleLoadingManager = dummyENodeMain.eNodeModuleLoadingManager;
        eNodeModuleLoadingManager.setENodeProjectSettings(eNodeProjectSettings);
        eNodeUserManager.getUserLoggedIn().setLastProject(rentaNixSettings.getActiveProjectFilename());

        // The newly adopted project starts out as unchanged.
        setHasUnsavedChanges(false);
    }



    /**
     * The canonical class name of the port is what is stored as its portID in the save file.
     */
    private String getPortSaveID(Class portClass) {
        return portClass.getCanonicalName();
    }

    /**
     * Rebuilds the tree, module panel and menu, then revalidates and repaints, after the whole
     * project state has been replaced.
     */
    private void fullRefresh() {
        reloadTree();
        setModulePanel();
        rebuildMenu();
        this.mainScreen.revalidate();
        this.mainScreen.repaint();
    }
    //</editor-fold>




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
                        reSaveProject=true;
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
                    // UserInformation are read separately. The port classes are passed on, so
                    // ports nested directly under a group or root resolve against the same set.
                    if (childElement.getTagName().equals("TreeNode")) {
                        // A child that cannot be loaded returns null; the result is not needed here.
                        loadProjectTreeElementInto(childElement, treeNode, eNodeModuleConfigurer, possiblePortClasses);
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
                // groups rename - only if it has a length greater or equal to 1
                if (treeNode.getENodeTreeNodeType().equals(ENodeTreeNodeType.TREENODE_GROUP)) {
                    if (newName.length() == 0) {
                        generateErrorMessage(bundle.getString("nameTooShort"));
                    }
                    else {
                        treeNode.setCustomName(newName);
                        reloadTree();
                        LOGGER.info(MessageFormat.format(bundle.getString("RENAMED {0} FROM {1} TO {2}"), treeNode.toString(), previousName, treeNode.getText()));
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
    public boolean requestNewProject() {
        // A new project starts only after a successful save, or when there was nothing to save or
        // the user declined; cancel and save errors keep the current project, and false is returned.
        switch (askAndDoSaveIfUnsavedChanges()) {
            case SAVE_SUCCESS:
            case SAVE_REJECTED:
                doNewProject();
                return true;
            default:
                return false;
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
     * Adds a module to the project under the given parent. A module the user asked for is first
     * checked with canAddModuleToProject and then set up as a new module; a loaded or cloned module
     * has been set up by initialiseModule. The module is registered with the module settings and
     * ADH group managers, gets its restrictions and the event listeners, and its device ancestor is
     * told about it. Failing during a load surfaces as a RuntimeException.
     *
     * @param parentTreeNode the parent tree node, null for the project root
     * @param module the module to add
     * @param adhGroup the ADH group of a device, null for the default group
     * @param isLoadingProject true while a whole project is loaded
     * @param userRequested true when the user asked for the module
     * @param ipAddress the address to put in a new device's FTP channel, or null
     * @return true if the module was added
     */
    private boolean addModuleToProject(final ENodeTreeNode parentTreeNode, final IENodeModule module, final ENodeADHGroup adhGroup, final boolean isLoadingProject, final boolean userRequested, final String ipAddress) {
        final ENodeTreeNode parent = parentTreeNode == null ? rootTreeNode : parentTreeNode;
        if (userRequested) {
            final AddModuleInfo addModuleInfo = canAddModuleToProject(parent, module, isLoadingProject, userRequested);
            if (!addModuleInfo.canAddModule) {
                generateErrorMessage(addModuleInfo.ErrorMessage);
                return false;
            }
            module.initialise(null, null);
        }
        parent.add(module.getTreeNode());
        eNodeModuleSettingsManager.addModule(module);
        if (module instanceof IENodeDeviceModule) {
            eNodeADHGroupManager.setADHGroup(module, adhGroup);
        }
        module.setModuleRestrictions(eNodeUserManager.getModuleRestrictions(module));
        addListenersToDescendants(module.getTreeNode());
        final IENodeDeviceModule deviceAncestor = ENodeHelper.getDeviceAncestor(parent);
        if (deviceAncestor != null) {
            deviceAncestor.informModuleAddedOrRemoved(module, parent, true);
        }
        if (ipAddress != null) {
            eNodeModuleSettingsManager.getDeviceSettings(module).setFtpEthernetChannel(new ENodeDeviceSettings.FtpEthernetChannel(ipAddress));
        }
        if (userRequested) {
            autoName(module.getTreeNode(), null);
            reloadTree();
            jTree.setSelectionPath(new TreePath(module.getTreeNode().getPath()));
            setHasUnsavedChanges(true);
        }
        return true;
    }

    /**
     * Sets a loaded module up from its saved module settings and configuration. Throws a
     * RuntimeException when this module cannot load them, so the next candidate can be tried.
     *
     * @param parentTreeNode the parent the module will be added under
     * @param module the uninitialised module
     * @param adhGroup the ADH group of a device, or null
     * @param isLoadingProject true while a whole project is loaded
     * @param moduleConfiguration the saved configuration, null when the module saved none
     * @param moduleSettings the saved ModuleSettings element
     * @param eNodeModuleConfigurer the configurer the module loads its children and points through
     */
    private void initialiseModule(final ENodeTreeNode parentTreeNode, final IENodeModule module, final ENodeADHGroup adhGroup, final boolean isLoadingProject, final Element moduleConfiguration, final Element moduleSettings, final ENodeModuleConfigurer eNodeModuleConfigurer) {
        if (moduleSettings != null) {
            eNodeModuleSettingsManager.loadFromXMLElement(moduleSettings, module);
        }
        try {
            module.initialise(moduleConfiguration, eNodeModuleConfigurer);
        } catch (final RuntimeException | LinkageError thrown) {
            // The failed candidate keeps no settings (nor device ID); a module built against
            // another version of the module interface fails with a LinkageError
            eNodeModuleSettingsManager.removeModule(module, parentTreeNode);
            throw thrown instanceof RuntimeException ? (RuntimeException) thrown : new IllegalStateException(thrown);
        }
    }

    /**
     * Checks whether a module may be added under the given parent: a device under the root or a
     * group; an application under a communication port or a device that accepts it and that has
     * room for another child.
     *
     * @param parentTreeNode the parent to add under
     * @param module the module to add
     * @param isLoadingProject true while a whole project is loaded
     * @param userRequested true when the user asked for the module
     * @return whether the module can be added, and the reason when it cannot
     */
    private AddModuleInfo canAddModuleToProject(final ENodeTreeNode parentTreeNode, final IENodeModule module, final boolean isLoadingProject, final boolean userRequested) {
        final AddModuleInfo addModuleInfo = new AddModuleInfo();
        final ENodeTreeNodeType parentType = parentTreeNode.getENodeTreeNodeType();
        if (module instanceof IENodeDeviceModule) {
            addModuleInfo.canAddModule = parentType == ENodeTreeNodeType.TREENODE_ROOT || parentType == ENodeTreeNodeType.TREENODE_GROUP;
        } else {
            addModuleInfo.canAddModule = parentType == ENodeTreeNodeType.TREENODE_COMMUNICATION_PORT || parentType == ENodeTreeNodeType.TREENODE_DEVICE;
        }
        if (!addModuleInfo.canAddModule) {
            addModuleInfo.ErrorMessage = bundle.getString("errmsgPasteIncompatibleTypes");
        } else if (!(module instanceof IENodeDeviceModule) && !canModuleBeConsidered(parentTreeNode, module)) {
            addModuleInfo.canAddModule = false;
            addModuleInfo.ErrorMessage = bundle.getString("errmsgCopyTo") + (parentTreeNode.getBaseName().contains("COM") ? " serial" : " ethernet");
        } else {
            try {
                parentTreeNode.CheckifcanaddChild();
            } catch (final Exception ex) {
                addModuleInfo.canAddModule = false;
                addModuleInfo.ErrorMessage = ex.getMessage();
            }
        }
        return addModuleInfo;
    }

    /**
     * Builds the reason shown to the user when a module cannot be added under the given parent.
     *
     * @param parentTreeNode the parent to add under
     * @param module the module to add
     * @param userRequested true when the user asked for the module
     * @return the result of the checks of canAddModuleToProject, never allowing the add
     */
    private AddModuleInfo messageCanAddModuleToProject(final ENodeTreeNode parentTreeNode, final IENodeModule module, final boolean userRequested) {
        final AddModuleInfo addModuleInfo = canAddModuleToProject(parentTreeNode, module, false, userRequested);
        addModuleInfo.canAddModule = false;
        return addModuleInfo;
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
     * Tells whether an application may be offered under the target node. A serial (COM) port
     * takes only the protocols that run on serial lines (Modbus, DNP3, IEC 60870-5-101); other
     * ports take every protocol but IEC 60870-5-101, and a device takes every application.
     *
     * @param targetTreeNode the communication port or device the application would go under
     * @param module an instance of the application module
     * @return true if the application may be added there
     */
    private boolean canModuleBeConsidered(final ENodeTreeNode targetTreeNode, final IENodeModule module) {
        final ModuleBitEnum protocol = module.getENodeModuleInformation().moduleBitOffset;
        if (targetTreeNode.getENodeTreeNodeType() == ENodeTreeNodeType.TREENODE_COMMUNICATION_PORT) {
            final boolean isSerialProtocol = protocol == ModuleBitEnum.MODBUS_C || protocol == ModuleBitEnum.MODBUS_S
                    || protocol == ModuleBitEnum.DNP3_C || protocol == ModuleBitEnum.DNP3_S
                    || protocol == ModuleBitEnum.IEC101_C || protocol == ModuleBitEnum.IEC101_S;
            if (targetTreeNode.getBaseName().contains("COM")) {
                return isSerialProtocol;
            }
            return protocol != ModuleBitEnum.IEC101_C && protocol != ModuleBitEnum.IEC101_S;
        }
        return targetTreeNode.getENodeTreeNodeType() == ENodeTreeNodeType.TREENODE_DEVICE;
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

    /**
     * Gives the node the smallest custom name "(n)" that no sibling with the same base name uses.
     *
     * @param treeNode the node to name
     * @param customName the name to give instead, or null to choose one
     */
    private void autoName(ENodeTreeNode treeNode, String customName) {
        ArrayList<String> usedNames = new ArrayList<>();
        if (treeNode.getParent() != null) {
            for (ENodeTreeNode sibling : treeNode.getParent().childrenList()) {
                if (sibling != treeNode && sibling.getBaseName().equals(treeNode.getBaseName())) {
                    usedNames.add(sibling.getCustomName());
                }
            }
        }
        int number = 1;
        while (usedNames.contains("(" + number + ")")) {
            number++;
        }
        treeNode.setCustomName(customName != null ? customName : "(" + number + ")");
    }
	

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
            setHasUnsavedChanges(true);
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
            setHasUnsavedChanges(true);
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
            setHasUnsavedChanges(true);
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
            if (reporter.points.size() == 0){
             generateErrorMessage("Generate Report Failed: No Data Point to Generate.");
             return;}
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


    /**
     * Copies a treenode.
     *
     * @param treeNode the treenode to be copied.
     */
    private void copyTreeNode(ENodeTreeNode treeNode) {
        eNodeCopyPasteReference.setup(treeNode, ENodeCopyPasteReference.MODE_COPY);
    }

    /**
     * Cuts a tree node.
     *
     * @param treeNode the treenode to be cut.
     */
    private void cutTreeNode(ENodeTreeNode treeNode) {
        eNodeCopyPasteReference.setup(treeNode, ENodeCopyPasteReference.MODE_CUT);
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

        if (treeNode == null) {
            return;
        }

//(1) Set the command port attribute before paste or copy
        // Only an application moved from one port to another has a command port; groups, devices
        // and pastes onto the root or a device skip this step.
        if (treeNodeCut != null && treeNodeCut.isModule() && treeNodeCut.getParent().getENodeCommunicationPort() != null
                && treeNode.getENodeCommunicationPort() != null) {
        String treeNodeCutCommunicationPort = treeNodeCut.getParent().getENodeCommunicationPort().getName().substring(0, 3);
        String treeNodeCommunicationPort = treeNode.getENodeCommunicationPort().getName().substring(0, 3);

        boolean sameCommunicationPort = treeNodeCutCommunicationPort.equals(treeNodeCommunicationPort);

        // The command port is derived from the copied module's base name and is written onto that
        // module before any viability check runs. It stays set even if the paste is later refused.
        int commandCheck = getModulePortEnumFromString(treeNodeCut.getBaseName(), sameCommunicationPort).toBinary();
        treeNodeCut.getENodeModule().getENodeModuleInformation().setCommandPort(commandCheck);
        }

        // (2) Module number check and paste viability check
        try {
            checkModuleNumber(treeNode);

            if (isPasteViable(treeNode)) {
                // ATOP and QA users may paste servers across devices
                disableCut = !(userPermissionATOP || eNodeUserManager.getUserLoggedIn().getUsername().equals("QA_admin"));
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
                    // disableCut is set for the pasting user, and the source and target have different device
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
                // The project is reloaded from its save file, so the in-memory tree is rebuilt
                // from what was just written; a failed save keeps the pasted tree in memory.
                if (saveProject()) {
                    doLoadProject(getEDPInformation().getProjectSaveFile());
                }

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

                    // On X11 the popup trigger is the press, not the release, so the right
                    // button release opens the menu there too.
                    if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e)) {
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
     * @param supportProtocol bit mask of supported protocols
     * @param workingModule the module whose tree location is checked
     * @param errMsg unused
     * @return true if every used protocol is supported
     */
    public boolean checkSupportProtocol(long supportProtocol, IENodeModule workingModule, String errMsg) {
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
        if ((~supportProtocol & check) != 0) {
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
