/*
 * Connects to a saved H2 connection chosen by name and runs a SQL script on it, showing the output
 * and each query's result. The user first sees the connection manager. The connection named by the
 * first argument is then looked up and opened, and the lastval table is created if the database
 * lacks it. A SwingWorker runs the script on the opened database and writes its output into a text
 * area. When the worker finishes a complete run, a result dialog opens for each query.
 */
import com.valdetix.sbconnect.ConnectionParameters;
import com.valdetix.sbconnect.DialogConnectionManager;
import com.valdetix.util.script.DialogSQLResults;
import com.valdetix.util.script.QueryResult;
import com.valdetix.util.script.ScriptRunner;
import com.valdetix.util.ui.HelpUtils;
import com.valdetix.util.ui.SbugsLookAndFeelSetup;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker.StateValue;

import model3.SBdb;

/**
 * Example caller: opens the connection manager, connects to the saved H2 connection named on the
 * command line, runs a script file on it and shows each query's result.
 */
public class RunScript {

    private static final String USAGE = "usage: java -cp 'target/classes:target/dependency/*' examples/RunScript.java CONNECTION SCRIPT.sql";

    public static void main(String[] args) throws Exception {
        // There must be exactly two arguments and the script file must be readable; otherwise the
        // usage line is printed and the program exits with status 2.
        if (args.length != 2 || !Files.isReadable(Path.of(args[1]))) {
            System.err.println(USAGE);
            System.exit(2);
        }
        SbugsLookAndFeelSetup.setupLookAndFeel();
        HelpUtils.initHelp();
        // invokeAndWait holds the main thread until the manager code on the event thread returns,
        // so connections edited there can be read back at the lookup below.
        SwingUtilities.invokeAndWait(() -> {
            DialogConnectionManager manager = new DialogConnectionManager(null, true, SBdb.MODEL_VERSION);
            manager.setLocationRelativeTo(null);
            manager.setVisible(true);
        });

        ConnectionParameters parms = ConnectionParameters.getConnections(SBdb.MODEL_VERSION).stream()
                .filter(p -> p.getName().equals(args[0])).findFirst().orElse(null);
        // orElse(null) means an unknown connection name ends the run here with the usage line.
        if (parms == null) {
            System.err.println(USAGE);
            System.exit(2);
        }
        // The H2 URL is built from the host server name, which for H2 carries the AUTO_SERVER
        // settings after the path.
        Connection connection = DriverManager.getConnection("jdbc:h2:" + parms.getHostServerName(), parms.getUID(), parms.getPWD());
        SBdb db = new SBdb(connection, parms.getInstanceName());
        try (Statement stmt = connection.createStatement()) {
            // This probe is used only for its failure: any SQLException is taken to mean that
            // lastval is missing.
            stmt.executeQuery("SELECT 1 FROM " + db.DBTableName("lastval")).close();
        } catch (SQLException missing) {
            try (Statement stmt = connection.createStatement(); InputStream ddl = SBdb.class.getResourceAsStream("lastval.sql")) {
                stmt.execute(new String(ddl.readAllBytes(), StandardCharsets.UTF_8));
            }
            // SBdb turns auto-commit off, so the created table would not persist without this
            // commit.
            db.commit();
        }

        String script = Files.readString(Path.of(args[1]));
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Script output");
            JTextArea output = new JTextArea(15, 60);
            frame.add(new JScrollPane(output));
            // Closing the output frame ends the whole program.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.pack();
            frame.setVisible(true);
            ScriptRunner runner = new ScriptRunner(script, db, output, frame, true);
            runner.addPropertyChangeListener(e -> {
                // SwingWorker fires a state change on the event thread; dialogs open only when the
                // state is DONE and ranToComplete reports a complete run.
                if (e.getNewValue() == StateValue.DONE && runner.ranToComplete()) {
                    try {
                        for (QueryResult result : runner.get()) {
                            DialogSQLResults dialog = new DialogSQLResults(frame, db, result);
                            // Results whose display was cancelled get no dialog.
                            if (!dialog.displayCancelled()) {
                                dialog.setVisible(true);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            runner.execute();
        });
    }
}
