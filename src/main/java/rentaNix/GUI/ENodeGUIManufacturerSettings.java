package rentaNix.GUI;

import rentaNix.main.ENodeMain;
import rentaNix.main.RentaNixSettings;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.io.File;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Edits the manufacturer (branding) settings: the splash screen image shown on the welcome
 * screen. OK stores the chosen file in the platform settings; Cancel leaves them unchanged.
 */
public class ENodeGUIManufacturerSettings extends JDialog {

    private final ResourceBundle eNodeBundle = ENodeMain.getResourceBundle();

    private final String noFileSelectedText;
    private final JLabel jLabelSplashFile = new JLabel();
    private File splashScreenImageFile;

    /**
     * Builds the dialog showing the current splash image file.
     *
     * @param owner the main window
     * @param rentaNixSettings the settings edited
     * @param noFileSelectedText the text shown when no image file is chosen
     */
    public ENodeGUIManufacturerSettings(ENodeGUIFrame owner, RentaNixSettings rentaNixSettings, String noFileSelectedText) {
        super(owner, ENodeMain.getResourceBundle().getString("ENodeGUIManufacturerSettings.title"));
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.noFileSelectedText = noFileSelectedText;
        // This is a working copy. The settings change only on OK; Cancel, Escape and closing the
        // window discard it.
        this.splashScreenImageFile = rentaNixSettings.getSplashScreenImageFile();

        JButton jButtonBrowse = new JButton(eNodeBundle.getString("browse"));
        JButton jButtonClear = new JButton(eNodeBundle.getString("ENodeGUIManufacturerSettings.clear"));
        JButton jButtonOK = new JButton(eNodeBundle.getString("ENodeGUI.ok"));
        JButton jButtonCancel = new JButton(eNodeBundle.getString("ENodeGUI.cancel"));
        jButtonBrowse.addActionListener(e -> browse());
        jButtonClear.addActionListener(e -> {
            // On OK a cleared choice is stored as null.
            splashScreenImageFile = null;
            showSplashFile();
        });
        jButtonOK.addActionListener(e -> {
            rentaNixSettings.setSplashScreenImageFile(splashScreenImageFile);
            dispose();
        });
        jButtonCancel.addActionListener(e -> dispose());

        JPanel splashPanel = ENodeGUIHelper.titledPanel("ENodeGUIManufacturerSettings.splashImage", jLabelSplashFile, FlowLayout.RIGHT,
                jButtonBrowse, jButtonClear);
        ENodeGUIHelper.setPaddedContentPane(this, splashPanel);

        showSplashFile();
        // A height of 0 lets pack choose the height while the dialog stays at least 450 pixels
        // wide.
        setMinimumSize(new java.awt.Dimension(450, 0));
        ENodeGUIHelper.finishDialog(this, owner, jButtonOK, jButtonOK, jButtonCancel);
    }

    private void showSplashFile() {
        jLabelSplashFile.setText(splashScreenImageFile == null ? noFileSelectedText : splashScreenImageFile.getPath());
    }

    private void browse() {
        // Browsing starts in the current image's folder, or with no folder when none is chosen.
        // The filter offers the suffixes ImageIO can read in this runtime.
        File file = ENodeMain.selectFile(this, false, splashScreenImageFile == null ? null : splashScreenImageFile.getParentFile(), null, false,
                eNodeBundle.getString("ENodeGUIManufacturerSettings.imageFiles"), ImageIO.getReaderFileSuffixes());
        // A null result leaves the current choice as it is.
        if (file != null) {
            splashScreenImageFile = file;
            showSplashFile();
        }
    }
}
