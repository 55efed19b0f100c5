package enode.common.comport;

import enode.common.interfac.ENodeModuleMenus;
import enode.common.treenode.ENodeTreeNode;
import javax.swing.JPanel;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import rentaNix.configuration.ENodeModuleConfigurer;

/**
 * A communication port of a device. Implementations need a public no-argument constructor, as
 * loaded ports are created from their class.
 */
public interface IENodeCommunicationPort {

    /**
     * @return the port name; its first three characters tell the port kind (serial ports start with "COM")
     */
    String getName();

    /**
     * @return the port's tree node
     */
    ENodeTreeNode getTreeNode();

    /**
     * @return the menus the port adds to the menu bar, or null
     */
    ENodeModuleMenus getMenus();

    /**
     * @return the port's panel
     */
    JPanel getDefaultPanel();

    /**
     * Saves the port settings into the given element.
     *
     * @param document the document
     * @param element the element to fill
     * @param configurer the configurer
     * @return the filled element
     */
    Element saveToXMLElement(Document document, Element element, ENodeModuleConfigurer configurer);

    /**
     * Loads the port settings saved by {@link #saveToXMLElement}.
     *
     * @param element the saved element
     * @param configurer the configurer
     */
    void loadFromXMLElement(Element element, ENodeModuleConfigurer configurer);
}
