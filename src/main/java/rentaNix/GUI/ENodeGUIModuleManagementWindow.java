package rentaNix.GUI;

import rentaNix.main.ENodeLogger;
import rentaNix.main.ENodeMain;
import rentaNix.main.ENodeModuleJARReference;
import rentaNix.main.ENodeModuleLoadingManager;

import enode.common.interfac.ENodeModuleID;
import enode.common.interfac.ENodeModuleInformation;

import java.awt.Dialog;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Lists the installed modules (devices, then applications) with their menu name, save ID,
 * version and kind; enables or disables each one and adds or replaces module JARs. The IDs of the
 * modules replaced by a new JAR are given back by {@link #getModifiedModulesInformation()}.
 */
public class ENodeGUIModuleManagementWindow extends JDialog {

    private final ResourceBundle eNodeBundle = ENodeMain.getResourceBundle();

    private final ENodeModuleLoadingManager eNodeModuleLoadingManager;
    /**
     * Row i of the table is element i of this list. refreshReferences rebuilds it: devices first,
     * then applications.
     */
    private final ArrayList<ENodeModuleJARReference> references = new ArrayList<>();
    private final ArrayList<ENodeModuleID> replacedModules = new ArrayList<>();
    /**
     * Field order matters. The inner model builds its column names from eNodeBundle, which is
     * declared and set before this field.
     */
    private final ModulesTableModel tableModel = new ModulesTableModel();

    /**
     * The table rows: one per module reference; only the "enabled" column is editable.
     */
    private class ModulesTableModel extends AbstractTableModel {

        private final String[] columnNames = {
            eNodeBundle.getString("ENodeGUIModuleManagementWindow.menuName"),
            eNodeBundle.getString("ENodeGUIModuleManagementWindow.saveID"),
            eNodeBundle.getString("ENodeGUIModuleManagementWindow.version"),
            eNodeBundle.getString("ENodeGUIModuleManagementWindow.type"),
            eNodeBundle.getString("ENodeGUIModuleManagementWindow.enabled")};

        @Override
        public int getRowCount() {
            return references.size();
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Boolean makes JTable render and edit column 4 as a checkbox. This must stay in step
            // with isCellEditable and the default branch of getValueAt.
            return column == 4 ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return column == 4;
        }

        @Override
        public Object getValueAt(int row, int column) {
            ENodeModuleJARReference reference = references.get(row);
            ENodeModuleInformation information = reference.getENodeModuleInformation();
            switch (column) {
                case 0:
                    return information.getMenuName();
                case 1:
                    return information.getModuleID().getSaveID();
                case 2:
                    // The version becomes a String because every column except 4 is declared
                    // String.
                    return String.valueOf(information.getModuleVersion());
                case 3:
                    return eNodeBundle.getString(reference.isDevice() ? "ENodeGUIModuleManagementWindow.device" : "ENodeGUIModuleManagementWindow.application");
                default:
                    // Only column 4 reaches this branch.
                    return eNodeModuleLoadingManager.isEnabled(reference);
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            // Only column 4 is editable, so value is the checkbox Boolean. The change goes to the
            // manager at once; Close does not undo it.
            eNodeModuleLoadingManager.setEnabled(references.get(row), (Boolean) value);
            // The notification makes the table read the stored state back from the manager.
            fireTableCellUpdated(row, column);
        }
    }

    /**
     * Builds the window over the modules of the loading manager.
     *
     * @param owner the main window
     * @param eNodeModuleLoadingManager the installed modules
     */
    public ENodeGUIModuleManagementWindow(ENodeGUIFrame owner, ENodeModuleLoadingManager eNodeModuleLoadingManager) {
        super(owner, ENodeMain.getResourceBundle().getString("ENodeGUIModuleManagementWindow.title"));
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.eNodeModuleLoadingManager = eNodeModuleLoadingManager;

        JTable table = new JTable(tableModel);
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(650, 300));

        JButton jButtonAddJar = new JButton(eNodeBundle.getString("ENodeGUIModuleManagementWindow.addJar"));
        JButton jButtonClose = new JButton(eNodeBundle.getString("ENodeGUI.close"));
        jButtonAddJar.addActionListener(e -> addModuleJAR());
        jButtonClose.addActionListener(e -> dispose());
        ENodeGUIHelper.setPaddedContentPane(this, scrollPane);

        // Rows are loaded from the manager before the dialog is packed.
        refreshReferences();
        ENodeGUIHelper.finishDialog(this, owner, null, jButtonAddJar, jButtonClose);
    }

    /**
     * The IDs of the modules that a JAR added in this window replaced, each once.
     *
     * @return the list, empty when nothing was replaced; never null
     */
    public ArrayList<ENodeModuleID> getModifiedModulesInformation() {
        // This returns the live list, not a copy. It holds every ID replaced by any JAR added
        // while the window was open.
        return replacedModules;
    }

    private void refreshReferences() {
        references.clear();
        references.addAll(eNodeModuleLoadingManager.getAllDeviceReferences());
        references.addAll(eNodeModuleLoadingManager.getAllADHApplicationReferences());
        tableModel.fireTableDataChanged();
    }

    /** Asks for a module JAR and installs it, remembering the modules it replaced. */
    private void addModuleJAR() {
        // A null result means no file was chosen.
        File jar = ENodeMain.selectFile(this, false, null, null, false, eNodeBundle.getString("ENodeGUIModuleManagementWindow.jarFiles"), "jar");
        if (jar == null) {
            return;
        }
        try {
            // installModuleJAR returns the replaced IDs. The contains check keeps each ID once
            // across several JARs.
            for (ENodeModuleID moduleID : eNodeModuleLoadingManager.installModuleJAR(jar)) {
                if (!replacedModules.contains(moduleID)) {
                    replacedModules.add(moduleID);
                }
            }
        } catch (IOException ex) {
            ENodeLogger.generateErrorMessageAndLog(this, eNodeBundle.getString("ENodeGUIModuleManagementWindow.installFailed") + " " + ex, Level.WARNING, ex);
        }
        // The table is reloaded whether or not the install threw.
        refreshReferences();
    }
}
