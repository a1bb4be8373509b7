package com.valdetix.sbconnect;

import com.valdetix.model3.db.DBDriverType;
import com.valdetix.model3.db.ModelVersion;
import com.valdetix.util.preferences.RegistryPreferencesHelper;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import util.SB;

/**
 * This class is a set of parameters for a StrataBase connection and allows read and write of those parameters from the preferences
 * This class can be used in conjunction with the {@link DialogConnection} allows the user to select and set parameters for a StrataBase connection
 * or on it's own to read StrataBase connection parameters
 */
public class ConnectionParameters {

    // stored passwords are encrypted with this key; VALDETIX_CRYPT_KEY sets it outside the source
    private final static String cryptKey = Objects.requireNonNullElse(System.getenv("VALDETIX_CRYPT_KEY"), "CHANGEME");


    private final ModelVersion modelVersion;
    /**
     * New instances start at 3. Loaded connections default by driver type instead.
     */
    private int maxConnectionPoolSize = 3;
    private boolean disableConnectionPool = false;


    public ConnectionParameters(ModelVersion modelVersion) {
        this.modelVersion = modelVersion;
    }

    // user set parameters
    private String name;
    private DBDriverType driverType;
    private String driverName;
    private String hostName;

    public  String getName() {
        return name;
    }

    /**
     * Package-private, like the other setters that change how the connection is stored.
     */
    void setName(String name) {
        this.name = name;
    }

    public int getMaxConnectionPoolSize() { return maxConnectionPoolSize; }

    public void setMaxConnectionPoolSize(int maxConnectionPoolSize) { this.maxConnectionPoolSize = maxConnectionPoolSize; }

    public boolean isConnectionPoolDisabled() { return disableConnectionPool;}

    public void setDisableConnectionPool(boolean disableConnectionPool) { this.disableConnectionPool = disableConnectionPool; }

    /**
     * return enum containing information about the database being connected to
     * @return DBDriverType
     */
    public DBDriverType getDriverType() {
        return driverType;
    }

    public void setDriverType(DBDriverType dt) {
        driverType = dt;
    }

    /**
     * get the name of the driver, stored in lower case
     * @return the name of the driver
     */
    public  String getDriverName() {
        return driverName;
    }

    void setDriverName(String name) {
        // The name is lowercased here, but getConnections reads the stored driver name as it is.
        driverName = name != null ?  name.toLowerCase() : null;
    }

    /**
     * the host name.
     * @return the host name
     */
    public String getHostName(){
        return hostName;
    }

    void setHostName(String hostName) {
        this.hostName = hostName;
    }

    boolean autoServer = false;
    int autoServerPort = 0;
    boolean backupPrompt = false;
    String backupLocation = null;
    int backupZip = 0;

    /**
     * returns the host server name.
     * If the DB driver type is H2 then a suffix will be added to the hostname to indicate auto server mode and optionally the auto server port
     *
     * @return hostname modified with the H2 settings where applicable
     */
    public String getHostServerName(){
        // For H2 the settings are appended after a semicolon. For example, host "data/db" with
        // autoServer on and port 9090 gives "data/db;AUTO_SERVER=TRUE;AUTO_SERVER_PORT=9090". A
        // port of 0 or less is left out.
        if(driverType == DBDriverType.H2) { // the ; is there to enable additional H2 settings
            if(autoServer) {
                return hostName + ";AUTO_SERVER=TRUE" + (autoServerPort > 0 ? ";AUTO_SERVER_PORT=" + autoServerPort : "");
            }
            return hostName + ";AUTO_SERVER=FALSE";
        }
        return hostName;
    }

    private String sbchartODBC;
    public String getSbchartODBC() {
        return sbchartODBC;
    }

    void setSbchartODBC(String name) {
        sbchartODBC = name;
    }

    // convenience method to get whether the backup has been set
    public boolean doBackup() {
        return backupPrompt;
    }

    /**
     * This never returns null. An unset location comes back as an empty string.
     */
    public String getBackupLocation() {
        if(backupLocation == null){
            return "";
        }
        return backupLocation;
    }

    public void setBackupLocation(String l){
        backupLocation = l;
    }

    public int getBackupCompressed(){
        return backupZip;
    }

    public void setBackupCompressed(int b){
        backupZip = b;
    }

    private String instanceName;

    /** get the db instance that was connected to
     * @return the name of the db instance that was connected to
     */
    public String getInstanceName(){
        return instanceName;
    }

