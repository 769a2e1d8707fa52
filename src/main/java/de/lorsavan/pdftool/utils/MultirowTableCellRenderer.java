/*
 * Renders cells with one shared word-wrapping text area. On each render it measures every cell in
 * the row and sets the row height to the tallest.
 */
package de.lorsavan.pdftool.utils;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

/**
 * Bricht lange Dateinamen und -pfade in ihrer Zelle um; die Zeile wächst mit.
 */
public class MultirowTableCellRenderer extends JTextArea implements TableCellRenderer {
	
	private static final long serialVersionUID = -3412896021577401346L;
	
	public MultirowTableCellRenderer() {
		setLineWrap(true);
		setWrapStyleWord(true);
		setOpaque(true);
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// Set the font before measuring, because the wrapped height depends on it.
		setFont(table.getFont());
		// die höchste Zelle der Zeile bestimmt die Zeilenhöhe
		int height = 0;
		for(int i = 0; i < table.getColumnCount(); i++) {
			Object cell = table.getValueAt(row, i);
			setText(cell == null ? "" : cell.toString());
			// With the column's width and a huge height, getPreferredSize gives the height the
			// wrapped text needs.
			setSize(table.getColumnModel().getColumn(i).getWidth(), Short.MAX_VALUE);
			height = Math.max(height, getPreferredSize().height);
		}
		// The height is set only when it differs, which avoids a relayout on every paint; it stays
		// 0 only if there are no columns.
		if(height > 0 && table.getRowHeight(row) != height) {
			table.setRowHeight(row, height);
		}
		// The loop left the last column's text in the area, so this cell's text is restored.
		setText(value == null ? "" : value.toString());
		setSize(table.getColumnModel().getColumn(column).getWidth(), height);
		setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		return this;
	}
}
