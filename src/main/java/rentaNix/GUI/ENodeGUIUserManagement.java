/*
 * Gathers every installed device and ADH application module into one ordered map of labels, and
 * records each user group's can-modify flag for each of those modules before any control exists.
 * The check box listeners then write straight into whichever group the combo box selects, and
 * showGroup loads that group back into the boxes whenever the selection changes. Adding and
 * removing users goes through the user manager, after which refreshUsers rebuilds the list from
 * it. getModifiedRestrictionsMap compares the live flags against the record taken at opening, so
 * it reports only module IDs gathered here and only groups that existed then.
 */
package rentaNix.GUI;

import rentaNix.main.ENodeLogger;
import rentaNix.main.ENodeMain;
import rentaNix.main.ENodeModuleJARReference;
import rentaNix.main.ENodeModuleLoadingManager;
import rentaNix.main.RentaNixUserRestrictions;
import rentaNix.user.ENodeUser;
import rentaNix.user.ENodeUserGroup;
import rentaNix.user.ENodeUserManager;

import enode.common.interfac.ENodeModuleID;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Manages the users and the rights of the user groups: adds and removes users, and per group
 * sets the platform restrictions and whether each installed module may be modified. Changes apply
 * to the user manager at once; closing the window saves the users file.
 * {@link #getModifiedRestrictionsMap()} tells the caller which modules' rights changed.
 */
public class ENodeGUIUserManagement extends JDialog {

    /**
     * Index i of RESTRICTION_KEYS, RESTRICTION_GETTERS and RESTRICTION_SETTERS must name the same
     * restriction: the label, the value shown and the value written for a check box are all looked
     * up by that one index.
     */
    private static final String[] RESTRICTION_KEYS = {
        "ENodeGUIUserManagement.canSendConfigurationFiles",
        "ENodeGUIUserManagement.canModifyUsers",
        "ENodeGUIUserManagement.canAccessManufacturerSettings",
        "ENodeGUIUserManagement.canAccessDeviceProjects",
        "ENodeGUIUserManagement.canModifyProjectTree",
        "ENodeGUIUserManagement.canViewConfigurationInformation"};

    /**
     * Read by showGroup through the index of the check box, so the order must match
     * RESTRICTION_KEYS.
     */
    private static final List<Predicate<RentaNixUserRestrictions>> RESTRICTION_GETTERS = List.of(
            RentaNixUserRestrictions::isCanSendConfigurationFiles,
            RentaNixUserRestrictions::isCanModifyUsers,
            RentaNixUserRestrictions::isCanAccessManufacturerSettings,
            RentaNixUserRestrictions::isCanAccessDeviceProjects,
            RentaNixUserRestrictions::isCanModifyProjectTree,
            RentaNixUserRestrictions::isCanViewConfigurationInformation);

    /**
     * Written by the listener of the check box at the same index; swapping two entries would make
     * one box change another restriction.
     */
    private static final List<BiConsumer<RentaNixUserRestrictions, Boolean>> RESTRICTION_SETTERS = List.of(
            RentaNixUserRestrictions::setCanSendConfigurationFiles,
            RentaNixUserRestrictions::setCanModifyUsers,
            RentaNixUserRestrictions::setCanAccessManufacturerSettings,
            RentaNixUserRestrictions::setCanAccessDeviceProjects,
            RentaNixUserRestrictions::setCanModifyProjectTree,
            RentaNixUserRestrictions::setCanViewConfigurationInformation);

    private final ResourceBundle eNodeBundle = ENodeMain.getResourceBundle();

    private final ENodeUserManager eNodeUserManager;

    /** The installed modules (one entry per module ID) and the text shown for each. */
    private final LinkedHashMap<ENodeModuleID, String> modules = new LinkedHashMap<>();

    /** Each group's can-modify flag per module when the window opened. */
    private final Map<ENodeUserGroup, Map<ENodeModuleID, Boolean>> originalCanModify = new HashMap<>();

    private final JList<ENodeUser> jListUsers = new JList<>();
    private final JComboBox<ENodeUserGroup> jComboBoxGroup;
    /**
     * Filled in RESTRICTION_KEYS order, so a box's position is also its index into the getter and
     * setter lists.
     */
    private final ArrayList<JCheckBox> restrictionCheckBoxes = new ArrayList<>();
    /**
     * Built from modules in the same order, so each box is found again by its module ID when
     * showGroup reloads a group.
     */
    private final LinkedHashMap<ENodeModuleID, JCheckBox> moduleCheckBoxes = new LinkedHashMap<>();

    /**
     * Builds the window over the given users and the modules of the loading manager.
     *
     * @param owner the main window
     * @param eNodeUserManager the users and groups edited
     * @param eNodeModuleLoadingManager the source of the installed modules
     */
    public ENodeGUIUserManagement(ENodeGUIFrame owner, ENodeUserManager eNodeUserManager, ENodeModuleLoadingManager eNodeModuleLoadingManager) {
        super(owner, ENodeMain.getResourceBundle().getString("ENodeGUIUserManagement.title"));
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.eNodeUserManager = eNodeUserManager;

        // Device references come first, then ADH application references; with putIfAbsent below, a
        // module ID present in both keeps the device's label.
        ArrayList<ENodeModuleJARReference> references = new ArrayList<>(eNodeModuleLoadingManager.getAllDeviceReferences());
        references.addAll(eNodeModuleLoadingManager.getAllADHApplicationReferences());
        for (ENodeModuleJARReference reference : references) {
            ENodeModuleID moduleID = reference.getENodeModuleInformation().getModuleID();
            // A label reads as the menu name followed by the save ID in brackets, for example a
            // menu name "Pump" with save ID "P1" gives "Pump [P1]".
            modules.putIfAbsent(moduleID, reference.getENodeModuleInformation().getMenuName() + " [" + moduleID.getSaveID() + "]");
        }
        // The record is taken before any check box can change a flag, so it holds the state at
        // opening.
        for (ENodeUserGroup group : eNodeUserManager.getUserGroups()) {
            Map<ENodeModuleID, Boolean> flags = new HashMap<>();
            for (ENodeModuleID moduleID : modules.keySet()) {
                flags.put(moduleID, group.canModifyModule(moduleID));
            }
            originalCanModify.put(group, flags);
        }

        // Users
        jListUsers.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jListUsers.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // The list only ever holds ENodeUser values, set by refreshUsers, so the cast
                // matches every cell.
                ENodeUser user = (ENodeUser) value;
                String text = user.getUsername() + " (" + user.getUserGroup().getName() + ")";
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });
        JButton jButtonAddUser = new JButton(eNodeBundle.getString("ENodeGUIUserManagement.addUser"));
        JButton jButtonRemoveUser = new JButton(eNodeBundle.getString("ENodeGUIUserManagement.removeUser"));
        jButtonAddUser.addActionListener(e -> addUser());
        jButtonRemoveUser.addActionListener(e -> removeUser());
        JScrollPane usersScroll = new JScrollPane(jListUsers);
        usersScroll.setPreferredSize(new Dimension(250, 300));
        JPanel usersPanel = ENodeGUIHelper.titledPanel("ENodeGUIUserManagement.users", usersScroll, FlowLayout.LEFT,
                jButtonAddUser, jButtonRemoveUser);

        // Group rights
        jComboBoxGroup = new JComboBox<>(eNodeUserManager.getUserGroups().toArray(new ENodeUserGroup[0]));
        // Every change of the selected group reloads all check boxes from that group.
        jComboBoxGroup.addActionListener(e -> showGroup());
        JPanel restrictionsPanel = new JPanel(new GridLayout(0, 1));
        restrictionsPanel.setBorder(BorderFactory.createTitledBorder(eNodeBundle.getString("ENodeGUIUserManagement.restrictions")));
        for (int index = 0; index < RESTRICTION_KEYS.length; index++) {
            // A final copy of the loop index, since the listener lambda cannot capture the
            // changing loop variable.
            final int restrictionIndex = index;
            JCheckBox checkBox = new JCheckBox(eNodeBundle.getString(RESTRICTION_KEYS[index]));
            checkBox.addActionListener(e -> {
                ENodeUserGroup group = getSelectedGroup();
                // With no group selected, which happens when the user manager has no groups, a
                // click is ignored.
                if (group != null) {
                    // The box's new state is written through the setter at this box's index, for
                    // example the second box sets the selected group's user-modifying restriction.
                    RESTRICTION_SETTERS.get(restrictionIndex).accept(group.getRestrictions(), checkBox.isSelected());
                }
            });
            restrictionCheckBoxes.add(checkBox);
            restrictionsPanel.add(checkBox);
        }
        JPanel modulesPanel = new JPanel();
        modulesPanel.setLayout(new BoxLayout(modulesPanel, BoxLayout.Y_AXIS));
        for (Map.Entry<ENodeModuleID, String> module : modules.entrySet()) {
            JCheckBox checkBox = new JCheckBox(module.getValue());
            // Each box writes only its own module ID's flag in the selected group;
            // getModifiedRestrictionsMap later compares that flag with the record.
            checkBox.addActionListener(e -> {
                ENodeUserGroup group = getSelectedGroup();
                if (group != null) {
                    group.setCanModifyModule(module.getKey(), checkBox.isSelected());
                }
            });
            moduleCheckBoxes.put(module.getKey(), checkBox);
            modulesPanel.add(checkBox);
        }
        JScrollPane modulesScroll = new JScrollPane(modulesPanel);
        modulesScroll.setBorder(BorderFactory.createTitledBorder(eNodeBundle.getString("ENodeGUIUserManagement.modulesCanModify")));
        modulesScroll.setPreferredSize(new Dimension(300, 150));

        JPanel groupSelection = new JPanel(new FlowLayout(FlowLayout.LEFT));
        groupSelection.add(new JLabel(eNodeBundle.getString("ENodeGUIUserManagement.group")));
        groupSelection.add(jComboBoxGroup);
        JPanel groupPanel = new JPanel(new BorderLayout(5, 5));
        groupPanel.setBorder(BorderFactory.createTitledBorder(eNodeBundle.getString("ENodeGUIUserManagement.groupRights")));
        groupPanel.add(groupSelection, BorderLayout.NORTH);
        groupPanel.add(restrictionsPanel, BorderLayout.CENTER);
        groupPanel.add(modulesScroll, BorderLayout.SOUTH);

        JButton jButtonClose = new JButton(eNodeBundle.getString("ENodeGUI.close"));
        jButtonClose.addActionListener(e -> dispose());

        JPanel content = new JPanel(new BorderLayout(10, 10));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(usersPanel, BorderLayout.WEST);
        content.add(groupPanel, BorderLayout.CENTER);
        setContentPane(content);

        // Runs only after all check boxes exist, because showGroup walks both box collections; a
        // JComboBox built from a non-empty array already has its first group selected, so that
        // group is shown first.
        refreshUsers();
        showGroup();

        // windowClosed follows disposal, which both the Close button and the window's own close
        // operation cause, so the users file is saved however the window is closed.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                eNodeUserManager.saveToFile();
            }
        });
        ENodeGUIHelper.finishDialog(this, owner, null, jButtonClose);
    }

    /**
     * Per user group, the IDs of the modules whose can-modify flag differs from when the window
     * opened. Groups without such a change have no entry.
     *
     * @return the map, never null
     */
    public Map<ENodeUserGroup, ArrayList<ENodeModuleID>> getModifiedRestrictionsMap() {
        // Example: a group had A true and B false; the user clears A, then ticks and clears B
        // again. A now differs and is listed, B matches the record and is not, so the group maps
        // to a list holding only A.
        Map<ENodeUserGroup, ArrayList<ENodeModuleID>> modified = new HashMap<>();
        for (Map.Entry<ENodeUserGroup, Map<ENodeModuleID, Boolean>> groupEntry : originalCanModify.entrySet()) {
            ArrayList<ENodeModuleID> changedIDs = new ArrayList<>();
            for (Map.Entry<ENodeModuleID, Boolean> moduleEntry : groupEntry.getValue().entrySet()) {
                if (groupEntry.getKey().canModifyModule(moduleEntry.getKey()) != moduleEntry.getValue()) {
                    changedIDs.add(moduleEntry.getKey());
                }
            }
            // Groups whose flags all match the record get no entry rather than an empty list.
            if (!changedIDs.isEmpty()) {
                modified.put(groupEntry.getKey(), changedIDs);
            }
        }
        return modified;
    }

    private ENodeUserGroup getSelectedGroup() {
        return (ENodeUserGroup) jComboBoxGroup.getSelectedItem();
    }

    private void refreshUsers() {
        // The current selection is read before the data is replaced so that the same user can be
        // selected again afterwards.
        ENodeUser selected = jListUsers.getSelectedValue();
        jListUsers.setListData(eNodeUserManager.getUsers().toArray(new ENodeUser[0]));
        // Passing true scrolls the list so the reselected user is visible.
        jListUsers.setSelectedValue(selected, true);
    }

    /** Shows the selected group's rights in the check boxes. */
    private void showGroup() {
        ENodeUserGroup group = getSelectedGroup();
        for (int index = 0; index < restrictionCheckBoxes.size(); index++) {
            JCheckBox checkBox = restrictionCheckBoxes.get(index);
            // Without a group every box is disabled and cleared, so nothing can be edited against
            // a missing group.
            checkBox.setEnabled(group != null);
            // setSelected raises no action event, so reloading the boxes does not run the
            // listeners that write into the group.
            checkBox.setSelected(group != null && RESTRICTION_GETTERS.get(index).test(group.getRestrictions()));
        }
        for (Map.Entry<ENodeModuleID, JCheckBox> module : moduleCheckBoxes.entrySet()) {
            module.getValue().setEnabled(group != null);
            module.getValue().setSelected(group != null && group.canModifyModule(module.getKey()));
        }
    }

    /** Asks for a name, a password and a group, and adds the user. */
    private void addUser() {
        JTextField nameField = new JTextField(15);
        JPasswordField passwordField = new JPasswordField(15);
        JComboBox<ENodeUserGroup> groupCombo = new JComboBox<>(eNodeUserManager.getUserGroups().toArray(new ENodeUserGroup[0]));
        JPanel panel = new JPanel(new GridLayout(3, 2, 5, 5));
        panel.add(new JLabel(eNodeBundle.getString("ENodeGUIUserManagement.username")));
        panel.add(nameField);
        panel.add(new JLabel(eNodeBundle.getString("ENodeGUIUserManagement.password")));
        panel.add(passwordField);
        panel.add(new JLabel(eNodeBundle.getString("ENodeGUIUserManagement.group")));
        panel.add(groupCombo);
        int answer = JOptionPane.showConfirmDialog(this, panel, eNodeBundle.getString("ENodeGUIUserManagement.addUser"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Cancel and closing the prompt both return here without adding anyone.
        if (answer != JOptionPane.OK_OPTION) {
            return;
        }
        // Only the name is trimmed, so " bob " becomes "bob"; the password is kept exactly as
        // typed.
        String name = nameField.getText().trim();
        if (name.isEmpty()) {
            ENodeLogger.generateErrorMessage(this, eNodeBundle.getString("nameTooShort"));
            return;
        }
        // The group comes from a fresh combo box over the same user groups, so a new user can be
        // put in any group, not only the one shown on the right.
        ENodeUser user = eNodeUserManager.addUser(name, new String(passwordField.getPassword()), (ENodeUserGroup) groupCombo.getSelectedItem());
        // A null result is treated as a taken name and reported with the user-exists message.
        if (user == null) {
            ENodeLogger.generateErrorMessage(this, eNodeBundle.getString("ENodeGUIUserManagement.userExists"));
            return;
        }
        refreshUsers();
        // Selects and scrolls to the new user, overriding the reselection refreshUsers made.
        jListUsers.setSelectedValue(user, true);
    }

    /** Removes the selected user; the logged-in user cannot be removed. */
    private void removeUser() {
        ENodeUser user = jListUsers.getSelectedValue();
        // With nothing selected the button does nothing.
        if (user == null) {
            return;
        }
        // The check compares object identity with the logged-in user, so the account in use can
        // never remove itself.
        if (user == eNodeUserManager.getUserLoggedIn()) {
            ENodeLogger.generateErrorMessage(this, eNodeBundle.getString("ENodeGUIUserManagement.cannotRemoveLoggedInUser"));
            return;
        }
        eNodeUserManager.removeUser(user);
        refreshUsers();
    }
}