    void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    /**
     * Appends the SQL Server authentication setting to the instance name. Integrated security wins
     * over Active Directory, and Active Directory wins over interactive. For example, "SQLEXPRESS"
     * with integrated security gives "SQLEXPRESS;integratedSecurity=true". The result is null only
     * when there is no instance and no flag is set.
     */
    public String getInstanceNameWithSec() {
        String s = null;
        if (instanceName != null) {
            s = instanceName;
        }
        if (SQLServerIntegratedSecurity) {
            if (s == null) {
                s = "";
            }
            s += ";integratedSecurity=true";
        } else if (SQLServerActiveDirectory) {
            if (s == null) {
                s = "";
            }
            // This skips the suffix when the instance name already names the authentication, so it
            // is not added twice.
            if (!s.contains("ActiveDirectoryIntegrated")) {
                s += ";Authentication=ActiveDirectoryIntegrated";
            }
        } else if (SQLServerInteractive) {
            if (s == null) {
                s = "";
            }
            if (!s.contains("ActiveDirectoryInteractive")) {
                s += ";Authentication=ActiveDirectoryInteractive";
            }
        }
        return s;
    }

    private boolean instanceLogin;

    /**
     * @return true if an instance login should be used
     */
    public boolean hasInstanceLogin(){
        return instanceLogin;
    }

    /**
     * Set if UID and pwd are an instance login rather than global login
     * @param b if instance login to be used
     */
    public void setInstanceLogin( boolean b) {
        instanceLogin = b;
    }

    private String UID;

    public String getUID() {
        return UID;
    }

    void setUID(String uId) {
        UID = uId;
    }

    private String pwd;

    public String getPWD() {
        return pwd;
    }

    void setPwd(String pwd) {
        this.pwd = pwd;
    }

    private String sbUID;

    public String getSbUID() {
        return sbUID;
    }

    public void setSbUID(String sbUID) {
        this.sbUID = sbUID;
    }

    private String sbPwd;

    public String getSbPwd() {
        return sbPwd;
    }

    public void setSbPwd(String sbPwd) {
        this.sbPwd = sbPwd;
    }

    public enum GCPProxy {
        UK("UK"),
        US("US"),
        SA("SA"),
        EU("EU");

        private final String abr;

        GCPProxy(String abr) {
            this.abr = abr;
        }


        public String getInstance() {
            return switch (this) {
                case US -> "example-project-000000:us-central1:db-us";
                case SA -> "example-project-000000:southamerica-east1:db-sa";
                case EU -> "example-project-000000:europe-west6:db-eu1";
                // UK falls through to the default instance.
                default -> "example-project-000000:europe-west2:db";
            };
        }

        @Override
        public String toString() {
            return abr;
        }

    }

    private GCPProxy GCPproxy = null;

    /**
     * Only an exact, case-sensitive constant name such as "UK" is accepted. Any other text clears
     * the proxy and leaves encrypt unchanged, and a null argument raises NullPointerException from
     * valueOf.
     */
    public void setGCPProxy(String s) {
        try {
            this.GCPproxy = GCPProxy.valueOf(s);
            encrypt = false;
        } catch (IllegalArgumentException e) {
            this.GCPproxy = null;
        }
    }

    public GCPProxy getGCPProxy() {
        return GCPproxy;
    }

    boolean isSingle = false; // whether single connection mode is used
    boolean isDefault = false; // flag the default connection

    // Microsoft SQL Server specific extensions
    boolean SQLServerIntegratedSecurity = false;

    public boolean getSQLServerIntegratedSecurity(){
        return SQLServerIntegratedSecurity;
    }

    boolean SQLServerActiveDirectory = false;
    boolean SQLServerInteractive = false;


    /**
     * @return whether the param is set to use Active Directory authentication for Microsoft SQL Server
     */
    public boolean SQLServerActiveDirectory(){
        return SQLServerActiveDirectory;
    }


    boolean encrypt;

    /**
     * Should be connection use encryption
     * 
     * @return whether use encryption
     */
    public boolean isEncrypt(){
        return encrypt;
    }


