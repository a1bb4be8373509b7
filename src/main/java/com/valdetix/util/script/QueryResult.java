/*
 * Holds the outcome of one SQL query: the query text, the column labels and every row read as
 * strings, all taken when it is built. Rows are first kept in linked lists. An Initialiser copies
 * them into a two-dimensional array that getData and getRows read, and it can be stopped part way.
 * Row and column counts are valid from construction; cell access is valid only after that copy.
 */
package com.valdetix.util.script;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

public class QueryResult {
    
    /**
     * Row count above which isOverLargeTableThreshold reports true.
     */
    private static final int LARGE_TABLE_THRESHOLD = 20000;
    
    final private String query;
    final private String[] columntitles;
    final private int nColumns;
    final private List<List<String>> rows;
    private String[][] data;

    /**
     * Reads the whole result set and closes it. A null set throws NullPointerException, and a
     * result with no columns throws IllegalStateException.
     */
    public QueryResult(String query, ResultSet rs) throws SQLException {
        this.query = query;
        
        this.nColumns = Objects.requireNonNull(rs).getMetaData().getColumnCount();
        if (nColumns == 0)
            throw new IllegalStateException("The query produced no results.");

        columntitles = new String[nColumns];
        for (int i=0; i < nColumns; ++i) {
            // JDBC column indices start with 1
            columntitles[i] = rs.getMetaData().getColumnLabel(i+1);
        }
        
        rows = new LinkedList<>();
        try (rs) {
            while (rs.next()) {
                List<String> row = new LinkedList<>();
                for (int i=1; i <= nColumns; ++i) {
                    row.add(rs.getString(i));
                }
                rows.add(row);
            }
        }
    }
    
    public Initialiser getInitialiser(Runnable listener) {
        return new Initialiser(listener);
    }
    
    public class Initialiser implements Runnable
    {
        // Starts true, so a stop() that comes before run() still ends the copy at once.
        private final AtomicBoolean  running = new AtomicBoolean(true);
        private final Runnable listener;
        
        private Initialiser(Runnable listener)
        {
            this.listener = listener;
        }

        @Override public void run() 
        {
            // A second run returns here without calling its listener.
            if (QueryResult.this.data != null)
                // No point initialising twice
                return;
            
            // Sized from all rows, so if stop() cuts the loop short, the later rows stay arrays of
            // nulls; the listener is queued either way.
            QueryResult.this.data = new String[rows.size()][nColumns];
            int row = 0;
            Iterator<List<String>> it = QueryResult.this.rows.iterator();
            while (it.hasNext() && running.get()) {
                List<String> values = it.next();
                for (int col=0; col < nColumns; ++col) {
                    QueryResult.this.data[row][col] = values.get(col);
                }
                ++ row;
            }
            running.set(false);
            // This has to be run on the Swing event dispatch thread
            SwingUtilities.invokeLater(listener);
        }
        
        public void stop() {
            running.set(false);
        }
    }
    
    public String columnName(int nCol) {
        return columntitles[nCol];
    }
    
    public int nColumns() {
        return nColumns;
    }
    
    public int nRows() {
        return rows.size();
    }
    
    public String getData(int row, int col) {
        // Valid only once an Initialiser has created the array.
        return data[row][col];
    }

    public List<String[]> getRows() {
        // Needs the array built; the result is a fixed-size list view over it, not a copy.
        return Arrays.asList(data);
    }
    
    public String query() {
        return query;
    }
    
    public boolean isOverLargeTableThreshold() {
        return rows.size() > LARGE_TABLE_THRESHOLD;
    }
}
