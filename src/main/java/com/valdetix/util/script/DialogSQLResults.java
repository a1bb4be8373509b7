/*
 * A non-modal dialog that shows a QueryResult in a sortable table, with the query text above it,
 * and can save the rows to a tab or comma separated file. The constructor runs init, which gets an
 * Initialiser from the result. The Initialiser copies the rows into an array: on a new thread when
 * the result is over the large table threshold and the user agrees to show it, otherwise at once.
 * Its callback runs initComponents and then postInit on the event dispatch thread, so the widgets
 * exist only after the copy. Closing the window stops an unfinished copy and clears the
 * initialiser, so the callback then builds nothing.
 */
package com.valdetix.util.script;

import com.valdetix.util.io.FileChooserUtils;
import com.valdetix.util.ui.table.ColumnSortResetHandler;
import com.valdetix.util.ui.table.TableUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import model3.Lastval;
import model3.SBdb;

import util.table.ColumnsAutoSizer;

/**
 * Displays the results of an SQL query in a table.
 */

public class DialogSQLResults extends JDialog {
    
    /**
     * Passed to the file chooser, and used to store the last saved file name, which is then
     * committed.
     */
    private final SBdb db;
    /**
     * Wraps the query result; the table and the save action both read its data array, so that
     * array must be filled before initComponents hands the model to the table.
     */
    private final TableModelSQLResults model;
    
    /**
     * Table model that reads straight from the result. The row count comes from the row list, but
     * cell values come from the array the Initialiser fills, so cells can only be read after that
     * copy. It gives no column names of its own; postInit sets the header text on the table
     * columns instead.
     */
    private static class TableModelSQLResults extends AbstractTableModel {
        
        final QueryResult data;
        
        public TableModelSQLResults(QueryResult data) {
            this.data = data;
        }
        
        @Override public int getRowCount() {
            return data.nRows();
        }
        
        @Override public int getColumnCount() {
            return data.nColumns();
        }
        
        @Override public Object getValueAt(int rowIndex,  int columnIndex) {
            return data.getData(rowIndex, columnIndex);
        }
        
    }
    
    /**
     * Set when the query produced a large number of rows and the user chose not to display them.
     */
   private boolean displayCancelled = false;
   /**
    * Null until init runs and again once the window closes; it is also the flag formWindowClosing
    * checks before stopping a copy, and the callback checks before building the components.
    */
   private QueryResult.Initialiser resultInitialiser = null;
    
    public DialogSQLResults (Frame parent, SBdb db, QueryResult queryResult) {
        // The dialog is non-modal.
        super(parent, false);
        this.db = db;
        model = new TableModelSQLResults(queryResult);
        // init may return with displayCancelled set and no components built, when the user
        // declines a large result.
        init();
    }
    
