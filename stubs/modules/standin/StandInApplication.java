/*
 * Stand-in for the protocol application modules (the real ones are plug-ins from elsewhere): the
 * shared part of the stand-in clients, which add their own data points, and servers, which map
 * references onto the points of other applications. The points are kept in the module and in the
 * platform's database through data point events; each application writes one .cfg file listing them.
 */
package standin;

import enode.common.datapoint.AENodeDataPoint;
import enode.common.datapoint.ENodeDataPoint;
import enode.common.error.ENodeErrorMessage;
import enode.common.events.ENodeModuleDataPointAddEvent;
import enode.common.events.ENodeModuleDataPointAddMappingEvent;
import enode.common.events.ENodeModuleDataPointRemoveEvent;
import enode.common.events.ENodeModuleEvent;
import enode.common.events.ENodeModuleEventListener;
import enode.common.generic.ENodeHelper;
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
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import rentaNix.configuration.ENodeModuleConfigurer;

/**
 * A stand-in protocol application: a client (adds its own points) or a server (maps references
 * onto real points of other applications).
 */
public abstract class StandInApplication implements IENodeModule {

    private static final String[] OBJECT_CLASSES = {"AI", "DI", "AO", "DO"};

    private final ENodeModuleInformation information;
    private final boolean server;
    private final ArrayList<ENodeModuleEventListener> listeners = new ArrayList<>();
    private final ArrayList<AENodeDataPoint> points = new ArrayList<>();
    private final DefaultListModel<AENodeDataPoint> pointListModel = new DefaultListModel<>();
    private final ArrayList<JComponent> controls = new ArrayList<>();
    private ENodeTreeNode treeNode;
    private JPanel panel;
    private JList<AENodeDataPoint> pointList;
    private boolean canModify = true;

    /**
     * @param moduleID the module's save ID
     * @param menuName the menu name, also the tree node's base name
     * @param moduleBit the protocol bit of the module
     * @param server true for a server (maps references), false for a client (adds points)
     */
    protected StandInApplication(String moduleID, String menuName, ModuleBitEnum moduleBit, boolean server) {
        this.information = new ENodeModuleInformation(new ENodeModuleID(moduleID), 270, menuName, moduleBit);
        this.server = server;
    }

    /**
     * @return the application's tree node, null before {@link #initialise}
     */
    @Override
    public ENodeTreeNode getTreeNode() {
        return treeNode;
    }

    /**
     * @return the module information
     */
    @Override
    public ENodeModuleInformation getENodeModuleInformation() {
        return information;
    }

    /**
     * Creates the application node; with a configuration, loads the saved points through the
     * configurer and keeps them.
     */
    @Override
    public void initialise(Element configuration, ENodeModuleConfigurer configurer) {
        treeNode = new ENodeTreeNode("", this, ENodeTreeNodeType.TREENODE_ADH_APPLICATION);
        treeNode.setBaseName(information.getMenuName());
        if (configuration != null) {
            for (Element child : XMLHelper.getElementChildren(configuration)) {
                if (child.getTagName().equals("Point")) {
                    AENodeDataPoint point = configurer.loadDataPointSkeleton(child, this);
                    if (point != null) {
                        points.add(point);
                    }
                }
            }
        }
    }

    /**
     * @return a copy of the application's points (real points or references)
     */
    @Override
    public ArrayList<AENodeDataPoint> getDataPoints() {
        return new ArrayList<>(points);
    }

    /**
     * Nothing depends on the platform settings.
     */
    @Override
    public void informENodeDesignerSettingsChanged(IENodeDesignerPlatformInformation information, boolean userChanged, boolean projectChanged) {
    }

