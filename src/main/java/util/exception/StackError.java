package util.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows an error to the user with its stack trace.
 */
public class StackError {

    private StackError() {
    }

    /**
     * Shows an error dialog with the message and the stack trace of the exception.
     *
     * @param message the message to show
     * @param ex the exception whose stack trace is shown
     */
    public static void showStackError(String message, Throwable ex) {
        StringWriter trace = new StringWriter();
        // The trace is written to a string so that it can be shown in a scrolled, read-only text
        // area.
        ex.printStackTrace(new PrintWriter(trace));
        JTextArea text = new JTextArea(trace.toString(), 15, 70);
        text.setEditable(false);
        // The null parent centres the dialog on the screen rather than on a window.
        JOptionPane.showMessageDialog(null, new Object[] {message, new JScrollPane(text)}, "Error", JOptionPane.ERROR_MESSAGE);
    }
}
