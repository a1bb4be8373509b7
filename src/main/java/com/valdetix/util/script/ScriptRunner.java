/*
 * Runs a user SQL script on a background Swing worker. The script is split into statements, each
 * is checked and then executed on one shared Statement. Statements that return a result set are
 * collected as QueryResults; the others are committed, confirmed or left pending according to the
 * commit mode. Executed SQL and row counts go through publish to process, which writes them to the
 * output pane or the log on the event thread. Error and commit dialogs are shown through
 * showOnEdt, which blocks the worker until the user answers, and done reports how the run ended.
 */
package com.valdetix.util.script;

import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.IntSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.JTextComponent;

import model3.ConnectionProvider;

import util.SBPermissionException;
import util.exception.StackError;

/**
 * Worker which runs one or more (semicolon-delimited) SQL statements on the
 * current DB connection, and writes each executed statement and update count
 * to the output pane. SELECT results are returned as the worker's result.
 *
 *
 */
public class ScriptRunner extends SwingWorker<List<QueryResult>, String> {

    private static final Logger LOGGER = Logger.getLogger(ScriptRunner.class.getName());
    final private String script;
    final private ConnectionProvider connection;
    final private Window parentWindow;
    final private JTextComponent outputComponent;

    /**
     * NONE leaves changes uncommitted, WITH_CONFIRM asks before committing after each statement
     * that returns no result set, and ALL commits after each such statement; a new runner starts
     * in ALL.
     */
    public enum CommitMode {

        NONE, WITH_CONFIRM, ALL;
    }

    /**
     * When false, any statement that ScriptUtilities.isUpdate matches is refused with
     * SBPermissionException before it reaches the database.
     */
    private boolean allowUnrestrictedQueries = false;
    private CommitMode commitMode = CommitMode.ALL;
    private int queryTimeout = 30;
    /**
     * Holds every published line; process and done write the whole buffer back to the pane, not
     * just the newest lines.
     */
    private final StringBuilder output = new StringBuilder();
    /**
     * Set only in done when get() returns normally, so it stays false after errors, cancellation
     * or a declined commit.
     */
    private boolean ranToComplete = false;
    /**
     * Set once the user has answered a commit prompt or seen the final-statement error message.
     */
    private boolean confirmed = false;
    /**
     * Set when the user declines a commit; doInBackground checks it after each statement and
     * returns the results gathered so far.
     */
    private boolean wasCancelled = false;

    public boolean hasConfirmed() {
        return confirmed;
    }

    public ScriptRunner(String script,
                        ConnectionProvider connection,
                        JTextComponent outputComponent,
                        Window parentWindow,
                        boolean allowUnrestrictedQueries) {
        this.script = script;
        this.connection = connection;
        this.outputComponent = outputComponent;
        this.parentWindow = parentWindow;
        this.allowUnrestrictedQueries = allowUnrestrictedQueries;
    }

    /**
     * Marks a deliberate stop after an SQL error, so done prints its message instead of showing a
     * stack trace.
     */
    private static class UserDiscontinuedException extends Exception {

        public UserDiscontinuedException(SQLException cause) {
            super("User cancelled after error: " + cause.getMessage(), cause);
        }

    }