    /**
     * Writes "&lt;module id&gt;_&lt;n&gt;.cfg", n counting the applications of this kind under
     * the same device in tree order: a line "application=&lt;tree location&gt;", then one line per
     * point, "point=&lt;ID&gt;,&lt;name&gt;", or for a reference
     * "mapping=&lt;mapped point's ID&gt;,&lt;name&gt;".
     */
    @Override
    public ArrayList<ENodeErrorMessage> generateConfigurationFiles(File configurationDirectory, IENodeDesignerPlatformInformation information) {
        ArrayList<ENodeErrorMessage> errors = new ArrayList<>();
        List<String> lines = new ArrayList<>();
        lines.add("application=" + treeNode.getTreeLocationStringConcise());
        for (AENodeDataPoint point : points) {
            if (point.isRealPoint()) {
                lines.add("point=" + ((ENodeDataPoint) point).getID() + "," + point.getName());
            } else {
                ENodeDataPoint mapped = point.asReference().getMappedPoint();
                lines.add("mapping=" + (mapped == null ? "" : mapped.getID()) + "," + point.getName());
            }
        }
        File file = new File(configurationDirectory, this.information.getModuleID().getSaveID() + "_" + numberUnderDevice() + ".cfg");
        try {
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            errors.add(new ENodeErrorMessage(file.getPath(), ex));
        }
        return errors;
    }

    /** @return 1 + the number of applications with this module ID before this one under its device */
    private int numberUnderDevice() {
        IENodeDeviceModule device = ENodeHelper.getDeviceAncestor(treeNode);
        if (device == null) {
            return 1;
        }
        int number = 1;
        for (ENodeTreeNode node : device.getTreeNode().getDescendants(t -> t.getENodeModule() != null
                && information.getModuleID().equals(t.getENodeModule().getENodeModuleInformation().getModuleID()), false)) {
            if (node == treeNode) {
                break;
            }
            number++;
        }
        return number;
    }

    /**
     * @param canModify false makes the panel read-only
     */
    @Override
    public void setModuleRestrictions(boolean canModify) {
        this.canModify = canModify;
        for (JComponent control : controls) {
            control.setEnabled(canModify);
        }
    }

    /**
     * @return null: the application adds no menus
     */
    @Override
    public ENodeModuleMenus getMenus() {
        return null;
    }

    /**
     * Nothing to commit: every change is applied at once.
     */
    @Override
    public void saveModuleSetting() {
    }

    /**
     * Keeps added points, drops removed ones, and after an accepted request for new mappings asks
     * to add the new references.
     */
    @Override
    public void informDataPointChange(boolean accepted, ENodeModuleEvent event) {
        if (accepted) {
            switch (event.getEventType()) {
                case DATA_POINT_ADD:
                    for (AENodeDataPoint point : ((ENodeModuleDataPointAddEvent) event).getPointList()) {
                        if (!points.contains(point)) {
                            points.add(point);
                        }
                    }
                    break;
                case DATA_POINT_REMOVE:
                    points.removeAll(((ENodeModuleDataPointRemoveEvent) event).getPointList());
                    break;
                case ADD_DATA_POINT_MAPPING_REQUEST:
                    ENodeModuleDataPointAddMappingEvent mappingEvent = (ENodeModuleDataPointAddMappingEvent) event;
                    if (mappingEvent.getInDataPoint() == null && !mappingEvent.getNewReferences().isEmpty()) {
                        Map<AENodeDataPoint, Integer> newReferences = new LinkedHashMap<>();
                        for (AENodeDataPoint reference : mappingEvent.getNewReferences()) {
                            newReferences.put(reference, null);
                        }
                        fireEvent(new ENodeModuleDataPointAddEvent(this, newReferences));
                    }
                    break;
                default:
                    break;
            }
        }
        refreshPointList();
    }

    /**
     * @param listener the listener to add
     */
    @Override
    public void addENodeModuleEventListener(ENodeModuleEventListener listener) {
        listeners.add(listener);
    }

    /**
     * @param listener the listener to remove; an absent listener is ignored
     */
    @Override
    public void removeENodeModuleEventListener(ENodeModuleEventListener listener) {
        listeners.remove(listener);
    }

