package com.valdetix.model3.db;

/**
 * The JDBC drivers that a saved connection can use. The connection dialog lists them in this
 * order.
 */
public enum DBDriverType {
    H2,
    POSTGRESQL,
    ORACLE,
    ORACLE_OCI,
    MYSQL,
    SQLSERVER;

    /**
     * Finds the driver type by its name, ignoring case, as the stored driver name is written.
     *
     * @param name the driver's name
     * @return the driver type, or null when no type has that name
     */
    public static DBDriverType getDriverType(String name) {
        // For example, "h2" and "H2" both give H2. A null name gives null, because
        // equalsIgnoreCase(null) is false.
        for (DBDriverType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
