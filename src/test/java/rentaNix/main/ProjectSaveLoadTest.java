/*
 * Builds projects through the GUI helpers, saves them and loads them back by several routes: Save
 * As, Save, a zipped EDP, Open Recent and a dated copy in the device's Config folder. Each result
 * is compared through describe(), which gives one line per node with types, names, device IDs,
 * addresses and point IDs. Further tests cover the renumbering of point IDs on save,
 * checkEDPDeviceID on parsed XML, and how load errors are reported and resolved.
 */
package rentaNix.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rentaNix.main.ENodeTestSupport.*;

import enode.common.datapoint.AENodeDataPoint;
import enode.common.datapoint.ENodeDataPoint;
import enode.common.generic.ENode;
import enode.common.generic.XMLHelper;
import enode.common.interfac.ENodeDeviceSettings;
import enode.common.interfac.IENodeModule;
import enode.common.treenode.ENodeTreeNode;
import enode.common.treenode.ENodeTreeNodeType;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.swing.JList;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import rentaNix.GUI.ENodeGUIProjectHistoryBrowser;
import rentaNix.GUI.ENodeGUIProjectHistoryBrowserSelector;

/** Projects saved to and opened from files and from the device, and the rules they rest on. */
class ProjectSaveLoadTest {

    @Test
    void projectComesBackTheSameFromSaveAsSaveZipAndOpenRecent() throws Exception {
        start("ATOP_Superuser", "atop");
        addMappedPair(addDevice(addGroup("G1")));
        String built = describe();
        File file = saveAs(new File(HOME, "saveAndLoad/p"));
        assertFalse((Boolean) field("hasUnsavedChanges"));
        // A new session must start empty and with no active project file, so the load below is
        // what brings the tree back.
        start("ATOP_Superuser", "atop");
        assertEquals(0, root().getChildCount());
        assertNull(app.rentaNixSettings.getActiveProjectFile());

        load(() -> clickLater(menuItem("menuFile", "menuLoadProject")), file);
        assertEquals(built, describe());
        addPoint(node(n -> n.getBaseName().equals("Modbus (C)")).getENodeModule(), "AI", "P2");
        assertTrue((Boolean) field("hasUnsavedChanges"));
        click(menuItem("menuFile", "menuSaveProject"));
        assertFalse((Boolean) field("hasUnsavedChanges"));
        String saved = describe();
        // The point added after loading, P2, shows as A,AI,101 once File ▸ Save has cleared the
        // unsaved flag.
        assertTrue(saved.contains("[P2=A,AI,101]"), saved);

        File zip = new File(HOME, "saveAndLoad/zip/p.EDP.ZIP");
        zip.getParentFile().mkdirs();
        ENodeZip.zip(file.getPath(), zip.getPath(), file.getName());
        load(() -> clickLater(menuItem("menuFile", "menuLoadProject")), zip);
        assertEquals(saved, describe());
        // Opening the ZIP makes p.EDP in the ZIP's folder the active project file, and that
        // absolute path becomes the user's last project.
        assertEquals(new File(HOME, "saveAndLoad/zip/p.EDP"), app.rentaNixSettings.getActiveProjectFile());
        assertEquals(new File(HOME, "saveAndLoad/zip/p.EDP").getAbsolutePath(), app.eNodeUserManager.getUserLoggedIn().getLastProject());

        start("ATOP_Superuser", "atop");
        // Open Recent has no chooser, so load gets no file and only waits for the new root.
        load(() -> clickLater(menuItem("menuFile", "menuOpenRecent", file.getPath())), null);
        assertEquals(saved, describe());
        assertEquals(file, app.rentaNixSettings.getActiveProjectFile());
    }

