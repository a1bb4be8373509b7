package util.table;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Sizes a table's columns to their contents.
 */
public class ColumnsAutoSizer {

    private ColumnsAutoSizer() {
    }

    /**
     * Makes each column as wide as its widest title or cell, as the renderers draw them.
     *
     * @param table the table
     */
    public static void sizeColumnsToFit(JTable table) {
        for (int col = 0; col < table.getColumnCount(); col++) {
            TableColumn column = table.getColumnModel().getColumn(col);
            TableCellRenderer headerRenderer = column.getHeaderRenderer() != null
                    ? column.getHeaderRenderer() : table.getTableHeader().getDefaultRenderer();
            // Row -1 marks the header cell for the renderer. A column's own header renderer takes
            // precedence over the table's default one.
            int width = headerRenderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, col)
                    .getPreferredSize().width;
            for (int row = 0; row < table.getRowCount(); row++) {
                // prepareRenderer measures each cell as it is drawn. Every row is rendered, so the
                // time this takes grows with the row count.
                width = Math.max(width, table.prepareRenderer(table.getCellRenderer(row, col), row, col).getPreferredSize().width);
            }
            // The intercell spacing is added so the grid gap does not clip the widest content.
            column.setPreferredWidth(width + table.getIntercellSpacing().width);
        }
    }
}
