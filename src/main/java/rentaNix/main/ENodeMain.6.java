package rentaNix.main;
import rentaNix.GUI.ENodeGUIFrame;
import rentaNix.GUI.ENodeProgressMonitor;
import rentaNix.configuration.ENodeModuleConfigurer;
import rentaNix.datapoints.ENodeDataPointIdentifier;
import rentaNix.treegroup.ENodeTreeGroupManager;
import rentaNix.user.ENodeUserManager;
import enode.common.datapoint.AENodeDataPoint;
import enode.common.datapoint.ENodeDataPoint;
import enode.common.datapoint.ENodeDataPointReference;
import enode.common.error.ENodeErrorMessage;
import enode.common.generic.ENodeHelper;
import enode.common.generic.XMLHelper;
import enode.common.interfac.IENodeModule;
import enode.common.treenode.ENodeTreeNode;
import enode.common.treenode.ENodeTreeNodeType;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingWorker;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ENodeMain {
    public static final Logger LOGGER = ENodeLogger.getLogger();


    private ResourceBundle bundle;

    
    //<editor-fold defaultstate="collapsed" desc="Working Objects">
    private ENodeGUIFrame mainScreen;
    private JTree jTree;
    //</editor-fold>

    
    //<editor-fold defaultstate="collapsed" desc="Managers">
    public ENodeModuleLoadingManager eNodeModuleLoadingManager;
    public RentaNixSettings rentaNixSettings;
    public ENodeUserManager eNodeUserManager;
    private ENodeComputerUserSettings eNodeComputerUserSettings;
    private ENodeDataPointsDatabase eNodeDataPointsDatabase;
    private ENodeCopyPasteReference eNodeCopyPasteReference;
    private ENodeProjectSettings eNodeProjectSettings;
    private ENodeADHGroupManager eNodeADHGroupManager;
    private ENodeModuleSettingsManager eNodeModuleSettingsManager;
    private ENodeTreeGroupManager eNodeTreeGroupManager;
    //</editor-fold>

    // While set, module settings are written out when tree nodes are saved
    private boolean IS_SAVING = false;
    boolean reSavePorject = false;
    // Set when a loaded project had an unsupported baud rate that was reset to the default
    private static boolean serialBaudRateDefaultFlag;

    // Keeps the root tree node's name in step with the project name
    private final PropertyChangeListener projectPropertyChangeListener = pce -> {
        switch (pce.getPropertyName()) {
            case "name":
                rootTreeNode.setCustomName(eNodeProjectSettings.getName());
                reloadTreeNoRefresh();
                break;
            default:
                break;
        }
    };

    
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
    
    private Throwable saveTreeNodeThrowable;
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
                String portID = getPortSaveID(((Object) treeNode.getENodeCommunicationPort()).getClass());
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
        reSavePorject = false;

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
            loadSuccess_copyFromDummy(dummyENodeMain);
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
            fullRefresh();

            LOGGER.info(MessageFormat.format(bundle.getString("LOADED PROJECT SUCCESSFULLY: {0}"), rentaNixSettings.getActiveProjectFile().getAbsolutePath()));

            boolean doReSave = false;

            // The flag is static and is cleared once the notice has been shown, so it is not
            // repeated on the next load.
            if(serialBaudRateDefaultFlag){
                JOptionPane.showMessageDialog(mainScreen,"The baud rate setting in this .EDP is not supported anymore, will configure it to 9600 automatically.");
                serialBaudRateDefaultFlag = false;
            }

            if (dummyENodeMain.reSavePorject){
                String title = bundle.getString("ENodeMain.reSavePorject.title");

                String messageTip = bundle.getString("ENodeMain.reSavePorject.message.tip") +"\n";
                String messageWork = bundle.getString("ENodeMain.reSavePorject.message.work") +"\n";
                doReSave = (0 == JOptionPane.showConfirmDialog(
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


}
