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
import enode.common.treenode.ENodeTreeNode;
import enode.common.treenode.ENodeTreeNodeType;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import rentaNix.GUI.ENodeGUIDataPointAddReferences;
import rentaNix.GUI.ENodeGUIProjectHistoryBrowser;
import rentaNix.GUI.ENodeGUIProjectHistoryBrowserSelector;
import rentaNix.GUI.treegroup.ENodeGUITreeGroupSelectStyleSheet;

/** Projects saved to and opened from files (job 2) and from the device (job 7), and the rules they rest on. */
class ProjectSaveLoadTest {

    @Test
    void projectComesBackTheSameFromSaveAsSaveZipAndOpenRecent() throws Exception {
        begin();
        build();
        String built = describe();
        File file = saveAs("job2/p");
        assertFalse((Boolean) field("hasUnsavedChanges"));
        begin();
        assertEquals(0, root().getChildCount());
        assertNull(app.rentaNixSettings.getActiveProjectFile());

        load(() -> clickLater(menuItem("menuFile", "menuLoadProject")), file);
        assertEquals(built, describe());
        addPoint(client(0), "AI", "P2");
        assertTrue((Boolean) field("hasUnsavedChanges"));
        click(menuItem("menuFile", "menuSaveProject"));
        assertFalse((Boolean) field("hasUnsavedChanges"));
        String saved = describe();
        assertTrue(saved.contains("[P2=A,AI,101]"), saved);

        File zip = new File(HOME, "job2/zip/p.EDP.ZIP");
        zip.getParentFile().mkdirs();
        ENodeZip.zip(file.getPath(), zip.getPath(), file.getName());
        load(() -> clickLater(menuItem("menuFile", "menuLoadProject")), zip);
        assertEquals(saved, describe());
        assertEquals(new File(HOME, "job2/zip/p.EDP"), app.rentaNixSettings.getActiveProjectFile());

        begin();
        load(() -> clickLater(menuItem("menuFile", "menuOpenRecent", file.getPath())), null);
        assertEquals(saved, describe());
        assertEquals(file, app.rentaNixSettings.getActiveProjectFile());
    }

    @Test
    void deviceProjectCopyLoadsAndNewProjectGetsTheDevicesProtocols() throws Exception {
        begin();
        build();
        String built = describe();
        File file = saveAs("job7/p");
        String copy = "CurrentProject_" + ENode.FILE_DATE_FORMAT.format(new Date()) + ".EDP.ZIP";
        File onDevice = new File(DEVICE.getFolder(), "Config/" + copy);
        ENodeZip.zip(file.getPath(), onDevice.getPath(), file.getName());
        begin();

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
        settle(() -> root() != before);
        Files.delete(onDevice.toPath());
        assertEquals(built, describe());
        assertEquals(new File(app.rentaNixSettings.getProjectDirectory(), copy.substring(0, copy.length() - 4)),
                app.rentaNixSettings.getActiveProjectFile());

        File model = new File(DEVICE.getFolder(), "home/model.txt");
        String mask = Files.readString(model.toPath());
        ENodeTreeNode loaded = root();
        try {
            Files.writeString(model.toPath(), "18\n"); // MODBUS_S (bit 1) and IEC104_C (bit 4)
            clickLater(button(browse(), "ENodeGUIProjectHistoryBrowser.newProject"));
            settle(() -> root() != loaded && root().getChildCount() > 0);
        } finally {
            Files.writeString(model.toPath(), mask);
        }
        assertEquals(1, root().getChildCount());
        assertEquals(List.of("Modbus (S)", "IEC 60870-5-104  (C)"), root().getDescendants(ENodeTreeNode::isModule, false).stream()
                .filter(n -> n.getENodeTreeNodeType() == ENodeTreeNodeType.TREENODE_ADH_APPLICATION).map(ENodeTreeNode::getBaseName).toList());
    }

