package model3;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The last value used under a name, such as the last file a window saved, kept in the table
 * lastval.
 */
public class Lastval {

    private static final Logger LOGGER = Logger.getLogger(Lastval.class.getName());

    private Lastval() {
    }

    /**
     * @param db the database
     * @param name the name the value is kept under
     * @return the stored value, or "" when there is none
     * @throws SQLException if the table cannot be read
     */
    public static String getString(SBdb db, String name) throws SQLException {
        try (PreparedStatement stmt = db.getDatabase().prepareStatement(
                "SELECT val FROM " + db.DBTableName("lastval") + " WHERE name = ?")) {
            stmt.setString(1, name);
            try (ResultSet rs = stmt.executeQuery()) {
                // A missing row and a stored null both come back as "", so callers cannot tell
                // them apart.
                String value = rs.next() ? rs.getString(1) : null;
                return value != null ? value : "";
            }
        }
    }

    /**
     * Stores the value under the name, without committing.
     *
     * @param db the database
     * @param name the name the value is kept under
     * @param value the value
     * @throws SQLException if the table cannot be written
     */
    public static void putString(SBdb db, String name, String value) throws SQLException {
        // The update runs first, and a row is inserted only when the update matched none.
        try (PreparedStatement update = db.getDatabase().prepareStatement(
                "UPDATE " + db.DBTableName("lastval") + " SET val = ? WHERE name = ?")) {
            update.setString(1, value);
            update.setString(2, name);
            // Zero rows updated means the name has no row yet.
            if (update.executeUpdate() > 0) {
                return;
            }
        }
        try (PreparedStatement insert = db.getDatabase().prepareStatement(
                "INSERT INTO " + db.DBTableName("lastval") + " (name, val) VALUES (?, ?)")) {
            insert.setString(1, name);
            insert.setString(2, value);
            insert.executeUpdate();
        }
    }

    /**
     * Stores the value under the name and commits, logging a failure instead of throwing it.
     *
     * @param db the database
     * @param name the name the value is kept under
     * @param value the value
     */
    public static void tryPutString(SBdb db, String name, String value) {
        // Nothing is rolled back here. After a failure, the transaction stays as it is until the
        // caller's next commit or rollback.
        try {
            putString(db, name, value);
            db.commit();
        } catch (SQLException ex) {
            LOGGER.log(Level.WARNING, "Cannot store the last value of " + name, ex);
        }
    }
}
