package rentaNix.main;
import rentaNix.GUI.ENodeGUIAddVersion;
import rentaNix.GUI.ENodeGUIFileTransferDialog;
import rentaNix.GUI.ENodeGUIFrame;
import rentaNix.configuration.ENodeConfigurationGenerator;
import rentaNix.user.ENodeUserManager;

import enode.common.comport.ENodeBACNetCSV;
import enode.common.error.ENodeErrorMessage;
import enode.common.error.ENodeErrorMessageType;
import enode.common.error.ENodeRuntimeException;
import enode.common.generic.ENode;
import enode.common.generic.ENodeHelper;
import enode.common.interfac.ENodeDeviceSettings;
import enode.common.interfac.ENodeModuleID;
import enode.common.interfac.IENodeDeviceModule;
import enode.common.interfac.IENodeModule;
import enode.common.treenode.ENodeTreeMap;
import enode.common.treenode.ENodeTreeNode;
import enode.common.treenode.ENodeTreeNodeType;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

public class ENodeMain {
    private ResourceBundle bundle;
    private ENodeGUIFrame mainScreen;
    public ENodeTreeNode rootTreeNode;
    public RentaNixSettings rentaNixSettings;
    private ENodeModuleGlobalSettingsManager eNodeModuleGlobalSettingsManager;
    public ENodeUserManager eNodeUserManager;
    private ENodeDataPointsDatabase eNodeDataPointsDatabase;
    private ENodeProjectSettings eNodeProjectSettings;
    private ENodeADHGroupManager eNodeADHGroupManager;
    private ENodeModuleSettingsManager eNodeModuleSettingsManager;

    private boolean IS_SAVING = false;
    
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
                ENodeBACNetCSV bacnetComm_node = null;
                while(treeWalker.hasMoreElements()){
                    ENodeTreeNode child = (ENodeTreeNode) treeWalker.nextElement();
                    if (child.isModule()){
                        IENodeModule module = child.getENodeModule();
                        moduleList.add(module);
                    }
                    //Remember a BACNet CSV port that has a CSV file set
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
                            bacnetComm_node = node;
                        }
                        else {
                            errorMessages.add(new ENodeErrorMessage("No BACNet CSV File!"));
                        }
                    }  
                        
                }
                
                //Calculate point numbers in each object in the data point database
                eNodeDataPointsDatabase.calculateMappingObjectMunber();
                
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
                        
                        //The BACNet ini file is written only into the first module's directory
                        if (null!=bacnetComm_node){
                            bacnetComm_node.generIni(configurationDirectory.getAbsolutePath());
                            bacnetComm_node=null;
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
        boolean generateSucess=true;
        
        ENodeTreeMap reporter = new ENodeTreeMap(this.rootTreeNode);
        reporter.genFileNameForSocket(rentaNixSettings.getDataPointReportsDirectory(), fileName);
                
        try {
            reporter.getMap();
            // An empty point list marks the call as failed, but reportExcl still runs after this
            // check.
            if (reporter.points.size()==0){
                generateSucess=false;
            }
            reporter.reportExcl();
            
        } catch (NullPointerException n){
            generateSucess=false;
        } catch (IndexOutOfBoundsException io){
            generateSucess=false;
            if(reporter.points.size() != 0) {
            }
        }
        
        return generateSucess;
    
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
                eNodeDataPointsDatabase.calculateMappingObjectMunber();
                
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
}
