package model3;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The database connection that scripts and queries run on.
 */
public interface ConnectionProvider {

    /**
     * @return the JDBC connection
     */
    Connection getDatabase();

    /**
     * Commits the open transaction.
     *
     * @throws SQLException if the commit fails
     */
    void commit() throws SQLException;

    /**
     * Rolls back the open transaction.
     *
     * @throws SQLException if the rollback fails
     */
    void doRollback() throws SQLException;

    /**
     * @param sql a statement
     * @return the statement as the connected database runs it
     */
    String modQuery(String sql);

    /**
     * @param table a table's name
     * @return the name that the table has in this database's queries
     */
    String DBTableName(String table);
}
