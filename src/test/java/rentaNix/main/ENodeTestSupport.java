package rentaNix.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import enode.common.interfac.IENodeModule;
import enode.common.treenode.ENodeTreeNode;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;
import rentaNix.GUI.ENodeGUIDataPointAddReferences;
import rentaNix.GUI.ENodeGUIFrame;
import rentaNix.GUI.ENodeGUIWelcomeScreen;
import rentaNix.GUI.treegroup.ENodeGUITreeGroupSelectStyleSheet;
import standin.device.StandInDevice;

/**
 * Runs the program once per test run, as its main method does, in a temporary user home with the
 * stand-in module JAR in its modules folder and the stand-in device started in-process, and drives
 * it through its windows, menus and dialogs.
 */
final class ENodeTestSupport {

    static final File HOME;
    static final StandInDevice DEVICE;
    static final ResourceBundle BUNDLE;
    static ENodeMain app;

    static {
        try {
            HOME = Files.createTempDirectory("rentaNix-test").toFile();
            // Set before the program's classes run, so its settings, modules and reports all go
            // under the temporary home.
            System.setProperty("user.home", HOME.getPath());
            File modules = new File(HOME, ".rentaNix/modules");
            modules.mkdirs();
            // The path is relative to the working directory, so tests must run from the project
            // folder after the JAR is built into target/modules.
            Files.copy(new File("target/modules/standin-modules.jar").toPath(), new File(modules, "standin-modules.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
            DEVICE = StandInDevice.start(new File(HOME, "device"));
            BUNDLE = ENodeMain.getResourceBundle();
        } catch (Exception ex) {
            // A failure here makes the class unusable, and every later use throws
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(ex);
        }
    }

    private ENodeTestSupport() {
    }

    /** @return the bundle text of the key */
    static String text(String key) {
        return BUNDLE.getString(key);
    }

    /** Starts the program once and logs in as the user (logging the previous user out). */
    static synchronized ENodeMain start(String username, String password) throws Exception {
        // The program runs once per JVM. Its private start method is called on the event thread,
        // as Swing code must be.
        if (app == null) {
            app = new ENodeMain();
            Method start = ENodeMain.class.getDeclaredMethod("start");
            start.setAccessible(true);
            edt(() -> start.invoke(app));
        } else if (app.eNodeUserManager.getUserLoggedIn() != null) {
            // The same user is still logged in, so only the project is reset.
            if (username.equals(app.eNodeUserManager.getUserLoggedIn().getUsername())) {
                newProject();
                return app;
            }
            logout();
        }
        // Also reached when the program runs but nobody is logged in; the welcome screen is then
        // expected.
        assertLogin(username, password);
        return app;
    }

    /** Logs out, without saving the project. */
    static void logout() throws Exception {
        clickLater(menuItem("menuFile", "menuLogout"));
        // Logout may ask to save.
        withoutSaving(() -> app.eNodeUserManager.getUserLoggedIn() == null);
    }

    /** Logs in on the welcome screen; fails when the login is refused. */
    static void assertLogin(String username, String password) throws Exception {
        // Fields and the button are found by component name.
        ENodeGUIWelcomeScreen welcome = waitWindow(ENodeGUIWelcomeScreen.class);
        edt(() -> {
            ((JTextComponent) find(welcome, Component.class, c -> "username".equals(c.getName()))).setText(username);
            ((JTextComponent) find(welcome, Component.class, c -> "password".equals(c.getName()))).setText(password);
        });
        clickLater((AbstractButton) find(welcome, Component.class, c -> "login".equals(c.getName())));
        // Stops at a shown main window or at any message. && binds before ||.
        waitFor(() -> app.eNodeUserManager.getUserLoggedIn() != null && frame().isShowing() || optionPane() != null);
        if (app.eNodeUserManager.getUserLoggedIn() == null) {
            throw new AssertionError("login refused: " + answer(text("ENodeGUI.ok")));
        }
        // This empty task lets events queued by the login run first.
        edt(() -> { });
    }

    /** Starts a new empty project, without saving the previous one. */
    static void newProject() throws Exception {
        ENodeTreeNode previousRoot = root();
        clickLater(menuItem("menuFile", "menuNewProject"));
        withoutSaving(() -> root() != previousRoot);
    }

    /** Waits until the action is done, answering No when the program first asks to save the project. */
    static void withoutSaving(Callable<Boolean> done) throws Exception {
        // Either the action finishes at once or the save question appears.
        waitFor(() -> done.call() || optionPane() != null);
        // Checked again on the event thread, because the wait may have ended on the dialog.
        if (!edtGet(done)) {
            // Any other dialog fails here. The No text comes from the look and feel, as the option
            // pane uses it.
            assertEquals(text("askSaveProject"), answer(UIManager.getString("OptionPane.noButtonText")));
            waitFor(done);
        }
    }

    /** @return the main window */
    static ENodeGUIFrame frame() throws Exception {
        return (ENodeGUIFrame) field("mainScreen");
    }

    /** @return the project tree */
    static JTree tree() throws Exception {
        return (JTree) field("jTree");
    }

    /** @return the value of the named field of the program */
    static Object field(String name) throws Exception {
        Field f = ENodeMain.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(app);
    }

    /** Sets the named field of the program. */
    static void field(String name, Object value) throws Exception {
        Field f = ENodeMain.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(app, value);
    }

    /** An action that may throw. */
    interface Task {
        void run() throws Exception;
    }

    /** Runs on the event thread and waits for it. */
    static void edt(Task task) throws Exception {
        edtGet(() -> {
            task.run();
            return null;
        });
    }

    /** Runs on the event thread and returns the result. */
    static <T> T edtGet(Callable<T> task) throws Exception {
        // Slot 0 holds the result and slot 1 a thrown error, so a null result is told apart from a
        // failure.
        Object[] result = new Object[2];
        // invokeAndWait fails when called on the event thread, so these helpers run only from the
        // test thread.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = task.call();
            } catch (Throwable thrown) {
                result[1] = thrown;
            }
        });
        if (result[1] != null) {
            throw new AssertionError(result[1]);
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    /** Clicks on the event thread and waits; for actions that open no modal window. */
    static void click(AbstractButton button) throws Exception {
        // doClick(0) skips the pressed delay. A modal window opened by the action would keep this
        // wait from returning, and the test thread could never close it.
        edt(() -> button.doClick(0));
    }

    /** Clicks on the event thread without waiting; for actions that open a modal window. */
    static void clickLater(AbstractButton button) {
        SwingUtilities.invokeLater(() -> button.doClick(0));
    }

    /** @return the item of the main menu bar found by the bundle keys (or texts) of its path */
    static JMenuItem menuItem(String... path) throws Exception {
        return edtGet(() -> {
            JMenu menu = null;
            // Menus must match their whole text; items below them match by prefix.
            for (int i = 0; i < frame().jMenuBar.getMenuCount() && menu == null; i++) {
                if (frame().jMenuBar.getMenu(i).getText().equals(label(path[0]))) {
                    menu = frame().jMenuBar.getMenu(i);
                }
            }
            return item(menu, path, 1);
        });
    }

    /** Opens the node's popup menu as a right click does and returns its item found by its path. */
    static JMenuItem popupItem(ENodeTreeNode node, String... path) throws Exception {
        return edtGet(() -> {
            // A synthetic right-button release at (1, 1) with the popup trigger set.
            node.triggerPopupMenuRequestEvent(new MouseEvent(tree(), MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, true, MouseEvent.BUTTON3));
            JPopupMenu popup = null;
            // The popup may live in its own window, so all showing windows are searched.
            for (Window window : Window.getWindows()) {
                if (popup == null && window.isShowing()) {
                    popup = find(window, JPopupMenu.class, JPopupMenu::isShowing);
                }
            }
            if (popup == null) {
                throw new AssertionError("no popup menu");
            }
            // Hidden so the next lookup cannot find this popup again. Its items stay in place to
            // be clicked.
            popup.setVisible(false);
            return item(popup, path, 0);
        });
    }

    private static JMenuItem item(Container menu, String[] path, int index) {
        // A JMenu keeps its items in its popup, not among its components.
        Component[] components = menu instanceof JMenu ? ((JMenu) menu).getMenuComponents() : menu.getComponents();
        for (Component component : components) {
            if (component instanceof JMenuItem && ((JMenuItem) component).getText() != null
                    && ((JMenuItem) component).getText().startsWith(label(path[index]))) {
                // Further path entries search inside the matched item, which must then be a JMenu.
                return index == path.length - 1 ? (JMenuItem) component : item((JMenu) component, path, index + 1);
            }
        }
        throw new AssertionError("no menu item " + path[index]);
    }

    private static String label(String keyOrText) {
        return BUNDLE.containsKey(keyOrText) ? BUNDLE.getString(keyOrText) : keyOrText;
    }

    /** @return the first component of the type under the container that the filter accepts, or null */
    static <T> T find(Container container, Class<T> type, Predicate<T> filter) {
        // Depth-first in component order.
        for (Component child : container instanceof JMenu ? ((JMenu) container).getMenuComponents() : container.getComponents()) {
            if (type.isInstance(child) && filter.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, filter);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** @return every component of the type under the container */
    static <T> List<T> findAll(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Unlike find, this does not descend into JMenu items.
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(findAll((Container) child, type));
            }
        }
        return found;
    }

    /** @return the button with the text (or the text of the bundle key) under the container */
    static AbstractButton button(Container container, String keyOrText) {
        AbstractButton button = find(container, AbstractButton.class, b -> label(keyOrText).equals(b.getText()));
        if (button == null) {
            throw new AssertionError("no button " + keyOrText);
        }
        return button;
    }

    /** Waits until a showing window of the type exists and returns it. */
    static <T extends Window> T waitWindow(Class<T> type) throws Exception {
        Object[] found = new Object[1];
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    found[0] = window;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** Waits (up to 30 s) until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition runs on the event thread every 50 ms. An exception from it fails at once
        // through edtGet.
        long end = System.currentTimeMillis() + 30000;
        while (!edtGet(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** @return the showing option pane, or null */
    static JOptionPane optionPane() {
        return inDialog(JOptionPane.class);
    }

    /** @return the showing file chooser, or null */
    static JFileChooser chooser() {
        return inDialog(JFileChooser.class);
    }

    private static <T> T inDialog(Class<T> type) {
        for (Window window : Window.getWindows()) {
            // Only dialogs are searched, so option panes in other windows are not seen.
            if (window instanceof JDialog && window.isShowing()) {
                T found = find(window, type, c -> true);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for an option pane with the button, presses the button and returns the pane's message. */
    static String answer(String buttonText) throws Exception {
        JOptionPane[] pane = new JOptionPane[1];
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    // Matching by button text picks the intended pane when other dialogs are
                    // showing.
                    pane[0] = find(window, JOptionPane.class, p -> find(p, AbstractButton.class, b -> label(buttonText).equals(b.getText())) != null);
                    if (pane[0] != null) {
                        return true;
                    }
                }
            }
            return false;
        });
        return edtGet(() -> {
            // Read before the click, which closes the pane.
            String message = String.valueOf(pane[0].getMessage());
            button(pane[0], buttonText).doClick(0);
            return message;
        });
    }

    /** Closes every dialog still showing, so a failed test leaves no modal window behind. */
    static void closeDialogs() throws Exception {
        edt(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    window.dispose();
                }
            }
        });
    }

