package rentaNix.GUI;

import rentaNix.main.ENodeADHGroupManager;
import rentaNix.main.ENodeDataPointsDatabase;
import rentaNix.main.ENodeMain;
import rentaNix.main.ENodeProjectSettings;
import rentaNix.main.RentaNixSettings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;

/**
 * The panel shown for the project (root) node: the project name, authors and version (each
 * committed on Enter or focus loss when changed), the logged-in user, and a summary of the
 * project. It registers listeners only on its own components.
 */
public class ENodeProjectSettingsMainPanel extends JPanel {

    private final ResourceBundle eNodeBundle = ENodeMain.getResourceBundle();

    /**
     * @param owner the main window
     * @param projectSettings the settings shown and edited
     * @param adhGroupManager counted for the summary
     * @param db counted for the summary
     * @param rentaNixSettings gives the active project file
     * @param jTree the project tree
     * @param eNodeMain the main controller
     */
    public ENodeProjectSettingsMainPanel(ENodeGUIFrame owner, ENodeProjectSettings projectSettings, ENodeADHGroupManager adhGroupManager,
            ENodeDataPointsDatabase db, RentaNixSettings rentaNixSettings, JTree jTree, ENodeMain eNodeMain) {
        super(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 5, 3, 5);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        JPanel jPanelProject = new JPanel(new GridBagLayout());
        jPanelProject.setBorder(BorderFactory.createTitledBorder(eNodeBundle.getString("ENodeProjectSettingsMainPanel.project")));
        // Each field reads and writes through method references, so one commit rule serves name,
        // authors and version.
        ENodeGUIHelper.addRow(jPanelProject, c, 0, "ENodeProjectSettingsMainPanel.name", newCommittingField(projectSettings::getName, projectSettings::setName));
        ENodeGUIHelper.addRow(jPanelProject, c, 1, "ENodeProjectSettingsMainPanel.authors", newCommittingField(projectSettings::getAuthors, projectSettings::setAuthors));
        ENodeGUIHelper.addRow(jPanelProject, c, 2, "ENodeProjectSettingsMainPanel.version", newCommittingField(projectSettings::getVersion, projectSettings::setVersion));
        // The logged-in user is shown read-only.
        ENodeGUIHelper.addRow(jPanelProject, c, 3, "ENodeProjectSettingsMainPanel.userLoggedIn", new JLabel(projectSettings.getUserLoggedIn()));

        JPanel jPanelSummary = new JPanel(new GridBagLayout());
        jPanelSummary.setBorder(BorderFactory.createTitledBorder(eNodeBundle.getString("ENodeProjectSettingsMainPanel.summary")));
        // The counts are fixed label text taken at construction; they change only when a new panel
        // is built.
        ENodeGUIHelper.addRow(jPanelSummary, c, 0, "ENodeProjectSettingsMainPanel.adhGroups", new JLabel(String.valueOf(adhGroupManager.getADHGroups().size())));
        ENodeGUIHelper.addRow(jPanelSummary, c, 1, "ENodeProjectSettingsMainPanel.realPoints", new JLabel(String.valueOf(db.getDataPoints().size())));
        ENodeGUIHelper.addRow(jPanelSummary, c, 2, "ENodeProjectSettingsMainPanel.references", new JLabel(String.valueOf(db.getReferences().size())));
        File activeProjectFile = rentaNixSettings.getActiveProjectFile();
        // With no active project file the label stays empty.
        ENodeGUIHelper.addRow(jPanelSummary, c, 3, "ENodeProjectSettingsMainPanel.projectFile", new JLabel(activeProjectFile == null ? "" : activeProjectFile.getAbsolutePath()));

        // Fresh constraints for the outer layout, so the row settings used above do not carry
        // over.
        c = new GridBagConstraints();
        // Column 0 with the default relative gridy stacks the two panels vertically.
        c.gridx = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        // Both panels stretch across the full width.
        c.weightx = 1;
        c.insets = new Insets(5, 5, 5, 5);
        c.anchor = GridBagConstraints.NORTH;
        add(jPanelProject, c);
        // Only the summary takes the extra height; with NORTH anchoring both panels stay at the
        // top and the free space falls below.
        c.weighty = 1;
        add(jPanelSummary, c);
    }

    /**
     * A text field showing the getter's value that calls the setter on Enter or focus loss, only
     * when the text differs from the current value.
     */
    private JTextField newCommittingField(Supplier<String> getter, Consumer<String> setter) {
        JTextField field = new JTextField(getter.get(), 30);
        Runnable commit = () -> {
            // Comparing first means unchanged text never calls the setter, and Enter followed by
            // focus loss commits only once. The text is not trimmed.
            if (!field.getText().equals(getter.get())) {
                setter.accept(field.getText());
            }
        };
        field.addActionListener(e -> commit.run());
        // Focus loss also commits, so an edit is kept when the user moves on without pressing
        // Enter.
        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                commit.run();
            }
        });
        return field;
    }
}