    /**
     * return the list of StrataBase connections stored in the preferences
     * @param version the modelversion used to determine the correct prefs tree to search in
     * @return a list of StrataBase connections
     */
    public static List<ConnectionParameters> getConnections(ModelVersion version) {

        List<ConnectionParameters> connections = new LinkedList<>();

        Preferences rootPref = RegistryPreferencesHelper.getPreferences(version);

        try {
            String defaultConnection = rootPref.get("sbdsn", null);


            String[] sbConnections = rootPref.childrenNames();
            for (String s : sbConnections) {
                // The "webservices" child node shares this tree but is not a connection.
                if(!"webservices".equals(s)) {
                    ConnectionParameters parms = new ConnectionParameters(version);
                    parms.name = s;
                    Preferences pref = rootPref.node(s);
                    parms.UID = pref.get("uid", null);
                    String pwd = pref.get("pwd", null);
                    try {
                        // If decryption fails, pwd stays null and no error is reported.
                        parms.pwd = pwd != null ? SB.crypt(false, cryptKey, pwd) : null;
                    } catch (Exception ignored) {
                    }
                    parms.instanceLogin = pref.getBoolean("instancelogin", true);
                    parms.hostName = pref.get("host", null);
                    parms.sbchartODBC = pref.get("sbchartodbc", null);
                    parms.driverName = pref.get("driver", null);
                    // Nodes without a driver are skipped, and the fields already read are
                    // discarded.
                    if(parms.driverName == null){
                        continue;
                    }
                    parms.driverType = DBDriverType.getDriverType(parms.driverName);
                    parms.instanceName = pref.get("instance", null);
                    parms.isSingle = pref.getBoolean("issingle", false);
                    parms.SQLServerIntegratedSecurity = pref.getBoolean("sqlintsec", false);
                    parms.SQLServerActiveDirectory = pref.getBoolean("sqlad", false);
                    parms.SQLServerInteractive = pref.getBoolean("sqli", false);
                    parms.sbUID = pref.get("sbuid", null);
                    parms.autoServer = pref.getBoolean("autoserver", false);
                    parms.backupPrompt = pref.getBoolean("backup", false);
                    parms.backupLocation = pref.get("backuplocation", null);
                    // -1 marks that backupzip is missing or not an integer. Preferences.getInt
                    // returns the default for an unparseable value, so an old "true" or "false"
                    // entry lands here.
                    parms.backupZip = pref.getInt("backupzip", -1);
                    // For example, a stored "true" becomes compression level 3.
                    if(parms.backupZip < 0) { // fall back to the old boolean setting: true maps to 3, false to 0
                        boolean b = pref.getBoolean("backupzip", false);
                        parms.backupZip = b ? 3 : 0;
                    }
                    parms.autoServerPort = pref.getInt("autoserverport", 0);
                    String sbPwd = pref.get("sbpwd", null);
                    try {
                        parms.sbPwd = sbPwd != null ? SB.crypt(false, cryptKey, sbPwd) : null;
                    } catch (Exception ignored) {
                    }
                    // The default is matched ignoring case, so "Main" matches a stored "main".
                    if(s.equalsIgnoreCase(defaultConnection)){
                        parms.isDefault = true;
                    }
                    String px = pref.get("gcpproxy", null);
                    // Unlike setGCPProxy, this does not catch a stored value that is not an enum
                    // constant name. Enum.valueOf throws IllegalArgumentException, and that
                    // exception leaves getConnections.
                    parms.GCPproxy = px != null ? GCPProxy.valueOf(px) : null;
                    // The default pool size depends on driverType, so driverType must be set
                    // before this line.
                    parms.setMaxConnectionPoolSize(pref.getInt("maxconnectionpoolsize", getDefaultConnectionPoolSize(parms.driverType)));
                    parms.setDisableConnectionPool(pref.getBoolean("disableconnectionpool", false));
                    parms.encrypt = pref.getBoolean("encrypt", false);
                    connections.add(parms);
                }
            }
        } catch (BackingStoreException ex) {
            // If the backing store fails, the connections read so far are still returned.
            ex.printStackTrace();
        }

        return connections;
    }

    /**
     * A null or unlisted driver type gets a pool of 2.
     */
    private static int getDefaultConnectionPoolSize(DBDriverType type) {
        if (type == null) {
            return 2;
        }
        switch (type) {
            case H2:
            case POSTGRESQL:
                return 2;
            case ORACLE:
            case ORACLE_OCI:
            case MYSQL:
            case SQLSERVER:
                return 3;
            default:
                return 2;
        }
    }

