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
import javax.swing.JComponent;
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

    private int row = 0;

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

        JPanel jPanelProject = new JPanel(new GridBagLayout());
        jPanelProject.setBorder(BorderFactory.createTitledBorder(eNodeBundle.getString("ENodeProjectSettingsMainPanel.project")));
        addRow(jPanelProject, "ENodeProjectSettingsMainPanel.name", newCommittingField(projectSettings::getName, projectSettings::setName));
        addRow(jPanelProject, "ENodeProjectSettingsMainPanel.authors", newCommittingField(projectSettings::getAuthors, projectSettings::setAuthors));
        addRow(jPanelProject, "ENodeProjectSettingsMainPanel.version", newCommittingField(projectSettings::getVersion, projectSettings::setVersion));
        addRow(jPanelProject, "ENodeProjectSettingsMainPanel.userLoggedIn", new JLabel(projectSettings.getUserLoggedIn()));

        row = 0;
        JPanel jPanelSummary = new JPanel(new GridBagLayout());
        jPanelSummary.setBorder(BorderFactory.createTitledBorder(eNodeBundle.getString("ENodeProjectSettingsMainPanel.summary")));
        addRow(jPanelSummary, "ENodeProjectSettingsMainPanel.adhGroups", new JLabel(String.valueOf(adhGroupManager.getADHGroups().size())));
        addRow(jPanelSummary, "ENodeProjectSettingsMainPanel.realPoints", new JLabel(String.valueOf(db.getDataPoints().size())));
        addRow(jPanelSummary, "ENodeProjectSettingsMainPanel.references", new JLabel(String.valueOf(db.getReferences().size())));
        File activeProjectFile = rentaNixSettings.getActiveProjectFile();
        addRow(jPanelSummary, "ENodeProjectSettingsMainPanel.projectFile", new JLabel(activeProjectFile == null ? "" : activeProjectFile.getAbsolutePath()));

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.insets = new Insets(5, 5, 5, 5);
        c.anchor = GridBagConstraints.NORTH;
        add(jPanelProject, c);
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
            if (!field.getText().equals(getter.get())) {
                setter.accept(field.getText());
            }
        };
        field.addActionListener(e -> commit.run());
        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                commit.run();
            }
        });
        return field;
    }

    private void addRow(JPanel panel, String labelKey, JComponent component) {
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 5, 3, 5);
        c.anchor = GridBagConstraints.WEST;
        c.gridy = row++;
        c.gridx = 0;
        panel.add(new JLabel(eNodeBundle.getString(labelKey)), c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(component, c);
    }
}
