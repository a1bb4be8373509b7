/*
 * Holds SQL Server connection details, builds a JDBC URL from them, and converts them to and from
 * a '|'-delimited string.
 */
package com.valdetix.sbconnect;

import org.apache.commons.lang3.StringUtils;

public class ICConnection {

    String server;
    String database;
    String user;
    String password;

    public ICConnection(String server, String database, String user, String password) {
        this.server = server;
        this.database = database;
        this.user = user;
        this.password = password;
    }

    public ICConnection(String dbString) {
        // The bar is escaped because split takes a regex; split also drops trailing empty fields,
        // so "srv|db|" yields two parts and leaves user and password null, while "srv|db||pw|"
        // gives user "" and password "pw".
        String[] parms = dbString.split("\\|");
        server = parms[0];
        if (parms.length > 1) {
            database = parms[1];
        }
        if (parms.length > 2) {
            user = parms[2];
        }
        if (parms.length > 3) {
            password = parms[3];
        }
    }

    public String getConnectionString() {
        String s = "jdbc:sqlserver://" + server + ";databaseName=" + database + ";";
        if (!StringUtils.isEmpty(user)) {
            s += "user=" + user + ";";
        }
        if (!StringUtils.isEmpty(password)) {
            s += "password=" + password + ";";
        }
        return s;
    }

    /**
     * Writes the '|' form that the String constructor reads, skipping empty user and password;
     * an empty user before a password keeps its slot, so the password stays the fourth field.
     */
    public String encodeParams() {
        String s = server + "|" + database + "|";
        if (!StringUtils.isEmpty(user)) {
            s += user + "|";
        } else if (!StringUtils.isEmpty(password)) {
            s += "|";
        }
        if (!StringUtils.isEmpty(password)) {
            s += password + "|";
        }
        return s;
    }

    public String getServer() {
        return server;
    }

    public String getDatabase() {
        return database;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