    /**
     * An empty script returns an empty list without creating a Statement. Otherwise every
     * statement runs on one Statement, which try-with-resources closes. On an SQL error the
     * connection is rolled back first. An error on the last statement ends the run with a message,
     * and for an earlier one the user decides whether to go on.
     */
    @Override
    protected List<QueryResult> doInBackground() throws Exception {
        List<String> statements = ScriptUtilities.getStatements(script);
        if (statements.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        List<QueryResult> results = new LinkedList<>();

        try (final Statement stmt = connection.getDatabase().createStatement()) {
            // A timeout of zero or less leaves the driver's default in place; if the driver
            // rejects the setting, a warning is logged and the script still runs.
            if (this.queryTimeout > 0) {
                try {
                    stmt.setQueryTimeout(this.queryTimeout);
                } catch (SQLException ex) {
                    LOGGER.log(Level.WARNING, "Error setting timeout: {0}", ex.getMessage());
                }
            }

            for (String sql : statements) {

                try {
                    QueryResult result = runStatement(stmt, sql);
                    if (result != null) {
                        results.add(result);
                    }
                    if (wasCancelled) {
                        // this can happen if the user chooses to NOT commit the query
                        return results;
                    }
                } catch (SQLException sqle) {
                    // roll back after the error
                    connection.doRollback();

                    LOGGER.warning("Error: " + sqle.getMessage());
                    
                    // Comparing by identity with the list's final element picks out the last
                    // statement.
                    if (sql == statements.get(statements.size() - 1)) {
                        // nothing left to continue with after the last statement,
                        // so show the error and stop here rather than asking
                        showOnEdt(() -> {
                            JOptionPane.showMessageDialog(
                              parentWindow,
                              "The following error occurred: \n\n" + sqle.getMessage(),
                              "Run Script",
                              JOptionPane.ERROR_MESSAGE);
                            return JOptionPane.OK_OPTION;
                        });
                        // The error dialog counts as acknowledged; the exception then reaches done
                        // through get().
                        confirmed = true;
                        throw new UserDiscontinuedException(sqle);
                    }

                    // ask if the user wants to ignore this error and continue
                    if (showOnEdt(() -> JOptionPane.showConfirmDialog(parentWindow,
                          "The following error occurred: \n\n"
                          + sqle.getMessage() + "\n\n"
                          + "Continue with rest of script?",
                          "Run Script",
                          JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE))
                          == JOptionPane.NO_OPTION) {
                        throw new UserDiscontinuedException(sqle);
                    }
                }
            }
        }

        // if nothing has gone wrong by this point, we've done all the statements.
        return results;
    }

    /**
     * Applies the permission check before anything is sent to the database, then skips CREATE
     * TABLE for a table that already exists. It returns null when the statement is skipped or
     * produces no result set.
     */
    private QueryResult runStatement(Statement stmt, String sql)
          throws SQLException,
                SBPermissionException {

        if (ScriptUtilities.isUpdate(sql)) {
            // is an "unsafe" statement
            if (!this.allowUnrestrictedQueries) {
                throw new SBPermissionException("You do not have permission to run update statements.");
            }
        }

        // The test is case-sensitive and needs the statement to begin exactly with CREATE TABLE;
        // any other form goes straight to execute without the existence check.
        if (sql.startsWith("CREATE TABLE")) {
            if (!checkCreateTable(stmt, sql)) {
                // the table exists already.
                return null;
            }
        }

        return execute(stmt, sql);
    }

    private QueryResult execute(Statement stmt, String sql) throws SQLException {
        // The text returned by modQuery is what is both published and executed, so the output
        // shows the SQL actually run.
        sql = connection.modQuery(sql);
        publish(sql);

        // A bare commit statement calls the connection's commit instead of going through the
        // Statement, and yields no result.
        if (sql.equalsIgnoreCase("commit")) {
            /* Special case, force a commit. */
            connection.commit();
            return null;
        }

        boolean queryResultType = stmt.execute(sql);
        if (queryResultType) {
            // QueryResult must read the ResultSet inside this block, because try-with-resources
            // closes it as soon as the constructor returns.
            try (ResultSet rs = stmt.getResultSet()) {
                return new QueryResult(sql, rs);
            }
        } else {
            int rowsUpdated = stmt.getUpdateCount();
            switch (commitMode) {
                case WITH_CONFIRM -> {
                    Object[] buttons = {"Yes", "Yes to all", "No"};
                    // Long statements are shortened for the prompt: a 100-character statement
                    // shows its first 57 characters plus "...", 60 in all; statements of 60
                    // characters or fewer show in full.
                    final String message = (sql.length() > 60
                          ? (sql.substring(0, 57) + "...")
                          : sql)
                          + "\n\nNumber of rows updated: "
                          + rowsUpdated + "\n"
                          + "Commit?";
                    final int opt = showOnEdt(() -> JOptionPane.showOptionDialog(parentWindow,
                          message,
                          "Confirm Commit",
                          JOptionPane.YES_NO_OPTION,
                          JOptionPane.QUESTION_MESSAGE,
                          null,
                          buttons,
                          null));
                    confirmed = true;
                    // Index 0 is Yes, which commits this statement, and 1 is Yes to all, which
                    // switches to ALL so later statements commit without asking. Anything else,
                    // including a closed dialog (-1), cancels the worker and leaves this change
                    // uncommitted.
                    switch (opt) {
                        case 0:
                            break;
                        case 1:
                            this.commitMode = CommitMode.ALL;
                            break;
                        default:
                            // cancel(true) makes get() in done throw CancellationException, which
                            // triggers a rollback there; wasCancelled makes doInBackground return
                            // at once.
                            cancel(true);
                            wasCancelled = true;
                            return null;
                    }
                    //commit
                    connection.commit();
                    publish(rowsUpdated + " rows updated");
                }
                case ALL -> {
                    //commit only
                    connection.commit();
                    publish(rowsUpdated + " rows updated");
                }
                // NONE: the change stays pending in the connection's transaction and no row count
                // is published.
                default -> {
                    // leave uncommitted
                }
            }
            return null;
        }
    }

    /**
     * Shows a dialog on the event dispatch thread and waits there for the user's answer, as
     * Swing dialogs must not be shown from the worker thread. An interrupted wait answers
     * CLOSED_OPTION.
     */
    private static int showOnEdt(IntSupplier dialog) {
        // A one-element array carries the answer out of the lambda, since a lambda cannot assign a
        // local variable.
        int[] option = {JOptionPane.CLOSED_OPTION};
        try {
            SwingUtilities.invokeAndWait(() -> option[0] = dialog.getAsInt());
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so the worker can still see it after this returns.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException ex) {
            // A failure inside the dialog code is rethrown unchecked with its original cause, so
            // it reaches done as an ExecutionException.
            throw new IllegalStateException(ex.getCause());
        }
        return option[0];
    }

    /**
     * Probes for the table with SELECT 1 FROM name: success means the table exists, so it returns
     * false and the statement is skipped, while any SQLException is taken to mean it does not
     * exist. For example, "CREATE TABLE t1(id INT)" probes t1.
     */
    private boolean checkCreateTable(Statement stmt, String sql) {
        String CTS = "CREATE TABLE ";

        if (sql.contains(CTS)) {
            // The name is taken from just after "CREATE TABLE " up to the next white space or
            // "(", or to the end of the statement.
            String tableName
                  = sql.substring(sql.toUpperCase().indexOf(CTS) + CTS.length());
            tableName = tableName.split("[\\s(]", 2)[0];
            try {
                ResultSet rs = stmt.executeQuery("SELECT 1 FROM " + tableName);
                rs.close();
                // if this succeeds, we already have a table!
                publish("Table '" + tableName + "' already exists in target");
                return false;
            } catch (SQLException ex) {
                publish("Creating table '" + tableName + "'");
                return true;
            }
        } else {
            // Reached only when "CREATE TABLE " with a trailing space is absent, e.g. a line break
            // follows TABLE; the statement then runs without the existence check.
            return true;
        }
    }

    @Override
    protected void process(List<String> chunks) {
        if (outputComponent == null) {
            chunks.forEach((chunk) -> {
                LOGGER.info(chunk);
            });
            return;
        }
        chunks.forEach((chunk) -> {
            output.append(chunk).append("\n");
        });
        outputComponent.setText(output.toString());
    }

    @Override
    protected void done() {
        try {
            get();
            ranToComplete = true;
        } catch (ExecutionException ex) {
            if (ex.getCause() instanceof UserDiscontinuedException) {
                output.append(ex.getCause().getMessage());
                if (outputComponent != null) {
                    outputComponent.setText(output.toString());
                }
            } else if (ex.getCause() instanceof SBPermissionException) {
                SBPermissionException pe = (SBPermissionException) ex.getCause();
                if (outputComponent != null) {
                    output.append(pe.getMessage());
                }
                if (outputComponent != null) {
                    outputComponent.setText(output.toString());
                }
                JOptionPane.showMessageDialog(parentWindow,
                      pe.getMessage(),
                      "Error",
                      JOptionPane.ERROR_MESSAGE);
            } else {
                StackError.showStackError("Error during script execution", ex.getCause());
            }
        } catch (CancellationException | InterruptedException ie) {
            System.out.println("INTERRUPTED!");
            try {
                // Any exception from the rollback is swallowed, so done itself does not throw on
                // this path.
                connection.doRollback();
            } catch (Exception e) {
                // nothing
            }
        }
    }

    public boolean ranToComplete() {
        return ranToComplete;
    }

    /**
     * Seconds passed to Statement.setQueryTimeout; zero or a negative value skips the call. It
     * takes effect only if set before the worker starts.
     */
    public void setQueryTimeout(int queryTimeout) {
        this.queryTimeout = queryTimeout;
    }

    /**
     * Null is rejected here because switching on a null enum in execute would throw
     * NullPointerException.
     */
    public void setCommitMode(CommitMode commitMode) {
        Objects.requireNonNull(commitMode);
        this.commitMode = commitMode;
    }

    public CommitMode getCommitMode() {
        return this.commitMode;
    }

}