    /** Waits for a file chooser and chooses the file. */
    static void chooseFile(File file) throws Exception {
        waitFor(() -> chooser() != null);
        edt(() -> {
            JFileChooser chooser = chooser();
            chooser.setSelectedFile(file);
            // Acts as a press of the approve button.
            chooser.approveSelection();
        });
    }

    /** Saves through File ▸ Save Project As, choosing the file; returns the saved file (".EDP" added when missing). */
    static File saveAs(File chosen) throws Exception {
        // The program adds ".EDP" when missing, so the wait watches that name.
        File file = chosen.getName().endsWith(".EDP") ? chosen : new File(chosen.getPath() + ".EDP");
        clickLater(menuItem("menuFile", "menuSaveProjectAs"));
        chooseFile(chosen);
        waitFor(() -> file.isFile() && file.equals(app.rentaNixSettings.getActiveProjectFile()));
        return file;
    }

    /** Waits until the file to be opened is written, answering the could-not-open error (shown under Xvfb). */
    static void waitOpened(Callable<Boolean> written) throws Exception {
        waitFor(() -> optionPane() != null || written.call());
        // The only message accepted here is the could-not-open error.
        if (edtGet(() -> optionPane() != null)) {
            assertTrue(answer(text("ENodeGUI.ok")).startsWith(text("errmsgCouldNotOpenFile")));
        }
        assertTrue(written.call());
    }

