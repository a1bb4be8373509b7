package com.valdetix.model3.db;

/**
 * The versions of the data model. Each version keeps its own saved connections in the
 * preferences.
 */
public enum ModelVersion {
    /**
     * name() is the preferences node that holds this version's saved connections.
     */
    V3_0_0
}
