/*
 * Creates or edits one saved database connection for a given model version, shown as a Swing
 * dialog that can be modal or not. The constructor stores the shared connection list and the
 * optional existing parameters. It then builds the widgets in initComponents, and init fills them
 * from those parameters and shows the options card for the chosen driver. Changing the driver
 * combo swaps in a card of driver-specific options and resets the credentials check box. On OK the
 * fields are checked, copied into a ConnectionParameters object and written to preferences, and
 * that object replaces any entry with the same name in the shared list; getParameters returns it
 * afterwards.
 */
package com.valdetix.sbconnect;

import com.valdetix.model3.db.DBDriverType;
import com.valdetix.model3.db.DBType;
import com.valdetix.model3.db.ModelVersion;
import com.valdetix.util.ui.HelpUtils;
import com.valdetix.util.ui.SBDialog;
import com.valdetix.util.ui.SwingTextFieldUtils;

import java.awt.CardLayout;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.BackingStoreException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import util.SbugsFileFilter;
import util.exception.StackError;

/**
 * When opened with existing parameters, OK writes into that same object, so any caller holding it
 * sees the changes. When opened with null, a new object is created only once every check on OK has
 * passed.
 */
public class DialogConnection extends SBDialog {

    /**
     * Creates the connection dialog.
     */
    public DialogConnection(java.awt.Window parent, boolean modal, List<ConnectionParameters> sbConns, ConnectionParameters parms, ModelVersion modelVersion) {
        // The three fields are assigned before initComponents and init because init reads
        // parameters and modelVersion while filling the form, and OK later reads sbConns.
        // comboModel is a field initializer, so it already exists when initComponents hands it to
        // the driver combo.
        super(parent,modal);
        this.sbConns = sbConns;
        this.parameters = parms;
        this.modelVersion = modelVersion;
        // initComponents must run before init, since init adds cards to widgets and reads widgets
        // that are null until they are built.
        initComponents();
        init();
    }
 
    private void init() {
        // Card keys are the driver enum names, the same strings jComboBoxJDBCdriverActionPerformed
        // passes to CardLayout.show. If a key here and the handler disagree, show finds no card,
        // does nothing, and the previously visible card stays up.
        jPanelOptions.add(DBDriverType.H2.name(), jPanelOptionsH2);
        jPanelOptions.add(DBDriverType.POSTGRESQL.name(), jPanelOptionsPostgres);
        jPanelOptions.add(DBDriverType.SQLSERVER.name(), jPanelOptionsSQLServer);
        // Empty fallback card, keyed by NO_OPTIONS_PANEL, for every driver type other than H2,
        // POSTGRESQL and SQLSERVER.
        jPanelOptions.add(NO_OPTIONS_PANEL, new JPanel());

        // The proxy choice can be edited only for model version V3_0_0. For other versions the
        // combo still shows its value but cannot be changed, and OK still saves whatever it shows
        // for a POSTGRESQL connection.
        if (!modelVersion.equals(ModelVersion.V3_0_0)) {
            jComboBoxGcpProxy.setEnabled(false);
        }
            
        // The title joins the model version's string form, a fixed label, and either "Add" for a
        // new connection or the name being edited.
        setTitle(modelVersion + " StrataBugs Connection : " + ((parameters==null) ? "Add" : parameters.getName()));
        // Pressing Enter in any field triggers the OK button.
        getRootPane().setDefaultButton(jButtonOK);
        // Everything in this block restores a stored connection. For a new one the widgets keep
        // the defaults set in initComponents, such as the name SBUGS3-0 and port 0.
        if (parameters != null) {
            jTextFieldName.setText(parameters.getName());
            jTextAreaDSN.setText(parameters.getHostName());
            jTextFieldSchema.setText(parameters.getInstanceName());
            // The single username and password are shown only when the connection was saved with
            // isSingle set. OK sets that flag when either field was non-empty.
            if (parameters.isSingle) {
                jTextFieldLoginName.setText(parameters.getUID());
                jPasswordField.setText(parameters.getPWD());
            }  
            // JComboBox fires its action listeners on setSelectedItem, so the options card already
            // switches here and the credentials box is reset to its per-driver default.
            jComboBoxJDBCdriver.setSelectedItem(parameters.getDriverType());
            // The three stored flags map onto one radio button group and are tested in this order,
            // so the first true flag wins. With none set, the username and password radio is
            // selected. For example, integrated security and active directory both true selects
            // only integrated security.
            if (parameters.SQLServerIntegratedSecurity)
                jRadioButtonSQLIntegratedSecurity.setSelected(true);
            else if (parameters.SQLServerActiveDirectory)
                jRadioButtonSQLAD.setSelected(true);
            else if (parameters.SQLServerInteractive) {
                jRadioButtonSQLEntraMFA.setSelected(true);
            } else
                jRadioButtonSQLpw.setSelected(true);
            // The port field and its label are enabled only while auto server is on, the same rule
            // jCheckBoxAutoServerActionPerformed applies on a click. For example, autoServer false
            // with port 9092 shows "9092" greyed out.
            jCheckBoxAutoServer.setSelected(parameters.autoServer);
            jTextFieldAutoServerPort.setText(""+parameters.autoServerPort);
            jTextFieldAutoServerPort.setEnabled(parameters.autoServer);
            jLabel6.setEnabled(parameters.autoServer);
            
            jCheckBoxBackup.setSelected(parameters.backupPrompt);

            // A stored proxy selects the combo entry whose text equals its string form. If no
            // entry matches, a non-editable JComboBox keeps its current selection. Without a proxy
            // the combo goes to index 0, the "<unset>" entry, and only in that case is the
            // POSTGRESQL encrypt box restored, so with a proxy that box stays unticked.
            if (parameters.getGCPProxy() != null)
                jComboBoxGcpProxy.setSelectedItem(parameters.getGCPProxy().toString());
            else {  
                jComboBoxGcpProxy.setSelectedIndex(0);  
                jCheckBoxEncryptPG.setSelected(parameters.encrypt);
            }
            
            // One encrypt flag feeds a different check box for each driver. The SQLSERVER box is
            // restored only for that driver, so a POSTGRESQL connection's flag never ticks it.
            if (parameters.getDriverType() == DBDriverType.SQLSERVER) {
                jCheckBoxEncrypt.setSelected(parameters.encrypt); 
            }
            
            // The spinner was built with 3 as its starting value; this replaces it with the stored
            // pool size, and the disable box takes the stored pooling flag.
            jSpinnerConnectionPoolSize.setValue(parameters.getMaxConnectionPoolSize());
            jCheckBoxDisableConnectionPool.setSelected(parameters.isConnectionPoolDisabled());
        }

        // Runs the driver handler by hand so the options card and border title match the driver
        // picked above. It must come before the stored credentials flag is restored below, because
        // the handler resets the credentials check box to its per-driver default. The stored value
        // is then applied on top of that default.
        jComboBoxJDBCdriverActionPerformed(null); // show the options panel for the selected driver

        if (parameters!=null)
            jCheckBoxRequiresCredentials.setSelected(parameters.hasInstanceLogin());
        // The advanced panel starts hidden because its toggle box is unticked after
        // initComponents. pack then sizes the dialog to the visible widgets and the card chosen
        // above.
        jPanelAdvancedOptions.setVisible(jCheckBoxShowAdvancedOptions.isSelected());
        pack();
    }

