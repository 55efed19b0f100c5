package enode.common.generic;

import enode.common.datapoint.AENodeDataPoint;
import enode.common.interfac.IENodeDeviceModule;
import enode.common.interfac.IENodeModule;
import enode.common.treenode.ENodeTreeNode;
import enode.common.treenode.ENodeTreeNodeType;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.ExpandVetoException;
import rentaNix.main.ENodeLogger;

/**
 * Static helpers shared by the platform and the modules: tree walks, Swing utilities, files.
 */
public final class ENodeHelper {

    /**
     * There is one main window for the whole program, shared through this static field.
     */
    private static JFrame activeFrame;

    private ENodeHelper() {
    }

    /**
     * @param frame the program's main window
     */
    public static void setActiveFrame(JFrame frame) {
        activeFrame = frame;
    }

    /**
     * @return the program's main window, or null before it is set
     */
    public static JFrame getActiveFrame() {
        return activeFrame;
    }

    /**
     * Keeps the tree's root from being collapsed.
     *
     * @param tree the tree
     */
    public static void refuseCollapseRoot(JTree tree) {
        tree.addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent event) {
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
                // Only the model's root, compared by identity, is vetoed. Every other node
                // collapses normally.
                if (event.getPath().getLastPathComponent() == tree.getModel().getRoot()) {
                    // Throwing ExpandVetoException is how a TreeWillExpandListener cancels the
                    // collapse.
                    throw new ExpandVetoException(event);
                }
            }
        });
    }

    /**
     * Deletes the folder's contents, and the folder itself when asked. A missing folder is no error.
     *
     * @param directory the folder
     * @param deleteRoot true to delete the folder itself too
     * @throws IOException when something cannot be deleted
     */
    public static void deleteDirectory(Path directory, boolean deleteRoot) throws IOException {
        // The method returns early here because Files.walk throws on a missing start folder.
        if (!Files.exists(directory)) {
            return;
        }
        List<Path> paths;
        // The try-with-resources block closes the walk's open directory handles.
        try (Stream<Path> walk = Files.walk(directory)) {
            // Deepest paths first, so every folder is empty when it is deleted
            paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for (Path path : paths) {
            // With deleteRoot false, the folder itself stays, emptied. Files.delete throws on the
            // first failure and leaves the remaining paths in place.
            if (deleteRoot || !path.equals(directory)) {
                Files.delete(path);
            }
        }
    }

    /**
     * @param treeNode the top of the subtree
     * @return the modules of the subtree, the node's own included, in preorder
     */
    public static ArrayList<IENodeModule> getModuleDescendants(ENodeTreeNode treeNode) {
        ArrayList<IENodeModule> modules = new ArrayList<>();
        // Passing true includes the node itself, so its own module comes first, followed by the
        // modules below it in preorder.
        for (ENodeTreeNode node : treeNode.getDescendants(ENodeTreeNode::isModule, true)) {
            modules.add(node.getENodeModule());
        }
        return modules;
    }

    /**
     * @param list the items
     * @param maxLines the most items to show
     * @return one item per line, and a line "..." when there are more than maxLines
     */
    public static String listToLines(List<?> list, int maxLines) {
        ArrayList<String> lines = new ArrayList<>();
        // The loop stops at the smaller of the list size and maxLines. With maxLines 2 and items
        // a, b, c the result is "a\nb\n...". An empty list gives "".
        for (int i = 0; i < list.size() && i < maxLines; i++) {
            // Null items are printed as "null".
            lines.add(String.valueOf(list.get(i)));
        }
        if (list.size() > maxLines) {
            lines.add("...");
        }
        return String.join("\n", lines);
    }

    /**
     * @param treeNode the node to start from, or null; it counts itself
     * @return the module of the nearest device node at or above the node, or null
     */
    public static IENodeDeviceModule getDeviceAncestor(ENodeTreeNode treeNode) {
        // Passing true lets the node itself count. The cast requires a device node's module to be
        // an IENodeDeviceModule.
        ENodeTreeNode deviceNode = treeNode == null ? null : treeNode.getAncestor(node -> node.getENodeTreeNodeType() == ENodeTreeNodeType.TREENODE_DEVICE, true);
        return deviceNode == null ? null : (IENodeDeviceModule) deviceNode.getENodeModule();
    }

    /**
     * @param treeNode the top of the subtree
     * @param includeSelf true to include the points of the node's own module
     * @return the data points of the modules of the subtree, in preorder
     */
    public static ArrayList<AENodeDataPoint> getDataPointsOfDescendants(ENodeTreeNode treeNode, boolean includeSelf) {
        ArrayList<AENodeDataPoint> points = new ArrayList<>();
        // With includeSelf false, only the node's own module is skipped. All modules below it
        // still count.
        for (ENodeTreeNode node : treeNode.getDescendants(ENodeTreeNode::isModule, includeSelf)) {
            points.addAll(node.getENodeModule().getDataPoints());
        }
        return points;
    }

    /**
     * @param object a module, a tree node or anything else
     * @return the tree location of a module or tree node (a module without a node: its
     *         information), else the object's string form
     */
    public static String stringForLog(Object object) {
        if (object instanceof IENodeModule) {
            IENodeModule module = (IENodeModule) object;
            // A module that is not in the tree has no location, so its information is used
            // instead.
            if (module.getTreeNode() == null) {
                return String.valueOf(module.getENodeModuleInformation());
            }
            return module.getTreeNode().getTreeLocationStringFull();
        }
        if (object instanceof ENodeTreeNode) {
            return ((ENodeTreeNode) object).getTreeLocationStringFull();
        }
        return String.valueOf(object);
    }

    /**
     * Adds a copy of a menu component to the destination: a menu item (text, enabled state and
     * action listeners, so the copy does the same), a menu (copied with its items) or a separator.
     *
     * @param menuComponent the component to copy
     * @param destination the menu or popup menu to add the copy to
     * @return the copy, or null when the component is of another kind (nothing is added)
     */
    public static Component addMenuItemCloneTo(Component menuComponent, JComponent destination) {
        Component copy;
        // JMenu must be checked before JMenuItem because JMenu extends JMenuItem. In the other
        // order, menus would be copied as plain items without their children.
        if (menuComponent instanceof JMenu) {
            JMenu menu = (JMenu) menuComponent;
            JMenu menuCopy = new JMenu(menu.getText());
            menuCopy.setEnabled(menu.isEnabled());
            for (Component child : menu.getMenuComponents()) {
                // The copy recurses into nested submenus at any depth. Children of any other kind
                // are skipped.
                addMenuItemCloneTo(child, menuCopy);
            }
            copy = menuCopy;
        } else if (menuComponent instanceof JMenuItem) {
            JMenuItem item = (JMenuItem) menuComponent;
            JMenuItem itemCopy = new JMenuItem(item.getText());
            itemCopy.setEnabled(item.isEnabled());
            itemCopy.setActionCommand(item.getActionCommand());
            // The same listener objects are shared, and the action command is copied too, so the
            // copy runs the original's actions with the same command.
            for (ActionListener listener : item.getActionListeners()) {
                itemCopy.addActionListener(listener);
            }
            copy = itemCopy;
        } else if (menuComponent instanceof JSeparator) {
            // Any separator, whatever its kind, becomes a popup-menu separator.
            copy = new JPopupMenu.Separator();
        } else {
            return null;
        }
        destination.add(copy);
        return copy;
    }

    /**
     * @param object any object
     * @return null for null, else the object's string form
     */
    public static String stringOrNull(Object object) {
        return object == null ? null : object.toString();
    }

    /**
     * Opens a file or folder in the system's default application.
     *
     * @param file the file or folder
     * @param onError called with the failure when it cannot be opened; may be null (the failure is
     *        then only logged)
     */
    public static void openExternalFile(File file, Consumer<Exception> onError) {
        try {
            // Desktop support is checked first so that an unsupported system goes through the same
            // error path as a failed open.
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                throw new UnsupportedOperationException("Opening files is not supported on this system.");
            }
            Desktop.getDesktop().open(file);
        } catch (Exception ex) {
            if (onError != null) {
                onError.accept(ex);
            } else {
                ENodeLogger.getLogger().log(Level.WARNING, "Could not open " + file, ex);
            }
        }
    }

    /**
     * Lets the user pick a file with a file chooser.
     *
     * @param parent the component to show the chooser over
     * @param save true for a save dialog, false for an open dialog
     * @param directory the folder to start in
     * @param fileSelectionMode a JFileChooser selection mode, or null for files only
     * @param confirmOverwrite true to ask before an existing file is chosen for saving
     * @param overwriteMessage the overwrite question
     * @param overwriteTitle the overwrite question's title
     * @param fileDescription the description of the file filter
     * @param extensions the accepted extensions, without dot; when saving, the first is appended
     *        to a name that has none of them
     * @return the chosen file, or null when cancelled
     */
    public static File selectFile(Component parent, boolean save, File directory, Integer fileSelectionMode, boolean confirmOverwrite,
            String overwriteMessage, String overwriteTitle, String fileDescription, String... extensions) {
        // A null directory makes the chooser start in the user's default folder.
        JFileChooser chooser = new JFileChooser(directory);
        if (fileSelectionMode != null) {
            chooser.setFileSelectionMode(fileSelectionMode);
        }
        // With no extensions every file is shown and fileDescription is unused.
        if (extensions.length > 0) {
            chooser.setFileFilter(new FileNameExtensionFilter(fileDescription, extensions));
        }
        // The loop repeats only when the user declines to overwrite. Every other path returns.
        while (true) {
            int result = save ? chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent);
            if (result != JFileChooser.APPROVE_OPTION) {
                return null;
            }
            File file = chooser.getSelectedFile();
            // Only save dialogs add an extension. With extensions {"csv"}, "report" becomes
            // "report.csv", while "report.CSV" is kept as it is.
            if (save && extensions.length > 0 && !hasExtension(file, extensions)) {
                file = new File(file.getPath() + "." + extensions[0]);
            }
            // The check uses the name after the extension is added, so "report" still asks about
            // an existing report.csv.
            if (save && confirmOverwrite && file.exists()
                    && JOptionPane.showConfirmDialog(parent, overwriteMessage, overwriteTitle, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                // Ask for another file
                continue;
            }
            return file;
        }
    }

    /** @return true when the file name ends with "." and one of the extensions, ignoring case */
    private static boolean hasExtension(File file, String... extensions) {
        // The name is lowercased to ignore case, and the dot is required, so "datacsv" does not
        // match "csv".
        String name = file.getName().toLowerCase();
        for (String extension : extensions) {
            if (name.endsWith("." + extension.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the Escape key close the dialog the way its close box does (a WINDOW_CLOSING event).
     *
     * @param dialog the dialog
     */
    public static void addEscapeCloseOperation(JDialog dialog) {
        JRootPane rootPane = dialog.getRootPane();
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component in the dialog has focus.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeOnEscape");
        rootPane.getActionMap().put("closeOnEscape", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Dispatching WINDOW_CLOSING runs the dialog's default close operation and its
                // window listeners, just as the close box does.
                dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
            }
        });
    }
}
