package enode.common.comport;

import enode.common.generic.XMLHelper;
import enode.common.interfac.ENodeModuleMenus;
import enode.common.treenode.ENodeTreeNode;
import enode.common.treenode.ENodeTreeNodeType;
import java.awt.FlowLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import rentaNix.configuration.ENodeModuleConfigurer;
import rentaNix.resources.ABundleLocator;

/**
 * A serial port of a device (name "COM..."), with its baud rate. It takes at most one child.
 */
public class ENodeSerial implements IENodeCommunicationPort {

    private static final int DEFAULT_BAUD_RATE = 9600;
    /**
     * The rates are boxed Integers so the array can feed JComboBox<Integer> directly and be
     * matched by text when loading.
     */
    private static final Integer[] SUPPORTED_BAUD_RATES = {1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200};

    private String name;
    private int baudRate = DEFAULT_BAUD_RATE;
    /**
     * Only loadFromXMLElement sets this flag, so a port created in code reports false.
     */
    private boolean baudRateDefault = false;
    private final ENodeTreeNode treeNode;
    private JPanel panel;

    /**
     * Creates the port "COM1".
     */
    public ENodeSerial() {
        this("COM1");
    }

    /**
     * @param name the port name, starting with "COM"
     */
    public ENodeSerial(String name) {
        this.name = name;
        treeNode = new ENodeTreeNode("", this, ENodeTreeNodeType.TREENODE_COMMUNICATION_PORT);
        treeNode.setBaseName(name);
        // A serial port accepts at most one child node in the tree.
        treeNode.setMaxChildCount(1);
    }

    /**
     * @return the port name
     */
    @Override
    public String getName() {
        return name;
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
     * @return a panel to choose the baud rate
     */
    @Override
    public JPanel getDefaultPanel() {
        if (panel == null) {
            JComboBox<Integer> baudRateComboBox = new JComboBox<>(SUPPORTED_BAUD_RATES);
            // Loading always leaves baudRate as one of SUPPORTED_BAUD_RATES, so it matches an
            // entry in the list.
            baudRateComboBox.setSelectedItem(baudRate);
            // The choice is stored at once, and saving writes whatever was picked last.
            baudRateComboBox.addActionListener(e -> baudRate = (Integer) baudRateComboBox.getSelectedItem());
            panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            panel.add(new JLabel(ABundleLocator.getResourceBundle().getString("serialBaudRate")));
            panel.add(baudRateComboBox);
        }
        return panel;
    }

    /**
     * Saves the name and the baud rate.
     *
     * @param document the document
     * @param element the element to fill
     * @param configurer not used
     * @return the filled element
     */
    @Override
    public Element saveToXMLElement(Document document, Element element, ENodeModuleConfigurer configurer) {
        XMLHelper.addTextElement(document, element, "Name", name);
        XMLHelper.addTextElement(document, element, "BaudRate", String.valueOf(baudRate));
        return element;
    }

    /**
     * Loads the name and the baud rate; a baud rate that is not supported becomes 9600.
     *
     * @param element the saved element
     * @param configurer not used
     */
    @Override
    public void loadFromXMLElement(Element element, ENodeModuleConfigurer configurer) {
        // The tree node is renamed to match the loaded name.
        name = XMLHelper.getTextElement(element, "Name");
        treeNode.setBaseName(name);
        String savedBaudRate = XMLHelper.getTextElement(element, "BaudRate");
        // The value starts at the fallback, and the flag is cleared only on an exact match. An
        // unlisted value such as "14400" or " 9600" loads as 9600 with the flag set.
        baudRate = DEFAULT_BAUD_RATE;
        baudRateDefault = true;
        for (Integer supported : SUPPORTED_BAUD_RATES) {
            // Rates are compared as text, so "9600" matches but "09600" does not.
            if (supported.toString().equals(savedBaudRate)) {
                baudRate = supported;
                baudRateDefault = false;
            }
        }
    }

    /**
     * @return true when the loaded baud rate was not supported and 9600 was taken instead
     */
    public boolean getisBaudRateDefault() {
        return baudRateDefault;
    }
}
