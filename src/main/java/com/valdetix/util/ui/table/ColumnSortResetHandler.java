package com.valdetix.util.ui.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.RowSorter;

/**
 * A mouse listener that resets the sort order of a table when Ctrl-Click is
 * performed on a header.
 */
public class ColumnSortResetHandler extends MouseAdapter {
	private final JTable table;

	public ColumnSortResetHandler ( JTable table ) {
		this.table = table;
	}

    /**
     * Listens on the header, not the table, so only header clicks reset sorting.
     */
    public void attach() {
        table.getTableHeader().addMouseListener( this );
    }

	@Override
	public void mouseClicked( MouseEvent e ) {
		if ( e.isControlDown() ) {
			RowSorter sorter = table.getRowSorter();
			if (sorter != null) {
                // Null sort keys clear all sorting, so rows return to model order; tables without
                // a sorter are skipped above.
                sorter.setSortKeys( null );
            }
		}
	}
}
