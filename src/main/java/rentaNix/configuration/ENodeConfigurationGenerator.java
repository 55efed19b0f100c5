/*
 * Builds four text files for one device from the project settings, the device's ADH group and the
 * data points database, and writes them into a CFG folder under the device's local configuration
 * directory. Each file is built as a list of lines in memory and then written out in one go. Data
 * points and mappings are limited to modules whose tree node lies under the device's node. Each
 * run overwrites the files of the previous run.
 */
package rentaNix.configuration;

import enode.common.datapoint.ENodeDataPoint;
import enode.common.datapoint.ENodeDataPointReference;
import enode.common.generic.ENode;
import enode.common.interfac.IENodeDeviceModule;
import enode.common.interfac.IENodeModule;
import enode.common.treenode.ENodeTreeNode;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import rentaNix.main.ENodeADHGroup;
import rentaNix.main.ENodeADHGroupManager;
import rentaNix.main.ENodeDataPointsDatabase;
import rentaNix.main.ENodeModuleSettingsManager;
import rentaNix.main.ENodeProjectSettings;

/**
 * Writes the platform's configuration files of one device into the device's configuration folder:
 * {@code CFG/PROJECT.INI}, {@code CFG/ADH_GROUP.INI}, {@code CFG/DATAPOINTS.CSV} and
 * {@code CFG/MAPPINGS.CSV}.
 */
public class ENodeConfigurationGenerator {

    private final IENodeDeviceModule device;
    private final ENodeModuleSettingsManager moduleSettingsManager;
    private final ENodeADHGroupManager adhGroupManager;
    private final ENodeDataPointsDatabase dataPointsDatabase;
    private final ENodeProjectSettings projectSettings;

    /**
     * Creates a generator for one device.
     *
     * @param device the device
     * @param moduleSettingsManager gives the device settings
     * @param adhGroupManager gives the device's ADH group
     * @param dataPointsDatabase gives the data points and mappings
     * @param projectSettings gives the project information
     */
    public ENodeConfigurationGenerator(IENodeDeviceModule device, ENodeModuleSettingsManager moduleSettingsManager,
            ENodeADHGroupManager adhGroupManager, ENodeDataPointsDatabase dataPointsDatabase,
            ENodeProjectSettings projectSettings) {
        this.device = device;
        this.moduleSettingsManager = moduleSettingsManager;
        this.adhGroupManager = adhGroupManager;
        this.dataPointsDatabase = dataPointsDatabase;
        this.projectSettings = projectSettings;
    }

    /**
     * Writes every file.
     *
     * @throws IOException when a file cannot be written
     */
    public void generateAll() throws IOException {
        File directory = new File(ENode.getLocalDeviceConfigurationDirectory(device,
                moduleSettingsManager.getDeviceSettings(device)), "CFG");
        // The result of mkdirs is not checked; if the folder cannot be made, the first write
        // throws the IOException.
        directory.mkdirs();

        List<String> project = new ArrayList<>();
        project.add("[Project]");
        // Values are concatenated as they are, so a null setting is written as the text null.
        project.add("name=" + projectSettings.getName());
        project.add("version=" + projectSettings.getVersion());
        project.add("authors=" + projectSettings.getAuthors());
        write(new File(directory, "PROJECT.INI"), project);

        ENodeADHGroup group = adhGroupManager.getADHGroup(device);
        List<IENodeModule> groupDevices = adhGroupManager.getDevices(group);
        // The device is put first when its group does not list it; group devices [B, C] for device
        // A give devices=A,B,C.
        if (!groupDevices.contains(device)) {
            groupDevices.add(0, device);
        }
        List<String> deviceIDs = new ArrayList<>();
        for (IENodeModule groupDevice : groupDevices) {
            deviceIDs.add(moduleSettingsManager.getDeviceSettings(groupDevice).getDeviceID());
        }
        List<String> adhGroup = new ArrayList<>();
        adhGroup.add("[ADHGroup]");
        adhGroup.add("name=" + group.getName());
        adhGroup.add("devices=" + String.join(",", deviceIDs));
        write(new File(directory, "ADH_GROUP.INI"), adhGroup);

        List<String> dataPoints = new ArrayList<>();
        for (ENodeDataPoint point : dataPointsDatabase.getDataPoints()) {
            if (isUnderDevice(point.getOwnerModule())) {
                // Columns are ID, name, object class and the owner's full tree location, with no
                // header row.
                dataPoints.add(csvLine(point.getID(), point.getName(), point.getObjectClass(),
                        point.getOwnerModule().getTreeNode().getTreeLocationStringFull()));
            }
        }
        write(new File(directory, "DATAPOINTS.CSV"), dataPoints);

        List<String> mappings = new ArrayList<>();
        for (ENodeDataPointReference reference : dataPointsDatabase.getReferences()) {
            if (isUnderDevice(reference.getOwnerModule())) {
                ENodeDataPoint mappedPoint = reference.getMappedPoint();
                mappings.add(csvLine(reference.getOwnerModule().getTreeNode().getTreeLocationStringFull(),
                        String.valueOf(reference.getMappingObjectNumber()),
                        mappedPoint == null ? "" : mappedPoint.getID()));
            }
        }
        write(new File(directory, "MAPPINGS.CSV"), mappings);
    }

    private boolean isUnderDevice(IENodeModule module) {
        ENodeTreeNode treeNode = module.getTreeNode();
        // Modules without a tree node are left out instead of failing on the descendant check.
        return treeNode != null && device.getTreeNode().isNodeDescendant(treeNode);
    }

    /**
     * Joins the values into one CSV line, quoting values that hold a comma, a quote or a line break.
     */
    private static String csvLine(String... values) {
        // Null becomes an empty cell; a"b,c is written as "a""b,c", with inner quotes doubled and
        // the whole cell quoted.
        List<String> cells = new ArrayList<>();
        for (String value : values) {
            String text = value == null ? "" : value;
            if (text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r")) {
                text = "\"" + text.replace("\"", "\"\"") + "\"";
            }
            cells.add(text);
        }
        return String.join(",", cells);
    }

    private static void write(File file, List<String> lines) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            // Every line, the last included, ends with a newline; an empty list gives an empty
            // file.
            text.append(line).append('\n');
        }
        // Files.write without options creates the file or truncates an existing one, and writes
        // UTF-8 with no byte order mark.
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
    }
}
