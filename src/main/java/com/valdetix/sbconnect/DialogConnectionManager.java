/*
 * Shows the saved connections for one model version in a list and lets the user add, edit, copy or
 * delete them. The constructor builds the widgets first, then init loads the entries from
 * ConnectionParameters into the shared list model. Each button handler acts on the selected entry,
 * usually through a modal DialogConnection, then calls init again so the list reflects what was
 * stored. hasChanged records that at least one action was confirmed, for code that reads it after
 * the dialog closes.
 */
package com.valdetix.sbconnect;

import com.valdetix.model3.db.ModelVersion;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

import model3.SBdb;

public class DialogConnectionManager extends JDialog {

    /**
     * getString on this bundle throws MissingResourceException if a key is absent, so every key
     * used below must exist in locale/UiText.
     */
    private final ResourceBundle resources = ResourceBundle.getBundle("locale/UiText");
    private final ModelVersion modelVersion;
    /**
     * Set to true after a confirmed add, edit, copy or delete; nothing in this class resets it to
     * false.
     */
    boolean hasChanged = false;
    private List<ConnectionParameters> sbConns;
    /**
     * Backs jListConnections; init clears and refills it, so it always mirrors the latest sbConns.
     */
    private final DefaultListModel model = new DefaultListModel();

    private JButton jButtonAdd;
    private JButton jButtonClose;
    private JButton jButtonCopy;
    private JButton jButtonDelete;
    private JButton jButtonEdit;
    private JLabel jLabel1;
    private JList jListConnections;
    private JScrollPane jScrollPane1;

    public DialogConnectionManager(Window parent, boolean modal, ModelVersion modelVersion) {
        // The dialog is application-modal, so it blocks input to the application's other windows
        // while open.
        super(parent, Dialog.ModalityType.APPLICATION_MODAL);
        // A null version falls back to SBdb.MODEL_VERSION, so init never formats a null version
        // into the title.
        if (modelVersion == null) {
            modelVersion = SBdb.MODEL_VERSION;
        }
        this.modelVersion = modelVersion;
        // Must run before init, which uses jButtonClose and jListConnections and would fail on
        // null fields otherwise.
        initComponents();
        init();
    }

    private void init() {
        // The title text is a format pattern whose placeholder receives the model version string.
        setTitle(String.format(resources.getString("DialogConnectionManager.title"), modelVersion.toString()));
        // Pressing Enter activates Close.
        getRootPane().setDefaultButton(jButtonClose);
        // Reloads the list on every call, so entries written by a child dialog appear without
        // further bookkeeping.
        sbConns = ConnectionParameters.getConnections(modelVersion);
        Iterator<ConnectionParameters> it = sbConns.iterator();
        model.clear();
        while (it.hasNext()) {
            model.addElement(it.next());
        }
        jListConnections.repaint();
    }

    /**
     * JList and DefaultListModel are used as raw types here, which is why unchecked warnings are
     * suppressed.
     */
    @SuppressWarnings("unchecked")

    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        jListConnections = new JList();
        jLabel1 = new JLabel();
        jButtonAdd = new JButton();
        jButtonEdit = new JButton();
        jButtonDelete = new JButton();
        jButtonClose = new JButton();
        jButtonCopy = new JButton();

        // Closing the window disposes it, the same as the Close button.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setMinimumSize(new Dimension(300, 200));

        jListConnections.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        jListConnections.setModel(model);
        jListConnections.addMouseListener(new MouseAdapter() {
                                              @Override
                                              public void mouseClicked(MouseEvent evt) {
                                                  jListConnectionsMouseClicked(evt);
                                              }
                                          }
                                         );

        jScrollPane1.setViewportView(jListConnections);

        jLabel1.setText(resources.getString("DialogConnectionManager.savedConnections.label"));