    private void init() {
        setTitle("Building query results...");
        setMinimumSize(new Dimension(400, 250));
        addWindowListener(new java.awt.event.WindowAdapter() {
                @Override public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });
        
        // The initialiser is kept so that closing the window can stop a background copy; its
        // callback builds the components and runs postInit on the event dispatch thread once the
        // copy finishes, unless the window has been closed by then.
        resultInitialiser = model.data.getInitialiser(() -> { if (resultInitialiser != null) { initComponents();postInit(); } });
        // Only results of more than the threshold ask first: 20000 rows are copied at once on this
        // thread, while 20001 rows bring up the question.
        if (model.data.isOverLargeTableThreshold()) {
            // Closing the question box returns CLOSED_OPTION rather than NO_OPTION, so it goes on
            // to the copy as if the user had agreed.
            int opt = JOptionPane.showConfirmDialog(getParent(), 
                    "The query produced " + model.data.nRows() +" rows. Do you still want to display them?",
                    "SQL Query", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            
            // Return immediately if user has selected no
            if (opt == JOptionPane.NO_OPTION) {
                displayCancelled = true;
                return;
            }
            
            // The copy runs on its own thread, and the Initialiser still passes the callback to
            // the event dispatch thread through invokeLater.
            new Thread (resultInitialiser, "SQL-Results-Thread").start();
        }
        else {
            // Small results are copied on the calling thread, but the callback is still queued
            // with invokeLater. The components are therefore built later, when resultInitialiser
            // is already assigned.
            resultInitialiser.run();
        }
    }
    
    /**
     * Needs the widgets that initComponents creates, so it must run after it, which the callback
     * ensures.
     */
    private void postInit() {
        setTitle("StrataBugs Query Results");
        jTextAreaQuery.setText(model.data.query());
        
        // Change style of table header to bold
        TableUtils.setTableHeaderBold(jTableSQLResults);

        // Add row sorter
        jTableSQLResults.setRowSorter(new TableRowSorter<>(model));
        // Add column sort resetter
        new ColumnSortResetHandler(jTableSQLResults).attach();
        
        // Initialise column titles
        for (int i=0; i < model.getColumnCount(); ++i)
            jTableSQLResults.getColumnModel().getColumn(i).setHeaderValue(model.data.columnName(i));
        // Without the header values set just above, the table would show the model's default
        // letter names. This event tells the table and the sorter that the rows are now present.
        model.fireTableDataChanged();
        
        // Set column widths
        ColumnsAutoSizer.sizeColumnsToFit(jTableSQLResults);
        
        // Set default button
        getRootPane().setDefaultButton(jButtonClose);
        
        // Update number of rows
        jLabelNRows.setText("Number of rows: " + model.data.nRows());

    }
    
    /**
     * Creates and lays out every widget and hands the model to the table. It runs only from the
     * Initialiser's callback after the copy, since getValueAt reads the filled array.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        
        jButtonClose = new JButton();
        jScrollPane1 = new JScrollPane();
        jTableSQLResults = new JTable();
        jButtonSaveAs = new JButton();
        jLabelNRows = new JLabel();
        jScrollPaneQuery = new JScrollPane();
        jTextAreaQuery = new JTextArea();

        // From here the window's close button does nothing by itself; formWindowClosing disposes
        // the dialog.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setMinimumSize(new Dimension(400, 250));
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jButtonClose.setText("Close");
        jButtonClose.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent evt) {
                jButtonCloseActionPerformed(evt);
            }
        });

        // The table reads the model directly; sorting and the header texts are added in postInit.
        jTableSQLResults.setModel(model);
        jTableSQLResults.setGridColor(new Color(204, 204, 204));
        jScrollPane1.setViewportView(jTableSQLResults);

        jButtonSaveAs.setText("Save as...");
        jButtonSaveAs.setToolTipText("Save the current list as a text file");
        jButtonSaveAs.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent evt) {
                jButtonSaveAsActionPerformed(evt);
            }
        });

        // Placeholder text; postInit replaces it with the row count.
        jLabelNRows.setText("Number of rows selected: ");

        // The query is shown read-only, on a grey matching the table grid colour.
        jTextAreaQuery.setEditable(false);
        jTextAreaQuery.setBackground(new Color(204, 204, 204));
        jTextAreaQuery.setColumns(20);
        jTextAreaQuery.setFont(new Font("Monospaced", Font.PLAIN, 12));
        jTextAreaQuery.setRows(3);
        jScrollPaneQuery.setViewportView(jTextAreaQuery);

        // The query area sits on top at a fixed height and the table below takes the spare space.
        // The row count label and the two buttons share the bottom line.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelNRows, GroupLayout.PREFERRED_SIZE, 443, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonSaveAs)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonClose))
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 789, Short.MAX_VALUE)
                    .addComponent(jScrollPaneQuery))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(jScrollPaneQuery, GroupLayout.PREFERRED_SIZE, 66, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 488, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonClose)
                    .addComponent(jButtonSaveAs)
                    .addComponent(jLabelNRows))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Disposes without stopping the initialiser; this button only exists once the copy has already
     * finished.
     */
    private void jButtonCloseActionPerformed(ActionEvent evt) {
        dispose();
    }

    /**
     * Writes every row of the result to a chosen file, tab or comma separated by its extension. If
     * the user confirms, it remembers the path in the database.
     */
    private void jButtonSaveAsActionPerformed(ActionEvent evt) {
        String[] extensions =  {"txt", "csv"};
        String[] descriptions = {"TAB delimited text files", "Commas Separated Values text files"};
        
        File file = FileChooserUtils.chooseFileToWrite(db, this, "JLISTFILE",  extensions, descriptions, null);
        
        // Date written on the first line of the file.
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
        Date date = new Date();
        
        // A null file means no file was chosen, and nothing is written.
        if (file != null) {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try {
                char delim = '\t';
                String fileName = file.getPath();
                // The extension check ignores case but keeps the name as given: "out" becomes
                // "out.txt" with tabs, "list.TXT" stays with tabs, "data.CSV" stays and uses
                // commas.
                if (! fileName.toLowerCase().endsWith(".txt"))
                    if (fileName.toLowerCase().endsWith(".csv"))
                        delim = ',';
                    else fileName = fileName +".txt";
                
                // The file holds a dated title line and a blank line, then the header line, then
                // the rows, each row written after a line break.
                try (FileWriter out = new FileWriter(fileName)) {
                    out.write("StrataBugs output: " + df.format(date) + "\r\n\r\n");
                    
                    // Headers follow the column model, so they appear in the order shown after any
                    // column drag, each one followed by the delimiter.
                    Enumeration<TableColumn> en = jTableSQLResults.getColumnModel().getColumns();
                    while (en.hasMoreElements()) {
                        TableColumn column = en.nextElement();
                        out.write(quote(""+column.getHeaderValue(), delim) + delim);
                    }
                    out.write("\r\n");
                    
                    // Rows are written in model order, not in the current sort order of the table,
                    // with their columns in the order shown, as the header is.
                    for (String[] data : model.data.getRows()) {
                        out.write("\r\n");
                        for (int col=0; col < data.length; col++) {
                            // Maps the shown position to the array index so values line up with
                            // the header: if column 2 was dragged to the front, position 0 reads
                            // data[2].
                            String value = data[jTableSQLResults.convertColumnIndexToModel(col)];
                            // SQL NULLs, read by getString as null, become empty fields; the
                            // delimiter goes before every field except the first.
                            out.write((col > 0 ? (delim) : "") + (value != null ? quote(value, delim) : ""));
                        }
                    }
                    out.write("\r\n");
                }
                
                // Only pressing OK stores the file name; Cancel or closing the message leaves the
                // saved default as it was.
                if (JOptionPane.showConfirmDialog(this, 
                        "File '" + fileName + "' written","File Saved", JOptionPane.OK_CANCEL_OPTION) 
                        == JOptionPane.OK_OPTION) {
                    // Save filename as default for later
                    try {
                        // Stored under the same key given to the file chooser and committed at
                        // once; a database error is only printed.
                        Lastval.putString(db, "JLISTFILE", fileName);
                        db.commit();
                    }
                    catch (SQLException sql) {
                        sql.printStackTrace();
                    }
                }
            }
            catch (IOException ex) {
                // A write error is reported to the user; the finally block resets the cursor on
                // both paths.
                JOptionPane.showMessageDialog(this, "Error writing file: " + ex.getMessage());
                ex.printStackTrace();
            }
            finally {
                setCursor(Cursor.getDefaultCursor());
            }
        }
    }

    /**
     * Quotes a comma separated value that holds a comma, a quote or a line break.
     */
    private static String quote(String value, char delim) {
        // With a tab delimiter values pass unchanged. With commas, (?s) lets the dot match line
        // breaks, so a value spanning lines is still caught: a,b becomes "a,b" and say 6" becomes
        // "say 6""".
        if (delim == ',' && value.matches("(?s).*[,\"\r\n].*"))
            return "\"" + value.replace("\"", "\"\"") + "\"";
        return value;
    }

    /**
     * Runs when the window is closed by the user. Clearing resultInitialiser also tells a pending
     * callback that the window is gone, and a second call finds it null and only disposes.
     */
    private void formWindowClosing(WindowEvent evt) {
        if (resultInitialiser != null) {
            // Stopping makes a background copy end early; its callback then builds nothing.
            resultInitialiser.stop();
            resultInitialiser = null;
        }
        dispose();
    }

    // Variables declaration
    private JButton jButtonClose;
    /**
     * These and jButtonClose stay null until initComponents runs from the callback. They stay null
     * for good if the display was declined or the window closed first.
     */
    private JButton jButtonSaveAs;
    private JLabel jLabelNRows;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPaneQuery;
    private JTable jTableSQLResults;
    private JTextArea jTextAreaQuery;
    
    /**
     * True only when the user declined to show a large result, in which case init built no
     * components.
     */
    public boolean displayCancelled() {
        return displayCancelled;
    }
}
