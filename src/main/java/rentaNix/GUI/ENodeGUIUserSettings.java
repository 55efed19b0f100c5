/*
 * Loads the logged-in user's preferred locale and start-up flag, and the platform default locale,
 * into two locale combo boxes and a check box. The user is read once in the constructor, so a user
 * must already be logged in. Cancel only disposes the window; applyAndClose writes the choices
 * back, changing a locale only when it differs from the stored one. The preferred-locale combo
 * offers every entry of LOCALES including null, while the default-locale combo leaves out the null
 * entry.
 */
package rentaNix.GUI;

import rentaNix.main.ENodeMain;
import rentaNix.main.RentaNixSettings;
import rentaNix.user.ENodeUser;
import rentaNix.user.ENodeUserManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * Edits the logged-in user's preferences (preferred locale, loading the last project on start)
 * and the platform default locale. OK applies the changes and saves the users file.
 */
public class ENodeGUIUserSettings extends JDialog {

    /** The locales offered; null stands for "no preference". */
    private static final Locale[] LOCALES = {null, Locale.ENGLISH, Locale.GERMAN, Locale.FRENCH, Locale.TRADITIONAL_CHINESE, Locale.SIMPLIFIED_CHINESE};

    private final ResourceBundle eNodeBundle = ENodeMain.getResourceBundle();

    private final ENodeUserManager eNodeUserManager;
    private final RentaNixSettings rentaNixSettings;
    private final ENodeUser user;

    private final JComboBox<Locale> jComboBoxPreferredLocale;
    private final JComboBox<Locale> jComboBoxDefaultLocale;
    private final JCheckBox jCheckBoxLoadLastProject;

    /**
     * Builds the dialog for the user logged in to the user manager.
     *
     * @param owner the main window
     * @param eNodeUserManager the user manager (holds the logged-in user)
     * @param rentaNixSettings the platform settings (default locale)
     */
    public ENodeGUIUserSettings(ENodeGUIFrame owner, ENodeUserManager eNodeUserManager, RentaNixSettings rentaNixSettings) {
        super(owner, ENodeMain.getResourceBundle().getString("ENodeGUIUserSettings.title"));
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.eNodeUserManager = eNodeUserManager;
        this.rentaNixSettings = rentaNixSettings;
        // The user is fixed here; every later read and write in this dialog goes to this one
        // object.
        this.user = eNodeUserManager.getUserLoggedIn();

        jComboBoxPreferredLocale = newLocaleCombo(LOCALES, user.getPreferredLocale());
        // copyOfRange from index 1 drops the leading null, so "no preference" is offered only for
        // the user's own locale.
        jComboBoxDefaultLocale = newLocaleCombo(Arrays.copyOfRange(LOCALES, 1, LOCALES.length), rentaNixSettings.getDefaultLocale());
        jCheckBoxLoadLastProject = new JCheckBox(eNodeBundle.getString("ENodeGUIUserSettings.loadLastProject"), user.isLoadLastProjectOnStartup());

        JPanel userPanel = new JPanel(new GridBagLayout());
        // The user's name fills the placeholder of the localized border title.
        userPanel.setBorder(BorderFactory.createTitledBorder(MessageFormat.format(eNodeBundle.getString("ENodeGUIUserSettings.user"), user.getUsername())));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 5, 3, 5);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        ENodeGUIHelper.addRow(userPanel, c, 0, "ENodeGUIUserSettings.preferredLocale", jComboBoxPreferredLocale);
        // The check box goes in row 1 under the locale row and spans both columns, since it
        // carries its own label.
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 2;
        userPanel.add(jCheckBoxLoadLastProject, c);

        JPanel platformPanel = new JPanel(new GridBagLayout());
        platformPanel.setBorder(BorderFactory.createTitledBorder(eNodeBundle.getString("ENodeGUIUserSettings.platform")));
        // c is shared with the user panel, so the width of 2 set for the check box must be reset
        // before it lays out the platform row.
        c.gridwidth = 1;
        ENodeGUIHelper.addRow(platformPanel, c, 0, "ENodeGUIUserSettings.defaultLocale", jComboBoxDefaultLocale);

        JButton jButtonOK = new JButton(eNodeBundle.getString("ENodeGUI.ok"));
        JButton jButtonCancel = new JButton(eNodeBundle.getString("ENodeGUI.cancel"));
        jButtonOK.addActionListener(e -> applyAndClose());
        jButtonCancel.addActionListener(e -> dispose());

        JPanel center = new JPanel(new BorderLayout(5, 5));
        center.add(userPanel, BorderLayout.CENTER);
        center.add(platformPanel, BorderLayout.SOUTH);
        ENodeGUIHelper.setPaddedContentPane(this, center);
        ENodeGUIHelper.finishDialog(this, owner, jButtonOK, jButtonOK, jButtonCancel);
    }

    /**
     * A combo of the given locales (the current one added when it is not among them), showing
     * each locale's display name and "none" for null.
     */
    private JComboBox<Locale> newLocaleCombo(Locale[] locales, Locale current) {
        JComboBox<Locale> combo = new JComboBox<>(locales);
        // A stored locale that is not offered is appended so it can still be shown and kept, for
        // example Locale.ITALIAN is added after the Chinese entries and selected; null is never
        // appended.
        if (current != null && !Arrays.asList(locales).contains(current)) {
            combo.addItem(current);
        }
        combo.setSelectedItem(current);
        combo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // Locale names are shown in the JVM's default display language, and null shows the
                // localized "no locale" text.
                String text = (value == null) ? eNodeBundle.getString("ENodeGUIUserSettings.noLocale") : ((Locale) value).getDisplayName();
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });
        return combo;
    }

    /**
     * Applies what changed and saves the users file.
     */
    private void applyAndClose() {
        // dispose only hides and releases the window; the steps below still run and read the
        // controls, which keep their values.
        dispose();

        // The start-up flag is written straight onto the user object, without going through the
        // user manager.
        user.setLoadLastProjectOnStartup(jCheckBoxLoadLastProject.isSelected());
        Locale preferredLocale = (Locale) jComboBoxPreferredLocale.getSelectedItem();
        // Objects.equals also handles null on either side, so keeping "no preference" makes no
        // call to setPreferredLocale.
        if (!Objects.equals(preferredLocale, user.getPreferredLocale())) {
            eNodeUserManager.setPreferredLocale(user, preferredLocale);
        }
        // The users file is saved on every OK, even when nothing changed, and before the platform
        // default is looked at.
        eNodeUserManager.saveToFile();
        Locale defaultLocale = (Locale) jComboBoxDefaultLocale.getSelectedItem();
        // The platform default is passed to the settings only when a different locale was chosen.
        if (!Objects.equals(defaultLocale, rentaNixSettings.getDefaultLocale())) {
            rentaNixSettings.setDefaultLocale(defaultLocale);
        }
    }
}
