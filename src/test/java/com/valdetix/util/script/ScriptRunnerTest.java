/*
 * Runs ScriptRunner, a SwingWorker, against a fresh H2 table t and checks the text it echoes into
 * a text area, the query results it returns, what each commit mode leaves committed, refusal of
 * updates without permission, skipping a table that already exists, and the prompt after an error.
 * start registers a state listener and executes the runner, and finish waits until it reports
 * DONE. committedRows rolls back pending work first, so it counts only committed rows. Prompts
 * raised by the runner are answered from the test thread.
 */
package com.valdetix.util.script;

import static com.valdetix.TestSupport.answer;
import static com.valdetix.TestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdetix.TestSupport;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker.StateValue;

import model3.SBdb;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ScriptRunnerTest {

    private SBdb db;
    /**
     * Collects the echo of each statement and its messages; JUnit creates a new instance, and so a
     * new area, for each test.
     */
    private final JTextArea out = new JTextArea();

    @BeforeEach
    void database() throws Exception {
        db = TestSupport.h2(null);
        db.getDatabase().createStatement().execute("CREATE TABLE t (id INT, name VARCHAR(10))");
        // Committing the table keeps it through the rollback in committedRows.
        db.commit();
    }

    private ScriptRunner runner(String script, boolean unrestricted, ScriptRunner.CommitMode mode) {
        // The unrestricted flag decides whether update statements may run.
        ScriptRunner r = new ScriptRunner(script, db, out, null, unrestricted);
        r.setCommitMode(mode);
        return r;
    }

    /** Starts the runner; the latch opens once done() has run. */
    private static CountDownLatch start(ScriptRunner r) {
        CountDownLatch done = new CountDownLatch(1);
        r.addPropertyChangeListener(e -> {
            // The latch opens only on the DONE state, not on STARTED.
            if (e.getNewValue() == StateValue.DONE) {
                done.countDown();
            }
        });
        r.execute();
        return done;
    }

    private static void finish(CountDownLatch done) {
        TestSupport.await("the script", () -> done.getCount() == 0);
    }

    private int committedRows() throws Exception {
        // Discards anything the runner left uncommitted.
        db.doRollback();
        return rows(db, "SELECT * FROM t").size();
    }

    @Test
    void runsAScriptReturningQueriesAndCommittingUpdates() throws Exception {
        // The semicolon inside the comment does not split the statement, and the echoed line drops
        // the comment. Only the SELECT yields a result, with its column name in upper case.
        ScriptRunner r = runner("CREATE TABLE u (x INT);\nINSERT INTO t VALUES (1, 'a');\n"
                + "/* the second; row */ INSERT INTO t VALUES (2, 'b');\nSELECT name FROM t ORDER BY id", true, ScriptRunner.CommitMode.ALL);
        finish(start(r));
        List<QueryResult> results = r.get();
        assertTrue(r.ranToComplete());
        assertEquals(1, results.size());
        assertEquals("NAME", results.get(0).columnName(0));
        assertEquals(2, results.get(0).nRows());
        assertEquals("Creating table 'u'\nCREATE TABLE u (x INT)\n0 rows updated\n"
                + "INSERT INTO t VALUES (1, 'a')\n1 rows updated\nINSERT INTO t VALUES (2, 'b')\n1 rows updated\n"
                + "SELECT name FROM t ORDER BY id\n", out.getText());
        assertEquals(2, committedRows());
    }

    @Test
    void commitModesDecideWhatIsKept() throws Exception {
        // In NONE mode the insert is rolled back and nothing stays.
        finish(start(runner("INSERT INTO t VALUES (1, 'a')", true, ScriptRunner.CommitMode.NONE)));
        assertEquals(0, committedRows());

        ScriptRunner confirm = runner("INSERT INTO t VALUES (1, 'a'); INSERT INTO t VALUES (2, 'b')", true, ScriptRunner.CommitMode.WITH_CONFIRM);
        CountDownLatch done = start(confirm);
        // The prompt comes after the first insert with a count of 1; "Yes to all" switches the
        // mode to ALL, so the second insert commits without asking.
        assertTrue(answer("Yes to all").endsWith("Number of rows updated: 1\nCommit?"));
        finish(done);
        assertEquals(ScriptRunner.CommitMode.ALL, confirm.getCommitMode());
        assertEquals(2, committedRows());

        ScriptRunner refused = runner("INSERT INTO t VALUES (3, 'c'); INSERT INTO t VALUES (4, 'd')", true, ScriptRunner.CommitMode.WITH_CONFIRM);
        done = start(refused);
        // "No" cancels the worker, and the rows committed earlier stay at 2.
        answer("No");
        finish(done);
        assertTrue(refused.isCancelled());
        assertFalse(refused.ranToComplete());
        assertEquals(2, committedRows());
    }

    @Test
    void updatesAreRefusedWithoutPermission() throws Exception {
        // The SELECT runs and is echoed, then the lower-case delete is recognised as an update and
        // refused; the output ends with the refusal and no newline.
        ScriptRunner r = runner("SELECT 1; delete FROM t", false, ScriptRunner.CommitMode.ALL);
        CountDownLatch done = start(r);
        assertEquals("You do not have permission to run update statements.", answer(0));
        finish(done);
        assertFalse(r.ranToComplete());
        assertEquals("SELECT 1\nYou do not have permission to run update statements.", out.getText());
    }

    @Test
    void createTableOfAnExistingTableIsSkipped() throws Exception {
        // CREATE TABLE on the existing t prints a skip message instead of failing.
        finish(start(runner("CREATE TABLE t (id INT)", true, ScriptRunner.CommitMode.ALL)));
        assertEquals("Table 't' already exists in target\n", out.getText());
    }

    @Test
    void anErrorAsksWhetherToGoOn() throws Exception {
        AtomicBoolean offEdt = new AtomicBoolean();
        // Flags the case where any component inside a JOptionPane is repainted off the event
        // thread; compareAndSet only moves false to true, so one hit stays recorded.
        RepaintManager.setCurrentManager(new RepaintManager() {
            @Override public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
                offEdt.compareAndSet(false, !SwingUtilities.isEventDispatchThread() && SwingUtilities.getAncestorOfClass(JOptionPane.class, c) != null);
                super.addDirtyRegion(c, x, y, w, h);
            }
        });
        ScriptRunner r = runner("SELECT * FROM missing; INSERT INTO t VALUES (1, 'a'); SELECT * FROM missing2", true, ScriptRunner.CommitMode.NONE);
        CountDownLatch done = start(r);
        // Both errors are answered with the first option; the second prompt names MISSING2, and
        // the output records the error on that table.
        assertTrue(answer(0).endsWith("Continue with rest of script?"));
        assertTrue(answer(0).contains("MISSING2"));
        finish(done);
        // Puts the default repaint manager back for later tests.
        RepaintManager.setCurrentManager(null);
        assertFalse(offEdt.get(), "a dialog was built off the event thread");
        assertTrue(r.hasConfirmed());
        assertTrue(out.getText().contains("User cancelled after error: Table \"MISSING2\" not found"));
        // NONE mode leaves the insert between the two errors uncommitted.
        assertEquals(0, committedRows());
    }

    @Test
    void scriptsSplitIntoStatementsAndUpdatesAreTold() {
        // Comments are stripped, empty and whitespace-only pieces between semicolons are dropped,
        // and each statement is trimmed.
        assertEquals(List.of("SELECT 1", "SELECT 2"), ScriptUtilities.getStatements("/* a;\n b */ SELECT 1;; \n ;\n SELECT 2 ;"));
        assertTrue(ScriptUtilities.isUpdate("update t set name = 'x'"));
        // A column name containing "updated" does not make a SELECT count as an update.
        assertFalse(ScriptUtilities.isUpdate("SELECT last_updated FROM t"));
    }
}
