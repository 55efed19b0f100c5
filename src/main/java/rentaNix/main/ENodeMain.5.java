package rentaNix.main;

import rentaNix.GUI.ENodeGUIFrame;
import rentaNix.configuration.ENodeModuleConfigurer;
import rentaNix.treegroup.ENodeTreeGroupManager;
import rentaNix.user.ENodeUserManager;
import enode.common.comport.IENodeCommunicationPort;
import enode.common.datapoint.AENodeDataPoint;
import enode.common.datapoint.ENodeDataPoint;
import enode.common.datapoint.ENodeDataPointReference;
import enode.common.error.ENodeErrorMessage;
import enode.common.generic.ENodeHelper;
import enode.common.generic.XMLHelper;
import enode.common.interfac.IENodeDeviceModule;
import enode.common.interfac.IENodeModule;
import enode.common.treenode.ENodeTreeNode;
import enode.common.treenode.ENodeTreeNodeType;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Main controller of the designer platform.
 * <ul>
 * <li>Manages the project tree.</li>
 * <li>Loads and saves EDP files (XML).</li>
 * <li>Load/delete data points</li>
 * <li>Manages mappings</li>
 * </ul>
 */
public class ENodeMain {

	public static final Logger LOGGER = ENodeLogger.getLogger();
	private ResourceBundle bundle;
	private ENodeGUIFrame mainScreen;
	public ENodeTreeNode rootTreeNode;
	private JTree jTree;
	public RentaNixSettings rentaNixSettings;
	public ENodeUserManager eNodeUserManager;
	private ENodeComputerUserSettings eNodeComputerUserSettings;
	private ENodeDataPointsDatabase eNodeDataPointsDatabase;
	private ENodeCopyPasteReference eNodeCopyPasteReference;
	private ENodeProjectSettings eNodeProjectSettings;
	private ENodeADHGroupManager eNodeADHGroupManager;
	private ENodeModuleSettingsManager eNodeModuleSettingsManager;
	private ENodeTreeGroupManager eNodeTreeGroupManager;

	/**
	 * true once a project save has been started.
	 */
	private boolean IS_SAVING = false;
	private Throwable saveTreeNodeThrowable;

	/**
	 * Outcome of asking the user to save unsaved changes.
	 */
	private enum ENodeSavedState {

		SAVE_SUCCESS, SAVE_REJECTED, CANCEL_OPERATION, SAVE_ERROR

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

					// 0 is the index of the YES option in the confirm dialog.
					doDelete = 0 == JOptionPane.showConfirmDialog(mainScreen, message,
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
							JOptionPane.OK_OPTION);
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
			// renumbering, so neither updateStore nor calculateMappingObjectMunber runs for any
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
		eNodeDataPointsDatabase.calculateMappingObjectMunber();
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

}
