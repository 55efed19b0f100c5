package rentaNix.main;

import enode.common.generic.XMLHelper;
import enode.common.interfac.IENodeModule;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The ADH groups of a project and the group of each device. There is always a default group,
 * which holds every device not put into another group.
 */
public class ENodeADHGroupManager {

    private final ArrayList<ENodeADHGroup> groups = new ArrayList<>();
    /**
     * Always the same object. Loading renames it but never replaces it, so identity checks against
     * it stay valid.
     */
    private final ENodeADHGroup defaultGroup = new ENodeADHGroup("Default");
    /**
     * Insertion-ordered, so getDevices lists devices in the order they were first registered.
     */
    private final Map<IENodeModule, ENodeADHGroup> deviceGroups = new LinkedHashMap<>();

    /**
     * Creates a manager holding only the default group.
     */
    public ENodeADHGroupManager() {
        // The default group is always element 0.
        groups.add(defaultGroup);
    }

    /**
     * @return the default group
     */
    public ENodeADHGroup getDefaultADHGroup() {
        return defaultGroup;
    }

    /**
     * @return every group, the default group first
     */
    public List<ENodeADHGroup> getADHGroups() {
        // A read-only view that reflects later additions and removals.
        return Collections.unmodifiableList(groups);
    }

    /**
     * Adds a group.
     *
     * @param name the group name
     * @return the new group, or the existing group of that name
     */
    public ENodeADHGroup addADHGroup(String name) {
        // Exact, case-sensitive match that includes the default group, so adding the default
        // group's name returns the default group.
        for (ENodeADHGroup group : groups) {
            if (group.getName().equals(name)) {
                return group;
            }
        }
        ENodeADHGroup group = new ENodeADHGroup(name);
        groups.add(group);
        return group;
    }

    /**
     * Removes a group; its devices move to the default group. The default group is kept.
     *
     * @param group the group to remove
     */
    public void removeADHGroup(ENodeADHGroup group) {
        // The default group is never removed.
        if (group == defaultGroup) {
            return;
        }
        // Groups are compared by identity, since ENodeADHGroup does not override equals.
        groups.remove(group);
        // Devices move to the default group and keep their registration order.
        deviceGroups.replaceAll((device, deviceGroup) -> deviceGroup == group ? defaultGroup : deviceGroup);
    }

    /**
     * @param name a group name
     * @return the group of that name, or the default group when there is none
     */
    public ENodeADHGroup getADHGroupByName(String name) {
        for (ENodeADHGroup group : groups) {
            if (group.getName().equals(name)) {
                return group;
            }
        }
        // An unknown name falls back to the default group rather than null.
        return defaultGroup;
    }

    /**
     * @param device a device module
     * @return the device's group, the default group when it is not registered
     */
    public ENodeADHGroup getADHGroup(IENodeModule device) {
        // An unregistered device reports the default group, but getDevices(defaultGroup) does not
        // list it.
        return deviceGroups.getOrDefault(device, defaultGroup);
    }

    /**
     * Registers a device in a group.
     *
     * @param device the device module
     * @param group the group, null for the default group
     */
    public void setADHGroup(IENodeModule device, ENodeADHGroup group) {
        // Registering a device again changes its group but keeps its original position in the
        // order.
        deviceGroups.put(device, group == null ? defaultGroup : group);
    }

    /**
     * @param group a group
     * @return the registered devices of that group, in the order they were registered
     */
    public List<IENodeModule> getDevices(ENodeADHGroup group) {
        ArrayList<IENodeModule> devices = new ArrayList<>();
        for (Map.Entry<IENodeModule, ENodeADHGroup> entry : deviceGroups.entrySet()) {
            // Compared by identity, not by name.
            if (entry.getValue() == group) {
                devices.add(entry.getKey());
            }
        }
        return devices;
    }

    /**
     * Forgets a module that is removed from the project.
     *
     * @param module the module
     */
    public void removeModule(IENodeModule module) {
        deviceGroups.remove(module);
    }

    /**
     * Saves the groups: one {@code <ADHGroup>} per group holding its name; the default group
     * carries {@code default="true"}.
     *
     * @param document the document
     * @param element the {@code <ADHGroups>} element to fill
     */
    public void getSaveData(Document document, Element element) {
        // Saved in list order, so the default group comes first.
        for (ENodeADHGroup group : groups) {
            Element elementGroup = document.createElement("ADHGroup");
            elementGroup.setTextContent(group.getName());
            if (group == defaultGroup) {
                elementGroup.setAttribute("default", "true");
            }
            element.appendChild(elementGroup);
        }
    }

    /**
     * Loads the groups saved by {@link #getSaveData}. Devices join their groups when they are
     * loaded.
     *
     * @param element the {@code <ADHGroups>} element, may be null
     */
    public void loadSaveData(Element element) {
        if (element == null) {
            return;
        }
        for (Element elementGroup : XMLHelper.getElementChildren(element)) {
            if (elementGroup.getTagName().equals("ADHGroup")) {
                // An absent attribute reads as "", which parseBoolean treats as false.
                if (Boolean.parseBoolean(elementGroup.getAttribute("default"))) {
                    // The default group is renamed, never added. Loading twice adds no duplicates,
                    // because addADHGroup returns existing groups.
                    defaultGroup.setName(elementGroup.getTextContent());
                } else {
                    addADHGroup(elementGroup.getTextContent());
                }
            }
        }
    }
}
