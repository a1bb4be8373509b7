/*
 * Drives the connection dialog and the connection manager through Swing and checks the validation
 * messages, what reaches the stored preferences, and how the driver choice reshapes the form. The
 * helpers build and show the dialog on the event thread, then type into or click components looked
 * up by their private field names. Button presses run through async because a click may open a
 * modal message box or child dialog, and the test thread must stay free to answer or wait for it.
 * Preferences are cleared before each test, which the child-node and name-list assertions depend
 * on.
 */
package com.valdetix.sbconnect;

import static com.valdetix.TestSupport.answer;
import static com.valdetix.TestSupport.async;
import static com.valdetix.TestSupport.await;
import static com.valdetix.TestSupport.callOnEdt;
import static com.valdetix.TestSupport.choose;
import static com.valdetix.TestSupport.field;
import static com.valdetix.TestSupport.onEdt;
import static com.valdetix.TestSupport.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdetix.TestSupport;
import com.valdetix.model3.db.DBDriverType;
import com.valdetix.model3.db.DBType;
import com.valdetix.model3.db.ModelVersion;
import com.valdetix.util.preferences.RegistryPreferencesHelper;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DialogConnectionTest {

    /**
     * Model version passed to every dialog and used to read saved connections back; its name
     * appears in the dialog titles as "V3_0_0".
     */
    private static final ModelVersion V = ModelVersion.V3_0_0;

    @BeforeEach
    void clear() throws Exception {
        // editUnderANewNameLeavesOnlyTheNewNode asserts the version node has exactly one child, so
        // connections left by an earlier test would break it.
        TestSupport.clearPreferences();
    }

    /** Opens the dialog, modal, as the connection manager does. */
    private static DialogConnection open(List<ConnectionParameters> conns, ConnectionParameters parms) {
        // A null ConnectionParameters opens the dialog in Add mode, with a title ending
        // "Connection : Add"; passing an existing entry edits it, and the title shows that entry's
        // name.
        DialogConnection d = callOnEdt(() -> new DialogConnection(null, true, conns, parms, V));
        // setVisible on a modal dialog blocks until it closes, so it runs off the test thread.
        async(() -> {
            d.setVisible(true);
            return null;
        });
        // Fields are only read or typed into after the dialog is showing.
        await("the connection dialog", d::isShowing);
        return d;
    }

    private static void type(Object dialog, String name, String text) {
        // The explicit type argument tells field which component type to return, so setText can be
        // called on it.
        onEdt(() -> TestSupport.<JTextComponent>field(dialog, name).setText(text));
    }

    private static void press(Object dialog, String name) {
        // The button is looked up on the test thread, but the click runs asynchronously because OK
        // or Delete may block on a message box.
        AbstractButton button = field(dialog, name);
        async(() -> {
            button.doClick();
            return null;
        });
    }

    private static void select(DialogConnection d, DBDriverType type) {
        // Choosing a DBDriverType item is what switches the options card, border title and
        // credentials checkbox.
        onEdt(() -> TestSupport.<JComboBox<?>>field(d, "jComboBoxJDBCdriver").setSelectedItem(type));
    }

    @Test
    void okChecksTheFormThenSaves() throws Exception {
        // A stored "Main" connection makes the later name "MAIN" fail as a duplicate, so the
        // duplicate check ignores case.
        ConnectionParametersTest.h2Connection("Main", "/data/main").putPreferences(false);
        List<ConnectionParameters> conns = new ArrayList<>();
        DialogConnection d = open(conns, null);
        assertTrue(d.getTitle().matches("V3_0_0 .* Connection : Add"));

        // Each invalid entry keeps the dialog open: answer(0) dismisses the message box and
        // returns its text, and the next value is typed into the same dialog. The checks come in
        // the order blank name, forbidden character, duplicate, blank source, missing database
        // name.
        type(d, "jTextFieldName", "   ");
        press(d, "jButtonOK");
        assertEquals("Connection name is blank", answer(0));
        type(d, "jTextFieldName", "a.b");
        press(d, "jButtonOK");
        assertTrue(answer(0).startsWith("Connection name cannot contain"));
        type(d, "jTextFieldName", "MAIN");
        press(d, "jButtonOK");
        assertEquals("A connection with this name already exists", answer(0));
        type(d, "jTextFieldName", "Lab");
        // A source made only of spaces and a newline counts as blank.
        type(d, "jTextAreaDSN", " \n");
        press(d, "jButtonOK");
        assertEquals("Server/Data Source name is blank", answer(0));
        // A host and port on two lines passes the source check, but with PostgreSQL selected the
        // missing database name still blocks saving.
        type(d, "jTextAreaDSN", "dbhost\n:5432");
        select(d, DBDriverType.POSTGRESQL);
        press(d, "jButtonOK");
        assertEquals("No database name specifed", answer(0));
        assertTrue(d.isShowing());

        // Back on H2 the source is a file path; the auto-server checkbox is clicked on the event
        // thread directly because it opens no message box.
        select(d, DBDriverType.H2);
        type(d, "jTextAreaDSN", "/data/lab");
        onEdt(() -> TestSupport.<AbstractButton>field(d, "jCheckBoxAutoServer").doClick());
        type(d, "jTextFieldAutoServerPort", "9092");
        press(d, "jButtonOK");
        await("the dialog to close", () -> !d.isShowing());
        assertTrue(d.isOK());
        // On success the caller's list receives exactly the new parameters object.
        assertEquals(List.of(d.getParameters()), conns);
        ConnectionParameters saved = ConnectionParameters.getConnections(V).stream()
                .filter(p -> p.getName().equals("Lab")).findFirst().orElseThrow();
        // The H2 auto-server choices are stored appended to the host server name, giving
        // "/data/lab;AUTO_SERVER=TRUE;AUTO_SERVER_PORT=9092".
        assertEquals("/data/lab;AUTO_SERVER=TRUE;AUTO_SERVER_PORT=9092", saved.getHostServerName());
        assertFalse(saved.hasInstanceLogin());
    }

    @Test
    void editUnderANewNameLeavesOnlyTheNewNode() throws Exception {
        ConnectionParametersTest.h2Connection("Old", "/data/old").putPreferences(false);
        List<ConnectionParameters> conns = ConnectionParameters.getConnections(V);
        // The entry passed in is the one read from preferences, so the edit works on the stored
        // connection.
        DialogConnection d = open(conns, conns.get(0));
        assertTrue(d.getTitle().matches("V3_0_0 .* Connection : Old"));
        type(d, "jTextFieldName", "New");
        press(d, "jButtonOK");
        await("the dialog to close", () -> !d.isShowing());
        // Renaming must remove the old preference node; the version node ends with only "New" as a
        // child.
        assertEquals(List.of("New"), List.of(RegistryPreferencesHelper.getPreferences(V).childrenNames()));
        // The host path is kept across the rename.
        assertEquals("/data/old", ConnectionParameters.getConnections(V).get(0).getHostName());
        // The edited entry replaces the old one in the caller's list rather than being added
        // beside it.
        assertEquals(1, conns.size());
    }

    @Test
    void optionsCardAndTitleFollowTheDriver() {
        DialogConnection d = open(new ArrayList<>(), null);
        JPanel options = field(d, "jPanelOptions");
        // The border is read on the event thread; "H2 Options" shows a new connection starts with
        // the H2 driver.
        String title = callOnEdt(() -> ((TitledBorder) options.getBorder()).getTitle());
        assertEquals("H2 Options", title);
        assertTrue(TestSupport.<JPanel>field(d, "jPanelOptionsH2").isVisible());
        // Credentials start unchecked for H2 and become checked once PostgreSQL is chosen.
        assertFalse(TestSupport.<AbstractButton>field(d, "jCheckBoxRequiresCredentials").isSelected());

        select(d, DBDriverType.POSTGRESQL);
        assertEquals("POSTGRESQL Options", ((TitledBorder) options.getBorder()).getTitle());
        assertTrue(TestSupport.<JPanel>field(d, "jPanelOptionsPostgres").isVisible());
        assertTrue(TestSupport.<AbstractButton>field(d, "jCheckBoxRequiresCredentials").isSelected());

        select(d, DBDriverType.ORACLE);
        assertEquals("ORACLE Options", ((TitledBorder) options.getBorder()).getTitle());
        // For Oracle, a card is visible exactly when it is a plain JPanel with no children, so the
        // H2 and PostgreSQL cards are both hidden.
        for (Component card : options.getComponents()) {
            assertEquals(card.getClass() == JPanel.class && ((JPanel) card).getComponentCount() == 0, card.isVisible());
        }
        onEdt(d::dispose);
    }

    @Test
    void initParmsPrefillsNameSourceAndDriver() {
        DialogConnection d = open(new ArrayList<>(), null);
        JComboBox<?> drivers = field(d, "jComboBoxJDBCdriver");
        // initParms turns DBType.ORACLE into the DBDriverType.ORACLE combo item and fills the name
        // and source fields.
        onEdt(() -> d.initParms("Field", "oraserver:1521", DBType.ORACLE));
        assertEquals(DBDriverType.ORACLE, drivers.getSelectedItem());
        assertEquals("Field", TestSupport.<JTextField>field(d, "jTextFieldName").getText());
        assertEquals("oraserver:1521", TestSupport.<JTextComponent>field(d, "jTextAreaDSN").getText());
        onEdt(d::dispose);
    }

    @Test
    void fileButtonFillsTheSourceWithoutTheH2Suffix(@TempDir Path dir) {
        DialogConnection d = open(new ArrayList<>(), null);
        JTextComponent dsn = field(d, "jTextAreaDSN");
        type(d, "jTextAreaDSN", "/data/typed");
        press(d, "jButtonFile");
        // Cancelling the chooser leaves the typed source unchanged.
        choose(null);
        assertEquals("/data/typed", callOnEdt(dsn::getText));

        press(d, "jButtonFile");
        // Picking "lab.mv.db" fills the source with the path ending in "lab", without the ".mv.db"
        // suffix.
        choose(new File(dir.toFile(), "lab.mv.db"));
        assertEquals(new File(dir.toFile(), "lab").getPath(), callOnEdt(dsn::getText));
        onEdt(d::dispose);
    }

    @Test
    void portFieldTakesDigitsOnlyUpToFive() {
        DialogConnection d = open(new ArrayList<>(), null);
        JTextField port = field(d, "jTextFieldAutoServerPort");
        onEdt(() -> {
            // Clearing first means only the dispatched keystrokes make up the text.
            port.setText("");
            // Key-typed events go through the field's own key handling as real typing would; the
            // letter and the minus are dropped, leaving the five digits "90926".
            for (char c : "9a0-926".toCharArray()) {
                port.dispatchEvent(new KeyEvent(port, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
            }
        });
        assertEquals("90926", port.getText());
        onEdt(d::dispose);
    }

    /**
     * Matches by each element's string form; if several match, the last one stays selected, and
     * with no match the selection is unchanged.
     */
    private static void selectName(JList<?> list, String name) {
        onEdt(() -> {
            for (int i = 0; i < list.getModel().getSize(); i++) {
                if (name.equals(String.valueOf(list.getModel().getElementAt(i)))) {
                    list.setSelectedIndex(i);
                }
            }
        });
    }

    @Test
    void managerListsAddsCopiesEditsAndDeletes() throws Exception {
        ConnectionParametersTest.h2Connection("First", "/data/first").putPreferences(false);
        // Null parent and modal; the title carries the model version in brackets.
        DialogConnectionManager m = callOnEdt(() -> new DialogConnectionManager(null, true, null));
        assertEquals("Saved connections (V3_0_0)", m.getTitle());
        async(() -> {
            m.setVisible(true);
            return null;
        });
        JList<?> list = field(m, "jListConnections");
        await("the manager", m::isShowing);
        assertEquals("[First]", list.getModel().toString());

        // Add opens a child DialogConnection, found with waitForWindow, whose OK adds a second
        // list entry.
        press(m, "jButtonAdd");
        DialogConnection add = waitForWindow(DialogConnection.class);
        type(add, "jTextFieldName", "Second");
        type(add, "jTextAreaDSN", "/data/second");
        press(add, "jButtonOK");
        await("the new connection", () -> list.getModel().getSize() == 2);

        selectName(list, "First");
        // Copy prefills the name with " - copy" appended, so accepting it unchanged saves a third
        // connection.
        press(m, "jButtonCopy");
        DialogConnection copy = waitForWindow(DialogConnection.class);
        assertEquals("First - copy", TestSupport.<JTextField>field(copy, "jTextFieldName").getText());
        press(copy, "jButtonOK");
        await("the copy", () -> list.getModel().getSize() == 3);

        selectName(list, "Second");
        press(m, "jButtonEdit");
        DialogConnection edit = waitForWindow(DialogConnection.class);
        // Editing the source leaves the list size unchanged, so the wait checks the saved
        // preferences instead.
        type(edit, "jTextAreaDSN", "/data/moved");
        press(edit, "jButtonOK");
        await("the edit", () -> ConnectionParameters.getConnections(V).stream()
                .anyMatch(p -> p.getHostName().equals("/data/moved")));

        selectName(list, "First");
        press(m, "jButtonDelete");
        // Delete first asks for confirmation; answer(0) accepts it and the list drops back to two.
        assertEquals("Delete the selected connection?", answer(0));
        await("the delete", () -> list.getModel().getSize() == 2);
        assertEquals(List.of("First - copy", "Second"), ConnectionParametersTest.names());
        // hasChanged records that the manager altered the saved connections.
        assertTrue(m.hasChanged);
        press(m, "jButtonClose");
        await("the manager to close", () -> !m.isShowing());
    }
}
