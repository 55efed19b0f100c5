package rentaNix.GUI;

import rentaNix.main.ENodeMain;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * A modal progress dialog for one SwingWorker: a message, a changing note, a progress bar and an
 * optional Cancel button. {@link #setVisibleAndExecute()} runs the worker and blocks until it is
 * done; the worker's done() disposes this dialog.
 */
public class ENodeProgressMonitor extends JDialog {

    private final ResourceBundle eNodeBundle = ENodeMain.getResourceBundle();

    private final JLabel jLabelNote;
    private final JProgressBar jProgressBar = new JProgressBar(0, 100);
    private final JButton jButtonCancel;

    private SwingWorker<?, ?> worker;

    /**
     * @param owner the main window
     * @param title the dialog title
     * @param message the fixed message
     * @param note the first note (a blank note reserves the line)
     */
    public ENodeProgressMonitor(ENodeGUIFrame owner, String title, String message, String note) {
        super(owner, title);
        // APPLICATION_MODAL is what makes setVisible(true) block until dispose, and so what makes
        // setVisibleAndExecute block.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // The close button does nothing by itself; the window listener below decides, and only
        // dispose() removes the dialog.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        jLabelNote = new JLabel(note);
        // Stays indeterminate unless setSwingWorker binds the bar to the worker's progress.
        jProgressBar.setIndeterminate(true);
        // The bar's preferred width of 380 pixels sets the width of the one-column grid, so the
        // message and note rows get it too.
        jProgressBar.setPreferredSize(new Dimension(380, jProgressBar.getPreferredSize().height));

        // Zero rows with one column: any number of rows, stacked with a 5 pixel gap.
        JPanel jPanelText = new JPanel(new GridLayout(0, 1, 0, 5));
        jPanelText.add(new JLabel(message));
        jPanelText.add(jLabelNote);
        jPanelText.add(jProgressBar);
        jPanelText.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));

        jButtonCancel = new JButton(eNodeBundle.getString("ENodeGUI.cancel"));
        // Hidden by default; setAllowCancel(true) shows it and also enables cancel by closing.
        jButtonCancel.setVisible(false);
        jButtonCancel.addActionListener(e -> cancelWorker());

        getContentPane().add(jPanelText, BorderLayout.CENTER);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing is a cancel; without cancel the dialog stays until the worker is done.
                if (jButtonCancel.isVisible()) {
                    cancelWorker();
                }
            }
        });
        ENodeGUIHelper.finishDialog(this, owner, null, jButtonCancel);
    }

    /**
     * Shows a new note; harmless after the dialog was disposed.
     *
     * @param note the note
     */
    public void setNote(String note) {
        jLabelNote.setText(note);
    }

    /**
     * @param allowCancel true shows the Cancel button and lets closing the dialog cancel the worker
     */
    public void setAllowCancel(boolean allowCancel) {
        jButtonCancel.setVisible(allowCancel);
    }

    /**
     * @param worker the worker to run; its done() must dispose this dialog
     * @param showProgress true binds the bar to the worker's "progress" property (0..100)
     */
    public void setSwingWorker(SwingWorker<?, ?> worker, boolean showProgress) {
        this.worker = worker;
        jProgressBar.setIndeterminate(!showProgress);
        if (showProgress) {
            // Starts from the worker's current progress, since a worker that already reported
            // sends no new event for that value.
            jProgressBar.setValue(worker.getProgress());
            // SwingWorker sends its property changes on the event thread, so the bar is updated
            // there.
            worker.addPropertyChangeListener(evt -> {
                if ("progress".equals(evt.getPropertyName())) {
                    // SwingWorker keeps progress in 0..100, the same range as the bar.
                    jProgressBar.setValue((Integer) evt.getNewValue());
                }
            });
        }
    }

    /**
     * Executes the worker and blocks until it is done, showing this dialog modally meanwhile.
     */
    public void setVisibleAndExecute() {
        // The worker must start before the modal setVisible(true), which blocks until the dialog
        // is disposed.
        worker.execute();
        // The check runs on the event thread, where done() (and its dispose) also runs, so the
        // dialog is either never shown or shown before done() can close it.
        Runnable show = () -> {
            if (!worker.isDone()) {
                pack();
                setLocationRelativeTo(getOwner());
                setVisible(true);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            // On the event thread a modal dialog runs its own event loop, so done() can still run
            // and dispose it.
            show.run();
        } else {
            try {
                // invokeAndWait returns only after the modal dialog closes, so the calling thread
                // also waits for the worker.
                SwingUtilities.invokeAndWait(show);
            } catch (InterruptedException ex) {
                // Keeps the interrupt flag and returns without waiting any longer.
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException ex) {
                throw new IllegalStateException(ex.getCause());
            }
        }
    }

    private void cancelWorker() {
        // Null until setSwingWorker is called.
        if (worker != null) {
            // Cancelling interrupts the worker; SwingWorker still calls done() afterwards, which
            // disposes the dialog.
            worker.cancel(true);
        }
    }
}
