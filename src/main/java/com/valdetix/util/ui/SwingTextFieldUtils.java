package com.valdetix.util.ui;

import java.awt.event.KeyEvent;

import javax.swing.JTextField;

/**
 * Key checks for text fields that hold numbers.
 */
public class SwingTextFieldUtils {

    private SwingTextFieldUtils() {
    }

    /**
     * Keeps a typed key out of an integer field when it is not a digit, or when the text would
     * grow past maxLength. Control keys such as backspace pass.
     *
     * @param field the field being typed in
     * @param maxLength the longest text the field may hold
     * @param evt the key typed event, consumed when the key is refused
     * @param allowNegative whether a minus sign may start the number
     * @return true when the key was refused
     */
    public static boolean intFieldVal(JTextField field, int maxLength, KeyEvent evt, boolean allowNegative) {
        char c = evt.getKeyChar();
        if (Character.isISOControl(c)) {
            return false;
        }
        String text = field.getText();
        // A minus sign is taken only at the start of the text and only when none is there yet.
        boolean sign = allowNegative && c == '-' && field.getSelectionStart() == 0 && !text.startsWith("-");
        // Selected text will be replaced, so it does not count toward the length. For example,
        // with maxLength 3 and "123" with one digit selected, 3 - 1 = 2 is below 3, so a digit is
        // accepted.
        int replaced = field.getSelectionEnd() - field.getSelectionStart();
        if (((c < '0' || c > '9') && !sign) || text.length() - replaced >= maxLength) {
            evt.consume();
            return true;
        }
        return false;
    }
}