    /**
     * Clear this connection from the preferences
     */
    public void clear() {
        Preferences rootPref = RegistryPreferencesHelper.getPreferences(modelVersion);
        // A missing preferences root leaves nothing to clear.
        if (rootPref != null) {
            try {
                if (rootPref.nodeExists(name)) {
                    Preferences node = rootPref.node(name);
                    node.removeNode();
                }
            } catch (BackingStoreException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes only the StrataBase login to this connection's node. Empty values remove the keys,
     * and the password is stored encrypted.
     */
    public void putSBLogin() throws BackingStoreException {
        Preferences rootPref = RegistryPreferencesHelper.getPreferences(modelVersion);
        Preferences pref = rootPref.node(name);
        if (sbUID != null && sbUID.length() > 0) {
            pref.put("sbuid", sbUID);
        } else {
            pref.remove("sbuid");
        }
        if (sbPwd != null && sbPwd.length() > 0) {
            pref.put("sbpwd", SB.crypt(true, cryptKey, sbPwd));
        } else {
            pref.remove("sbpwd");
        }
        pref.flush();
    }


    /**
     * Write this set of StrataBase connection parameters to the preferences
     * @param storeUID whether the uid and password is to be writter
     * @throws BackingStoreException if the preferences cannot be accessed
     */
    public void putPreferences(boolean storeUID) throws BackingStoreException {

        Preferences rootPref = RegistryPreferencesHelper.getPreferences(modelVersion);
        // Saving any connection also makes it the default, because its name is written to "sbdsn"
        // on every save.
        rootPref.put("sbdsn", name);
        // After a rename the old node is removed before the new one is written, and oldName is
        // cleared so a second save does not try to remove it again. If oldName equals name, the
        // node is removed and recreated, so only the keys written below survive.
        if (oldName != null) {
            rootPref.node(oldName).removeNode();
            oldName = null;
        }
        Preferences pref = rootPref.node(name);
        if (driverName != null && driverName.length() > 0) {
            pref.put("driver", driverName);
        } else {
            pref.remove("driver");
        }
        if (hostName != null && hostName.length() > 0) {
            pref.put("host", hostName);
        } else {
            pref.remove("host");
        }
        if (sbchartODBC != null && sbchartODBC.length() > 0) {
            pref.put("sbchartodbc", sbchartODBC);
        } else {
            pref.remove("sbchartodbc");
        }
        if (instanceName != null && instanceName.length() > 0) {
            pref.put("instance", instanceName);
        } else {
            pref.remove("instance");
        }
        // When credentials are not stored, any previously saved uid and pwd are removed.
        if (storeUID) {
            if (UID != null && UID.length() > 0) {
                pref.put("uid", UID);
            } else {
                pref.remove("uid");
            }
            if (pwd != null && pwd.length() > 0) {
                pref.put("pwd", SB.crypt(true, cryptKey, pwd));
            } else {
                pref.remove("pwd");
            }
        } else {
            pref.remove("uid");
            pref.remove("pwd");
        }
        pref.putBoolean("instancelogin", instanceLogin);
        if (isSingle) {
            pref.putBoolean("issingle", true);
        } else {
            pref.putBoolean("issingle", false);
        }
        pref.putBoolean("sqlintsec", SQLServerIntegratedSecurity);
        pref.putBoolean("sqlad", SQLServerActiveDirectory);
        pref.putBoolean("sqli", SQLServerInteractive);
        pref.putBoolean("autoserver", autoServer);
        pref.putInt("autoserverport", autoServerPort);
        pref.putBoolean("backup", backupPrompt);
        // The backup location and compression are written only together, and only when a location
        // is set. Without a location an earlier backupzip value stays in place.
        if(backupLocation != null) {
            pref.put("backuplocation", backupLocation);
            pref.putInt("backupzip", backupZip);
        }
        if (GCPproxy != null) {
            pref.put("gcpproxy", GCPproxy.abr);
            // A GCP proxy forces encryption off before the encrypt key is written, so a proxied
            // connection is always stored with encrypt=false.
            encrypt = false;
        } else {
            pref.remove("gcpproxy");
        }
        pref.putInt("maxconnectionpoolsize", getMaxConnectionPoolSize());
        pref.putBoolean("disableconnectionpool", isConnectionPoolDisabled());
        pref.putBoolean("encrypt", encrypt);

        pref.flush();
    }

    String oldName;

    @Override
    public String toString() {
        return name;
    }

    public ModelVersion getModelVersion() {
        return modelVersion;
    }

    public ConnectionParameters copy() {
        ConnectionParameters parms = new ConnectionParameters(modelVersion);
        parms.copy(this);
        return parms;
    }

    public void copy(ConnectionParameters rhs) {
        // A copy gets the name with " - copy" appended and keeps the isDefault flag. oldName is
        // not copied, and the copy keeps its own modelVersion.
        name = rhs.name + " - copy";
        UID = rhs.UID;
        pwd = rhs.pwd;
        instanceLogin = rhs.instanceLogin;
        hostName = rhs.hostName;
        sbchartODBC = rhs.sbchartODBC;
        driverName = rhs.driverName;
        driverType = rhs.driverType;
        instanceName = rhs.instanceName;
        isSingle = rhs.isSingle;
        SQLServerIntegratedSecurity = rhs.SQLServerIntegratedSecurity;
        SQLServerActiveDirectory = rhs.SQLServerActiveDirectory;
        SQLServerInteractive = rhs.SQLServerInteractive;
        encrypt = rhs.encrypt;
        sbUID = rhs.sbUID;
        autoServer = rhs.autoServer;
        backupPrompt = rhs.backupPrompt;
        backupLocation = rhs.backupLocation;
        backupZip = rhs.backupZip;
        autoServerPort = rhs.autoServerPort;
        sbPwd = rhs.sbPwd;
        isDefault = rhs.isDefault;
        GCPproxy = rhs.GCPproxy;
        maxConnectionPoolSize = rhs.maxConnectionPoolSize;
        disableConnectionPool = rhs.disableConnectionPool;
    }

}
