package enode.common.interfac;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.JMenu;

/**
 * Menus a module, port or tree node offers to the platform. For the menu bar each menu's text names
 * the top-level menu its items go into.
 */
public class ENodeModuleMenus {

    private final ArrayList<JMenu> menus = new ArrayList<>();

    /**
     * Creates an empty set of menus.
     */
    public ENodeModuleMenus() {
    }

    /**
     * @param menu the menu to add
     */
    public void addMenu(JMenu menu) {
        menus.add(menu);
    }

    /**
     * @return the menus, in the order they were added
     */
    public List<JMenu> getMenus() {
        // This returns the live list, so what a caller adds or removes changes these menus.
        return menus;
    }

    /**
     * @param flatten true for the components of every menu, false for the menus themselves
     * @return the components or the menus, in order
     */
    public ArrayList<Component> getMenus(boolean flatten) {
        ArrayList<Component> components = new ArrayList<>();
        for (JMenu menu : menus) {
            if (flatten) {
                // The JMenu wrappers are dropped, so two menus of three items each give six
                // components.
                components.addAll(Arrays.asList(menu.getMenuComponents()));
            } else {
                components.add(menu);
            }
        }
        return components;
    }
}
