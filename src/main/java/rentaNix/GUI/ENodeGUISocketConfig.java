package rentaNix.GUI;

import rentaNix.main.ENodeMain;
import rentaNix.main.ENodeModuleLoadingManager;
import rentaNix.main.ENodeProjectSettings;
import rentaNix.user.ENodeUserManager;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The testing window for socket-driven runs: generates the configuration files of the open
 * project, and writes its data point report under a given file name, showing whether that
 * succeeded.
 */
public class ENodeGUISocketConfig extends JDialog {

    private final ResourceBundle eNodeBundle = ENodeMain.getResourceBundle();

    private final ENodeMain eNodeMain;
    /**
     * This is the proposed report name. It is trimmed when the report is written.
     */
    private final JTextField jTextFieldReportName = new JTextField("DataPointReport.xls", 20);
    private final JLabel jLabelStatus = new JLabel(" ");

    /**
     * Builds the window.
     *
     * @param owner the main window
     * @param eNodeMain the program whose open project is used
     * @param eNodeProjectSettings the project settings; not used here
     * @param eNodeUserManager the user manager; not used here
     * @param eNodeModuleLoadingManager the installed modules; not used here
     */
    public ENodeGUISocketConfig(ENodeGUIFrame owner, ENodeMain eNodeMain, ENodeProjectSettings eNodeProjectSettings, ENodeUserManager eNodeUserManager, ENodeModuleLoadingManager eNodeModuleLoadingManager) {
        super(owner, ENodeMain.getResourceBundle().getString("ENodeGUISocketConfig.title"));
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.eNodeMain = eNodeMain;

        JButton jButtonConfiguration = new JButton(eNodeBundle.getString("ENodeGUISocketConfig.generateConfiguration"));
        JButton jButtonReport = new JButton(eNodeBundle.getString("ENodeGUISocketConfig.generateReport"));
        JButton jButtonClose = new JButton(eNodeBundle.getString("ENodeGUI.close"));
        // The outcome of generating the configuration files is not shown in the status label.
        jButtonConfiguration.addActionListener(e -> eNodeMain.generateConfigurationFilesForSocket());
        jButtonReport.addActionListener(e -> generateReport());
        jButtonClose.addActionListener(e -> dispose());

        JPanel reportName = new JPanel(new FlowLayout(FlowLayout.LEFT));
        reportName.add(new JLabel(eNodeBundle.getString("ENodeGUISocketConfig.reportName")));
        reportName.add(jTextFieldReportName);
        // This is one column with as many equal-height rows as there are components.
        JPanel center = new JPanel(new GridLayout(0, 1, 5, 5));
        center.add(jButtonConfiguration);
        center.add(reportName);
        center.add(jButtonReport);
        center.add(jLabelStatus);

        ENodeGUIHelper.setPaddedContentPane(this, center);
        ENodeGUIHelper.finishDialog(this, owner, null, jButtonClose);
    }

    /** Writes the data point report under the entered name and shows the outcome. */
    private void generateReport() {
        // Each press replaces the status text. An entry of only spaces is passed on as an empty
        // name.
        boolean success = eNodeMain.generateDataPointReportsForSocket(jTextFieldReportName.getText().trim());
        jLabelStatus.setText(eNodeBundle.getString(success ? "ENodeGUISocketConfig.reportSucceeded" : "ENodeGUISocketConfig.reportFailed"));
    }
}
