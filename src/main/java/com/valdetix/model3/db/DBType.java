package com.valdetix.model3.db;

/**
 * The database platforms that a query or a data source can be written for.
 */
public enum DBType {
    ACCESS("Access"),
    ORACLE("Oracle"),
    /**
     * This name matches DBDriverType.H2 apart from case.
     */
    H2("H2");

    private final String name;

    DBType(String name) {
        this.name = name;
    }

    /**
     * @return the platform's name, as the matching DBDriverType is named apart from case
     */
    public String getName() {
        return name;
    }
}
