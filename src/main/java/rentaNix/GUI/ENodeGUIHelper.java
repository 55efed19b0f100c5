package rentaNix.GUI;

import rentaNix.main.ENodeMain;

import enode.common.generic.ENodeHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The Swing building blocks that the program's dialogs share: the end of a dialog's construction,
 * the padded content pane, titled panels with a button row, and labelled form rows. Public only
 * because the dialogs of rentaNix.GUI.treegroup use it too.
 */
public final class ENodeGUIHelper {

    /**
     * Holds only static methods and is never instantiated.
     */
    private ENodeGUIHelper() {
    }

    /**
     * Ends a dialog's construction: a right-aligned row of the buttons at the south of its content
     * pane (a BorderLayout), the default button, Escape closing it, then pack and centre over owner.
     *
     * @param dialog the dialog
     * @param owner the component the dialog is centred over
     * @param defaultButton the button Enter presses; null for none
     * @param buttons the buttons of the row, left to right
     */
    public static void finishDialog(JDialog dialog, Component owner, JButton defaultButton, JButton... buttons) {
        // This relies on the content pane being a BorderLayout. The JDialog default and
        // setPaddedContentPane both are, so call this after the content pane is set.
        dialog.getContentPane().add(buttonRow(FlowLayout.RIGHT, buttons), BorderLayout.SOUTH);
        // null leaves the dialog without a default button.
        dialog.getRootPane().setDefaultButton(defaultButton);
        ENodeHelper.addEscapeCloseOperation(dialog);
        // pack runs after every component is added. Centring runs after pack because it uses the
        // packed size.
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
    }

    /**
     * Gives the dialog a new content pane (BorderLayout with 5-pixel gaps, 10-pixel margin) that
     * holds center in its middle.
     *
     * @param dialog the dialog
     * @param center the main part of the dialog
     * @return the new content pane
     */
    public static JPanel setPaddedContentPane(JDialog dialog, Component center) {
        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(center, BorderLayout.CENTER);
        dialog.setContentPane(content);
        return content;
    }

    /**
     * A panel (BorderLayout with 5-pixel gaps) with a titled border, center in its middle and a row
     * of the buttons below it.
     *
     * @param titleKey the bundle key of the title
     * @param center the main part of the panel
     * @param alignment the FlowLayout alignment of the button row
     * @param buttons the buttons of the row, left to right
     * @return the panel
     */
    public static JPanel titledPanel(String titleKey, Component center, int alignment, JButton... buttons) {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createTitledBorder(ENodeMain.getResourceBundle().getString(titleKey)));
        panel.add(center, BorderLayout.CENTER);
        panel.add(buttonRow(alignment, buttons), BorderLayout.SOUTH);
        return panel;
    }

    /**
     * A row of buttons in a FlowLayout.
     *
     * @param alignment the FlowLayout alignment
     * @param buttons the buttons, left to right
     * @return the row
     */
    public static JPanel buttonRow(int alignment, JButton... buttons) {
        JPanel row = new JPanel(new FlowLayout(alignment));
        // With no buttons the row is still added and still takes the FlowLayout's vertical gaps.
        for (JButton button : buttons) {
            row.add(button);
        }
        return row;
    }

    /**
     * Adds a row to a GridBagLayout form: the label from the bundle in column 0 and the component,
     * which takes the extra width, in column 1. c gives the insets, anchor and fill; its gridx,
     * gridy and weightx are set here.
     *
     * @param form the form
     * @param c the constraints used for the row
     * @param row the row index
     * @param labelKey the bundle key of the label
     * @param component the component of the row
     */
    public static void addRow(JPanel form, GridBagConstraints c, int row, String labelKey, Component component) {
        // A key missing from the bundle throws MissingResourceException.
        addRow(form, c, row, new JLabel(ENodeMain.getResourceBundle().getString(labelKey)), component);
    }

    /**
     * Adds a row to a GridBagLayout form as {@link #addRow(JPanel, GridBagConstraints, int, String, Component)}
     * does, with a label that is no bundle text.
     *
     * @param form the form
     * @param c the constraints used for the row
     * @param row the row index
     * @param label the label of the row
     * @param component the component of the row
     */
    public static void addRow(JPanel form, GridBagConstraints c, int row, Component label, Component component) {
        // c is changed in place and keeps gridx 1 and weightx 1 afterwards. Each call needs its
        // own row index or rows overlap.
        c.gridy = row;
        c.gridx = 0;
        c.weightx = 0;
        form.add(label, c);
        c.gridx = 1;
        c.weightx = 1;
        form.add(component, c);
    }
}
