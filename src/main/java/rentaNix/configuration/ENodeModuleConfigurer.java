package rentaNix.configuration;

import enode.common.comport.IENodeCommunicationPort;
import enode.common.datapoint.AENodeDataPoint;
import enode.common.datapoint.ENodeDataPointReference;
import enode.common.error.ENodeErrorMessage;
import enode.common.interfac.IENodeModule;
import enode.common.treenode.ENodeTreeNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JTree;
import javax.swing.tree.TreePath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Saves and loads tree nodes, modules and data points for one save, load or clone operation,
 * and collects what that operation leaves to be finished afterwards: the mappings to resolve,
 * the data points to add, the errors, the unknown module IDs and the tree nodes to expand.
 */
public abstract class ENodeModuleConfigurer {

    /**
     * Fixed for the configurer's lifetime; one instance serves exactly one save, load or clone.
     */
    private final boolean isLoadingProject;
    /**
     * mappedReferences and mappedWithIDs are parallel lists: entry i of one belongs to entry i of
     * the other. They may hold duplicates.
     */
    private final ArrayList<ENodeDataPointReference> mappedReferences = new ArrayList<>();
    private final ArrayList<String> mappedWithIDs = new ArrayList<>();
    /**
     * Insertion-ordered, so points are handed back in the order they were first recorded.
     * Recording a point again keeps its first position but takes the new object number.
     */
    private final LinkedHashMap<AENodeDataPoint, Integer> delayedLoadPointAndObjectNumbers = new LinkedHashMap<>();
    private final ArrayList<ENodeErrorMessage> errorMessages = new ArrayList<>();
    private final ArrayList<String> unknownModuleIDs = new ArrayList<>();
    private final ArrayList<ENodeTreeNode> treeExpansions = new ArrayList<>();

    /**
     * Creates a configurer.
     *
     * @param isLoadingProject true when a whole project is saved or loaded, false for a clone
     */
    public ENodeModuleConfigurer(boolean isLoadingProject) {
        this.isLoadingProject = isLoadingProject;
    }

    /**
     * @return true when a whole project is saved or loaded, false for a clone
     */
    public boolean getIsLoadingProject() {
        return isLoadingProject;
    }

    /**
     * Saves a data point into the given element.
     *
     * @param dataPoint the point to save
     * @param document the document
     * @param element the element to save into
     * @return the element
     */
    public abstract Element saveDataPoint(AENodeDataPoint dataPoint, Document document, Element element);

    /**
     * Loads a data point saved by {@link #saveDataPoint}, without resolving its mapping.
     *
     * @param element the saved element
     * @param ownerModule the module that owns the point
     * @return the loaded point
     */
    public abstract AENodeDataPoint loadDataPointSkeleton(Element element, IENodeModule ownerModule);

    /**
     * Saves a tree node and its subtree.
     *
     * @param treeNode the node to save
     * @param document the document
     * @return the saved element
     */
    public abstract Element saveTreeNode(ENodeTreeNode treeNode, Document document);

    /**
     * Loads a tree node saved by {@link #saveTreeNode} under the destination.
     *
     * @param element the saved element
     * @param destination the parent of the loaded node
     * @param possiblePortClasses the port classes a saved port may be
     * @return the loaded node, or null when it could not be loaded
     */
    public abstract ENodeTreeNode loadTreeNode(Element element, ENodeTreeNode destination,
            Class<? extends IENodeCommunicationPort>... possiblePortClasses);

    /**
     * Saves every child of a tree node into the given element.
     *
     * @param treeNode the node whose children are saved
     * @param document the document
     * @param element the element to save into
     * @return the element
     */
    public abstract Element saveChildren(ENodeTreeNode treeNode, Document document, Element element);

    /**
     * Loads every child saved by {@link #saveChildren} under the destination.
     *
     * @param element the saved element
     * @param destination the parent of the loaded nodes
     * @param possiblePortClasses the port classes a saved port may be
     * @return the loaded nodes
     */
    public abstract ArrayList<ENodeTreeNode> loadChildren(Element element, ENodeTreeNode destination,
            Class<? extends IENodeCommunicationPort>... possiblePortClasses);

