/*
 * Stand-in for a device module's Ethernet port (the real ports come with the device modules from
 * elsewhere): a port named "ETH1" under which protocol applications are added. It has no settings.
 */
package standin;

import enode.common.comport.IENodeCommunicationPort;
import enode.common.interfac.ENodeModuleMenus;
import enode.common.treenode.ENodeTreeNode;
import enode.common.treenode.ENodeTreeNodeType;
import java.awt.BorderLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import rentaNix.configuration.ENodeModuleConfigurer;

/**
 * The stand-in device's Ethernet port "ETH1".
 */
public class EthernetPort implements IENodeCommunicationPort {

    private static final String NAME = "ETH1";

    private final ENodeTreeNode treeNode = new ENodeTreeNode("", this, ENodeTreeNodeType.TREENODE_COMMUNICATION_PORT);
    private JPanel panel;

    /**
     * Creates the port and its tree node (also used when a saved port is loaded).
     */
    public EthernetPort() {
        treeNode.setBaseName(NAME);
    }

    /**
     * @return "ETH1"
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * @return the port's tree node
     */
    @Override
    public ENodeTreeNode getTreeNode() {
        return treeNode;
    }

    /**
     * @return null: the port adds no menus
     */
    @Override
    public ENodeModuleMenus getMenus() {
        return null;
    }

    /**
     * @return a panel showing the port's name
     */
    @Override
    public JPanel getDefaultPanel() {
        if (panel == null) {
            panel = new JPanel(new BorderLayout());
            panel.add(new JLabel(NAME), BorderLayout.NORTH);
        }
        return panel;
    }

    /**
     * Writes nothing: the port has no settings.
     *
     * @return the element, unchanged
     */
    @Override
    public Element saveToXMLElement(Document document, Element element, ENodeModuleConfigurer configurer) {
        return element;
    }

    /**
     * Nothing to restore: the port's name is fixed.
     */
    @Override
    public void loadFromXMLElement(Element element, ENodeModuleConfigurer configurer) {
    }
}