    @Test
    void deviceProjectCopyLoadsAndNewProjectGetsTheDevicesProtocols() throws Exception {
        start("ATOP_Superuser", "atop");
        addMappedPair(addDevice(addGroup("G1")));
        String built = describe();
        File file = saveAs(new File(HOME, "deviceCopy/p"));
        // The copy is named CurrentProject_, then today's date in ENode.FILE_DATE_FORMAT, then
        // .EDP.ZIP. The browser's list is searched for exactly this text.
        String copy = "CurrentProject_" + ENode.FILE_DATE_FORMAT.format(new Date()) + ".EDP.ZIP";
        File onDevice = new File(DEVICE.getFolder(), "Config/" + copy);
        ENodeZip.zip(file.getPath(), onDevice.getPath(), file.getName());
        start("ATOP_Superuser", "atop");

        ENodeGUIProjectHistoryBrowser browser = browse();
        edt(() -> {
            JList<?> list = find(browser, JList.class, l -> true);
            for (int i = 0; i < list.getModel().getSize(); i++) {
                if (list.getModel().getElementAt(i).toString().equals(copy)) {
                    list.setSelectedIndex(i);
                }
            }
        });
        ENodeTreeNode before = root();
        clickLater(button(browser, "ENodeGUIProjectHistoryBrowser.load"));
        withoutSaving(() -> root() != before);
        Files.delete(onDevice.toPath());
        assertEquals(built, describe());
        // The active file drops the copy's last four characters, '.ZIP', and sits in the project
        // directory: CurrentProject_<date>.EDP.ZIP becomes CurrentProject_<date>.EDP.
        assertEquals(new File(app.rentaNixSettings.getProjectDirectory(), copy.substring(0, copy.length() - 4)),
                app.rentaNixSettings.getActiveProjectFile());

        ENodeTreeNode loaded = root();
        // Forcing the unsaved flag makes New Project ask askSaveProject first. Answering Cancel
        // must leave the loaded root and its contents untouched.
        field("hasUnsavedChanges", true);
        clickLater(button(browse(), "ENodeGUIProjectHistoryBrowser.newProject"));
        assertEquals(text("askSaveProject"), answer("Cancel"));
        // An empty task on the event thread lets whatever Cancel queued there run before root() is
        // compared.
        edt(() -> { });
        assertSame(loaded, root());
        assertEquals(built, describe());

        File model = new File(DEVICE.getFolder(), "home/model.txt");
        String mask = Files.readString(model.toPath());
        try {
            // The mask in home/model.txt is written back in the finally block, whatever the
            // outcome.
            Files.writeString(model.toPath(), "18\n"); // MODBUS_S (bit 1) and IEC104_C (bit 4)
            clickLater(button(browse(), "ENodeGUIProjectHistoryBrowser.newProject"));
            withoutSaving(() -> root() != loaded && root().getChildCount() > 0);
        } finally {
            Files.writeString(model.toPath(), mask);
        }
        // The new project holds one top-level child, and its applications are exactly the two
        // modules the mask selects, in that order.
        assertEquals(1, root().getChildCount());
        assertEquals(List.of("Modbus (S)", "IEC 60870-5-104  (C)"), root().getDescendants(ENodeTreeNode::isModule, false).stream()
                .filter(n -> n.getENodeTreeNodeType() == ENodeTreeNodeType.TREENODE_ADH_APPLICATION).map(ENodeTreeNode::getBaseName).toList());
    }

