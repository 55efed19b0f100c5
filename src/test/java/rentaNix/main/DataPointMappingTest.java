package rentaNix.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static rentaNix.main.ENodeTestSupport.*;

import enode.common.datapoint.AENodeDataPoint;
import enode.common.datapoint.ENodeDataPoint;
import enode.common.datapoint.ENodeDataPointReference;
import enode.common.interfac.IENodeModule;
import enode.common.treenode.ENodeTreeNode;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import org.junit.jupiter.api.Test;
import rentaNix.GUI.ENodeGUIDataPointAddReferences;

/** Job 5: data point IDs of a client and the references of a server's mapping request. */
class DataPointMappingTest {

    @Test
    void clientPointsGetDeviceClassNumberIdsAndServerMappingGivesReferences() throws Exception {
        fresh();
        click(popupItem(root(), "addDevice", "Stand-in Device"));
        ENodeTreeNode port = node(n -> n.getBaseName().equals("ETH1"));
        click(popupItem(port, "addADHApplication", "Modbus (C)"));
        click(popupItem(port, "addADHApplication", "Modbus (S)"));
        IENodeModule client = port.childrenList().get(0).getENodeModule();
        IENodeModule server = port.childrenList().get(1).getENodeModule();
        addPoint(client, "AI", "P1");
        addPoint(client, "DI", "P2");
        addPoint(client, "AI", "P3");
        assertEquals(List.of("A,AI,100", "A,DI,100", "A,AI,101"),
                client.getDataPoints().stream().map(p -> ((ENodeDataPoint) p).getID()).collect(Collectors.toList()));
        click(popupItem(root(), "addDevice", "Stand-in Device"));
        ENodeTreeNode otherPort = root().childrenList().get(1).childrenList().get(0);
        click(popupItem(otherPort, "addADHApplication", "Modbus (C)"));
        addPoint(otherPort.childrenList().get(0).getENodeModule(), "AI", "Q1");
        assertEquals("B,AI,100", ((ENodeDataPoint) otherPort.childrenList().get(0).getENodeModule().getDataPoints().get(0)).getID());

        clickLater(button(server.getPanel(), "Map points..."));
        ENodeGUIDataPointAddReferences mapWindow = waitWindow(ENodeGUIDataPointAddReferences.class);
        JList<?> offered = find(mapWindow, JList.class, l -> true);
        assertEquals(4, edtGet(() -> offered.getModel().getSize()));
        edt(() -> offered.setSelectionInterval(0, 0));
        click(button(mapWindow, "ENodeGUI.ok"));
        waitFor(() -> !server.getDataPoints().isEmpty());
        List<AENodeDataPoint> references = server.getDataPoints();
        assertEquals(1, references.size());
        ENodeDataPointReference reference = references.get(0).asReference();
        assertSame(client.getDataPoints().get(0), reference.getMappedPoint());
        assertEquals("P1", reference.getName());
        assertEquals(List.of(reference), ((ENodeDataPointsDatabase) field("eNodeDataPointsDatabase")).getReferences());
    }

    /** Adds a point through the client's panel. */
    private static void addPoint(IENodeModule client, String objectClass, String name) throws Exception {
        JPanel panel = client.getPanel();
        edt(() -> {
            find(panel, JComboBox.class, c -> true).setSelectedItem(objectClass);
            find(panel, JTextField.class, f -> true).setText(name);
        });
        click(button(panel, "Add point"));
    }

    /**
     * Starts a new empty project as ATOP_Superuser; unlike start(), answers No when a late focus
     * event has marked the previous project changed and the program asks to save it.
     */
    private static void fresh() throws Exception {
        if (app != null && app.eNodeUserManager.getUserLoggedIn() != null) {
            if (app.eNodeUserManager.getUserLoggedIn().getUsername().equals("ATOP_Superuser")) {
                ENodeTreeNode old = root();
                withoutSaving(() -> root() != old, "menuFile", "menuNewProject");
                return;
            }
            withoutSaving(() -> app.eNodeUserManager.getUserLoggedIn() == null, "menuFile", "menuLogout");
        }
        start("ATOP_Superuser", "atop");
    }

    /** Runs the menu item, answering No if the program asks to save first, and waits until done. */
    private static void withoutSaving(Callable<Boolean> done, String... menuPath) throws Exception {
        clickLater(menuItem(menuPath));
        waitFor(() -> done.call() || optionPane() != null);
        if (!edtGet(done)) {
            answer("No");
            waitFor(done);
        }
    }
}
