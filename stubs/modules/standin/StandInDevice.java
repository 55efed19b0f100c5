/*
 * Stand-in for a device module (the real device modules are plug-ins from elsewhere): a device
 * with an Ethernet port "ETH1", a serial port "COM1" and a BACnet CSV port, under which the
 * protocol applications are added. It lists its applications and writes device.cfg.
 */
package standin;

import enode.common.comport.ENodeBACNetCSV;
import enode.common.comport.ENodeSerial;
import enode.common.comport.IENodeCommunicationPort;
import enode.common.datapoint.AENodeDataPoint;
import enode.common.error.ENodeErrorMessage;
import enode.common.events.ENodeModuleEvent;
import enode.common.events.ENodeModuleEventListener;
import enode.common.generic.ModuleBitEnum;
import enode.common.generic.XMLHelper;
import enode.common.interfac.ENodeModuleID;
import enode.common.interfac.ENodeModuleInformation;
import enode.common.interfac.ENodeModuleMenus;
import enode.common.interfac.IENodeDesignerPlatformInformation;
import enode.common.interfac.IENodeDeviceModule;
import enode.common.interfac.IENodeModule;
import enode.common.treenode.ENodeTreeNode;
import enode.common.treenode.ENodeTreeNodeType;
import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import rentaNix.configuration.ENodeModuleConfigurer;

/**
 * The stand-in device module "Stand-in Device".
 */
public class StandInDevice implements IENodeDeviceModule {

    private static final String NAME = "Stand-in Device";

    private final ENodeModuleInformation information =
            new ENodeModuleInformation(new ENodeModuleID("standin.device"), 270, NAME, ModuleBitEnum.BIT_MAX);
    private final ArrayList<IENodeModule> applications = new ArrayList<>();
    private ENodeTreeNode treeNode;
    private ENodeModuleMenus menus;
    private JPanel panel;
    private JLabel deviceLabel;
    private JList<String> applicationList;
    private final DefaultListModel<String> applicationListModel = new DefaultListModel<>();
    private boolean canModify = true;

    /**
     * Creates an uninitialised device (modules are created by reflection).
     */
    public StandInDevice() {
    }

    /**
     * @return the device's tree node, null before {@link #initialise}
     */
    @Override
    public ENodeTreeNode getTreeNode() {
        return treeNode;
    }

    /**
     * @return the module information ("standin.device", version 270)
     */
    @Override
    public ENodeModuleInformation getENodeModuleInformation() {
        return information;
    }

    /**
     * Creates the device node; a new device gets its ports ETH1, COM1 and BACNETCSV, a saved one
     * gets its saved ports (and their applications) back through the configurer.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void initialise(Element configuration, ENodeModuleConfigurer configurer) {
        treeNode = new ENodeTreeNode("", this, ENodeTreeNodeType.TREENODE_DEVICE);
        treeNode.setBaseName(NAME);
        if (configuration == null) {
            for (IENodeCommunicationPort port : List.of(new EthernetPort(), new ENodeSerial("COM1"), new ENodeBACNetCSV())) {
                treeNode.add(port.getTreeNode());
            }
        } else {
            configurer.loadChildren(XMLHelper.getChildElementByTagName(configuration, "Children"), treeNode,
                    EthernetPort.class, ENodeSerial.class, ENodeBACNetCSV.class);
        }
    }

    /**
     * @return an empty list: the device holds no data points itself
     */
    @Override
    public ArrayList<AENodeDataPoint> getDataPoints() {
        return new ArrayList<>();
    }

    /**
     * Nothing depends on the platform settings.
     */
    @Override
    public void informENodeDesignerSettingsChanged(IENodeDesignerPlatformInformation information, boolean userChanged, boolean projectChanged) {
    }