    @Test
    void savingRenumbersPointIDsFrom100PerDeviceAndObjectClass() throws Exception {
        begin();
        click(popupItem(root(), "addDevice", "Stand-in Device"));
        click(popupItem(root(), "addDevice", "Stand-in Device"));
        ENodeTreeNode portA = node(n -> n.getBaseName().equals("ETH1"));
        click(popupItem(portA, "addADHApplication", "Modbus (C)"));
        click(popupItem(portA, "addADHApplication", "Modbus (S)"));
        click(popupItem(root().getDescendants(n -> n.getBaseName().equals("ETH1"), false).get(1), "addADHApplication", "Modbus (C)"));
        JPanel clientA = client(0);
        addPoint(clientA, "AI", "X");
        addPoint(clientA, "AI", "P");
        addPoint(clientA, "DI", "D0");
        addPoint(clientA, "DI", "D");
        addPoint(client(1), "AI", "B1");
        for (String name : List.of("X", "D0")) {
            edt(() -> {
                JList<?> list = find(clientA, JList.class, l -> true);
                for (int i = 0; i < list.getModel().getSize(); i++) {
                    if (((AENodeDataPoint) list.getModel().getElementAt(i)).getName().equals(name)) {
                        list.setSelectedIndex(i);
                    }
                }
            });
            click(button(clientA, "Remove point"));
        }
        mapFirstPoint();
        assertTrue(describe().contains("[P=A,AI,101] [D=A,DI,101]"), describe());

        Document saved = XMLHelper.readFile(saveAs("sort/p"));
        assertEquals(List.of("A,AI,100", "A,DI,100", "B,AI,100"), texts(saved, "ID"));
        assertEquals(List.of("A,AI,100"), texts(saved, "MappedID"));
        String tree = describe();
        assertTrue(tree.contains("[P=A,AI,100] [D=A,DI,100]") && tree.contains("[P->A,AI,100]") && tree.contains("[B1=B,AI,100]"), tree);
    }

    @Test
    void checkEDPDeviceIDRejectsAPointIDOfAnotherDevice() throws Exception {
        begin();
        String device = "<TreeNode type='TREENODE_DEVICE'><ModuleSettings><deviceID>%s</deviceID></ModuleSettings>"
                + "<TreeNode type='TREENODE_ADH_APPLICATION'><ID>%s,AI,100</ID><ID>%s,DI,100</ID></TreeNode></TreeNode>";
        String ok = String.format(device, "A", "A", "A") + String.format(device, "B", "B", "B");
        assertTrue(app.checkEDPDeviceID(xml("<TreeNode type='TREENODE_GROUP'>" + ok + "</TreeNode>")));
        assertFalse(app.checkEDPDeviceID(xml(ok + String.format(device, "C", "C", "A"))));
        assertFalse(app.checkEDPDeviceID(xml(String.format(device, "B", "A", "A") + ok)));
    }

    @Test
    void loadErrorsAreReportedAndContinueAnywayDecidesWhatIsKept() throws Exception {
        begin();
        build();
        File file = saveAs("errors/p");
        String xml = Files.readString(file.toPath());
        File unknownModule = new File(HOME, "errors/module.EDP");
        Files.writeString(unknownModule.toPath(), xml.replace(">standin.modbus.server<", ">no.such.module<"));
        File badPort = new File(HOME, "errors/port.EDP");
        Files.writeString(badPort.toPath(), xml.replace(">standin.EthernetPort<", ">no.such.Port<"));
        String built = describe();

        ENodeTreeNode before = root();
        clickLater(menuItem("menuFile", "menuLoadProject"));
        chooseFile(badPort);
        String report = answer("OK");
        assertTrue(report.contains("no.such.Port"), report);
        assertEquals(text("errorsLoadingProjectContinueAnywayQ"), answer("No"));
        assertEquals(built, describe());
        assertSame(before, root());
        assertEquals(file, app.rentaNixSettings.getActiveProjectFile());

        clickLater(menuItem("menuFile", "menuLoadProject"));
        chooseFile(unknownModule);
        report = answer("OK");
        assertTrue(report.contains(text("errmsgLoadFailUnknownModuleIDs") + "\n[no.such.module v270]"), report);
        answer("Yes");
        waitFor(() -> root() != before);
        assertEquals(built.replaceAll("(?m)^.*Modbus \\(S\\).*\n", ""), describe());
        assertEquals(unknownModule, app.rentaNixSettings.getActiveProjectFile());
    }