    /** Adds a group with the name under the root through its popup and the group window; returns it. */
    static ENodeTreeNode addGroup(String name) throws Exception {
        int groups = root().getChildCount();
        clickLater(popupItem(root(), "addGroup"));
        ENodeGUITreeGroupSelectStyleSheet window = waitWindow(ENodeGUITreeGroupSelectStyleSheet.class);
        edt(() -> find(window, JTextField.class, f -> true).setText(name));
        click(button(window, "ENodeGUI.ok"));
        // The new group is appended last, at index groups.
        waitFor(() -> root().getChildCount() == groups + 1);
        return root().childrenList().get(groups);
    }

    /** Adds a stand-in device under the parent from its popup; returns it. */
    static ENodeTreeNode addDevice(ENodeTreeNode parent) throws Exception {
        click(popupItem(parent, "addDevice", "Stand-in Device"));
        // The click already ran on the event thread, and the new device is the parent's last
        // child.
        return (ENodeTreeNode) parent.getLastChild();
    }

    /** Adds the application of the menu name on the port from its popup; returns it. */
    static ENodeTreeNode addApplication(ENodeTreeNode port, String name) throws Exception {
        click(popupItem(port, "addADHApplication", name));
        return (ENodeTreeNode) port.getLastChild();
    }

    /** Adds a point of the object class and name through the client's panel and waits for it. */
    static void addPoint(IENodeModule client, String objectClass, String name) throws Exception {
        int points = client.getDataPoints().size();
        edt(() -> {
            // The panel's first combo box and first text field are taken as the class and the
            // name.
            find(client.getPanel(), JComboBox.class, c -> true).setSelectedItem(objectClass);
            find(client.getPanel(), JTextField.class, f -> true).setText(name);
        });
        click(button(client.getPanel(), "Add point"));
        waitFor(() -> client.getDataPoints().size() > points);
    }

