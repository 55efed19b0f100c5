package rentaNix.main;

import enode.common.generic.ENodeHelper;
import enode.common.generic.XMLHelper;
import enode.common.interfac.ENodeDeviceSettings;
import enode.common.interfac.IENodeDeviceModule;
import enode.common.interfac.IENodeModule;
import enode.common.treenode.ENodeTreeNode;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import rentaNix.configuration.ENodeModuleConfigurer;

/**
 * The project settings of each module: a device's {@link ENodeDeviceSettings} and every
 * module's own key/value settings.
 */
public class ENodeModuleSettingsManager {

    /** The characters a device ID is picked from, in order. */
    private static final String DEVICE_IDS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final Map<IENodeModule, ENodeDeviceSettings> deviceSettings = new LinkedHashMap<>();
    private final Map<IENodeModule, Properties> moduleSettings = new LinkedHashMap<>();

    /**
     * Creates an empty manager.
     */
    public ENodeModuleSettingsManager() {
    }

    /**
     * Registers a module when it is not registered yet. A device gets new settings with the
     * first device ID no other registered device uses.
     *
     * @param module the module
     */
    public void addModule(IENodeModule module) {
        // Settings that are already registered are kept.
        moduleSettings.computeIfAbsent(module, m -> new Properties());
        if (module instanceof IENodeDeviceModule && !deviceSettings.containsKey(module)) {
            ENodeDeviceSettings settings = new ENodeDeviceSettings();
            // Picked before the put, so the module is not compared with itself. For example, with
            // "A" and "B" taken, it gets "C".
            settings.setDeviceID(getFreeDeviceID(module));
            deviceSettings.put(module, settings);
        }
    }

    /**
     * Returns the device settings that apply to a module: a device's own (registering the device
     * on first use), or those of an application's device ancestor.
     *
     * @param module a device or application module
     * @return the settings, or null when the module has no device
     */
    public ENodeDeviceSettings getDeviceSettings(IENodeModule module) {
        if (!(module instanceof IENodeDeviceModule)) {
            // An application gets no device settings of its own. Its device ancestor is registered
            // instead.
            module = ENodeHelper.getDeviceAncestor(module.getTreeNode());
            if (module == null) {
                return null;
            }
        }
        addModule(module);
        return deviceSettings.get(module);
    }

    /**
     * @param module a module
     * @return the module's own key/value settings, never null
     */
    public Properties getModuleSettings(IENodeModule module) {
        return moduleSettings.computeIfAbsent(module, m -> new Properties());
    }

    /**
     * @param device a device
     * @return the module serving the device's diagnostics: the device itself
     */
    public IENodeModule getDiagnosticsApplication(IENodeDeviceModule device) {
        return device;
    }

    /**
     * Forgets a module that is removed from the project.
     *
     * @param module the module
     * @param parent the module's parent node
     */
    public void removeModule(IENodeModule module, ENodeTreeNode parent) {
        // After this, the device's ID counts as free for the next device.
        deviceSettings.remove(module);
        moduleSettings.remove(module);
    }

    /**
     * Saves a module's settings: a device's settings, then one {@code <Setting name="key">}
     * element per key/value setting.
     *
     * @param document the document
     * @param element the {@code <ModuleSettings>} element to fill
     * @param module the module
     * @param configurer the configurer of the save
     */
    public void saveToXMLElement(Document document, Element element, IENodeModule module,
            ENodeModuleConfigurer configurer) {
        if (module instanceof IENodeDeviceModule) {
            // Device settings go first, and the "Setting" elements follow in the same element.
            getDeviceSettings(module).saveToXMLElement(document, element);
        }
        Properties properties = getModuleSettings(module);
        // Keys are sorted so the saved order does not depend on the Properties hash order.
        for (String key : new TreeSet<>(properties.stringPropertyNames())) {
            Element setting = document.createElement("Setting");
            setting.setAttribute("name", key);
            setting.setTextContent(properties.getProperty(key));
            element.appendChild(setting);
        }
    }

    /**
     * Registers a module with the settings saved by {@link #saveToXMLElement}. A device keeps its
     * saved device ID unless another registered device uses it; then it gets a free one.
     *
     * @param element the {@code <ModuleSettings>} element, may be null
     * @param module the module
     */
    public void loadFromXMLElement(Element element, IENodeModule module) {
        if (element == null) {
            // Without saved settings, a device gets a new free ID, as on first use.
            addModule(module);
            return;
        }
        if (module instanceof IENodeDeviceModule) {
            ENodeDeviceSettings settings = new ENodeDeviceSettings();
            settings.loadFromXMLElement(element);
            // The module itself is excluded, so loading it again keeps its own saved ID.
            if (isDeviceIDUsed(settings.getDeviceID(), module)) {
                String freeID = getFreeDeviceID(module);
                ENodeLogger.getLogger().info(MessageFormat.format(
                        ENodeMain.getResourceBundle().getString("deviceIDReassigned"), settings.getDeviceID(), freeID));
                settings.setDeviceID(freeID);
            }
            // Replaces any settings the module had before.
            deviceSettings.put(module, settings);
        }
        Properties properties = new Properties();
        for (Element setting : XMLHelper.getElementChildren(element)) {
            if (setting.getTagName().equals("Setting")) {
                // Only "Setting" children are read. When a name appears twice, the later value
                // wins.
                properties.setProperty(setting.getAttribute("name"), setting.getTextContent());
            }
        }
        moduleSettings.put(module, properties);
    }

    private boolean isDeviceIDUsed(String deviceID, IENodeModule except) {
        for (Map.Entry<IENodeModule, ENodeDeviceSettings> entry : deviceSettings.entrySet()) {
            // Compared by reference, so only another module instance counts as a user.
            if (entry.getKey() != except && entry.getValue().getDeviceID().equals(deviceID)) {
                return true;
            }
        }
        return false;
    }

    private String getFreeDeviceID(IENodeModule device) {
        // At most 62 devices can hold an ID. The next one throws.
        for (char c : DEVICE_IDS.toCharArray()) {
            if (!isDeviceIDUsed(String.valueOf(c), device)) {
                return String.valueOf(c);
            }
        }
        throw new IllegalStateException("No free device ID");
    }
}