    @Test
    void savingRenumbersPointIDsFrom100PerDeviceAndObjectClass() throws Exception {
        start("ATOP_Superuser", "atop");
        ENodeTreeNode portA = addDevice(root()).childrenList().get(0);
        ENodeTreeNode portB = addDevice(root()).childrenList().get(0);
        IENodeModule clientA = addApplication(portA, "Modbus (C)").getENodeModule();
        IENodeModule server = addApplication(portA, "Modbus (S)").getENodeModule();
        IENodeModule clientB = addApplication(portB, "Modbus (C)").getENodeModule();
        // Client A gets AI points X and P and DI points D0 and D. Client B on the second device
        // gets AI point B1.
        addPoint(clientA, "AI", "X");
        addPoint(clientA, "AI", "P");
        addPoint(clientA, "DI", "D0");
        addPoint(clientA, "DI", "D");
        addPoint(clientB, "AI", "B1");
        // For each name, the matching entry is selected in client A's point list, then removed
        // with the panel's Remove point button.
        for (String name : List.of("X", "D0")) {
            edt(() -> {
                JList<?> list = find(clientA.getPanel(), JList.class, l -> true);
                for (int i = 0; i < list.getModel().getSize(); i++) {
                    if (((AENodeDataPoint) list.getModel().getElementAt(i)).getName().equals(name)) {
                        list.setSelectedIndex(i);
                    }
                }
            });
            click(button(clientA.getPanel(), "Remove point"));
        }
        mapFirstPoint(server);
        // After X and D0 are removed, the remaining points still carry A,AI,101 and A,DI,101 until
        // the project is saved.
        assertTrue(describe().contains("[P=A,AI,101] [D=A,DI,101]"), describe());

        Document saved = XMLHelper.readFile(saveAs(new File(HOME, "sort/p")));
        // Saving numbers each device and object class from 100 again. P becomes A,AI,100, D
        // becomes A,DI,100 and B1 is B,AI,100. The server's reference to P follows to A,AI,100,
        // both in the file's MappedID and in the tree.
        assertEquals(List.of("A,AI,100", "A,DI,100", "B,AI,100"), texts(saved, "ID"));
        assertEquals(List.of("A,AI,100"), texts(saved, "MappedID"));
        String tree = describe();
        assertTrue(tree.contains("[P=A,AI,100] [D=A,DI,100]") && tree.contains("[P->A,AI,100]") && tree.contains("[B1=B,AI,100]"), tree);
    }

    @Test
    void checkEDPDeviceIDRejectsAPointIDOfAnotherDevice() throws Exception {
        start("ATOP_Superuser", "atop");
        String device = "<TreeNode type='TREENODE_DEVICE'><ModuleSettings><deviceID>%s</deviceID></ModuleSettings>"
                + "<TreeNode type='TREENODE_ADH_APPLICATION'><ID>%s,AI,100</ID><ID>%s,DI,100</ID></TreeNode></TreeNode>";
        String ok = String.format(device, "A", "A", "A") + String.format(device, "B", "B", "B");
        // Each device fragment holds a deviceID and two point IDs, e.g. device A with A,AI,100 and
        // A,DI,100. Devices A and B with their own prefixes pass, also inside a group. A device C
        // whose DI point carries A fails, and so do A-prefixed points under a device B placed
        // ahead of the valid pair.
        assertTrue(app.checkEDPDeviceID(xml("<TreeNode type='TREENODE_GROUP'>" + ok + "</TreeNode>")));
        assertFalse(app.checkEDPDeviceID(xml(ok + String.format(device, "C", "C", "A"))));
        assertFalse(app.checkEDPDeviceID(xml(String.format(device, "B", "A", "A") + ok)));
    }

    @Test
    void loadErrorsAreReportedAndContinueAnywayDecidesWhatIsKept() throws Exception {
        start("ATOP_Superuser", "atop");
        addMappedPair(addDevice(addGroup("G1")));
        File file = saveAs(new File(HOME, "errors/p"));
        String xml = Files.readString(file.toPath());
        File unknownModule = new File(HOME, "errors/module.EDP");
        // Two broken copies of the saved XML are written. One replaces the Modbus (S) module ID
        // with an unknown one, the other replaces the port class.
        Files.writeString(unknownModule.toPath(), xml.replace(">standin.modbus.server<", ">no.such.module<"));
        File badPort = new File(HOME, "errors/port.EDP");
        Files.writeString(badPort.toPath(), xml.replace(">standin.EthernetPort<", ">no.such.Port<"));
        String built = describe();

        ENodeTreeNode before = root();
        clickLater(menuItem("menuFile", "menuLoadProject"));
        chooseFile(badPort);
        // The first dialog is the error report naming the unknown port class. Answering No to
        // continuing keeps the current project, its root object and its active file.
        String report = answer("OK");
        assertTrue(report.contains("no.such.Port"), report);
        assertEquals(text("errorsLoadingProjectContinueAnywayQ"), answer("No"));
        assertEquals(built, describe());
        assertSame(before, root());
        assertEquals(file, app.rentaNixSettings.getActiveProjectFile());

        clickLater(menuItem("menuFile", "menuLoadProject"));
        chooseFile(unknownModule);
        report = answer("OK");
        // The unknown module is listed under errmsgLoadFailUnknownModuleIDs. Answering Yes loads
        // the rest, so the tree equals the earlier description minus every line mentioning Modbus
        // (S), and the broken file becomes active.
        assertTrue(report.contains(text("errmsgLoadFailUnknownModuleIDs") + "\n[no.such.module v270]"), report);
        answer("Yes");
        waitFor(() -> root() != before);
        assertEquals(built.replaceAll("(?m)^.*Modbus \\(S\\).*\n", ""), describe());
        assertEquals(unknownModule, app.rentaNixSettings.getActiveProjectFile());
    }