    /** Maps the server, through its panel and the mapping window, to the first point offered; returns how many were offered. */
    static int mapFirstPoint(IENodeModule server) throws Exception {
        // The mapping window is modal, hence clickLater.
        clickLater(button(server.getPanel(), "Map points..."));
        ENodeGUIDataPointAddReferences window = waitWindow(ENodeGUIDataPointAddReferences.class);
        JList<?> offered = find(window, JList.class, l -> true);
        // The count is read before any selection.
        int size = edtGet(() -> offered.getModel().getSize());
        edt(() -> offered.setSelectionInterval(0, 0));
        click(button(window, "ENodeGUI.ok"));
        // Works only for a server that had no points before.
        waitFor(() -> !server.getDataPoints().isEmpty());
        return size;
    }

    /** Adds on the device's ETH1 a Modbus client with the point "P1" and a Modbus server mapped to it; returns the port. */
    static ENodeTreeNode addMappedPair(ENodeTreeNode device) throws Exception {
        // ETH1 is the device's first child.
        ENodeTreeNode port = device.childrenList().get(0);
        IENodeModule client = addApplication(port, "Modbus (C)").getENodeModule();
        IENodeModule server = addApplication(port, "Modbus (S)").getENodeModule();
        addPoint(client, "AI", "P1");
        mapFirstPoint(server);
        return port;
    }

    /** @return the texts of the node's children */
    static List<String> childTexts(ENodeTreeNode node) {
        return node.childrenList().stream().map(ENodeTreeNode::getText).collect(Collectors.toList());
    }

    /** @return the project tree's root */
    static ENodeTreeNode root() {
        return app.rootTreeNode;
    }

    /** @return the first node under the root (itself included) that the filter accepts */
    static ENodeTreeNode node(Predicate<ENodeTreeNode> filter) {
        // Fails the test when nothing matches.
        return root().getDescendants(filter, true).stream().findFirst().orElseThrow(() -> new AssertionError("no such node"));
    }
}