    /**
     * Prefills the name, data source and driver for a new connection from a database type the
     * caller supplies, finding the driver through DBDriverType.getDriverType with the type's name.
     * Selecting the driver fires the combo's action listener, so the options card and the
     * credentials default follow the new driver, and any credentials choice made earlier is
     * overwritten.
     */
    public void initParms(String name, String serverDSN, DBType dbType) {
        jTextFieldName.setText(name);
        jTextAreaDSN.setText(serverDSN);
        jComboBoxJDBCdriver.setSelectedItem(DBDriverType.getDriverType(dbType.getName()));
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        // Creates every widget first, then sets text, listeners and layouts below. Fields
        // referenced in a layout must be non-null by then, and this block ensures that.
        jPanelOptionsH2 = new javax.swing.JPanel();
        jCheckBoxBackup = new javax.swing.JCheckBox();
        jCheckBoxAutoServer = new javax.swing.JCheckBox();
        jButtonFile = new javax.swing.JButton();
        jTextFieldAutoServerPort = new javax.swing.JTextField();
        jLabel6 = new javax.swing.JLabel();
        jPanelOptionsPostgres = new javax.swing.JPanel();
        jLabel7 = new javax.swing.JLabel();
        jComboBoxGcpProxy = new javax.swing.JComboBox<>();
        jCheckBoxEncryptPG = new javax.swing.JCheckBox();
        jPanelOptionsSQLServer = new javax.swing.JPanel();
        jRadioButtonSQLAD = new javax.swing.JRadioButton();
        jRadioButtonSQLIntegratedSecurity = new javax.swing.JRadioButton();
        jRadioButtonSQLpw = new javax.swing.JRadioButton();
        jCheckBoxEncrypt = new javax.swing.JCheckBox();
        jRadioButtonSQLEntraMFA = new javax.swing.JRadioButton();
        jPanelOptionsAccess = new javax.swing.JPanel();
        jButtonFileAccess = new javax.swing.JButton();
        buttonGroupSQLServer = new javax.swing.ButtonGroup();
        jRadioButton2 = new javax.swing.JRadioButton();
        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jTextFieldLoginName = new javax.swing.JTextField();
        jLabel4 = new javax.swing.JLabel();
        jPasswordField = new javax.swing.JPasswordField();
        jLabel2 = new javax.swing.JLabel();
        jTextFieldName = new javax.swing.JTextField();
        jButtonCancel = new javax.swing.JButton();
        jButtonOK = new javax.swing.JButton();
        jButtonHelp = new javax.swing.JButton();
        jLabel5 = new javax.swing.JLabel();
        jLabelDSN = new javax.swing.JLabel();
        jLabelSchema = new javax.swing.JLabel();
        jTextFieldSchema = new javax.swing.JTextField();
        jComboBoxJDBCdriver = new javax.swing.JComboBox<>();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextAreaDSN = new javax.swing.JTextArea();
        jPanelOptions = new javax.swing.JPanel();
        jPanelAdvancedOptions = new javax.swing.JPanel();
        jLabel8 = new javax.swing.JLabel();
        jSpinnerConnectionPoolSize = new javax.swing.JSpinner();
        jCheckBoxDisableConnectionPool = new javax.swing.JCheckBox();
        jCheckBoxShowAdvancedOptions = new javax.swing.JCheckBox();
        jCheckBoxRequiresCredentials = new javax.swing.JCheckBox();

        // All bundle-driven text comes from "locale/UiText". A missing key makes getString throw
        // MissingResourceException, which aborts the constructor.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("locale/UiText"); // NOI18N
        jCheckBoxBackup.setText(bundle.getString("DialogConnection.jPanelOptions.h2.jCheckBoxBackup")); // NOI18N

        jCheckBoxAutoServer.setText(bundle.getString("DialogConnection.jPanelOptions.h2.jCheckBoxAutoServer")); // NOI18N
        jCheckBoxAutoServer.setToolTipText(bundle.getString("DialogConnection.jPanelOptions.h2.jCheckBoxAutoServer.tooltip")); // NOI18N
        // Toggling auto server enables or disables the port field and its label through
        // jCheckBoxAutoServerActionPerformed.
        jCheckBoxAutoServer.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxAutoServerActionPerformed(evt);
            }
        });

        // Browse button on the H2 card; it and the second browse button both end in selectFile.
        jButtonFile.setText(bundle.getString("DialogConnection.jPanelOptions.h2.access.file.button")); // NOI18N
        jButtonFile.setToolTipText(bundle.getString("DialogConnection.jPanelOptions.h2.file.button.tooltip")); // NOI18N
        jButtonFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonFileActionPerformed(evt);
            }
        });

        // Zero is the starting port. OK stores whatever integer parses from this text and falls
        // back to 0 otherwise.
        jTextFieldAutoServerPort.setText("0");
        jTextFieldAutoServerPort.setToolTipText("Port number on which to start autoserver (leave 0 for default port). May need to be set for firewall.");
        // Each typed key is passed to jTextFieldAutoServerPortKeyTyped before it reaches the
        // field.
        jTextFieldAutoServerPort.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                jTextFieldAutoServerPortKeyTyped(evt);
            }
        });

        jLabel6.setText(bundle.getString("DialogConnection.jPanelOptions.h2.jTextFieldAutoServerPort.label")); // NOI18N

        // H2 card: the browse button on top, then the auto server box, port label and port field
        // in one row, with the backup prompt box below. The port field is fixed at 44 pixels wide.
        javax.swing.GroupLayout jPanelOptionsH2Layout = new javax.swing.GroupLayout(jPanelOptionsH2);
        jPanelOptionsH2.setLayout(jPanelOptionsH2Layout);
        jPanelOptionsH2Layout.setHorizontalGroup(
            jPanelOptionsH2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelOptionsH2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelOptionsH2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jCheckBoxBackup, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanelOptionsH2Layout.createSequentialGroup()
                        .addGroup(jPanelOptionsH2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jButtonFile)
                            .addGroup(jPanelOptionsH2Layout.createSequentialGroup()
                                .addComponent(jCheckBoxAutoServer)
                                .addGap(18, 18, 18)
                                .addComponent(jLabel6)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jTextFieldAutoServerPort, javax.swing.GroupLayout.PREFERRED_SIZE, 44, javax.swing.GroupLayout.PREFERRED_SIZE)))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanelOptionsH2Layout.setVerticalGroup(
            jPanelOptionsH2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelOptionsH2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jButtonFile)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanelOptionsH2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jCheckBoxAutoServer, javax.swing.GroupLayout.PREFERRED_SIZE, 16, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel6)
                    .addComponent(jTextFieldAutoServerPort, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxBackup, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Gives the port label and field the same height so their row lines up on the baseline.
        jPanelOptionsH2Layout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {jLabel6, jTextFieldAutoServerPort});

        jLabel7.setText(bundle.getString("DialogConnection.jPanelOptions.postgres.jComboBoxGcpProxy.label")); // NOI18N

        // Index 0, "<unset>", is the entry init selects when no proxy is stored. OK passes
        // whichever text is selected, including "<unset>", to setGCPProxy.
        jComboBoxGcpProxy.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "<unset>", "UK", "US", "SA", "EU" }));
        jComboBoxGcpProxy.setToolTipText(bundle.getString("DialogConnection.jPanelOptions.postgres.jComboBoxGcpProxy.tooltip")); // NOI18N

        jCheckBoxEncryptPG.setText("Encrypt connection");
        // This box is read only for POSTGRESQL connections and is restored only when no proxy is
        // stored.
        jCheckBoxEncryptPG.setToolTipText("Use this option if connecting outside of a LAN or VPN, and no proxy");

        // POSTGRESQL card: the proxy label and a 90-pixel combo in one row, with the encrypt box
        // beneath.
        javax.swing.GroupLayout jPanelOptionsPostgresLayout = new javax.swing.GroupLayout(jPanelOptionsPostgres);
        jPanelOptionsPostgres.setLayout(jPanelOptionsPostgresLayout);
        jPanelOptionsPostgresLayout.setHorizontalGroup(
            jPanelOptionsPostgresLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelOptionsPostgresLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelOptionsPostgresLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelOptionsPostgresLayout.createSequentialGroup()
                        .addComponent(jLabel7)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jComboBoxGcpProxy, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(jCheckBoxEncryptPG, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanelOptionsPostgresLayout.setVerticalGroup(
            jPanelOptionsPostgresLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelOptionsPostgresLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelOptionsPostgresLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxGcpProxy, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel7))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jCheckBoxEncryptPG)
                .addContainerGap(12, Short.MAX_VALUE))
        );

        // Putting all four authentication radios in one ButtonGroup keeps at most one selected, so
        // init can set a single mode and OK can read three independent booleans.
        buttonGroupSQLServer.add(jRadioButtonSQLAD);
        jRadioButtonSQLAD.setText("EntraID (Active Directory for Azure)");

        buttonGroupSQLServer.add(jRadioButtonSQLIntegratedSecurity);
        jRadioButtonSQLIntegratedSecurity.setText("Integrated security");

        buttonGroupSQLServer.add(jRadioButtonSQLpw);
        jRadioButtonSQLpw.setText("Username and password");

        jCheckBoxEncrypt.setText("Encrypt connection");
        jCheckBoxEncrypt.setToolTipText("Use this option if connecting outside of a LAN or VPN");

        buttonGroupSQLServer.add(jRadioButtonSQLEntraMFA);
        jRadioButtonSQLEntraMFA.setText("Entra ID with MFA");
        jRadioButtonSQLEntraMFA.setToolTipText("Use EntraID with multi-factor authentication");

        // SQLSERVER card: the password, integrated, directory and MFA radios stacked in that
        // order, with the encrypt box last.
        javax.swing.GroupLayout jPanelOptionsSQLServerLayout = new javax.swing.GroupLayout(jPanelOptionsSQLServer);
        jPanelOptionsSQLServer.setLayout(jPanelOptionsSQLServerLayout);
        jPanelOptionsSQLServerLayout.setHorizontalGroup(
            jPanelOptionsSQLServerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelOptionsSQLServerLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelOptionsSQLServerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(jRadioButtonSQLAD, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jRadioButtonSQLIntegratedSecurity, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jRadioButtonSQLpw, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jCheckBoxEncrypt, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jRadioButtonSQLEntraMFA, javax.swing.GroupLayout.PREFERRED_SIZE, 207, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelOptionsSQLServerLayout.setVerticalGroup(
            jPanelOptionsSQLServerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelOptionsSQLServerLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jRadioButtonSQLpw)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButtonSQLIntegratedSecurity, javax.swing.GroupLayout.PREFERRED_SIZE, 21, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButtonSQLAD)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButtonSQLEntraMFA)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxEncrypt)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Gives the five SQLSERVER controls equal height so the stack is evenly spaced.
        jPanelOptionsSQLServerLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {jCheckBoxEncrypt, jRadioButtonSQLAD, jRadioButtonSQLEntraMFA, jRadioButtonSQLIntegratedSecurity, jRadioButtonSQLpw});

        // Second browse button; it uses the label key of the H2 button and runs the same
        // selectFile.
        jButtonFileAccess.setText(bundle.getString("DialogConnection.jPanelOptions.h2.access.file.button")); // NOI18N
        jButtonFileAccess.setToolTipText(bundle.getString("DialogConnection.jPanelOptions.access.file.button.tooltip")); // NOI18N
        jButtonFileAccess.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonFileAccessActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelOptionsAccessLayout = new javax.swing.GroupLayout(jPanelOptionsAccess);
        jPanelOptionsAccess.setLayout(jPanelOptionsAccessLayout);
        jPanelOptionsAccessLayout.setHorizontalGroup(
            jPanelOptionsAccessLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelOptionsAccessLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jButtonFileAccess)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelOptionsAccessLayout.setVerticalGroup(
            jPanelOptionsAccessLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelOptionsAccessLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jButtonFileAccess)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jRadioButton2.setText("jRadioButton2");

        // Closing the window disposes it the same way Cancel does, without touching parameters.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        // Titled frame around the shared username and password fields. OK sets isSingle when
        // either field holds text.
        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Single Login Details", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION , javax.swing.UIManager.getFont("TitledBorder.font"), javax.swing.UIManager.getColor("TitledBorder.titleColor"))); // NOI18N

        jLabel1.setText("<html>If all users connect to the database using the same<br> credentials, you may enter them here:</html>"); // NOI18N

        jLabel3.setText(bundle.getString("label.username")); // NOI18N

        jLabel4.setText(bundle.getString("label.password")); // NOI18N

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabel4)
                            .addComponent(jLabel3))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jPasswordField)
                            .addComponent(jTextFieldLoginName))))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(jTextFieldLoginName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(8, 8, 8)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jPasswordField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel4))
                .addContainerGap(12, Short.MAX_VALUE))
        );

        jLabel2.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabel2.setText(bundle.getString("DialogConnection.name.label")); // NOI18N

        // Default name for a new connection. OK trims it and requires it to be non-blank, free of
        // "/" and ".", and unique.
        jTextFieldName.setText("SBUGS3-0");
        jTextFieldName.setToolTipText("Enter a recognisable name for the data source.");

        jButtonCancel.setText(bundle.getString("button.cancel")); // NOI18N
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });

        jButtonOK.setText(bundle.getString("button.ok")); // NOI18N
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonHelp.setText(bundle.getString("button.help")); // NOI18N
        jButtonHelp.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonHelpActionPerformed(evt);
            }
        });

        jLabel5.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabel5.setText(bundle.getString("DialogConnection.driver.label")); // NOI18N

        jLabelDSN.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabelDSN.setText(bundle.getString("DialogConnection.dsn.label")); // NOI18N

        jLabelSchema.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabelSchema.setText(bundle.getString("DialogConnection.schema.label")); // NOI18N

        // The combo shares comboModel, which lists every DBDriverType constant in declaration
        // order. DefaultComboBoxModel selects the first constant until init or initParms changes
        // it.
        jComboBoxJDBCdriver.setModel(comboModel);
        // Every driver change, whether made by the user or by setSelectedItem, runs the handler
        // that swaps the options card.
        jComboBoxJDBCdriver.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxJDBCdriverActionPerformed(evt);
            }
        });

        // Five-row text area with line wrapping. OK strips line breaks, so the stored host name is
        // a single line.
        jTextAreaDSN.setColumns(20);
        jTextAreaDSN.setLineWrap(true);
        jTextAreaDSN.setRows(5);
        jScrollPane1.setViewportView(jTextAreaDSN);

        // The driver handler replaces this bundle title with the driver's string form plus "
        // Options", so this text is seen only until the handler first runs with a driver selected.
        jPanelOptions.setBorder(javax.swing.BorderFactory.createTitledBorder(null, bundle.getString("DialogConnection.jPanelOptions.border.title"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION , javax.swing.UIManager.getFont("TitledBorder.titleFont"), javax.swing.UIManager.getColor("TitledBorder.titleColor"))); // NOI18N

        // CardLayout shows only one driver's options panel at a time. The cards are added by name
        // in init.
        jPanelOptions.setLayout(new java.awt.CardLayout());

        jPanelAdvancedOptions.setBorder(javax.swing.BorderFactory.createTitledBorder("Advanced Options"));

        jLabel8.setText("Maximum connection pool size");

        // Pool size starts at 3, with a minimum of 2, a maximum of 10 and a step of 1. OK reads
        // the value back as an int.
        jSpinnerConnectionPoolSize.setModel(new javax.swing.SpinnerNumberModel(3, 2, 10, 1));

        jCheckBoxDisableConnectionPool.setText("Disable connection pooling");

        javax.swing.GroupLayout jPanelAdvancedOptionsLayout = new javax.swing.GroupLayout(jPanelAdvancedOptions);
        jPanelAdvancedOptions.setLayout(jPanelAdvancedOptionsLayout);
        jPanelAdvancedOptionsLayout.setHorizontalGroup(
            jPanelAdvancedOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelAdvancedOptionsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelAdvancedOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                    .addComponent(jCheckBoxDisableConnectionPool, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanelAdvancedOptionsLayout.createSequentialGroup()
                        .addComponent(jLabel8)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jSpinnerConnectionPoolSize, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelAdvancedOptionsLayout.setVerticalGroup(
            jPanelAdvancedOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelAdvancedOptionsLayout.createSequentialGroup()
                .addGroup(jPanelAdvancedOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel8)
                    .addComponent(jSpinnerConnectionPoolSize, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxDisableConnectionPool))
        );

        jCheckBoxShowAdvancedOptions.setText("Show Advanced Options");
        // Shows or hides the advanced panel and re-packs the dialog.
        jCheckBoxShowAdvancedOptions.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxShowAdvancedOptionsActionPerformed(evt);
            }
        });

        jCheckBoxRequiresCredentials.setText("Requires credentials for database connection");
        jCheckBoxRequiresCredentials.setToolTipText("Check on if this server requires username and password to connect");

        // Main layout: the name, driver, data source and schema rows with right-aligned labels,
        // then the options card at a preferred height of 159, the credentials box, the
        // single-login frame and the advanced panel. The last row holds the advanced toggle and
        // the three buttons.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jPanelAdvancedOptions, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabelDSN)
                            .addComponent(jLabel2)
                            .addComponent(jLabel5)
                            .addComponent(jLabelSchema))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jScrollPane1, javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jTextFieldSchema)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                                    .addComponent(jTextFieldName)
                                    .addComponent(jComboBoxJDBCdriver, 0, 234, Short.MAX_VALUE))
                                .addGap(0, 0, Short.MAX_VALUE))))
                    .addComponent(jPanelOptions, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jCheckBoxShowAdvancedOptions)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonOK)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonHelp)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCancel))
                    .addComponent(jCheckBoxRequiresCredentials, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );

        // Makes OK, Help and Cancel the same width.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {jButtonCancel, jButtonHelp, jButtonOK});

        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(jTextFieldName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(7, 7, 7)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel5)
                    .addComponent(jComboBoxJDBCdriver, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelDSN)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 44, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextFieldSchema, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelSchema))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jPanelOptions, javax.swing.GroupLayout.PREFERRED_SIZE, 159, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(24, 24, 24)
                .addComponent(jCheckBoxRequiresCredentials)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanelAdvancedOptions, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonCancel)
                    .addComponent(jButtonHelp)
                    .addComponent(jButtonOK)
                    .addComponent(jCheckBoxShowAdvancedOptions))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        // All checks run before anything is written. Each failure warns, returns and leaves the
        // dialog open with parameters unchanged. The name is trimmed, so a name of only spaces
        // counts as blank.
        String connectionName = jTextFieldName.getText().trim();
        if (connectionName.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Connection name is blank", getTitle(), JOptionPane.WARNING_MESSAGE);
            jTextFieldName.requestFocusInWindow();
            return;
        }  

        // Names containing a slash or a dot are rejected.
        if (connectionName.contains("/") || connectionName.contains(".")) {
            JOptionPane.showMessageDialog(this, "Connection name cannot contain the following characters:\n\\ .", getTitle(), JOptionPane.WARNING_MESSAGE);
            jTextFieldName.requestFocus();
            return;
        }

        // The uniqueness check ignores case and skips the entry being edited, so renaming "Main"
        // to "MAIN" passes, while adding "main" beside an existing "Main" fails. It reads the
        // saved connections for this model version through ConnectionParameters.getConnections,
        // not the sbConns list.
        String existingName = parameters != null ? parameters.getName() : "";
        boolean exists = ConnectionParameters.getConnections(modelVersion).stream().filter(parms -> !parms.getName().equalsIgnoreCase(existingName)).anyMatch(parms -> parms.getName().equalsIgnoreCase(connectionName));
        if (exists) {
            JOptionPane.showMessageDialog(this, "A connection with this name already exists", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Line feeds and carriage returns are removed after trimming. For example, text typed as
        // srv, Enter, 01 is stored as srv01.
        String hostName = jTextAreaDSN.getText().trim().replaceAll("\n","").replaceAll("\r","");
        if (hostName.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Server/Data Source name is blank", getTitle(), JOptionPane.WARNING_MESSAGE);
            jTextAreaDSN.requestFocusInWindow();
            return;
        }  

        // Only H2 may leave the schema field empty; every other driver needs a database name.
        String instanceName = jTextFieldSchema.getText().trim();
        DBDriverType driverType = (DBDriverType) jComboBoxJDBCdriver.getSelectedItem();
        if (instanceName.isEmpty() && driverType != DBDriverType.H2) {
            JOptionPane.showMessageDialog(this, "No database name specifed", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        
        // A new object is created only here, after every check has passed. When editing, the
        // previous name is saved in oldName before setName overwrites it.
        if (parameters == null) {
            parameters = new ConnectionParameters(modelVersion);
        } else {            
            parameters.oldName = parameters.getName();
        }

        parameters.setName(connectionName);
        parameters.setHostName(hostName);
        parameters.setInstanceName(instanceName);
        parameters.setDriverType(driverType);
        // The driver name is the enum constant's name, for example "SQLSERVER".
        parameters.setDriverName(parameters.getDriverType().name());
        // The backup prompt is forced off for every driver other than H2, whatever the hidden H2
        // box shows.
        if (parameters.getDriverType() == DBDriverType.H2)
            parameters.backupPrompt = jCheckBoxBackup.isSelected();
        else
            parameters.backupPrompt = false;
        
        // The credentials flag, username and password are saved for every driver. The password is
        // rebuilt from the field's char array one character at a time.
        parameters.setInstanceLogin(jCheckBoxRequiresCredentials.isSelected());
        parameters.setUID(jTextFieldLoginName.getText());
        char[] passwordChars = jPasswordField.getPassword();
        String pwd = ""; 
        for (int i=0;i<passwordChars.length;i++)
            pwd+=passwordChars[i];     
        
        parameters.setPwd(pwd);
        // isSingle is true when either the username or the password is non-empty, and it is passed
        // to putPreferences below.
        parameters.isSingle = !jTextFieldLoginName.getText().isEmpty() || jPasswordField.getPassword().length!=0;
        
        // A blank or unparsable port falls back to 0. For example, "" throws NumberFormatException
        // and stores 0, and so does a value too large for an int.
        parameters.autoServer = jCheckBoxAutoServer.isSelected();
        try {
            parameters.autoServerPort = Integer.parseInt(jTextFieldAutoServerPort.getText());
        } catch (NumberFormatException e) {
            parameters.autoServerPort = 0;
        }

        // Only the current driver's card is read. POSTGRESQL takes its encrypt box and the proxy
        // text, and SQLSERVER takes its own encrypt box and the three authentication flags. For
        // any other driver, encrypt and the SQLSERVER flags are left as they already were on the
        // object.
        if (parameters.getDriverType() == DBDriverType.POSTGRESQL) {
            parameters.encrypt = jCheckBoxEncryptPG.isSelected();
            String selected = jComboBoxGcpProxy.getSelectedItem().toString();
            parameters.setGCPProxy(selected);
        } else if (parameters.getDriverType() == DBDriverType.SQLSERVER) {
            parameters.encrypt = jCheckBoxEncrypt.isSelected(); 
            // With the username and password radio selected, all three flags are false, and init
            // maps that state back to the same radio.
            parameters.SQLServerIntegratedSecurity = jRadioButtonSQLIntegratedSecurity.isSelected();
            parameters.SQLServerActiveDirectory = jRadioButtonSQLAD.isSelected();
            parameters.SQLServerInteractive = jRadioButtonSQLEntraMFA.isSelected();
        }

        // The spinner holds an Integer, which the cast unboxes.
        parameters.setMaxConnectionPoolSize((int) jSpinnerConnectionPoolSize.getValue());
        parameters.setDisableConnectionPool(jCheckBoxDisableConnectionPool.isSelected());

        // Preferences are written before the shared list changes. If a BackingStoreException is
        // thrown, sbConns stays as it was and the dialog stays open, although parameters already
        // carries the new field values.
        try {

            parameters.putPreferences(parameters.isSingle);

            // replace any existing connection with the same name
            for (Iterator<ConnectionParameters> it = sbConns.iterator(); it.hasNext();) {
                ConnectionParameters p  = it.next();
                if (p.getName().equalsIgnoreCase(parameters.getName())) {
                    it.remove();
                    break;
                }
            }
            sbConns.add(parameters);
            // Reached only after preferences were written and the list was updated.
            setOK();
        } catch (BackingStoreException ex) {
            // The failure is reported through StackError with the exception's message. The dialog
            // stays open so the user can try again or cancel.
            StackError.showStackError(ex.getMessage(), ex);
        }
    }//GEN-LAST:event_jButtonOKActionPerformed

    private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCancelActionPerformed
        // Closes without saving. For a new connection getParameters then returns null.
        this.dispose();
    }//GEN-LAST:event_jButtonCancelActionPerformed

    private void jButtonHelpActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonHelpActionPerformed
        // Opens the help page howtologin.html through HelpUtils.
        HelpUtils.openHelp("howtologin.html");
    }//GEN-LAST:event_jButtonHelpActionPerformed

    private void jButtonFileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonFileActionPerformed
        selectFile();
    }//GEN-LAST:event_jButtonFileActionPerformed

    /**
     * Lets the user pick the data source file. Both browse buttons call this, and it reads the
     * selected driver to choose a filter.
     */
    private void selectFile() {
        SbugsFileFilter filter = null;

        DBDriverType type = (DBDriverType) jComboBoxJDBCdriver.getSelectedItem();

        // Only H2 gets a filter, matching *.db. For other drivers this switch leaves filter null.
        switch (type) {
            case H2:
                filter = new SbugsFileFilter("db", "H2 databases (*.db)");
                break;
        }

        JFileChooser jFileChooser = new JFileChooser();
        // The chooser starts on the current data source when it names an existing file, and
        // otherwise on the working directory from user.dir.
        if (jTextAreaDSN.getText().length() > 0) {
            File file = new File(jTextAreaDSN.getText());
            if (file.exists())
                jFileChooser.setSelectedFile(file);
            else
                jFileChooser.setSelectedFile(new File(System.getProperty("user.dir")));
        }
        else
            jFileChooser.setSelectedFile(new File(System.getProperty("user.dir")));

        jFileChooser.setFileFilter(filter);

        if (jFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION && jFileChooser.getSelectedFile() != null) {
            File file = jFileChooser.getSelectedFile();
            String filePath = file.getPath();
            // strip the .mv.db or .h2.db suffix
            if (filePath.endsWith(".mv.db") || filePath.endsWith(".h2.db"))
                filePath = filePath.substring(0, filePath.length()-6);
            // Stores the trimmed path. Both suffixes are six characters long, so for example
            // /data/sb.mv.db becomes /data/sb.
            jTextAreaDSN.setText(filePath);
        }
    }
    
    private void jComboBoxJDBCdriverActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxJDBCdriverActionPerformed
        // With no selection the card, the border and the credentials box are left unchanged.
        DBDriverType type = (DBDriverType) jComboBoxJDBCdriver.getSelectedItem();
        if (type == null)
            return;

        String optionalPanelName;
        // H2, POSTGRESQL and SQLSERVER have their own cards, registered under their enum names in
        // init. Every other driver gets the empty card.
        switch (type) {
            case H2:
            case POSTGRESQL:
            case SQLSERVER:
                optionalPanelName = type.name();
                break;                
            default:
                optionalPanelName = NO_OPTIONS_PANEL;                    
                break;
        }        
        
        // The user's tick is overwritten each time the driver changes: on for every driver except
        // H2.
        jCheckBoxRequiresCredentials.setSelected(type != DBDriverType.H2);
        
        // jPanelOptions was given a CardLayout in initComponents, so the cast holds.
        CardLayout cl = (CardLayout) jPanelOptions.getLayout();
        cl.show(jPanelOptions, optionalPanelName);
        // The border was created as a TitledBorder, so this cast holds too. Changing its title
        // does not redraw the panel, hence the repaint. The new title is the driver's string form
        // followed by " Options".
        TitledBorder border = (TitledBorder) jPanelOptions.getBorder();
        border.setTitle(type + " Options");
        jPanelOptions.repaint();        
    }//GEN-LAST:event_jComboBoxJDBCdriverActionPerformed

    private void jTextFieldAutoServerPortKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTextFieldAutoServerPortKeyTyped
        // The helper receives the port field, a limit of 5, the key event and false. When it
        // returns true, the toolkit beeps.
        if (SwingTextFieldUtils.intFieldVal(this.jTextFieldAutoServerPort, 5, evt, false)) {
            getToolkit().beep();            
        }
    }//GEN-LAST:event_jTextFieldAutoServerPortKeyTyped

    private void jCheckBoxAutoServerActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBoxAutoServerActionPerformed
        // The port field and its label follow the auto server box. OK reads the port text even
        // while the field is disabled.
        this.jTextFieldAutoServerPort.setEnabled(this.jCheckBoxAutoServer.isSelected());
        jLabel6.setEnabled(this.jCheckBoxAutoServer.isSelected());
    }//GEN-LAST:event_jCheckBoxAutoServerActionPerformed

    private void jButtonFileAccessActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonFileAccessActionPerformed
        selectFile();
    }//GEN-LAST:event_jButtonFileAccessActionPerformed

    private void jCheckBoxShowAdvancedOptionsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBoxShowAdvancedOptionsActionPerformed
        // pack resizes the dialog to fit the panel being shown or hidden.
        this.jPanelAdvancedOptions.setVisible(jCheckBoxShowAdvancedOptions.isSelected());
        pack();
    }//GEN-LAST:event_jCheckBoxShowAdvancedOptionsActionPerformed

    /**
     * Returns the object OK filled in. For a new connection it stays null until OK succeeds; when
     * editing, it is the object passed to the constructor.
     */
    public ConnectionParameters getParameters() {
        return parameters;
    }

    /**
     * Card key for drivers without their own options panel; it must differ from every DBDriverType
     * name.
     */
    private static final String NO_OPTIONS_PANEL = "blank";

    /**
     * Model version this dialog works in. It sets the title prefix, decides whether the proxy
     * combo is enabled, and is passed to any newly created ConnectionParameters.
     */
    private final ModelVersion modelVersion;
    /**
     * List owned by the caller. OK removes and adds entries in place, so the caller sees the
     * result without a copy.
     */
    private final List<ConnectionParameters> sbConns;
    /**
     * Lists every driver type; the first is selected until init or initParms picks another.
     */
    private final DefaultComboBoxModel<DBDriverType> comboModel = new DefaultComboBoxModel<>(DBDriverType.values());
    
    /**
     * Null while adding a new connection until OK succeeds; otherwise the connection being edited.
     */
    private ConnectionParameters parameters;
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroupSQLServer;
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonFile;
    private javax.swing.JButton jButtonFileAccess;
    private javax.swing.JButton jButtonHelp;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JCheckBox jCheckBoxAutoServer;
    private javax.swing.JCheckBox jCheckBoxBackup;
    private javax.swing.JCheckBox jCheckBoxDisableConnectionPool;
    private javax.swing.JCheckBox jCheckBoxEncrypt;
    private javax.swing.JCheckBox jCheckBoxEncryptPG;
    private javax.swing.JCheckBox jCheckBoxRequiresCredentials;
    private javax.swing.JCheckBox jCheckBoxShowAdvancedOptions;
    private javax.swing.JComboBox<String> jComboBoxGcpProxy;
    private javax.swing.JComboBox<DBDriverType> jComboBoxJDBCdriver;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabelDSN;
    private javax.swing.JLabel jLabelSchema;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanelAdvancedOptions;
    private javax.swing.JPanel jPanelOptions;
    private javax.swing.JPanel jPanelOptionsAccess;
    private javax.swing.JPanel jPanelOptionsH2;
    private javax.swing.JPanel jPanelOptionsPostgres;
    private javax.swing.JPanel jPanelOptionsSQLServer;
    private javax.swing.JPasswordField jPasswordField;
    private javax.swing.JRadioButton jRadioButton2;
    private javax.swing.JRadioButton jRadioButtonSQLAD;
    private javax.swing.JRadioButton jRadioButtonSQLEntraMFA;
    private javax.swing.JRadioButton jRadioButtonSQLIntegratedSecurity;
    private javax.swing.JRadioButton jRadioButtonSQLpw;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JSpinner jSpinnerConnectionPoolSize;
    private javax.swing.JTextArea jTextAreaDSN;
    private javax.swing.JTextField jTextFieldAutoServerPort;
    private javax.swing.JTextField jTextFieldLoginName;
    private javax.swing.JTextField jTextFieldName;
    private javax.swing.JTextField jTextFieldSchema;
    // End of variables declaration//GEN-END:variables
}
