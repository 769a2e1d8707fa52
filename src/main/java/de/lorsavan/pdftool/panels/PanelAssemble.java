/*
 * Lets the user pick PDF files one at a time, turn an include or exclude page expression into page
 * ranges, queue those ranges as table rows, and merge them into a single new PDF. Choosing a file
 * reads its page count and enables the page controls. "Hinzufügen" parses the active field and
 * adds one row per range. "Kombinieren" rebuilds each file path and range from the rows and hands
 * them to a background SwingWorker. The worker copies the pages with iText's PdfCopy into a
 * temporary file, carries over bookmarks renumbered to their new positions, and moves the result
 * onto the chosen output file. Passwords are kept per absolute path in a map that the panel and
 * the worker share.
 */
package de.lorsavan.pdftool.panels;

import com.itextpdf.text.Document;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.SimpleBookmark;

import de.lorsavan.pdftool.filter.PDFFilter;
import de.lorsavan.pdftool.utils.CopyPastePopupMenu;
import de.lorsavan.pdftool.utils.MultirowTableCellRenderer;
import de.lorsavan.pdftool.utils.PDFHandler;
import de.lorsavan.pdftool.utils.ProgressDialog;
import de.lorsavan.pdftool.utils.ProtectedTableModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.TableCellRenderer;

public class PanelAssemble extends JPanel {

	private static final long serialVersionUID = 362767849846891602L;
	
	/**
	 * Holds one password per absolute path. Entries stay when another file is chosen, so earlier
	 * rows can still be opened. The map is passed to Task as the same object, not a copy.
	 */
	private HashMap<String, byte[]> map_password;
	
	/**
	 * The currently chosen file; the page parsers and the add action read it.
	 */
	private File file;
	/**
	 * Starting directory for both the open and the save dialogs; it stays null until a file is
	 * chosen.
	 */
	private File last_dir;
	
	/**
	 * Columns are file name, parent directory and page range ("5-7" or "3"); the execute action
	 * parses all three back out of these strings.
	 */
	private ProtectedTableModel model_list;
	private JTable table_list;
	
	private JTextField text_file;
	private JTextField text_include;
	private JTextField text_exclude;
	private JRadioButton radio_include;
	private JRadioButton radio_exclude;
	private JLabel label_pages;
	private JButton button_list;
	
	/**
	 * Drives a progress display with two levels: files, and pages within the current file.
	 */
	private ProgressDialog dialog_progress;
	