    /** Opens File ▸ Load Project from Device, browses the stand-in device and returns the browser. */
    private static ENodeGUIProjectHistoryBrowser browse() throws Exception {
        clickLater(menuItem("menuFile", "menuLoadProjectFromDevice"));
        ENodeGUIProjectHistoryBrowserSelector selector = waitWindow(ENodeGUIProjectHistoryBrowserSelector.class);
        click(button(selector, "ENodeGUIProjectHistoryBrowserSelector.browse"));
        return waitWindow(ENodeGUIProjectHistoryBrowser.class);
    }

    /** Loads the file through the action (answering its chooser when a file is given). */
    private static void load(Task action, File file) throws Exception {
        // The root is captured before the action so the wait can tell when a load has put a
        // different root in place.
        ENodeTreeNode before = root();
        action.run();
        if (file != null) {
            chooseFile(file);
        }
        withoutSaving(() -> root() != before);
    }

    private static Document xml(String projectTree) throws Exception {
        // The fragment is wrapped in EDPProject, ProjectTree and a TREENODE_ROOT TreeNode, so
        // callers pass only the groups and devices below the root.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
                "<EDPProject><ProjectTree><TreeNode type='TREENODE_ROOT'>" + projectTree + "</TreeNode></ProjectTree></EDPProject>")));
    }

    private static List<String> texts(Document document, String tag) {
        // Collects the text of every element with the tag in document order, which the list
        // assertions on ID and MappedID rely on.
        List<String> texts = new ArrayList<>();
        NodeList nodes = document.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            texts.add(nodes.item(i).getTextContent());
        }
        return texts;
    }

    /** @return every node of the tree (level, type, text, device ID and address) with its points */
    private static String describe() throws Exception {
        // Built on the event thread. Each line is the level, the type, a space and the node text.
        // A device adds ' id=' and ' ip=' from its settings in the eNodeModuleSettingsManager
        // field. A module adds one bracket per point: '[P=A,AI,100]' for a real point, and
        // '[P->A,AI,100]' for a reference, showing its mapped point's ID.
        return edtGet(() -> {
            StringBuilder text = new StringBuilder();
            for (ENodeTreeNode node : root().getDescendants(n -> true, true)) {
                text.append(node.getLevel()).append(node.getENodeTreeNodeType()).append(' ').append(node.getText());
                if (node.getENodeTreeNodeType() == ENodeTreeNodeType.TREENODE_DEVICE) {
                    ENodeDeviceSettings settings = ((ENodeModuleSettingsManager) field("eNodeModuleSettingsManager")).getDeviceSettings(node.getENodeModule());
                    text.append(" id=").append(settings.getDeviceID()).append(" ip=").append(settings.getFtpEthernetChannel().getIpAddress());
                }
                for (AENodeDataPoint point : node.isModule() ? node.getENodeModule().getDataPoints() : List.<AENodeDataPoint>of()) {
                    text.append(" [").append(point.getName()).append(point.isRealPoint()
                            ? "=" + ((ENodeDataPoint) point).getID() : "->" + point.asReference().getMappedPoint().getID()).append(']');
                }
                text.append('\n');
            }
            return text.toString();
        });
    }
}
