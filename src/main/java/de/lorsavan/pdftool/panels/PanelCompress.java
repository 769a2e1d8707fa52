/*
 * Lets the user collect PDF files in a table and writes a smaller copy of each next to its
 * original. The add, remove, cleanup and remove-all listeners edit the table model on the Swing
 * event thread. The add listener also records a password for each absolute path. The execute
 * listener asks for a file-name suffix and starts a Task worker, which rebuilds each PDF with full
 * compression through a temporary file and reports progress and a status marker for each row back
 * to the event thread. Status markers are " -" pending, " >" skipped, " +" done and " !" failed.
 */
package de.lorsavan.pdftool.panels;

import com.itextpdf.text.Document;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.SimpleBookmark;

import de.lorsavan.pdftool.filter.PDFFilter;
import de.lorsavan.pdftool.utils.MultirowTableCellRenderer;
import de.lorsavan.pdftool.utils.PDFHandler;
import de.lorsavan.pdftool.utils.ProgressDialog;
import de.lorsavan.pdftool.utils.ProtectedTableModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.TableCellRenderer;

public class PanelCompress extends JPanel {
	private static final long serialVersionUID = 414891213564129601L;

	/**
	 * Passwords keyed by absolute path. A null value makes the Task open the file without a
	 * password, and a non-empty array is passed to PdfReader.
	 */
	private HashMap<String,byte[]> map_password;
	/**
	 * Parent directory of the first file in the last accepted selection, used as the chooser's
	 * start directory. While null, JFileChooser uses its default directory.
	 */
	private File last_dir;
	
	private ProtectedTableModel model_list;
	private JTable table_list;
	private JButton button_execute;
	
	private ProgressDialog dialog_progress;
	
	/**
	 * Hier wird die Arbeit (das Lesen und das anschließende Schreiben der Datei) begangen.
	 */
	private class Task extends SwingWorker<Exception,Void> {
		
		private final JTable tableList;
		private final HashMap<String,byte[]> passwordmap;
		private final String suffix;
		/**
		 * Row count taken when the task is created, so rows added to the table afterwards are not
		 * processed.
		 */
		private final int rows;
		
		private Task(JTable p_tableList,HashMap<String,byte[]> p_passwordmap,String p_suffix) {
			this.tableList = p_tableList;
			this.passwordmap = p_passwordmap;
			this.suffix = p_suffix;
			this.rows = this.tableList.getRowCount();
		}
		
