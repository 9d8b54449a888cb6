/*
 * Builds a modal about box for an owning frame: a bold title, a wrapped read-only text block with
 * library and Java runtime details appended, an optional logo, and a button row that ends with a
 * Done button. The look is chosen once per dialog by useNativeWindowsChrome. When Windows 11
 * native effects are available, the system frame is kept and Windows effects are applied once the
 * window opens. Otherwise the dialog is undecorated and draws its own title bar. Both the optional
 * button and Done close and dispose the dialog.
 */
package solnotra.ui.dialogs;

import solnotra.HelperFunctions;
import solnotra.ui.BalfLafManager;
import solnotra.ui.UIUtils;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.components.BalfTitleBar;
import solnotra.ui.os.windows.WindowsEffects;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * An about dialog
 */
public class BalfAboutDialog extends JDialog {

    private static final long serialVersionUID = -5246323084901677773L;
    /**
     * Evaluated once per instance and read by the constructor and by the windowOpened handler, so
     * decorations and native effects always agree for a given dialog.
     */
    private final boolean useNativeWindowsChrome = HelperFunctions.isWindows11() && WindowsEffects.nativeEffectsAvailable();

    /**
     * Creates a new about dialog
     *
     * @param owner            The window that owns this dialog
     * @param aboutWhat        the title of the dialog
     * @param msg              the main text to put in the dialog box
     * @param button           an optional additional button to add
     * @param logo             the logo to use, if any
     * @param themeColour      the theme colour to use
     * @param themeForegroundColour the foreground theme colour to use
     */
    public BalfAboutDialog(Frame owner, String aboutWhat, String msg, JButton button, ImageIcon logo, Color themeColour, Color themeForegroundColour) {
        super(owner, "About " + aboutWhat, true);

        // setUndecorated may only be called before the dialog becomes displayable, which pack
        // later makes it, so it runs at the start of the constructor.
        if (!useNativeWindowsChrome) {
            setUndecorated(true);
        }

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel main = useNativeWindowsChrome ? new JPanel(new BorderLayout()) : UIUtils.roundFrame(this, 0, Color.MAGENTA);
        // The layout is reset to BorderLayout whichever branch created the panel, because
        // outerPanel is added at CENTER below.
        main.setLayout(new BorderLayout());

        JPanel outerPanel = new JPanel(new BorderLayout(0, 0));
        outerPanel.setBorder(new EmptyBorder(0, 0, 0, 0));

        if (!useNativeWindowsChrome) {
            // Without system decorations the dialog supplies its own title bar, with minimise and
            // maximise switched off.
            BalfTitleBar titleBar = new BalfTitleBar(this, 0, themeColour, themeForegroundColour, true);
            titleBar.disableMinimise(true);
            titleBar.disableMaximise(true);

            JPanel top = new JPanel(new BorderLayout());
            top.setOpaque(false);
            top.add(titleBar, BorderLayout.NORTH);

            JLabel lblTitle = new JLabel(aboutWhat);
            lblTitle.setBorder(new EmptyBorder(10, 20, 10, 20));
            lblTitle.setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.BOLD, 18f));
            top.add(lblTitle, BorderLayout.SOUTH);