    /**
     * Writes device.cfg: the device text, the project file name and one line per port with the
     * applications under it.
     */
    @Override
    public ArrayList<ENodeErrorMessage> generateConfigurationFiles(File configurationDirectory, IENodeDesignerPlatformInformation information) {
        ArrayList<ENodeErrorMessage> errors = new ArrayList<>();
        File projectFile = information == null ? null : information.getProjectSaveFile();
        List<String> lines = new ArrayList<>();
        lines.add("device=" + treeNode.getText());
        lines.add("project=" + (projectFile == null ? "" : projectFile.getName()));
        for (ENodeTreeNode child : treeNode.childrenList()) {
            if (child.getENodeCommunicationPort() != null) {
                String applicationTexts = child.childrenList().stream()
                        .filter(ENodeTreeNode::isModule)
                        .map(ENodeTreeNode::getText)
                        .collect(Collectors.joining(", "));
                lines.add("port=" + child.getText() + ": " + applicationTexts);
            }
        }
        File file = new File(configurationDirectory, "device.cfg");
        try {
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            errors.add(new ENodeErrorMessage(file.getPath(), ex));
        }
        return errors;
    }

    /**
     * @param canModify false makes the panel read-only
     */
    @Override
    public void setModuleRestrictions(boolean canModify) {
        this.canModify = canModify;
        if (applicationList != null) {
            applicationList.setEnabled(canModify);
        }
    }

    /**
     * @return one menu "Tools" with the item "Refresh device panel"
     */
    @Override
    public ENodeModuleMenus getMenus() {
        if (menus == null) {
            JMenuItem refresh = new JMenuItem("Refresh device panel");
            refresh.addActionListener(e -> refreshPanel());
            JMenu tools = new JMenu("Tools");
            tools.add(refresh);
            menus = new ENodeModuleMenus();
            menus.addMenu(tools);
        }
        return menus;
    }

    /**
     * Nothing to commit: the panel has no settings.
     */
    @Override
    public void saveModuleSetting() {
    }

    /**
     * The device makes no data point requests, so there is nothing to do.
     */
    @Override
    public void informDataPointChange(boolean accepted, ENodeModuleEvent event) {
    }

    /**
     * Nothing to keep: the device fires no events.
     */
    @Override
    public void addENodeModuleEventListener(ENodeModuleEventListener listener) {
    }

    /**
     * Nothing to remove: the device keeps no listeners.
     */
    @Override
    public void removeENodeModuleEventListener(ENodeModuleEventListener listener) {
    }

    /**
     * @return a panel showing the device's text and its applications
     */
    @Override
    public JPanel getPanel() {
        if (panel == null) {
            deviceLabel = new JLabel();
            applicationList = new JList<>(applicationListModel);
            applicationList.setEnabled(canModify);
            panel = new JPanel(new BorderLayout());
            panel.add(deviceLabel, BorderLayout.NORTH);
            panel.add(new JScrollPane(applicationList), BorderLayout.CENTER);
        }
        refreshPanel();
        return panel;
    }

    /**
     * Saves the ports and their applications through the configurer.
     *
     * @return the element "StandInDevice" holding "Children"
     */
    @Override
    public Element saveToXMLElement(Document document, ENodeModuleConfigurer configurer) {
        Element element = document.createElement("StandInDevice");
        element.appendChild(configurer.saveChildren(treeNode, document, document.createElement("Children")));
        return element;
    }

    /**
     * Keeps the list of applications shown in the panel.
     */
    @Override
    public void informModuleAddedOrRemoved(IENodeModule module, ENodeTreeNode parentTreeNode, boolean added) {
        if (added) {
            applications.add(module);
        } else {
            applications.remove(module);
        }
        refreshPanel();
    }

    /** Shows the current device text and application texts in the panel, when it exists. */
    private void refreshPanel() {
        if (panel == null) {
            return;
        }
        deviceLabel.setText(treeNode.getText());
        applicationListModel.clear();
        for (IENodeModule application : applications) {
            ENodeTreeNode node = application.getTreeNode();
            ENodeTreeNode port = node.getParent();
            applicationListModel.addElement(port == null ? node.getText() : port.getText() + ": " + node.getText());
        }
    }
}