    /**
     * Records a reference to be mapped, once loading ends, to the point with the given ID.
     *
     * @param reference the loaded reference
     * @param mappedWithID the ID of the point it is mapped to
     */
    public void addMappingEntry(ENodeDataPointReference reference, String mappedWithID) {
        // Both lists must grow together. Adding to only one would pair every later reference with
        // the wrong ID.
        mappedReferences.add(reference);
        mappedWithIDs.add(mappedWithID);
    }

    /**
     * @return the recorded references; entry i is mapped to entry i of {@link #getMappedWithIDs()}
     */
    public ArrayList<ENodeDataPointReference> getMappedReferences() {
        // Returned without copying. Changes made by a caller change this configurer and can break
        // the pairing with getMappedWithIDs.
        return mappedReferences;
    }

    /**
     * @return the IDs the recorded references are mapped to, parallel to {@link #getMappedReferences()}
     */
    public ArrayList<String> getMappedWithIDs() {
        // Returned without copying, like getMappedReferences, so both lists must be changed
        // together or not at all.
        return mappedWithIDs;
    }

    /**
     * Records a point to be added to the data points database once loading ends.
     *
     * @param point the loaded point
     * @param objectNumber the desired object number, or null
     */
    public void addDelayedLoadPointObjectNumber(AENodeDataPoint point, Integer objectNumber) {
        // For a point already recorded, this replaces its object number and leaves its position
        // unchanged.
        delayedLoadPointAndObjectNumbers.put(point, objectNumber);
    }

    /**
     * @return the recorded points and their desired object numbers (values may be null), in the
     *         order they were recorded
     */
    public Map<AENodeDataPoint, Integer> getDelayedLoadPointAndObjectNumbers() {
        return delayedLoadPointAndObjectNumbers;
    }

    /**
     * Records an error.
     *
     * @param message the error text
     */
    public void addErrorMessage(String message) {
        // Errors are kept in the order they were recorded.
        errorMessages.add(new ENodeErrorMessage(message));
    }

    /**
     * Records an error with its cause.
     *
     * @param message the error text
     * @param thrown the cause
     */
    public void addErrorMessage(String message, Throwable thrown) {
        errorMessages.add(new ENodeErrorMessage(message, thrown));
    }

    /**
     * @return the recorded errors
     */
    public ArrayList<ENodeErrorMessage> getENodeErrorMessages() {
        // A copy, so callers cannot change the recorded errors. getUnknownModuleIDs, by contrast,
        // returns its live list.
        return new ArrayList<>(errorMessages);
    }

    /**
     * @return the recorded errors as text, one per error
     */
    public List<String> getErrorMessageStrings() {
        ArrayList<String> strings = new ArrayList<>();
        for (ENodeErrorMessage errorMessage : errorMessages) {
            strings.add(errorMessage.toString());
        }
        return strings;
    }

    /**
     * @return true when an error was recorded
     */
    public boolean hasErrors() {
        return !errorMessages.isEmpty();
    }

    /**
     * Records a saved module that no installed module could load.
     *
     * @param moduleIDSaveID the saved module ID
     * @param version the saved module version
     */
    public void addUnknownModuleID(String moduleIDSaveID, Integer version) {
        // For example, "abc" and 3 give "abc v3". A null version gives "abc vnull". Duplicates are
        // not filtered.
        unknownModuleIDs.add(moduleIDSaveID + " v" + version);
    }

    /**
     * @return the unknown modules, each as "saveID vVersion"
     */
    public List<String> getUnknownModuleIDs() {
        return unknownModuleIDs;
    }

    /**
     * Records a tree node to expand once it is in the tree.
     *
     * @param treeNode the node to expand
     */
    public void addTreeExpansion(ENodeTreeNode treeNode) {
        // Expansion waits until expandJTree, so nodes can be recorded before they are attached to
        // any tree. Duplicates are allowed.
        treeExpansions.add(treeNode);
    }

    /**
     * Expands every recorded tree node in the given tree.
     *
     * @param tree the tree holding the nodes
     */
    public void expandJTree(JTree tree) {
        for (ENodeTreeNode treeNode : treeExpansions) {
            // The path runs from the root to the node. JTree also expands the ancestors of the
            // path, so recording order does not matter, and expanding a leaf has no effect.
            tree.expandPath(new TreePath(treeNode.getPath()));
        }
    }
}