    /** Logs in as ATOP_Superuser, or starts a new project when logged in, without a save prompt. */
    private static void begin() throws Exception {
        if (app != null && app.eNodeUserManager.getUserLoggedIn() != null) {
            boolean same = "ATOP_Superuser".equals(app.eNodeUserManager.getUserLoggedIn().getUsername());
            JMenuItem item = menuItem("menuFile", same ? "menuNewProject" : "menuLogout");
            edt(() -> {
                field("hasUnsavedChanges", false);
                item.doClick(0);
            });
            if (same) {
                return;
            }
        }
        start("ATOP_Superuser", "atop");
    }

    /** As ENodeTestSupport.buildProject, waiting for the group the group window adds. */
    private static void build() throws Exception {
        clickLater(popupItem(root(), "addGroup"));
        ENodeGUITreeGroupSelectStyleSheet groupWindow = waitWindow(ENodeGUITreeGroupSelectStyleSheet.class);
        edt(() -> find(groupWindow, JTextField.class, f -> true).setText("G1"));
        click(button(groupWindow, "ENodeGUI.ok"));
        waitFor(() -> root().getChildCount() == 1);
        click(popupItem(node(ENodeTreeNode::isGroup), "addDevice", "Stand-in Device"));
        ENodeTreeNode port = node(n -> n.getBaseName().equals("ETH1"));
        click(popupItem(port, "addADHApplication", "Modbus (C)"));
        click(popupItem(port, "addADHApplication", "Modbus (S)"));
        addPoint(client(0), "AI", "P1");
        mapFirstPoint();
    }

    /** @return the panel of the n-th Modbus client */
    private static JPanel client(int n) {
        return root().getDescendants(t -> t.getBaseName().equals("Modbus (C)"), false).get(n).getENodeModule().getPanel();
    }

    private static void addPoint(JPanel client, String objectClass, String name) throws Exception {
        edt(() -> {
            find(client, JComboBox.class, c -> true).setSelectedItem(objectClass);
            find(client, JTextField.class, f -> true).setText(name);
        });
        click(button(client, "Add point"));
    }

    /** Maps the first Modbus server to the first point offered. */
    private static void mapFirstPoint() throws Exception {
        ENodeTreeNode server = node(n -> n.getBaseName().equals("Modbus (S)"));
        clickLater(button(server.getENodeModule().getPanel(), "Map points..."));
        ENodeGUIDataPointAddReferences mapWindow = waitWindow(ENodeGUIDataPointAddReferences.class);
        edt(() -> find(mapWindow, JList.class, l -> true).setSelectionInterval(0, 0));
        click(button(mapWindow, "ENodeGUI.ok"));
        waitFor(() -> !server.getENodeModule().getDataPoints().isEmpty());
    }

    /** Saves through File ▸ Save Project As under the name (relative to the home folder). */
    private static File saveAs(String name) throws Exception {
        File file = new File(HOME, name + ".EDP");
        clickLater(menuItem("menuFile", "menuSaveProjectAs"));
        chooseFile(new File(HOME, name));
        waitFor(() -> file.exists() && file.equals(app.rentaNixSettings.getActiveProjectFile()));
        return file;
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
        ENodeTreeNode before = root();
        action.run();
        if (file != null) {
            chooseFile(file);
        }
        settle(() -> root() != before);
    }

    /** Waits until done, answering No when first asked to save the current project. */
    private static void settle(Callable<Boolean> done) throws Exception {
        waitFor(() -> done.call() || optionPane() != null);
        if (!edtGet(done)) {
            assertEquals(text("askSaveProject"), answer("No"));
            waitFor(done);
        }
    }

    private static Document xml(String projectTree) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
                "<EDPProject><ProjectTree><TreeNode type='TREENODE_ROOT'>" + projectTree + "</TreeNode></ProjectTree></EDPProject>")));
    }

    private static List<String> texts(Document document, String tag) {
        List<String> texts = new ArrayList<>();
        NodeList nodes = document.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            texts.add(nodes.item(i).getTextContent());
        }
        return texts;
    }

    /** @return every node of the tree (level, type, text, device ID and address) with its points */
    private static String describe() throws Exception {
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