            outerPanel.add(top, BorderLayout.NORTH);
        } else {
            JLabel lblTitle = new JLabel(aboutWhat);
            // Same title label as the custom-chrome branch except for a top inset of 15 instead of
            // 10.
            lblTitle.setBorder(new EmptyBorder(15, 20, 10, 20));
            lblTitle.setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.BOLD, 18f));
            outerPanel.add(lblTitle, BorderLayout.NORTH);
        }

        JTextArea lblMainInformation = new JTextArea();
        lblMainInformation.setEditable(false);
        lblMainInformation.setLineWrap(true);
        lblMainInformation.setWrapStyleWord(true);
        lblMainInformation.setFont(BalfLafManager.getBalfLafFont().deriveFont(14f));
        lblMainInformation.setBorder(new EmptyBorder(10, 20, 10, 20));
        // An alpha of 0 makes the caret fully transparent, so no text cursor shows in the
        // read-only area.
        lblMainInformation.setCaretColor(new Color(102, 153, 255, 0));
        lblMainInformation.setOpaque(false);

        // Ensures the appended lines start on a new line; for example "Hello" becomes "Hello\n",
        // and the next append gives "Hello\n\nUI built with...", one blank line between them.
        if(!msg.endsWith("\n")) {
            msg += "\n";
        }

        msg += "\nUI built with BalfLaf version " + BalfLafManager.getBalfLafVersion();
        msg += "\nCopyright Morgan Reed 2025 - 2026";

        String version = System.getProperty("java.version");
        if(!version.isEmpty()) {
            // The Java line is added only for a non-empty version, and when the TERM environment
            // variable is set its value follows in square brackets.
            msg += "\n\nJava version: " + version + (System.getenv("TERM") != null ? " [" + System.getenv("TERM") + "]" : "");
        }

        lblMainInformation.setText(msg);
        // Setting both selection ends to 0 moves the caret back to the start after setText, so the
        // scroll pane shows the top of the text.
        lblMainInformation.setSelectionStart(0);
        lblMainInformation.setSelectionEnd(0);

        BalfScrollbarPane scrollPane = new BalfScrollbarPane(lblMainInformation);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setOpaque(false);

        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setOpaque(false);
        contentPanel.add(scrollPane, BorderLayout.CENTER);

        if (logo != null) {
            // The logo is forced to 128 by 128 whatever its aspect ratio, then placed west of the
            // text and aligned to the top.
            Image scaledImage = logo.getImage().getScaledInstance(128, 128, Image.SCALE_SMOOTH);
            JLabel logoLabel = new JLabel(new ImageIcon(scaledImage));
            logoLabel.setHorizontalAlignment(SwingConstants.CENTER);
            logoLabel.setVerticalAlignment(SwingConstants.NORTH);
            logoLabel.setBorder(new EmptyBorder(25, 20, 0, 35));
            contentPanel.add(logoLabel, BorderLayout.WEST);
        }

        outerPanel.add(contentPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 12));
        buttonPanel.setOpaque(false);

        if (button != null) {

            // A supplied BalfButton is restyled to match the Done button; any other JButton is
            // added unchanged, but in both cases it also gets the close listener.
            if(button instanceof BalfButton balfButton) {
                balfButton.useJBStyle(true);
                balfButton.disableDarkMode();
                balfButton.setRounded(30);
            }

            button.addActionListener(e -> close());
            buttonPanel.add(button);
        }

        BalfButton btnDoneButton = new BalfButton("Done", 30);
        btnDoneButton.disableDarkMode();
        btnDoneButton.useJBStyle(true);
        btnDoneButton.addActionListener(e -> close());
        buttonPanel.add(btnDoneButton);

        outerPanel.add(buttonPanel, BorderLayout.SOUTH);

        main.add(outerPanel, BorderLayout.CENTER);

        setContentPane(main);

        setPreferredSize(new Dimension(500, 460));

        pack();
        // The preferred size fixes the packed size at 500 by 460; the minimum of 450 by 340 is set
        // after pack and only limits later resizing.
        setMinimumSize(new Dimension(450, 340));
        setLocationRelativeTo(owner);

        // The native effects need a window handle, so they are applied when the window opens
        // rather than in the constructor.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                if (useNativeWindowsChrome) {
                    WindowsEffects.applyModernWindowsEffects(BalfAboutDialog.this, false);
                    WindowsEffects.setCornerPreference(BalfAboutDialog.this, WindowsEffects.DWMWCP_ROUND);
                }
            }
        });
    }

    /**
     * Hiding a modal dialog returns control to the code that showed it; dispose then releases its
     * native resources.
     */
    private void close() {
        setVisible(false);
        dispose();
    }
}
