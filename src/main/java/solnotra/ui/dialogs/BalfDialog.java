package solnotra.ui.dialogs;

import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfTitleBar;
import solnotra.ui.windows.BalfWindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * A class representing an inside-the-window modal pop-up dialog
 */
public class BalfDialog extends JDialog {

    /**
     * Always holds at most one panel, because addPanel clears it before adding.
     */
    private final JPanel contentHolder;

    /**
     * The title bar on the dialog which includes the title and the close button
     */
    BalfTitleBar titleBar;

    /***
     * The primary panel of the dialog
     */
    JPanel mainPanel;

    /**
     * Creates a new dialog holding a string message
     * @param owner the owner (all dialogs are children of something else)
     * @param title the title of the dialog
     * @param message the string message
     * @param showCloseButton Whether to show a close button in addition to the title bar one
     */
    public BalfDialog(JFrame owner, String title, String message, boolean showCloseButton){
        // The main constructor must finish before addPanel runs, because contentHolder is created
        // there.
        this(owner, title, showCloseButton);
        addPanel(createMessagePanel(message));
    }

    /**
     * Creates a new dialog containing an existing panel
     * @param owner the owner (all dialogs are children of something else)
     * @param title the title of the dialog
     * @param contentPanel the panel to load into the dialog
     * @param showCloseButton Whether to show a close button in addition to the title bar one
     */
    public BalfDialog(JFrame owner, String title, JPanel contentPanel, boolean showCloseButton){
        this(owner, title, showCloseButton);
        addPanel(contentPanel);
    }

    /**
     * This is the main constructor
     * @param owner the owner (all dialogs are children of something else)
     * @param title the title of the dialog
     * @param showCloseButton Whether to show a close button in addition to the title bar one
     */
    public BalfDialog(JFrame owner, String title, boolean showCloseButton){
        // A null owner throws later in this constructor when its colours are read.
        super(owner, title, true); // true = modal

        setUndecorated(true);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setSize(400, 200);
        setLocationRelativeTo(owner);

        // Theme colours
        Color bg = owner.getBackground();
        Color fg = owner.getForeground();
        if(owner instanceof BalfWindow balfWindow){
            if(balfWindow.getTitleBar() != null){
                bg = balfWindow.getTitleBar().getBackground();
                fg = balfWindow.getTitleBar().getForeground();
            }
        }

        JPanel container = new JPanel();
        container.setLayout(new BorderLayout());

        contentHolder = new JPanel(new BorderLayout());

        // Title or close bar
        if(owner instanceof BalfWindow){
            // Without the title bar, users might not be able to close the window
            titleBar = new BalfTitleBar(this, 0, bg, fg, true);
            container.add(titleBar, BorderLayout.NORTH);
            // The close listener disposes the dialog directly.
            titleBar.setCloseListener(e -> dispose());
        } else {
            JLabel titleLabel = new JLabel(title, SwingConstants.CENTER);
            titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 18f));
            container.add(titleLabel, BorderLayout.NORTH);
        }

        contentHolder.setOpaque(false);
        contentHolder.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        container.add(contentHolder, BorderLayout.CENTER);

        // Buttons
        JPanel buttonPanel = new JPanel();
        buttonPanel.setOpaque(false);

        if (showCloseButton) {
            // The extra Close button is added only for owners that are not a BalfWindow. Those
            // owners show the title text as a label instead of a title bar.
            if(!(owner instanceof BalfWindow)) {
                BalfButton closeButton = new BalfButton("Close", -1);
                closeButton.addActionListener(e -> dispose());
                buttonPanel.add(closeButton);
            }
        }

        container.add(buttonPanel, BorderLayout.SOUTH);
        getContentPane().add(container);
    }

    /**
     * Adds a panel to the dialog
     * @param panel The panel to embed into the dialog
     */
    public void addPanel(JPanel panel){
        // Replaces any panel added before. The panel is made transparent so the dialog background
        // shows through.
        panel.setOpaque(false);
        mainPanel = panel;
        contentHolder.removeAll();
        contentHolder.add(panel, BorderLayout.CENTER);

        // Revalidation and repaint are needed because the dialog may already be visible when the
        // content is swapped.
        contentHolder.revalidate();
        contentHolder.repaint();
    }

    /**
     * Creates a small panel containing a string message
     * @param message the message to display
     * @return the panel
     */
    private static JPanel createMessagePanel(String message){
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);

        JLabel messageLabel = new JLabel(message, SwingConstants.CENTER);
        messageLabel.setFont(messageLabel.getFont().deriveFont(14f));
        panel.add(messageLabel, BorderLayout.CENTER);

        return panel;
    }

    /**
     * Sets the colours of the dialog
     * @param background The background colour
     * @param foreground The foreground colour
     */
    public void setTitleBarColours(Color background, Color foreground){
        // titleBar is null for owners that are not a BalfWindow, so only the window background
        // changes for them.
        if(titleBar != null) {
            titleBar.setBackground(background);
            titleBar.setForeground(foreground);
        }
        setBackground(background);
    }
    /*
     * Opens a dialog relative to this dialog
     * @param dlg the dialog to open
     * @param width the width of the dialog
     * @param height the height of the dialog
     */
    public void openDialog(BalfDialog dlg, int width, int height){
        // This overrides the constructor's modality. setVisible blocks the caller until the child
        // dialog closes.
        dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setSize(width, height);
        dlg.setLocationRelativeTo(this);
        dlg.setVisible(true);
    }
}
