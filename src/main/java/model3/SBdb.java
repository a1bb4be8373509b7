package model3;

import com.valdetix.model3.db.ModelVersion;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The database the program works on, over one JDBC connection. Auto-commit is off, so commit and
 * rollback decide what is kept.
 */
public class SBdb implements ConnectionProvider {

    /**
     * The model version whose saved connections the program uses.
     */
    public static final ModelVersion MODEL_VERSION = ModelVersion.V3_0_0;

    private final Connection connection;
    private final String schema;

    /**
     * @param connection an open connection
     * @param schema the schema that holds the tables, empty or null for none
     * @throws SQLException if auto-commit cannot be turned off
     */
    public SBdb(Connection connection, String schema) throws SQLException {
        this.connection = connection;
        this.schema = schema;
        // With auto-commit off, nothing written through this object is kept until commit, so every
        // writer has to call commit itself, as Lastval.tryPutString does.
        connection.setAutoCommit(false);
    }

    @Override
    public Connection getDatabase() {
        return connection;
    }

    @Override
    public void commit() throws SQLException {
        connection.commit();
    }

    @Override
    public void doRollback() throws SQLException {
        connection.rollback();
    }

    @Override
    public String modQuery(String sql) {
        // The statement is returned unchanged for every database.
        return sql;
    }

    @Override
    public String DBTableName(String table) {
        // For example, schema "lab" gives "lab.lastval", while a null or empty schema gives the
        // bare "lastval".
        return schema == null || schema.isEmpty() ? table : schema + "." + table;
    }
}
