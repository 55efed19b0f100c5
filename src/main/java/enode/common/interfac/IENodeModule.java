package enode.common.interfac;

import enode.common.datapoint.AENodeDataPoint;
import enode.common.error.ENodeErrorMessage;
import enode.common.events.ENodeModuleEvent;
import enode.common.events.ENodeModuleEventListener;
import enode.common.treenode.ENodeTreeNode;
import java.io.File;
import java.util.ArrayList;
import javax.swing.JPanel;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import rentaNix.configuration.ENodeModuleConfigurer;

/**
 * A plug-in module of the platform: a device or an ADH (protocol) application.
 */
public interface IENodeModule {

    /**
     * @return the module's own tree node, null before {@link #initialise}
     */
    ENodeTreeNode getTreeNode();

    /**
     * @return the module's information; available before {@link #initialise}
     */
    ENodeModuleInformation getENodeModuleInformation();

    /**
     * Creates the module's tree node and sets the module up: with a null configuration as a new
     * module, otherwise from the element its {@link #saveToXMLElement} returned, loading its
     * children and data points through the configurer.
     *
     * @param configuration the saved configuration, or null for a new module
     * @param configurer the configurer to load through, may be null for a new module
     */
    void initialise(Element configuration, ENodeModuleConfigurer configurer);

    /**
     * @return every data point (real points and references) the module holds
     */
    ArrayList<AENodeDataPoint> getDataPoints();

    /**
     * Informs the module that the platform settings changed.
     *
     * @param information the platform information
     * @param userChanged true if the logged in user changed
     * @param projectChanged true if the project changed
     */
    void informENodeDesignerSettingsChanged(IENodeDesignerPlatformInformation information, boolean userChanged, boolean projectChanged);

    /**
     * Writes the module's configuration files.
     *
     * @param configurationDirectory the folder to write into
     * @param information the platform information
     * @return the errors, null or empty on success
     */
    ArrayList<ENodeErrorMessage> generateConfigurationFiles(File configurationDirectory, IENodeDesignerPlatformInformation information);

    /**
     * Sets what the logged in user may do with this module.
     *
     * @param canModify false to make the module read-only
     */
    void setModuleRestrictions(boolean canModify);

    /**
     * @return the menus the module adds to the menu bar, or null
     */
    ENodeModuleMenus getMenus();

    /**
     * Commits the settings shown in the module's panel; throws when they are invalid.
     */
    void saveModuleSetting();

    /**
     * Tells the module the outcome of a data point or mapping request it made.
     *
     * @param accepted true if the request was accepted
     * @param event the request
     */
    void informDataPointChange(boolean accepted, ENodeModuleEvent event);

    /**
     * @param listener the listener to add
     */
    void addENodeModuleEventListener(ENodeModuleEventListener listener);

    /**
     * @param listener the listener to remove; an absent listener is ignored
     */
    void removeENodeModuleEventListener(ENodeModuleEventListener listener);

    /**
     * @return the module's settings panel
     */
    JPanel getPanel();

    /**
     * Saves the module's configuration.
     *
     * @param document the document to create elements in
     * @param configurer the configurer to save children and data points through
     * @return the configuration element, or null when there is nothing to save
     */
    Element saveToXMLElement(Document document, ENodeModuleConfigurer configurer);
}