		/**
		 * Processes rows in order and returns the first error instead of throwing it, so done()
		 * can show it. A plain Exception without a message is the cancel signal. Returns null when
		 * every row was compressed or skipped.
		 */
		@Override
		public Exception doInBackground() throws Exception {
			Exception exception = null;

			// Meldungen bei existierenden Dateien zurücksetzen
			boolean onetime = true;
			// While onetime is true, every existing output file is asked about. overwrite holds
			// the last answer and is reused for all later collisions once an "alle" choice clears
			// onetime.
			boolean overwrite = false;
			
			// Für die Anzeige des Fortschritts
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					dialog_progress.config("","PDF-Datei:",rows);
				}
			});
			
			// Column 0 holds the file name and column 1 its directory, as filled by the add
			// listener.
			for (int i=0;i<rows && exception==null;i++) {
				// Quelldatei
				String path = table_list.getValueAt(i,1).toString()+File.separator;
				String file = table_list.getValueAt(i,0).toString();
				final File input = new File(path+file);
				
				if (!input.exists())
					return new FileNotFoundException("Die Datei "+input.getAbsolutePath()+" existiert nicht!");
				
				// Zieldatei
				int lastindex = file.lastIndexOf('.');
				// The suffix goes before the last dot, so report.pdf with suffix _c becomes
				// report_c.pdf. A name without a dot, such as notes, becomes notes_c. The output
				// stays in the input's directory.
				final File output = new File(
					path+((lastindex<0 ? file+suffix : file.substring(0,lastindex)+suffix+file.substring(lastindex)))
				);
				
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						dialog_progress.step_start(output.getName());
					}
				});
				
				if (output.exists()) {
					if (onetime) {
						final Object[] options = {"Ja","Ja, alle","Nein","Nein, alle","Abbrechen"};
						// The one-element array lets the anonymous Runnable hand the chosen index
						// back. invokeAndWait shows the dialog on the event thread and blocks this
						// worker until the answer is stored.
						final int[] selected = new int[1];
						
						// Frage im Event-Thread stellen
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								selected[0] = JOptionPane.showOptionDialog(
									PanelCompress.this,
									"Soll Datei "+output.getName()+" überschrieben werden?",
									"Datei existiert bereits",
									JOptionPane.DEFAULT_OPTION,
									JOptionPane.PLAIN_MESSAGE,
									null,
									options,
									options[0]
								);
							}
						});
						
						// Closing the dialog yields JOptionPane.CLOSED_OPTION (-1), which falls to
						// default and cancels like Abbrechen. Rows already handled keep their
						// status.
						switch (selected[0]) {
							case 0: // Ja
								overwrite = true;
								break;
							case 1: // Ja, alle
								onetime = false;
								overwrite = true;
								break;
							case 2: // Nein
								overwrite = false;
								break;
							case 3: // Nein, alle
								onetime = false;
								overwrite = false;
								break;
							default: // Abbrechen
								return new Exception();
						}
					}
						
					// A skipped row gets the " >" marker and still ends its progress step, so the
					// step count still reaches rows.
					if (!overwrite) {
						final int row = i;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								table_list.setValueAt(" >",row,2);
								dialog_progress.step_end();
							}
						});
						continue;
					}
				}
				
				PdfReader reader = null;						// PDFReader
				Document document = null;						// Temporäres Dokument
				PdfCopy writer = null;							// PDFWriter
				File tempFile = null;							// Temporäre Datei
				
				try {
					// The copy is built in a temporary file, so an existing target is replaced
					// only after the whole copy succeeded.
					tempFile = File.createTempFile("PDFTool",".pdf");
					
					// The lookup uses the absolute path, the same key the add listener stored.
					if (this.passwordmap.get(input.getAbsolutePath())==null)
						reader = new PdfReader(input.getAbsolutePath());
					else
						reader = new PdfReader(input.getAbsolutePath(),this.passwordmap.get(input.getAbsolutePath()));
					
					// Drops objects that nothing references before copying, which together with
					// full compression shrinks the result.
					reader.removeUnusedObjects();
					
					HashMap<String,String> info = reader.getInfo();
					
					document = new Document();
					writer = new PdfCopy(document,new FileOutputStream(tempFile));
					// Makes iText write compressed object streams and cross-reference streams.
					writer.setFullCompression();
					
					// Metadaten der Quelldatei übernehmen
					for (String key : info.keySet())
						document.addHeader(key,info.get(key));
					
					// The info entries above are added before open(), so they are written into the
					// new file's metadata.
					document.open();
					
					ArrayList<HashMap<String,Object>> bookmarks = new ArrayList<HashMap<String,Object>>();
					// SimpleBookmark returns null when the source has no outline. The list then
					// stays empty and the copy gets no bookmarks.
					List<HashMap<String, Object>> temp = SimpleBookmark.getBookmark(reader);
					
					if (temp!=null)
						bookmarks.addAll(temp);
					
					// PdfReader pages are 1-based, so j runs from 1 up to and including the page
					// count.
					for (int j=1;j<=reader.getNumberOfPages();j++) {
						PdfImportedPage page = writer.getImportedPage(reader,j);
						writer.addPage(page);
					}
					
					// The source outline is attached unchanged. Its page references still fit
					// because every page is copied in its original order.
					writer.setOutlines(bookmarks);
				} catch (Exception e) {
					exception = e;
				} finally {
					// Each close is guarded because an exception can occur before that object was
					// created.
					if (writer!=null)
						writer.close();
					
					if (document!=null)
						document.close();
					
					if (reader!=null)
						reader.close();
				}
				
				if (tempFile!=null && tempFile.exists()) {
					if (exception==null) {	// Datei fertig geschrieben
						try {
							// Deleting the target first and moving with REPLACE_EXISTING both let
							// the move succeed when the user chose to overwrite.
							if (output.exists())
								output.delete();
							
							Files.move(tempFile.toPath(),output.toPath(),StandardCopyOption.REPLACE_EXISTING);
						} catch (Exception e) {
							exception = e;
						}
					} else {						// Datei nicht fertig geschrieben od. Schreiben verhindert
						// A partly written temporary file is removed. A failed delete is ignored
						// so that the original error is the one reported.
						try {
							tempFile.delete();
						} catch (Exception ex) {}
					}
				}
				
				// The step also ends for a failed row, before the task returns.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						dialog_progress.step_end();
					}
				});
				
				final int row = i;
				// The first failure marks its row with " !" and stops the run. Later rows keep
				// their " -" marker.
				if (exception!=null) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							table_list.setValueAt(" !",row,2);
						}
					});
					return exception;
				} else {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							table_list.setValueAt(" +",row,2);
						}
					});
				}
			}
			
			// Erfolgreich
			return exception;
		}
		
		/**
		 * Runs on the event thread after doInBackground. get() returns the error reported by the
		 * worker. An exception thrown inside the worker, such as an interrupted invokeAndWait,
		 * comes out of get() and is shown the same way. The cancel signal shows no dialog.
		 */
		@Override
		public void done() {
			dialog_progress.end();
			
			Exception exception;
			
			try {
				exception = get();
			} catch (Exception e) {
				exception = e;
			}
			
			if (exception==null) // Erfolgreich
				JOptionPane.showMessageDialog(PanelCompress.this,"Aufgabe abgeschlossen","Fertig",JOptionPane.INFORMATION_MESSAGE);
			else if (exception.getMessage()!=null)
				JOptionPane.showMessageDialog(PanelCompress.this,exception.getLocalizedMessage(),"Fehler",JOptionPane.ERROR_MESSAGE);
			else if (exception.getClass()!=Exception.class) // Fehler ohne Meldung; eine leere Exception steht für Abbrechen
				JOptionPane.showMessageDialog(PanelCompress.this,exception.toString(),"Fehler",JOptionPane.ERROR_MESSAGE);
		}

	}
	
	public PanelCompress() {
		// With a null layout, every component is placed by the absolute bounds set below.
		this.setLayout(null);
		
		this.map_password = new HashMap<String,byte[]>();
		this.dialog_progress = new ProgressDialog(this);
		this.dialog_progress.setTitle("PDF-Datei komprimieren...");
		
		this.last_dir = null;
		
		JLabel label_list = new JLabel("Zu komprimierende PDF-Dateien");
		
		// Columns 0 to 2 (name, directory, status) are read by index in Task and in the cleanup
		// listener, so their order must stay.
		this.model_list = new ProtectedTableModel();
		this.model_list.addColumn("Dateiname");
		this.model_list.addColumn("Dateipfad");
		this.model_list.addColumn("Status");
		
		TableCellRenderer cellRenderer_list = new MultirowTableCellRenderer();

		this.table_list = new JTable(this.model_list);
		this.table_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.table_list.setColumnSelectionAllowed(false);
		this.table_list.setRowSelectionAllowed(true);
		this.table_list.getTableHeader().setReorderingAllowed(false);
		this.table_list.setDefaultRenderer(Object.class,cellRenderer_list);
		this.table_list.getTableHeader().getColumnModel().getColumn(0).setResizable(false);
		this.table_list.getTableHeader().getColumnModel().getColumn(1).setMinWidth(160); // Datei-Pfad
		this.table_list.getTableHeader().getColumnModel().getColumn(1).setMaxWidth(160);
		this.table_list.getTableHeader().getColumnModel().getColumn(1).setResizable(false);
		this.table_list.getTableHeader().getColumnModel().getColumn(2).setMinWidth(45); // Status
		this.table_list.getTableHeader().getColumnModel().getColumn(2).setMaxWidth(45);
		this.table_list.getTableHeader().getColumnModel().getColumn(2).setResizable(false);
		
		JScrollPane scrollpane_list = new JScrollPane(this.table_list);
		scrollpane_list.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		
		// Steuerungsknöpfe
		JButton button_list = new JButton("Hinzufügen");
		button_list.addActionListener(this.action_list);
		
		JButton button_remove = new JButton("Entfernen");
		button_remove.addActionListener(this.action_remove);
		
		JButton button_cleanup = new JButton("Aufräumen");
		button_cleanup.addActionListener(this.action_cleanup);
		
		JButton button_removeAll = new JButton("Alle entfernen");
		button_removeAll.addActionListener(this.action_removeAll);
		
		this.button_execute = new JButton("Komprimieren");
		this.button_execute.addActionListener(this.action_execute);
		
		// Platzierung
		label_list.setBounds(10,10,200,25);
		scrollpane_list.setBounds(10,35,445,310);
		
		button_list.setBounds(465,35,120,25);
		button_remove.setBounds(465,65,120,25);
		button_cleanup.setBounds(465,95,120,25);
		button_removeAll.setBounds(465,125,120,25);
		button_execute.setBounds(465,320,120,25);
		
		this.add(label_list);
		this.add(scrollpane_list);
		this.add(button_list);
		this.add(button_remove);
		this.add(button_cleanup);
		this.add(button_removeAll);
		this.add(button_execute);
	}
	
	private ActionListener action_list = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent event) {
			JFileChooser filechooser = new JFileChooser();
			filechooser.setFileFilter(new PDFFilter());
			filechooser.setCurrentDirectory(last_dir);
			filechooser.setApproveButtonText("Auswählen");
			filechooser.setApproveButtonToolTipText("Datei zum komprimieren auswählen");
			filechooser.setMultiSelectionEnabled(true);
			
			int returnVal = filechooser.showOpenDialog(PanelCompress.this);
			
			if (returnVal==JFileChooser.APPROVE_OPTION) {
				File[] files = filechooser.getSelectedFiles();
				
				last_dir = files[0].getParentFile();
				
				for (File file : files) {
					// PDFHandler asks for the file's password. The stored value may be null, which
					// later means opening without a password.
					byte[] password = PDFHandler.getPassword(PanelCompress.this,file);
					
					if (password==null || password.length>0) { // Leeres Array wird nicht übernommen
						map_password.put(file.getAbsolutePath(),password);
						model_list.addRow(new Object[] {file.getName(),file.getParent()," -"});
					}
				}
			}
		}
	};
	
	private ActionListener action_remove = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent event) {
			int row = table_list.getSelectedRow();
			
			if (row==-1) {
				JOptionPane.showMessageDialog(PanelCompress.this,"Kein Eintrag ausgewählt.","Kein Eintrag",JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			model_list.removeRow(row);
			
			// Keeps a row selected after deleting. It selects the row that moved up into the same
			// index, or the previous one when the last row was removed. For example, deleting row
			// 2 of 3 leaves 2 rows and selects row 1.
			if (table_list.getRowCount()>row)
				table_list.setRowSelectionInterval(row,row);
			else if (table_list.getRowCount()>0)
				table_list.setRowSelectionInterval(row-1,row-1);
		}
	};
	
	private ActionListener action_cleanup = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent event) {
			int row = 0;
			int row_selected = table_list.getSelectedRow();
			
			// row advances only when nothing was removed, because removeRow shifts the following
			// rows up into the same index. row_selected follows the selected row as rows above it
			// disappear. For example, with row 3 selected and rows 0 and 1 finished, the selection
			// ends at row 1.
			while (row<table_list.getRowCount()) {
				if (table_list.getValueAt(row,2).toString().equals(" +")) {
					model_list.removeRow(row);
					
					if (row==row_selected) {
						if (table_list.getRowCount()>row)
							table_list.setRowSelectionInterval(row,row);
						else if (table_list.getRowCount()>0) {
							table_list.setRowSelectionInterval(row-1,row-1);
							row_selected--;
						}
					} else if (row<row_selected)	// Zeile oberhalb der Auswahl entfernt
						row_selected--;
				} else
					row++;
			}
		}
	};
	
	private ActionListener action_removeAll = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent event) {
			// Removes rows from the front until the table is empty. Entries in map_password are
			// kept.
			while (table_list.getRowCount()>0)
				model_list.removeRow(0);
		}
	};
	
	private ActionListener action_execute = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent event) {
			int rows = table_list.getRowCount();
			
			if (rows==0) {
				JOptionPane.showMessageDialog(PanelCompress.this,"Keine PDF-Dateien zum komprimieren hinzugefügt.","Fehler",JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			String suffix = JOptionPane.showInputDialog(PanelCompress.this,"Suffix für die Dateien eingeben","Suffix",JOptionPane.PLAIN_MESSAGE);
			
			// Cancelling the suffix dialog returns null, which is treated as no suffix.
			if (suffix==null)
				suffix = "";
			
			// Configured with zero steps here. The Task reconfigures the dialog with the real row
			// count once it runs.
			dialog_progress.config("","Initialisierung",0);
			
			// The Task receives the panel's own password map, not a copy. It runs on a SwingWorker
			// thread while start() shows the progress dialog.
			new Task(table_list,map_password,suffix).execute();
			dialog_progress.start();
		}
	};
}