    /** Delivers the event synchronously to a copy of the listener list. */
    private void fireEvent(ENodeModuleEvent event) {
        for (ENodeModuleEventListener listener : new ArrayList<>(listeners)) {
            listener.ENodeModuleEventOccured(event);
        }
    }

    /**
     * @return the client panel (object class, name, add and remove point, the points) or the
     * server panel (map, change and remove mappings, the references)
     */
    @Override
    public JPanel getPanel() {
        if (panel == null) {
            pointList = new JList<>(pointListModel);
            JPanel controlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            if (server) {
                addServerControls(controlPanel);
            } else {
                addClientControls(controlPanel);
            }
            controls.add(pointList);
            for (JComponent control : controls) {
                control.setEnabled(canModify);
            }
            panel = new JPanel(new BorderLayout());
            panel.add(controlPanel, BorderLayout.NORTH);
            panel.add(new JScrollPane(pointList), BorderLayout.CENTER);
            refreshPointList();
        }
        return panel;
    }

    private void addClientControls(JPanel controlPanel) {
        JComboBox<String> objectClass = new JComboBox<>(OBJECT_CLASSES);
        JTextField name = new JTextField(12);
        JButton add = new JButton("Add point");
        add.addActionListener(e -> {
            String pointName = name.getText().trim();
            if (!pointName.isEmpty()) {
                Map<AENodeDataPoint, Integer> newPoint = new LinkedHashMap<>();
                newPoint.put(new ENodeDataPoint(this, (String) objectClass.getSelectedItem(), pointName), null);
                fireEvent(new ENodeModuleDataPointAddEvent(this, newPoint));
            }
        });
        JButton remove = new JButton("Remove point");
        remove.addActionListener(e -> {
            if (!pointList.isSelectionEmpty()) {
                fireEvent(new ENodeModuleDataPointRemoveEvent(this, new ArrayList<>(pointList.getSelectedValuesList()), true));
            }
        });
        for (JComponent control : List.of(objectClass, name, add, remove)) {
            controlPanel.add(control);
            controls.add(control);
        }
    }

    private void addServerControls(JPanel controlPanel) {
        Function<AENodeDataPoint, Boolean> acceptablePoints = p -> p.isRealPoint() && p.getOwnerModule() != this;
        JButton map = new JButton("Map points...");
        map.addActionListener(e -> fireEvent(new ENodeModuleDataPointAddMappingEvent(this, null, acceptablePoints)));
        JButton change = new JButton("Change mapping");
        change.addActionListener(e -> {
            if (pointList.getSelectedValue() != null) {
                fireEvent(new ENodeModuleDataPointAddMappingEvent(this, pointList.getSelectedValue(), acceptablePoints));
            }
        });
        JButton remove = new JButton("Remove mapping");
        remove.addActionListener(e -> {
            if (!pointList.isSelectionEmpty()) {
                fireEvent(new ENodeModuleDataPointRemoveEvent(this, new ArrayList<>(pointList.getSelectedValuesList()), false));
            }
        });
        for (JComponent control : List.of(map, change, remove)) {
            controlPanel.add(control);
            controls.add(control);
        }
    }

    /** Shows the current points in the panel's list, when the panel exists. */
    private void refreshPointList() {
        if (pointList == null) {
            return;
        }
        pointListModel.clear();
        for (AENodeDataPoint point : points) {
            pointListModel.addElement(point);
        }
        pointList.repaint();
    }

    /**
     * Saves one "Point" child per point through the configurer.
     *
     * @return the element "StandInApplication"
     */
    @Override
    public Element saveToXMLElement(Document document, ENodeModuleConfigurer configurer) {
        Element element = document.createElement("StandInApplication");
        for (AENodeDataPoint point : points) {
            element.appendChild(configurer.saveDataPoint(point, document, document.createElement("Point")));
        }
        return element;
    }
}
