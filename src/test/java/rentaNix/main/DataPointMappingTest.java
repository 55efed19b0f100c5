/*
 * Adds points to a Modbus client through its panel and checks the IDs they get on two devices. It
 * then maps a server on the same port through the mapping window and checks the resulting
 * reference and the one in the program's database.
 */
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
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/** Data point IDs of a client and the references of a server's mapping request. */
class DataPointMappingTest {

    @Test
    void clientPointsGetDeviceClassNumberIdsAndServerMappingGivesReferences() throws Exception {
        start("ATOP_Superuser", "atop");
        ENodeTreeNode port = addDevice(root()).childrenList().get(0);
        IENodeModule client = addApplication(port, "Modbus (C)").getENodeModule();
        IENodeModule server = addApplication(port, "Modbus (S)").getENodeModule();
        addPoint(client, "AI", "P1");
        addPoint(client, "DI", "P2");
        addPoint(client, "AI", "P3");
        // IDs count per object class, so the second AI gets 101 while DI starts at its own 100.
        assertEquals(List.of("A,AI,100", "A,DI,100", "A,AI,101"),
                client.getDataPoints().stream().map(p -> ((ENodeDataPoint) p).getID()).collect(Collectors.toList()));
        IENodeModule other = addApplication(addDevice(root()).childrenList().get(0), "Modbus (C)").getENodeModule();
        addPoint(other, "AI", "Q1");
        // A second device's first AI point starts again at 100, under B.
        assertEquals("B,AI,100", ((ENodeDataPoint) other.getDataPoints().get(0)).getID());

        // The window offers four points, the same count as the client points added so far: P1, P2,
        // P3 and Q1.
        assertEquals(4, mapFirstPoint(server));
        List<AENodeDataPoint> references = server.getDataPoints();
        assertEquals(1, references.size());
        ENodeDataPointReference reference = references.get(0).asReference();
        assertSame(client.getDataPoints().get(0), reference.getMappedPoint());
        assertEquals("P1", reference.getName());
        assertEquals(List.of(reference), ((ENodeDataPointsDatabase) field("eNodeDataPointsDatabase")).getReferences());
    }
}