	/**
	 * Builds the form with absolute positions. The page controls and the add button stay disabled
	 * until a file with a readable page count is chosen.
	 */
	public PanelAssemble() {
		setLayout(null);
		map_password = new HashMap<String, byte[]>();
		dialog_progress = new ProgressDialog(this, 2);
		dialog_progress.setTitle("Kombiniere PDF-Dateien...");
		JLabel label_file = new JLabel("Datei:");
		text_file = new JTextField();
		text_file.setEditable(false);
		CopyPastePopupMenu.addCopyPaste(text_file);
		JButton button_file = new JButton("Durchsuchen");
		button_file.addActionListener(action_file);
		label_pages = new JLabel("Seiten:");
		radio_include = new JRadioButton("Seite(n) übernehmen:");
		radio_include.addActionListener(action_radio);
		radio_include.setSelected(true);
		radio_include.setEnabled(false);
		text_include = new JTextField();
		text_include.setEnabled(false);
		CopyPastePopupMenu.addCopyPaste(text_include);
		radio_exclude = new JRadioButton("Seite(n) auslassen:");
		radio_exclude.addActionListener(action_radio);
		radio_exclude.setEnabled(false);
		text_exclude = new JTextField();
		text_exclude.setEnabled(false);
		CopyPastePopupMenu.addCopyPaste(text_exclude);
		ButtonGroup group_radio = new ButtonGroup();
		group_radio.add(radio_include);
		group_radio.add(radio_exclude);
		JLabel label_list = new JLabel("Zu kombinierende PDF-Dateien");
		model_list = new ProtectedTableModel();
		model_list.addColumn("Dateiname");
		model_list.addColumn("Dateipfad");
		model_list.addColumn("Seiten");
		TableCellRenderer cellRenderer_list = new MultirowTableCellRenderer();
		table_list = new JTable(model_list);
		table_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table_list.setColumnSelectionAllowed(false);
		table_list.setRowSelectionAllowed(true);
		table_list.getTableHeader().setReorderingAllowed(false);
		table_list.setDefaultRenderer(Object.class, cellRenderer_list);
		// Widths of the path and pages columns are fixed, so only the name column absorbs
		// resizing.
		table_list.getTableHeader().getColumnModel().getColumn(0).setResizable(false);
		table_list.getTableHeader().getColumnModel().getColumn(1).setMinWidth(155);
		table_list.getTableHeader().getColumnModel().getColumn(1).setMaxWidth(155);
		table_list.getTableHeader().getColumnModel().getColumn(1).setResizable(false);
		table_list.getTableHeader().getColumnModel().getColumn(2).setMinWidth(50);
		table_list.getTableHeader().getColumnModel().getColumn(2).setMaxWidth(50);
		table_list.getTableHeader().getColumnModel().getColumn(2).setResizable(false);
		JScrollPane scrollpane_list = new JScrollPane(table_list);
		scrollpane_list.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		button_list = new JButton("Hinzufügen");
		button_list.addActionListener(action_list);
		button_list.setEnabled(false);
		JButton button_up = new JButton("Nach oben");
		button_up.addActionListener(action_up);
		JButton button_down = new JButton("Nach unten");
		button_down.addActionListener(action_down);
		JButton button_remove = new JButton("Entfernen");
		button_remove.addActionListener(action_remove);
		JButton button_removeAll = new JButton("Alle entfernen");
		button_removeAll.addActionListener(action_removeAll);
		JButton button_execute = new JButton("Kombinieren");
		button_execute.addActionListener(action_execute);
		
		label_file.setBounds(10, 10, 50, 25);
		text_file.setBounds(70, 10, 385, 25);
		button_file.setBounds(465, 10, 120, 25);
		label_pages.setBounds(10, 35, 100, 25);
		radio_include.setBounds(10, 57, 150, 25);
		text_include.setBounds(160, 57, 140, 25);
		radio_exclude.setBounds(305, 57, 140, 25);
		text_exclude.setBounds(445, 57, 140, 25);
		label_list.setBounds(10, 80, 200, 25);
		scrollpane_list.setBounds(10, 105, 445, 240);
		button_list.setBounds(465, 105, 120, 25);
		button_up.setBounds(465, 135, 120, 25);
		button_down.setBounds(465, 165, 120, 25);
		button_remove.setBounds(465, 195, 120, 25);
		button_removeAll.setBounds(465, 225, 120, 25);
		button_execute.setBounds(465, 320, 120, 25);
		
		add(label_file);
		add(text_file);
		add(button_file);
		add(label_pages);
		add(radio_include);
		add(text_include);
		add(radio_exclude);
		add(text_exclude);
		add(label_list);
		add(scrollpane_list);
		add(button_list);
		add(button_up);
		add(button_down);
		add(button_remove);
		add(button_removeAll);
		add(button_execute);
	}
	
