package com.valdetix.util.ui.table;

import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

/**
 * Helpers for the look of tables.
 */
public class TableUtils {

    private TableUtils() {
    }

    /**
     * Draws the table's column titles in bold.
     *
     * @param table the table
     */
    public static void setTableHeaderBold(JTable table) {
        JTableHeader header = table.getTableHeader();
        // deriveFont keeps the header's font family and size and changes only the style.
        header.setFont(header.getFont().deriveFont(Font.BOLD));
    }
}
