package rentaNix.GUI;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * The main window: the menu bar, the project tree on the left and the panel of the selected tree
 * node on the right. It does not show itself and sets no close handling; ENodeMain does both.
 */
public class ENodeGUIFrame extends JFrame {

    /**
     * The menu bar, installed on this frame.
     */
    public JMenuBar jMenuBar;

    /**
     * Holds the project tree.
     */
    public JScrollPane jScrollPaneLeft;

    /**
     * A plain container (BorderLayout) whose only child is the selected node's panel; it is shown
     * inside a scroll pane.
     */
    public JPanel jScrollPaneRight;

    /**
     * Builds the layout and gives the window a usable size, without showing it.
     */
    public ENodeGUIFrame() {
        jMenuBar = new JMenuBar();
        setJMenuBar(jMenuBar);

        jScrollPaneLeft = new JScrollPane();
        jScrollPaneRight = new JPanel(new BorderLayout());

        // The node panel sits in a scroll pane, so a large panel scrolls instead of being
        // squeezed.
        JSplitPane jSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, jScrollPaneLeft, new JScrollPane(jScrollPaneRight));
        // The tree starts 320 pixels wide.
        jSplitPane.setDividerLocation(320);
        getContentPane().add(jSplitPane, BorderLayout.CENTER);

        // setSize rather than pack: pack would make every throw-away dummy frame displayable.
        setSize(1100, 700);
        // A null argument centres the window on the screen.
        setLocationRelativeTo(null);
    }
}