	/**
	 * Opens a PDF chooser, asks PDFHandler for a password and enables the page controls only when
	 * the page count can be read. The file and directory are remembered even when the password
	 * step yields an empty array; in that case only the controls are disabled and nothing is
	 * stored.
	 */
	private ActionListener action_file = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent event) {
			JFileChooser filechooser = new JFileChooser();
			filechooser.setFileFilter(new PDFFilter());
			filechooser.setCurrentDirectory(last_dir);
			filechooser.setApproveButtonText("Auswählen");
			filechooser.setApproveButtonToolTipText("Datei zum kombinieren auswählen");
			int returnVal = filechooser.showOpenDialog(PanelAssemble.this);
			if(returnVal == JFileChooser.APPROVE_OPTION) {
				file = filechooser.getSelectedFile();
				last_dir = file.getParentFile();
				byte[] password = PDFHandler.getPassword(PanelAssemble.this, file);
				// A null password (stored as null) and a non-empty one are both accepted, while an
				// empty array is treated as not opened.
				if(password == null || password.length > 0) {
					map_password.put(file.getAbsolutePath(), password);
					text_file.setText(file.getAbsolutePath());
					text_file.setToolTipText(file.getAbsolutePath());
					int pages = PDFHandler.getPageCount(file, password);
					if(pages != -1) {
						label_pages.setText("Seiten: " + pages);
						radio_include.setEnabled(true);
						radio_exclude.setEnabled(true);
						// Each field follows its radio's current state, and both are cleared so
						// ranges from the previous file are not reused.
						text_include.setEnabled(radio_include.isSelected());
						text_include.setText("");
						text_exclude.setEnabled(radio_exclude.isSelected());
						text_exclude.setText("");
						button_list.setEnabled(true);
					} else {
						label_pages.setText("Seiten:");
						radio_include.setEnabled(false);
						radio_exclude.setEnabled(false);
						text_include.setEnabled(false);
						text_exclude.setEnabled(false);
						button_list.setEnabled(false);
					}
				} else {
					label_pages.setText("Seiten:");
					radio_include.setEnabled(false);
					radio_exclude.setEnabled(false);
					text_include.setEnabled(false);
					text_exclude.setEnabled(false);
					button_list.setEnabled(false);
				}
			}
		}
	};
	
	/**
	 * Only the field belonging to the selected radio is editable.
	 */
	private ActionListener action_radio = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent event) {
			text_include.setEnabled(radio_include.isSelected());
			text_exclude.setEnabled(radio_exclude.isSelected());
		}
	};
	
	/**
	 * Turns the include field into inclusive {first, last} pairs in the order typed, or null after
	 * showing an error. For example "2,5-7" on a 10-page file gives {2,2},{5,7}. Duplicates and
	 * overlaps are kept, so "1,1" adds page 1 twice. Malformed numbers throw NumberFormatException
	 * or ArrayIndexOutOfBoundsException to the caller instead of being handled here.
	 */
	private ArrayList<int[]> getIncludeList() {
		// Re-reads the page count with the stored password so the bounds checks match the file as
		// it is now.
		int pagecount = PDFHandler.getPageCount(file, map_password.get(file.getAbsolutePath()));
		if(pagecount == -1) {
			return null;
		}
		ArrayList<int[]> list = new ArrayList<int[]>();
		int min;
		int max;
		int page;
		// Empty tokens, such as those from "1,,3" or a trailing comma, are skipped below.
		String[] temp_all = text_include.getText().split(",");
		for(int i = 0; i < temp_all.length; i++) {
			if(!temp_all[i].isEmpty()) {
				String[] temp_split = temp_all[i].split("-");
				if(temp_split.length > 1) {
					min = Integer.parseInt(temp_split[0]);
					// Only the first and last parts count, so "3-4-5" means 3 to 5. "5-" splits to
					// a single part and is treated as page 5.
					max = Integer.parseInt(temp_split[temp_split.length - 1]);
					if(min < 1) {
						JOptionPane.showMessageDialog(this, "Seite 0 ist nicht vorhanden", "Fehler", JOptionPane.ERROR_MESSAGE);
						return null;
					}
					if(min > max) {
						JOptionPane.showMessageDialog(this, min + " ist größer als " + max, "Fehler", JOptionPane.ERROR_MESSAGE);
						return null;
					}
					if(max > pagecount) {
						JOptionPane.showMessageDialog(this, "Seite " + max + " existiert nicht in der PDF-Datei", "Fehler", JOptionPane.ERROR_MESSAGE);
						return null;
					}
					list.add(new int[] {min, max});
				} else {
					page = Integer.parseInt(temp_split[0]);
					if(page < 1) {
						JOptionPane.showMessageDialog(this, "Seite 0 ist nicht vorhanden", "Fehler", JOptionPane.ERROR_MESSAGE);
						return null;
					}
					if(page > pagecount) {
						JOptionPane.showMessageDialog(this, "Seite " + page + " existiert nicht in der PDF-Datei", "Fehler", JOptionPane.ERROR_MESSAGE);
						return null;
					}
					list.add(new int[] {page, page});
				}
			}
		}
		return list;
	}
	
	/**
	 * Starts from every page of the file, removes the excluded ones, and returns the remaining
	 * pages as ascending runs. It returns null after an out-of-range error or when nothing is
	 * left.
	 */
	private ArrayList<int[]> getExcludeList() {
		int pagecount = PDFHandler.getPageCount(file, map_password.get(file.getAbsolutePath()));
		if(pagecount == -1) {
			return null;
		}
		ArrayList<int[]> list = new ArrayList<int[]>();
		// Page numbers in ascending order; the run-building loop below relies on this order.
		ArrayList<Integer> temp = new ArrayList<Integer>();
		for(int i = 1; i <= pagecount; i++) {
			temp.add(i);
		}
		int min;
		int max;
		int page;
		String[] temp_all = text_exclude.getText().split(",");
		for(int i = 0; i < temp_all.length; i++) {
			if(!temp_all[i].isEmpty()) {
				String[] temp_split = temp_all[i].split("-");
				if(temp_split.length > 1) {
					min = Integer.parseInt(temp_split[0]);
					max = Integer.parseInt(temp_split[temp_split.length - 1]);
					if(min < 1) {
						JOptionPane.showMessageDialog(this, "Seite 0 ist nicht vorhanden", "Fehler", JOptionPane.ERROR_MESSAGE);
						return null;
					}
					if(min > max) {
						JOptionPane.showMessageDialog(this, min + " ist größer als " + max, "Fehler", JOptionPane.ERROR_MESSAGE);
						return null;
					}
					if(max > pagecount) {
						JOptionPane.showMessageDialog(this, "Seite " + max + " existiert nicht in der PDF-Datei", "Fehler", JOptionPane.ERROR_MESSAGE);
						return null;
					}
					// Pages already removed are skipped, so repeated or overlapping exclusions are
					// harmless.
					for(int j = min; j <= max; j++) {
						if(temp.contains(j)) {
							// indexOf is required: remove(int) would treat j as a position rather
							// than a page number.
							temp.remove(temp.indexOf(j));
						}
					}
				} else {
					// A single page 0 passes this check; it is simply not found in the list.
					page = Integer.parseInt(temp_split[0]);
					if(page > pagecount) {
						JOptionPane.showMessageDialog(this, "Seite " + page + " existiert nicht in der PDF-Datei", "Fehler", JOptionPane.ERROR_MESSAGE);
						return null;
					}
					if(temp.contains(page)) {
						temp.remove(temp.indexOf(page));
					}
				}
			}
		}
		// every page was excluded, nothing is left to add
		if(temp.isEmpty()) {
			return null;
		}
		// Starts a new run whenever the gap to the previous page is more than 1. With 10 pages and
		// "3-4,8" excluded, the remaining pages 1,2,5,6,7,9,10 become {1,2},{5,7},{9,10}; the last
		// run is added after the loop.
		int start = temp.get(0);
		int last = temp.get(0);
		for(int i = 0; i < temp.size(); i++) {
			if(temp.get(i) - last > 1) {
				list.add(new int[] { start, last });
				start = temp.get(i);
			}
			last = temp.get(i);
		}
		list.add(new int[] { start, last });
		return list;
	}
	
	/**
	 * Validates the active field, then appends one row per range for the current file.
	 */
	private ActionListener action_list = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent event) {
			ArrayList<int[]> list;
			if(radio_include.isSelected()) {
				if(text_include.getText().isEmpty()) {
					JOptionPane.showMessageDialog(PanelAssemble.this, "Keine Seiten angegeben", "Fehler", JOptionPane.ERROR_MESSAGE);
					return;
				}
				// Anything other than digits, commas and dashes is rejected, including spaces such
				// as in "1, 2". The first offending run is selected in the field to show where the
				// problem is.
				Pattern pattern = Pattern.compile("[^0-9,-]+");
				Matcher match = pattern.matcher(text_include.getText());
				if(match.find()) {
					text_include.requestFocus();
					text_include.select(match.start(), match.end());
					JOptionPane.showMessageDialog(PanelAssemble.this, "Ungültige Eingabe", "Fehler", JOptionPane.ERROR_MESSAGE);
					return;
				}
				try {
					list = getIncludeList();
				} catch(NumberFormatException | ArrayIndexOutOfBoundsException e) {
					// a dash without a page before it, or a number beyond int
					JOptionPane.showMessageDialog(PanelAssemble.this, "Ungültige Eingabe", "Fehler", JOptionPane.ERROR_MESSAGE);
					return;
				}
				// A null result means an error dialog has already been shown, or nothing remained
				// after exclusion.
				if(list == null) return;
			} else {
				if(text_exclude.getText().isEmpty()) {
					JOptionPane.showMessageDialog(PanelAssemble.this, "Keine Seiten angegeben", "Fehler", JOptionPane.ERROR_MESSAGE);
					return;
				}
				Pattern pattern = Pattern.compile("[^0-9,-]+");
				Matcher match = pattern.matcher(text_exclude.getText());
				if(match.find()) {
					text_exclude.requestFocus();
					text_exclude.select(match.start(), match.end());
					JOptionPane.showMessageDialog(PanelAssemble.this, "Ungültige Eingabe", "Fehler", JOptionPane.ERROR_MESSAGE);
					return;
				}
				try {
					list = getExcludeList();
				} catch(NumberFormatException | ArrayIndexOutOfBoundsException e) {
					// a dash without a page before it, or a number beyond int
					JOptionPane.showMessageDialog(PanelAssemble.this, "Ungültige Eingabe", "Fehler", JOptionPane.ERROR_MESSAGE);
					return;
				}
				if(list == null) return;
			}
			// A range whose first and last pages are equal is written as one number, so the
			// execute step can tell the two forms apart by the dash.
			for(int i = 0; i < list.size(); i++) {
				if(list.get(i)[0] != list.get(i)[1]) {
					model_list.addRow(new Object[] { file.getName(), file.getParent(), list.get(i)[0] + "-" + list.get(i)[1] });
				} else {
					model_list.addRow(new Object[] { file.getName(), file.getParent(), list.get(i)[0] + "" });
				}
			}
		}
	};
	
	/**
	 * Swaps the selected row with the one above and keeps it selected; on the top row it does
	 * nothing.
	 */
	private ActionListener action_up = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent event) {
			int row = table_list.getSelectedRow();
			if(row == -1) {
				JOptionPane.showMessageDialog(PanelAssemble.this, "Kein Eintrag ausgewählt.", "Kein Eintrag", JOptionPane.ERROR_MESSAGE);
				return;
			}
			if(row > 0) {
				model_list.moveRow(row, row, row -1);
				table_list.getSelectionModel().setSelectionInterval(row - 1, row - 1);
			}
		}
	};
	
	private ActionListener action_down = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent event) {
			int row = table_list.getSelectedRow();
			if(row == -1) {
				JOptionPane.showMessageDialog(PanelAssemble.this, "Kein Eintrag ausgewählt.", "Kein Eintrag", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// The last row cannot move down, so the button does nothing there.
			if(row < model_list.getRowCount() - 1) {
				model_list.moveRow(row, row, row + 1);
				table_list.getSelectionModel().setSelectionInterval(row + 1, row + 1);
			}
		}
	};
	
	/**
	 * After removal the selection moves to the row that slid into the same index, or to the new
	 * last row when the last one was removed.
	 */
	private ActionListener action_remove = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent event) {
			int row = table_list.getSelectedRow();
			if(row == -1) {
				JOptionPane.showMessageDialog(PanelAssemble.this, "Kein Eintrag ausgewählt.", "Kein Eintrag", JOptionPane.ERROR_MESSAGE);
				return;
			}
			model_list.removeRow(row);
			if(table_list.getRowCount() > row) {
				table_list.setRowSelectionInterval(row, row);
			} else if(table_list.getRowCount() > 0) {
				table_list.setRowSelectionInterval(row - 1, row - 1);
			}
		}
	};
	
	/**
	 * Removes rows from the front until the table is empty.
	 */
	private ActionListener action_removeAll = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent event) {
			while(table_list.getRowCount() > 0) {
				model_list.removeRow(0);
			}
		}
	};
	
	/**
	 * Collects each row's file and page range, checks that every file still exists and can be
	 * read, then asks for the output file and starts the merge.
	 */
	private ActionListener action_execute = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent event) {
			int rows = table_list.getRowCount();
			if(rows == 0) {
				JOptionPane.showMessageDialog(PanelAssemble.this, "Keine PDF-Dateien zum kombinieren hinzugefügt.", "Fehler", JOptionPane.ERROR_MESSAGE);
				return;
			}
			File[] list_files = new File[rows];
			int[] list_startpages = new int[rows];
			int[] list_endpages = new int[rows];
			int pagecount;
			for(int i = 0; i < rows; i++) {
				// Rebuilds the path from the parent and name columns. The password is then looked
				// up under this path's absolute form, which must equal the key stored when the
				// file was chosen.
				File temp = new File(table_list.getValueAt(i, 1).toString() + File.separator + table_list.getValueAt(i, 0).toString());
				if(!temp.exists()) {
					JOptionPane.showMessageDialog(PanelAssemble.this, "Die Datei " + temp.getAbsolutePath() + " existiert nicht", "Fehler", JOptionPane.ERROR_MESSAGE);
					return;
				}
				pagecount = PDFHandler.getPageCount(temp, map_password.get(temp.getAbsolutePath()));
				// Stops without opening the save dialog if any queued file can no longer be read.
				if(pagecount == -1) {
					return;
				}
				list_files[i] = temp;
				// "5-7" gives start 5 and end 7, while "3" gives 3 for both.
				String[] split = table_list.getValueAt(i, 2).toString().split("-");
				if(split.length > 1) {
					list_startpages[i] = Integer.parseInt(split[0]);
					list_endpages[i] = Integer.parseInt(split[1]);
				} else {
					list_startpages[i] = Integer.parseInt(split[0]);
					list_endpages[i] = Integer.parseInt(split[0]);
				}
			}
			JFileChooser filechooser = new JFileChooser();
			filechooser.setCurrentDirectory(last_dir);
			int returnVal = filechooser.showSaveDialog(PanelAssemble.this);
			if(returnVal == JFileChooser.APPROVE_OPTION) {
				File output = filechooser.getSelectedFile();
				// The extension check ignores case: "out" becomes "out.pdf", and "A.PDF" is kept
				// as is.
				if(!output.getName().toLowerCase().endsWith(".pdf")) {
					output = new File(output.getAbsolutePath() + ".pdf");
				}
				if(output.exists()) {
					int result = JOptionPane.showConfirmDialog(PanelAssemble.this, "Soll Datei " + output.getName() + " überschrieben werden?", "Datei existiert bereits", JOptionPane.YES_NO_CANCEL_OPTION);
					// Only an explicit Yes continues; No, Cancel or closing the dialog aborts.
					switch(result) {
						case JOptionPane.YES_OPTION:
							break;
						default:
							return;
					}
				}
				// Resets both progress levels before the worker starts sending its own settings.
				dialog_progress.config("", "Initialisierung", 0);
				dialog_progress.config(2, "", "Initialisierung", 0);
				new Task(output, list_files, map_password, list_startpages, list_endpages).execute();
				dialog_progress.start();
			}
		}
	};
	
	/**
	 * Runs the merge off the event thread. It returns any exception as its result instead of
	 * throwing it, so done() can report it.
	 */
	private class Task extends SwingWorker<Exception, Void> {
		
		private final File output;
		private final File[] files;
		private final HashMap<String, byte[]> passwordmap;
		private final int[] startpages;
		private final int[] endpages;
		
		private Task(File p_output, File[] p_files, HashMap<String, byte[]> p_passwordmap, int[] p_startpages, int[] p_endpages) {
			output = p_output;
			files = p_files;
			passwordmap = p_passwordmap;
			startpages = p_startpages;
			endpages = p_endpages;
		}
		
		/**
		 * Imports each range page by page into a temporary PDF and collects the trimmed, shifted
		 * bookmarks. The output file is replaced only when all steps succeed.
		 */
		@Override
		public Exception doInBackground() {
			Exception exception = null;
			PdfReader reader = null;
			Document document = null;
			PdfCopy writer = null;
			File tempFile = null;
			try {
				// Writing to a temp file leaves an existing output untouched if the merge fails
				// partway.
				tempFile = File.createTempFile("PDFTool", ".pdf");
				document = new Document();
				writer = new PdfCopy(document, new FileOutputStream(tempFile));
				writer.setFullCompression();
				document.open();
				int offset = 0;
				PdfImportedPage page;
				ArrayList<HashMap<String, Object>> bookmarks = new ArrayList<HashMap<String, Object>>();
				List<HashMap<String, Object>> temp;
				int[] range;
				// Progress updates are posted to the event thread because this method runs on a
				// worker thread; the values are copied into final locals for the closures.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						dialog_progress.config("Dateien:", "PDF-Datei:", files.length);
						dialog_progress.config(2, "Seiten:", "Seite:", 0);
					}
				});
				for(int i = 0; i < files.length; i++) {
					final String filename = files[i].getName();
					final int pageCount = endpages[i] - startpages[i] + 1;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							dialog_progress.step_start(filename);
							dialog_progress.config(2, null, null, pageCount);
						}
					});
					// A null map entry means the file was opened without a password.
					if(passwordmap.get(files[i].getAbsolutePath()) == null) {
						reader = new PdfReader(files[i].getAbsolutePath());
					} else {
						reader = new PdfReader(files[i].getAbsolutePath(), passwordmap.get(files[i].getAbsolutePath()));
					}
					// Drops bookmarks pointing outside the chosen range, then shifts the rest so
					// the range's first page lands right after the pages already written.
					temp = SimpleBookmark.getBookmark(reader);
					if(temp != null) {
						if(startpages[i] > 1) {
							range = new int[] { 1, startpages[i] -1 };
							SimpleBookmark.eliminatePages(temp, range);
						}
						if(endpages[i] < reader.getNumberOfPages()) {
							range = new int[] { endpages[i] +1, reader.getNumberOfPages() };
							SimpleBookmark.eliminatePages(temp, range);
						}
						// For example, with 3 pages already written and a range of 5-7, the shift
						// is 1-5+3 = -1, so pages 5 to 7 become 4 to 6.
						SimpleBookmark.shiftPageNumbers(temp, 1 - startpages[i] + offset, null);
						bookmarks.addAll(temp);
					}
					for(int j = startpages[i]; j <= endpages[i]; j++) {
						final String pageNumber = String.valueOf(j);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								dialog_progress.step_start(2, pageNumber);
							}
						});
						page = writer.getImportedPage(reader, j);
						writer.addPage(page);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								dialog_progress.step_end(2);
							}
						});
					}
					// Counts pages written so far, which the bookmark shift of the next file uses.
					offset += endpages[i] - startpages[i] + 1;
					// Releases the reader's data held by the writer before closing it, so each
					// source is finished before the next one is opened.
					writer.freeReader(reader);
					reader.close();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							dialog_progress.step_end();
						}
					});
				}
				// Sets all collected bookmarks once, after every file has been added, in row
				// order.
				writer.setOutlines(bookmarks);
			} catch (Exception e) {
				exception = e;
			} finally {
				if(writer != null) {
					writer.close();
				}
				if(document != null) {
					document.close();
				}
				if(reader != null) {
					reader.close();
				}
			}
			// On success the temp file replaces the output; a failed move becomes the returned
			// exception. On failure the temp file is deleted and any delete error is ignored.
			if(tempFile != null) {
				if(tempFile.exists()) {
					if(exception == null) {
						try {
							if(output.exists()) {
								output.delete();
							}
							Files.move(tempFile.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
						} catch (Exception e) {
							exception = e;
						}
					} else {
						try {
							tempFile.delete();
						} catch (Exception e) {}
					}
				}
			}
			return exception;
		}
		
		/**
		 * Runs on the event thread: it closes the progress display and reports success or the
		 * error.
		 */
		@Override
		public void done() {
			dialog_progress.end();
			Exception exception;
			try {
				// get() itself can throw, for example if the task was interrupted or cancelled, so
				// that exception is reported instead.
				exception = get();
			} catch (Exception e) {
				exception = e;
			}
			if(exception == null) {
				JOptionPane.showMessageDialog(PanelAssemble.this, "Aufgabe abgeschlossen", "Fertig", JOptionPane.INFORMATION_MESSAGE);
			} else if(exception.getMessage() != null) {
				JOptionPane.showMessageDialog(PanelAssemble.this, exception.getLocalizedMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(PanelAssemble.this, exception.toString(), "Fehler", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
}
