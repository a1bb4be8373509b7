/*
 * Builds a QueryResult from a live H2 query and checks that the results dialog shows it, sorts it
 * on header clicks, and saves it as CSV in the current column order. It also checks that a result
 * over the size limit is only shown if the user agrees, which the constructor asks before the
 * dialog exists. Save and the large-result prompt are run through async because each blocks on a
 * chooser or message box that the test then answers.
 */
package com.valdetix.util.script;

import static com.valdetix.TestSupport.answer;
import static com.valdetix.TestSupport.async;
import static com.valdetix.TestSupport.callOnEdt;
import static com.valdetix.TestSupport.field;
import static com.valdetix.TestSupport.onEdt;
import static com.valdetix.TestSupport.result;
import static com.valdetix.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdetix.TestSupport;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

import model3.Lastval;
import model3.SBdb;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DialogSQLResultsTest {

    private static QueryResult query(SBdb db, String sql) throws Exception {
        try (Statement stmt = db.getDatabase().createStatement()) {
            // The statement closes when this returns, so the QueryResult is built while its result
            // set is still open.
            return new QueryResult(sql, stmt.executeQuery(sql));
        }
    }

    private static void clickHeader(JTableHeader header, int column, int modifiers) {
        onEdt(() -> {
            Rectangle r = header.getHeaderRect(column);
            // A single button-1 click five pixels inside the header cell; the modifiers argument
            // lets the caller add Ctrl.
            header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), modifiers,
                    r.x + 5, r.y + 5, 1, false, MouseEvent.BUTTON1));
        });
    }

    @Test
    void showsSortsAndSavesTheRows(@TempDir Path dir) throws Exception {
        SBdb db = TestSupport.h2(null);
        // The third row has a comma inside its name and a NULL number, which exercises CSV quoting
        // and empty cells.
        QueryResult rows = query(db, "SELECT * FROM (VALUES ('b', 2), ('a', 1), ('c, d', NULL)) AS v(name, num)");
        DialogSQLResults d = callOnEdt(() -> new DialogSQLResults(null, db, rows));
        onEdt(() -> d.setVisible(true));
        JTable table = field(d, "jTableSQLResults");
        assertEquals("NAME", table.getColumnModel().getColumn(0).getHeaderValue());
        assertEquals(3, table.getRowCount());
        // Cells come back as strings, so the number 2 reads as "2".
        assertEquals("2", table.getValueAt(0, 1));

        // A plain click sorts by NAME ascending, so "a" comes first; a Ctrl click clears every
        // sort key and restores query order with "b" first.
        clickHeader(table.getTableHeader(), 0, 0);
        assertEquals("a", table.getValueAt(0, 0));
        clickHeader(table.getTableHeader(), 0, InputEvent.CTRL_DOWN_MASK);
        assertEquals("b", table.getValueAt(0, 0));
        assertTrue(table.getRowSorter().getSortKeys().isEmpty());

        // Moving NUM to the front changes the column order that the saved file follows.
        onEdt(() -> table.moveColumn(1, 0));
        AbstractButton saveAs = field(d, "jButtonSaveAs");
        async(() -> {
            saveAs.doClick();
            return null;
        });
        JFileChooser chooser = waitFor(JFileChooser.class);
        onEdt(() -> {
            // The second filter writes CSV, so the bare name "rows" is saved as rows.csv and
            // confirmed in a message box.
            chooser.setFileFilter(chooser.getChoosableFileFilters()[1]);
            chooser.setSelectedFile(new File(dir.toFile(), "rows"));
            chooser.approveSelection();
        });
        File csv = new File(dir.toFile(), "rows.csv");
        assertEquals("File '" + csv + "' written", answer(JOptionPane.OK_OPTION));
        List<String> lines = Files.readAllLines(csv.toPath());
        // The first line ends with a stamp of two digits, a word and four digits; line two is
        // skipped by the sublist.
        assertTrue(lines.get(0).matches(".* output: \\d\\d-\\w+-\\d{4}"));
        // The header ends with a trailing comma and is followed by a blank line; the NULL becomes
        // an empty field and "c, d" is quoted.
        assertEquals(List.of("NUM,NAME,", "", "2,b", "1,a", ",\"c, d\""), lines.subList(2, lines.size()));
        // The saved path is remembered under "JLISTFILE".
        assertEquals(csv.getPath(), Lastval.getString(db, "JLISTFILE"));
        onEdt(d::dispose);
    }

    @Test
    void aLargeResultIsShownOnlyWhenTheUserAgrees() throws Exception {
        SBdb db = TestSupport.h2(null);
        // 20001 rows exceeds the display limit and the prompt states the count; declining leaves a
        // dialog whose displayCancelled is true.
        QueryResult rows = query(db, "SELECT X FROM SYSTEM_RANGE(1, 20001)");
        var dialog = async(() -> new DialogSQLResults(null, db, rows));
        assertEquals("The query produced 20001 rows. Do you still want to display them?", answer(JOptionPane.NO_OPTION));
        assertTrue(result(dialog).displayCancelled());
    }
}
