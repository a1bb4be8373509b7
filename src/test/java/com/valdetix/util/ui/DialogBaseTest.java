/*
 * Checks that DialogBase reports how it was closed, keeps its help and default buttons in step
 * with its settings, and publishes bean metadata for GUI builders. Dialogs are built and changed
 * on the event dispatch thread through callOnEdt and onEdt. A modal setVisible blocks, so it runs
 * through async while the test thread polls isShowing with await. Buttons are reached through
 * their private fields by name.
 */
package com.valdetix.util.ui;

import static com.valdetix.TestSupport.async;
import static com.valdetix.TestSupport.await;
import static com.valdetix.TestSupport.callOnEdt;
import static com.valdetix.TestSupport.field;
import static com.valdetix.TestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

class DialogBaseTest {

    /**
     * Reads the named private field of the dialog as a JButton, so a test can click or inspect a
     * button the dialog does not expose.
     */
    private static JButton button(DialogBase d, String name) {
        return field(d, name);
    }

    /** Shows a new dialog modally, closes it with the action and waits for it to go. */
    private static DialogBase showAndClose(Consumer<DialogBase> close) {
        // The owner is null, so the dialog has no parent window.
        DialogBase d = callOnEdt(() -> new DialogBase(null));
        // Wires OK to returnWithCode, so the OK case is expected to end with SUCCESS.
        d.addOkButtonActionListener(e -> d.returnWithCode(DialogBase.ReturnCode.SUCCESS));
        // setVisible on a modal dialog does not return until the dialog closes, so it runs off the
        // test thread, and await below waits for it to appear.
        async(() -> {
            d.setVisible(true);
            return null;
        });
        await("the dialog", d::isShowing);
        // No code is set until the dialog is closed by some means.
        assertNull(d.getReturnCode());
        onEdt(() -> close.accept(d));
        await("the dialog to close", () -> !d.isShowing());
        return d;
    }

    @Test
    void returnsTheCodeItWasClosedWith() {
        DialogBase ok = showAndClose(d -> button(d, "jButtonOK").doClick());
        assertTrue(ok.isOK());
        assertEquals(DialogBase.ReturnCode.SUCCESS, ok.getReturnCode());

        DialogBase cancel = showAndClose(d -> button(d, "jButtonCancel").doClick());
        assertFalse(cancel.isOK());
        assertEquals(DialogBase.ReturnCode.CANCEL, cancel.getReturnCode());

        // Dispatching WINDOW_CLOSING stands for closing the window from its frame, which must give
        // the same CANCEL as the Cancel button.
        DialogBase closed = showAndClose(d -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
        assertEquals(DialogBase.ReturnCode.CANCEL, closed.getReturnCode());
    }

    @Test
    void helpButtonAndDefaultButtonFollowTheSettings() {
        DialogBase d = callOnEdt(() -> new DialogBase(null));
        JButton help = field(d, "jButtonHelp");
        // The help button stays hidden until a help location is set, and setting null hides it
        // again.
        assertFalse(help.isVisible());
        onEdt(() -> d.setHelpLocation("howtologin.html"));
        assertTrue(help.isVisible());
        onEdt(() -> d.setHelpLocation(null));
        assertFalse(help.isVisible());

        assertSame(field(d, "jButtonOK"), d.getRootPane().getDefaultButton());
        // Disabling OK with a message also moves the root pane's default button to Cancel, and
        // enabling OK moves it back.
        onEdt(() -> d.enbaleOkButton(false, "Fill in the form"));
        assertFalse(button(d, "jButtonOK").isEnabled());
        assertSame(field(d, "jButtonCancel"), d.getRootPane().getDefaultButton());
        onEdt(() -> d.enbaleOkButton(true, null));
        assertSame(field(d, "jButtonOK"), d.getRootPane().getDefaultButton());
        // The dialog was never shown, but dispose still releases its native resources.
        onEdt(d::dispose);
    }

    @Test
    void beanInfoPointsBuildersAtTheContentPanel() throws Exception {
        // Introspector looks up the bean metadata for DialogBase, including any BeanInfo the class
        // provides.
        BeanInfo info = Introspector.getBeanInfo(DialogBase.class);
        // The containerDelegate attribute names the method whose result builders add children to,
        // so dropped components go to the content panel and not the dialog itself.
        assertEquals("getContentPanel", info.getBeanDescriptor().getValue("containerDelegate"));
        assertEquals(Boolean.TRUE, info.getBeanDescriptor().getValue("isContainer"));
        for (String name : new String[] {"helpLocation", "okText"}) {
            PropertyDescriptor property = Arrays.stream(info.getPropertyDescriptors())
                    .filter(p -> p.getName().equals(name)).findFirst().orElseThrow();
            assertTrue(property.isPreferred(), name);
        }
    }
}
