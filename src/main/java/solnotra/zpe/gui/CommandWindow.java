package solnotra.zpe.gui;

import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.types.ZPEString;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * The quickfire window: one line of YASS is run each time Enter is pressed.
 */
public class CommandWindow extends JFrame {

    final JTextField input = new JTextField();
    final JTextArea output = ZPEConsole.outputArea();
    final JLabel status = new JLabel("Type a line of YASS and press Enter.");

    /**
     * Creates the window. Each line runs in a new runtime at the user's permission level, and
     * the output area shows what that line printed or its fault; closing the window ends the
     * program.
     */
    public CommandWindow() {
        // The title shows the fixed user permission level that every line runs at.
        super("ZPE Quickfire - permission level " + ZPEInstance.USER_DEFINED_PERMISSION_LEVEL);
        input.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
        // Each Enter starts a new run on the same output area, which stops any earlier run still
        // writing there.
        input.addActionListener(e -> {
            output.setText("");
            status.setText("Running...");
            // Selecting the text lets the next typed line replace the last one.
            input.selectAll();
            // There are no script arguments. trace is false, so a fault shows only its message.
            ZPEConsole.run(input.getText(), ZPEInstance.USER_DEFINED_PERMISSION_LEVEL, new ZPEString[0], output, false, status::setText);
        });
        status.setBorder(new EmptyBorder(4, 6, 4, 6));
        add(input, BorderLayout.NORTH);
        add(new JScrollPane(output), BorderLayout.CENTER);
        add(status, BorderLayout.SOUTH);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(600, 300);
        setLocationRelativeTo(null);
    }
}
