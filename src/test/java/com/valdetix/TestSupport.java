package com.valdetix;

import static org.junit.jupiter.api.Assertions.fail;

import com.valdetix.util.preferences.RegistryPreferencesHelper;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import model3.SBdb;

/**
 * Drives dialogs from a test thread: runs code on the event thread, waits for windows and
 * answers option panes and file choosers. Every wait gives up after ten seconds.
 */
public final class TestSupport {

    /**
     * This single limit applies to every wait here: futures, conditions and windows.
     */
    private static final long WAIT_MS = 10_000;
    /**
     * Each h2 call gets a fresh in-memory database name, so tables from one test never reach
     * another.
     */
    private static int databases = 0;

    private TestSupport() {
    }

    /** Code that may throw, run on the event thread. */
    public interface EdtTask {
        void run() throws Exception;
    }

    /** Runs the code on the event thread and waits for it. */
    public static void onEdt(EdtTask task) {
        callOnEdt(() -> {
            task.run();
            return null;
        });
    }

    /** Runs the code on the event thread and returns its result. */
    public static <T> T callOnEdt(Callable<T> task) {
        try {
            return async(() -> {
                try {
                    return task.call();
                } catch (Exception ex) {
                    // Supplier cannot throw checked exceptions, so they are wrapped. Any failure
                    // or timeout then becomes an AssertionError that fails the test.
                    throw new IllegalStateException(ex);
                }
            }).get(WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /** Starts the code on the event thread without waiting, for code that opens a modal dialog. */
    public static <T> CompletableFuture<T> async(Supplier<T> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            try {
                // Every throwable, errors included, goes into the future, so it is rethrown on the
                // test thread rather than reaching the event thread's handler.
                result.complete(task.get());
            } catch (Throwable ex) {
                result.completeExceptionally(ex);
            }
        });
        return result;
    }

    /** Waits for the result of code started with async. */
    public static <T> T result(CompletableFuture<T> future) {
        try {
            // A task failure, or a timeout after ten seconds, becomes an AssertionError.
            return future.get(WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /** Waits until the condition holds. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + WAIT_MS;
        // The condition is polled every 50 ms on the calling thread. fail throws, so on timeout
        // the loop ends there.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /** Waits for a showing window of the type. */
    public static <T extends Window> T waitForWindow(Class<T> type) {
        List<T> found = new ArrayList<>();
        // found carries the match out, because a lambda cannot assign a local variable. Only the
        // first showing window of the type is returned.
        await(type.getSimpleName(), () -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    found.add(type.cast(w));
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    /** Waits for a component of the type in a showing window. */
    public static <T extends Component> T waitFor(Class<T> type) {
        List<T> found = new ArrayList<>();
        await(type.getSimpleName(), () -> {
            for (Window w : Window.getWindows()) {
                // Hidden windows are skipped, so a closed dialog still listed by Window.getWindows
                // is not matched.
                T c = w.isShowing() ? find(w, type) : null;
                if (c != null) {
                    found.add(c);
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    /** The first component of the type inside the container, or null. */
    public static <T extends Component> T find(Container root, Class<T> type) {
        // The search is depth-first: a component's children are searched before its later
        // siblings.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            T inner = c instanceof Container ? find((Container) c, type) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** Answers the showing option pane with the value, and returns its message. */
    public static String answer(Object value) {
        JOptionPane pane = waitFor(JOptionPane.class);
        // The message is read before the value is set, because setting the value closes a pane
        // shown by JOptionPane's show methods and makes that call return the value.
        String message = String.valueOf(pane.getMessage());
        onEdt(() -> pane.setValue(value));
        return message;
    }

    /** Chooses the file in the showing file chooser, or cancels it when file is null. */
    public static JFileChooser choose(File file) {
        JFileChooser chooser = waitFor(JFileChooser.class);
        onEdt(() -> {
            if (file == null) {
                chooser.cancelSelection();
            } else {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
        return chooser;
    }

    /** Reads a private field. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the owner's own class, so a field declared in a
            // superclass fails the test.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    /** A new in-memory H2 database with the lastval table made from its shipped DDL. */
    public static SBdb h2(String schema) throws Exception {
        Connection c = DriverManager.getConnection("jdbc:h2:mem:test" + (++databases));
        try (Statement stmt = c.createStatement(); InputStream ddl = SBdb.class.getResourceAsStream("lastval.sql")) {
            if (schema != null) {
                stmt.execute("CREATE SCHEMA " + schema);
                // The DDL runs with the new schema current, so lastval is created there. Resetting
                // to PUBLIC means the schema prefix from DBTableName is what finds it.
                c.setSchema(schema);
            }
            stmt.execute(new String(ddl.readAllBytes(), StandardCharsets.UTF_8));
            c.setSchema("PUBLIC");
        }
        return new SBdb(c, schema);
    }

    /** The rows of a query, each row's values joined by commas. */
    public static List<String> rows(SBdb db, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Statement stmt = db.getDatabase().createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                // A NULL column appears as "null" in the joined row.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getString(i));
                }
                rows.add(String.join(",", row));
            }
        }
        return rows;
    }

    /** Removes every saved connection and setting. */
    public static void clearPreferences() throws Exception {
        Preferences root = RegistryPreferencesHelper.getPreferences();
        for (String child : root.childrenNames()) {
            // Children are removed first, then the root's own keys, so both saved connections and
            // settings go. This acts on the real user preferences.
            root.node(child).removeNode();
        }
        root.clear();
    }
}
