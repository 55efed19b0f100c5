package enode.common.comport;

import enode.common.generic.ENodeHelper;
import enode.common.generic.XMLHelper;
import enode.common.interfac.ENodeModuleMenus;
import enode.common.treenode.ENodeTreeNode;
import enode.common.treenode.ENodeTreeNodeType;
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.ResourceBundle;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import rentaNix.configuration.ENodeModuleConfigurer;
import rentaNix.resources.ABundleLocator;

/**
 * A BACnet port whose points come from a CSV file; it writes the device's BACnet.ini.
 */
public class ENodeBACNetCSV implements IENodeCommunicationPort {

    /**
     * This fixed name serves as both getName() and the tree node's base name.
     */
    private static final String NAME = "BACNETCSV";

    private String csvPath = "";
    private final ENodeTreeNode treeNode;
    private JPanel panel;
    private JTextField csvPathField;

    /**
     * Creates the port with no CSV file.
     */
    public ENodeBACNetCSV() {
        treeNode = new ENodeTreeNode("", this, ENodeTreeNodeType.TREENODE_COMMUNICATION_PORT);
        treeNode.setBaseName(NAME);
    }

    /**
     * @return "BACNETCSV"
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
     * @return the path of the CSV file, "" when none is chosen
     */
    public String getCsv_path() {
        return csvPath;
    }

    /**
     * @return a panel showing the CSV file, with a button to choose it
     */
    @Override
    public JPanel getDefaultPanel() {
        // The panel is built once and then kept, so the field and the button's listener stay tied
        // to this port's csvPath.
        if (panel == null) {
            ResourceBundle bundle = ABundleLocator.getResourceBundle();
            csvPathField = new JTextField(csvPath, 30);
            // The field is read-only because the path changes only through the browse button,
            // which keeps csvPath and the field in step.
            csvPathField.setEditable(false);
            JButton browseButton = new JButton(bundle.getString("browse"));
            browseButton.addActionListener(e -> {
                // The chooser starts in the current CSV's folder. With no path chosen, null makes
                // JFileChooser open in its default folder.
                File directory = csvPath.isEmpty() ? null : new File(csvPath).getParentFile();
                File file = ENodeHelper.selectFile(panel, false, directory, null, false, null, null,
                        bundle.getString("csvFileDescription"), "csv");
                // If the chooser is cancelled it returns null and the previous path is kept.
                if (file != null) {
                    csvPath = file.getAbsolutePath();
                    csvPathField.setText(csvPath);
                }
            });
            panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            panel.add(new JLabel(bundle.getString("bacnetCsvFile")));
            panel.add(csvPathField);
            panel.add(browseButton);
        }
        return panel;
    }

    /**
     * Saves the CSV path.
     *
     * @param document the document
     * @param element the element to fill
     * @param configurer not used
     * @return the filled element
     */
    @Override
    public Element saveToXMLElement(Document document, Element element, ENodeModuleConfigurer configurer) {
        XMLHelper.addTextElement(document, element, "CsvPath", csvPath);
        return element;
    }

    /**
     * Loads the CSV path.
     *
     * @param element the saved element
     * @param configurer not used
     */
    @Override
    public void loadFromXMLElement(Element element, ENodeModuleConfigurer configurer) {
        String savedPath = XMLHelper.getTextElement(element, "CsvPath");
        // An element saved without CsvPath loads as "", the same as a new port.
        csvPath = savedPath == null ? "" : savedPath;
    }

    /**
     * Writes BACnet.ini into the folder: the CSV file name, then one "point=" line per non-empty
     * line of the CSV file.
     *
     * @param directoryAbsolutePath the folder to write into
     * @throws IOException when the CSV file cannot be read or the file cannot be written
     */
    public void generIni(String directoryAbsolutePath) throws IOException {
        File csvFile = new File(csvPath);
        ArrayList<String> iniLines = new ArrayList<>();
        // Only the file name goes into the ini, not its folder: "/data/points.csv" gives
        // "csv=points.csv".
        iniLines.add("csv=" + csvFile.getName());
        // ISO-8859-1 copies every byte unchanged, whatever the CSV's encoding
        for (String line : Files.readAllLines(csvFile.toPath(), StandardCharsets.ISO_8859_1)) {
            // Empty or whitespace-only lines are dropped. Other lines are copied whole and
            // untrimmed, so "AI,1,Temp" becomes "point=AI,1,Temp".
            if (!line.isBlank()) {
                iniLines.add("point=" + line);
            }
        }
        // Files.write creates BACnet.ini or replaces an existing one. The folder must already
        // exist, or an IOException is thrown.
        Files.write(new File(directoryAbsolutePath, "BACnet.ini").toPath(), iniLines, StandardCharsets.ISO_8859_1);
    }
}
