package rentaNix.GUI;

import rentaNix.main.ENodeADHGroupManager;
import rentaNix.main.ENodeDataPointsDatabase;
import rentaNix.main.ENodeMain;

import enode.common.datapoint.AENodeDataPoint;
import enode.common.datapoint.ENodeDataPoint;
import enode.common.datapoint.ENodeDataPointReference;
import enode.common.generic.ENodeHelper;
import enode.common.interfac.IENodeDeviceModule;
import enode.common.interfac.IENodeModule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;

/**
 * Picks real data points from the database for a module's references.
 * Mode A: the user picks any number of acceptable points; {@link #generateReferences()} returns a
 * new reference owned by the source module per picked point.
 * Mode B: the user picks the point an existing reference maps to; OK applies it to the database
 * and {@link #isMappingChanged()} tells whether it changed.
 */
public class ENodeGUIDataPointAddReferences extends JDialog {

    private final ResourceBundle eNodeBundle = ENodeMain.getResourceBundle();

    private final ENodeADHGroupManager adhGroupManager;
    private final JList<ENodeDataPoint> jListPoints = new JList<>();

    /**
     * Set only in mode A. In mode B it is null, and the reference is set instead.
     */
    private final IENodeModule source;
    /**
     * Stays empty unless OK is pressed in mode A, so generateReferences returns an empty list
     * after Cancel.
     */
    private List<ENodeDataPoint> pickedPoints = new ArrayList<>();

    private final ENodeDataPointReference reference;
    private boolean mappingChanged = false;

    /**
     * Mode A: create new references.
     *
     * @param owner the main window
     * @param adhGroupManager gives each point's ADH group
     * @param db the data points to pick from
     * @param jTree the project tree
     * @param source the module that will own the new references
     * @param functionAcceptablePoint the points that may be picked (TRUE); null accepts all
     */
    public ENodeGUIDataPointAddReferences(ENodeGUIFrame owner, ENodeADHGroupManager adhGroupManager, ENodeDataPointsDatabase db,
            JTree jTree, IENodeModule source, Function<AENodeDataPoint, Boolean> functionAcceptablePoint) {
        super(owner, ENodeMain.getResourceBundle().getString("ENodeGUIDataPointAddReferences.title"));
        this.adhGroupManager = adhGroupManager;
        this.source = source;
        this.reference = null;

        ArrayList<ENodeDataPoint> points = new ArrayList<>();
        for (ENodeDataPoint point : db.getDataPoints()) {
            // Only an explicit TRUE accepts a point. FALSE or a null result rejects it.
            if (functionAcceptablePoint == null || Boolean.TRUE.equals(functionAcceptablePoint.apply(point))) {
                points.add(point);
            }
        }
        // The list is a snapshot of the accepted points at construction and does not follow later
        // database changes.
        jListPoints.setListData(points.toArray(new ENodeDataPoint[0]));
        jListPoints.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        // OK only records the selection; the references are built in generateReferences. OK with
        // nothing selected records an empty list.
        build(owner, () -> pickedPoints = jListPoints.getSelectedValuesList());
    }

    /**
     * Mode B: change the mapping of one existing reference.
     *
     * @param owner the main window
     * @param adhGroupManager gives each point's ADH group
     * @param db the data points to pick from; the new mapping is applied to it on OK
     * @param jTree the project tree
     * @param inDataPoint the reference whose mapping is edited
     */
    public ENodeGUIDataPointAddReferences(ENodeGUIFrame owner, ENodeADHGroupManager adhGroupManager, ENodeDataPointsDatabase db,
            JTree jTree, AENodeDataPoint inDataPoint) {
        super(owner, ENodeMain.getResourceBundle().getString("ENodeGUIDataPointAddReferences.titleEdit"));
        this.adhGroupManager = adhGroupManager;
        this.source = null;
        this.reference = inDataPoint.asReference();

        // Mode B offers every point in the database, with no filter.
        jListPoints.setListData(db.getDataPoints().toArray(new ENodeDataPoint[0]));
        jListPoints.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Preselects and scrolls to the point currently mapped, so OK without a change keeps it.
        jListPoints.setSelectedValue(reference.getMappedPoint(), true);

        build(owner, () -> {
            ENodeDataPoint picked = jListPoints.getSelectedValue();
            // Compared by identity. Picking nothing, or the same point again, leaves the database
            // alone and mappingChanged false.
            if (picked != null && picked != reference.getMappedPoint()) {
                db.addMapping(reference, picked);
                mappingChanged = true;
            }
        });
    }

    /**
     * Shared by both modes. onOK runs before dispose, so the caller reads results only after it
     * has finished.
     */
    private void build(ENodeGUIFrame owner, Runnable onOK) {
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        jListPoints.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // Shows describe() instead of the point's own text. The list only ever holds
                // ENodeDataPoint values, so the cast holds.
                return super.getListCellRendererComponent(list, describe((ENodeDataPoint) value), index, isSelected, cellHasFocus);
            }
        });
        JScrollPane jScrollPane = new JScrollPane(jListPoints);
        jScrollPane.setPreferredSize(new Dimension(600, 350));

        JPanel jPanelMain = new JPanel(new BorderLayout(5, 5));
        jPanelMain.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        jPanelMain.add(new JLabel(eNodeBundle.getString("ENodeGUIDataPointAddReferences.selectPoints")), BorderLayout.NORTH);
        jPanelMain.add(jScrollPane, BorderLayout.CENTER);

        JButton jButtonOK = new JButton(eNodeBundle.getString("ENodeGUI.ok"));
        jButtonOK.addActionListener(e -> {
            onOK.run();
            dispose();
        });
        JButton jButtonCancel = new JButton(eNodeBundle.getString("ENodeGUI.cancel"));
        jButtonCancel.addActionListener(e -> dispose());

        getContentPane().add(jPanelMain, BorderLayout.CENTER);
        ENodeGUIHelper.finishDialog(this, owner, null, jButtonOK, jButtonCancel);
    }

    /**
     * "[ADH group] owner location / point", so points of the same name can be told apart.
     */
    private String describe(ENodeDataPoint point) {
        IENodeModule ownerModule = point.getOwnerModule();
        // Null when the owner module has no device ancestor; the group prefix is then left out.
        IENodeDeviceModule device = ENodeHelper.getDeviceAncestor(ownerModule.getTreeNode());
        String group = device == null ? "" : "[" + adhGroupManager.getADHGroup(device).getName() + "] ";
        return group + ownerModule.getTreeNode().getTreeLocationStringFull() + " / " + point;
    }

    /**
     * Mode A: one new reference, owned by the source module, per picked point.
     *
     * @return the new references; empty after Cancel, never null
     */
    public ArrayList<ENodeDataPointReference> generateReferences() {
        ArrayList<ENodeDataPointReference> references = new ArrayList<>();
        for (ENodeDataPoint point : pickedPoints) {
            // Each call builds new reference objects, all owned by the source module.
            references.add(new ENodeDataPointReference(source, point));
        }
        return references;
    }

    /**
     * Mode B: whether OK changed the reference's mapped point.
     *
     * @return true when the mapping was changed
     */
    public boolean isMappingChanged() {
        return mappingChanged;
    }
}
