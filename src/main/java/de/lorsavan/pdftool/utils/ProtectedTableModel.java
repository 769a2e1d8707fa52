package de.lorsavan.pdftool.utils;

import javax.swing.table.DefaultTableModel;

/**
 * Tabellenmodell der Dateilisten: der Benutzer kann die Zellen nicht bearbeiten.
 */
public class ProtectedTableModel extends DefaultTableModel {
	
	private static final long serialVersionUID = 5214807231405768013L;
	
	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}
}