        jButtonAdd.setText(resources.getString("button.add"));
        jButtonAdd.setToolTipText(resources.getString("DialogConnectionManager.jButtonAdd.tooltip"));
        jButtonAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAddActionPerformed(evt);
            }
        }
                                    );

        jButtonEdit.setText(resources.getString("button.edit"));
        jButtonEdit.setToolTipText(resources.getString("DialogConnectionManager.jButtonEdit.tooltip"));
        jButtonEdit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonEditActionPerformed(evt);
            }
        }
                                     );

        jButtonDelete.setText(resources.getString("button.delete"));
        jButtonDelete.setToolTipText(resources.getString("DialogConnectionManager.jButtonDelete.tooltip"));
        jButtonDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDeleteActionPerformed(evt);
            }
        }
                                       );

        jButtonClose.setText(resources.getString("button.close"));
        jButtonClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCloseActionPerformed(evt);
            }
        }
                                      );

        jButtonCopy.setText(resources.getString("button.copy"));
        jButtonCopy.setToolTipText(resources.getString("DialogConnectionManager.jButtonCopy.tooltip"));
        jButtonCopy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCopyActionPerformed(evt);
            }
        }
                                     );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                      .addContainerGap()
                      .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                          .addComponent(jScrollPane1)
                                          .addGap(11, 11, 11)
                                          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                                    .addComponent(jButtonAdd, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                    .addComponent(jButtonEdit, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                    .addComponent(jButtonDelete, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                    .addComponent(jButtonClose, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                    .addComponent(jButtonCopy, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                                .addComponent(jLabel1))
                      .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                      .addGap(11, 11, 11)
                      .addComponent(jLabel1)
                      .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                      .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                          .addComponent(jButtonAdd)
                                          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                          .addComponent(jButtonEdit)
                                          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                          .addComponent(jButtonDelete)
                                          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                          .addComponent(jButtonCopy)
                                          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                          .addComponent(jButtonClose))
                                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 210, Short.MAX_VALUE))
                      .addContainerGap())
        );

        pack();
    }

    private void jButtonCloseActionPerformed(ActionEvent evt) {
        dispose();
    }

    private void jButtonDeleteActionPerformed(ActionEvent evt) {
        // With nothing selected the click only beeps and leaves hasChanged untouched.
        if (jListConnections.getSelectedValuesList().size() < 1) {
            getToolkit().beep();
            return;
        }
        // getSelectedValue returns the first selected entry, so only one entry is acted on even
        // when several are selected.
        ConnectionParameters parms = (ConnectionParameters) jListConnections.getSelectedValue();
        if (parms != null) {
            int opt = JOptionPane.showConfirmDialog(this, resources.getString("DialogConnectionManager.jButtonDelete.confirmMessage"), resources.getString("DialogConnectionManager.jButtonDelete.confirmMessage.title"), JOptionPane.OK_CANCEL_OPTION);
            // Cancel or closing the prompt returns before hasChanged is set and before the list is
            // reloaded.
            if (opt != JOptionPane.OK_OPTION) {
                return;
            }
            parms.clear();
        }
        hasChanged = true;
        init();
    }

    private void jButtonEditActionPerformed(ActionEvent evt) {
        if (jListConnections.getSelectedIndex() < 0) {
            getToolkit().beep();
            return;
        }
        ConnectionParameters parms = (ConnectionParameters) jListConnections.getSelectedValue();
        if (parms != null) {
            // The child dialog is modal, so setVisible below blocks until it closes and isOK can
            // then be read.
            DialogConnection dialog = new DialogConnection(this, true, sbConns, parms, modelVersion);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            if (dialog.isOK()) {
                hasChanged = true;
            }
        }
        // The list is reloaded even when the edit was cancelled.
        init();
    }

    private void jButtonAddActionPerformed(ActionEvent evt) {
        // Passing null instead of a selected entry is what distinguishes adding from editing.
        DialogConnection dialog = new DialogConnection(this, true, sbConns, null, modelVersion);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        if (dialog.isOK()) {
            hasChanged = true;
        }
        init();
    }

    private void jButtonCopyActionPerformed(ActionEvent evt) {
        if (jListConnections.getSelectedIndex() < 0) {
            getToolkit().beep();
            return;
        }
        ConnectionParameters parmsOrig = (ConnectionParameters) jListConnections.getSelectedValue();
        // The dialog works on the object returned by copy(), not on the entry shown in the list.
        ConnectionParameters parms = parmsOrig.copy();
        DialogConnection dialog = new DialogConnection(this, true, sbConns, parms, modelVersion);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        if (dialog.isOK()) {
            hasChanged = true;
        }
        init();
    }

    private void jListConnectionsMouseClicked(MouseEvent evt) {
        if (evt.getClickCount() > 1) {
            // A double-click runs the Edit path; the handler ignores its event argument, so null
            // is acceptable here.
            jButtonEditActionPerformed(null);
        }
    }
}
