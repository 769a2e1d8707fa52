/*
 * Swing panel that builds an ordered list of image files and turns it into one PDF, with one image
 * per page. The top controls pick a page size ("Original" or A0–A10), a scaling mode, a margin and
 * whether that margin appears on the page. The execute button checks that every file exists and
 * asks for an output path. It then snapshots those settings into a Task, a SwingWorker that writes
 * a temporary PDF off the event thread and moves it into place on success. The worker drives the
 * shared progress dialog through invokeLater, and done() reports the outcome; changing the page
 * size re-bounds the margin spinner.
 */
package de.lorsavan.pdftool.panels;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;

import de.lorsavan.pdftool.filter.PictureFilter;
import de.lorsavan.pdftool.utils.ImageScaler;
import de.lorsavan.pdftool.utils.MultirowTableCellRenderer;
import de.lorsavan.pdftool.utils.ProgressDialog;
import de.lorsavan.pdftool.utils.ProtectedTableModel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.TableCellRenderer;

public class PanelImage extends JPanel {
	private static final long serialVersionUID = 6778260260912056807L;
	
	/**
	 * Parent directory of the first file picked in the last add; used as the start folder for both
	 * choosers, and null until then.
	 */
	private File last_dir;
	
	private JComboBox<String> combobox_pageSize;
	/**
	 * Its index is passed to Task as the scaling code (0, 1, anything else); it is only enabled
	 * while a page size other than "Original" is chosen.
	 */
	private final JComboBox<String> combobox_scaling;
	private JSpinner spinner_margin;
	/**
	 * Initial spinner model, bounded by the A0 margin limit; updateScaling replaces the spinner's
	 * model on every page size change.
	 */
	private final SpinnerNumberModel spinner_model_empty;
	private JCheckBox checkbox_showMargin;
	
	private ProtectedTableModel model_list;
	private JTable table_list;
	private ProgressDialog dialog_progress;

	
	/**
	 * Holds its own copy of the settings so the background thread never reads the Swing controls;
	 * it returns any failure as its result instead of throwing it.
	 */
	class Task extends SwingWorker<Exception, Void> {
		private final File output, files[];
		private final int pagesize, scaling, margin;
		private final boolean showMargin;
		
		/**
		 * pagesize is the A-series number, or -1 for "Original", in which case images keep their
		 * own size and margin only pads the page.
		 */
		Task(File output, File files[], int pagesize, int scaling, int margin, boolean showMargin) {
			this.output = output;
			this.files = files;
			this.pagesize = pagesize;
			this.scaling = scaling;
			this.margin = margin;
			this.showMargin = showMargin;
		}
		
		@Override
		public Exception doInBackground() {
			Exception exception = null;
			Document document = null;
			PdfWriter writer = null;
			File tempFile = null;
			Dimension maxPage = null;
			
			// The scaling box is the chosen A page minus the margin on each side, e.g. A4 (595x842
			// points) with margin 20 gives 555x802.
			if(pagesize >= 0) {
				Rectangle maxRec = PageSize.getRectangle("A" + pagesize);
				maxPage = new Dimension((int)maxRec.getWidth() - 2*margin, (int)maxRec.getHeight() - 2*margin);
			}
			
			try {
				// Writing goes to a temporary file so that a failed run never replaces an existing
				// output.
				tempFile = File.createTempFile("PDFTool", ".pdf");
				document = new Document();
				
				writer = PdfWriter.getInstance(document, new FileOutputStream(tempFile));
				writer.setFullCompression();
				document.open();
				
				// Progress dialog calls are queued onto the event thread because this method runs
				// on the worker thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						dialog_progress.config("Bilder:", "Bilddatei:", files.length);
					}
				});

				for(int i=0; i<files.length; i++) {
					final String filename = files[i].getName();
					
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							dialog_progress.step_start(filename);
						}
					});
					
					Image image = null;
					// Scaled images are decoded with ImageIO and handed over as AWT images;
					// unscaled ones are loaded by iText straight from the path.
					if (maxPage != null) {
						switch(scaling)
						{
						case 0:
							image = Image.getInstance(ImageScaler.scaleDownImage(ImageIO.read( files[i] ), maxPage), null);
							break;
						case 1:
							image = Image.getInstance(ImageScaler.scaleUpImage(ImageIO.read( files[i] ), maxPage), null);
							break;
						default:
							image = Image.getInstance(ImageScaler.scaleImage(ImageIO.read( files[i] ), maxPage), null);
						}
					} else {	
						image = Image.getInstance(files[i].getAbsolutePath());
					}
					
					Rectangle page;
					// Each page is sized to the image itself, not to the A format; with a visible
					// margin, a 400x300 image and margin 20 give a 440x340 page with the image
					// shifted by 20 both ways.
					float height = image.getHeight(),
						  width = image.getWidth();
					
					if(showMargin) {
						image.setAbsolutePosition(image.getLeft() + margin, image.getBottom() + margin);
						page = new Rectangle(image.getLeft(), image.getBottom(), width + 2*margin, height + 2*margin);
					} else {
						image.setAbsolutePosition(image.getLeft(), image.getBottom());
						page = new Rectangle(image.getLeft(), image.getBottom(), width, height);
					}
					
					// The page size must be set before newPage(), since it only applies to pages
					// started afterwards.
					document.setPageSize(page);
					document.newPage();
					document.add(image);
					
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							dialog_progress.step_end();
						}
					});
				}
				
			} catch (Exception e) {
				// Any error from reading, scaling or writing lands here and ends the loop, so
				// later files are not processed.
				exception = e;
			} finally {				
				// Closing is needed to finish the PDF on success and to release the temporary file
				// on failure.
				if(document != null) {
					try {
						document.close();
					} catch (Exception e) {
						// fails when no picture was added; the first error is the one to show
						if(exception == null) {
							exception = e;
						}
					}
				}
			}
			
			// On success the temporary file replaces the output; on failure it is deleted and the
			// error is returned.
			if(tempFile != null && tempFile.exists()) {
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
					} catch (Exception e) { }
				}
			}
		
			return exception;
		}
		
		/**
		 * Runs on the event thread after doInBackground; get() can itself throw, for example when
		 * the task was interrupted, and that is reported like any other error.
		 */
		@Override public void done() {
			dialog_progress.end();
			Exception exception;
			
			try {
				exception = get();
			} catch (Exception e) {
				exception = e;
			}
			
			if(exception == null) {
				JOptionPane.showMessageDialog(PanelImage.this, "Aufgabe abgeschlossen", "Fertig", JOptionPane.INFORMATION_MESSAGE);
			} else if(exception.getMessage() != null){
				JOptionPane.showMessageDialog(PanelImage.this, exception.getLocalizedMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(PanelImage.this, exception.toString(), "Fehler", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	public PanelImage() {
		// Absolute layout: every component below is positioned by setBounds.
		setLayout(null);
		
		last_dir = null;
		
		dialog_progress = new ProgressDialog(PanelImage.this);
		dialog_progress.setTitle("Bilder konvertieren...");
	
		JLabel label_pagesize = new JLabel("Seitengröße:");
		String[] pagesize = { "Original", "A0", "A1", "A2", "A3", "A4", "A5", "A6", "A7", "A8", "A9", "A10" };
		combobox_pageSize = new JComboBox<String>(pagesize);
		combobox_pageSize.addItemListener(item_update);
		
		JLabel label_scaling = new JLabel("Skalierung:");
		String[] scaling = { "Verkleinern", "Vergrößern", "Beides" };
		combobox_scaling = new JComboBox<String>(scaling);
		combobox_scaling.setEnabled(false);
		
		JLabel label_margin = new JLabel("Abstand:");
		Rectangle maxRec = PageSize.getRectangle("A0");
		// The margin limit is one third of the shorter side of an A0 page.
		int maxMargin = (int)(Math.min(maxRec.getHeight(), maxRec.getWidth()) / 3.0f);
		spinner_model_empty = new SpinnerNumberModel(0, 0, maxMargin, 1);
		spinner_margin = new JSpinner(spinner_model_empty);
		
		checkbox_showMargin = new JCheckBox("sichtbar");
		checkbox_showMargin.setSelected(true);

		JLabel label_list = new JLabel("Zu konvertierende Bilder");
		model_list = new ProtectedTableModel();
		model_list.addColumn("Dateiname");
		model_list.addColumn("Dateipfad");
		TableCellRenderer cellRenderer_list = new MultirowTableCellRenderer();
		table_list = new JTable(model_list);
		table_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table_list.setColumnSelectionAllowed(false);
		table_list.setRowSelectionAllowed(true);
		table_list.getTableHeader().setReorderingAllowed(false);
		table_list.setDefaultRenderer(Object.class, cellRenderer_list);
		table_list.getTableHeader().getColumnModel().getColumn(0).setResizable(false);
		table_list.getTableHeader().getColumnModel().getColumn(1).setMinWidth(200);
		table_list.getTableHeader().getColumnModel().getColumn(1).setMaxWidth(200);
		table_list.getTableHeader().getColumnModel().getColumn(1).setResizable(false);
		
		JScrollPane scrollpane_list = new JScrollPane(table_list);
		scrollpane_list.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		JButton button_list = new JButton("Hinzufügen");
		button_list.addActionListener(action_list);
		JButton button_up = new JButton("Nach oben");
		button_up.addActionListener(action_up);
		JButton button_down = new JButton("Nach unten");
		button_down.addActionListener(action_down);
		JButton button_remove = new JButton("Entfernen");
		button_remove.addActionListener(action_remove);
		JButton button_removeAll = new JButton("Alle entfernen");
		button_removeAll.addActionListener(action_removeAll);
		
		JButton button_execute = new JButton("Konvertieren");
		button_execute.addActionListener(action_execute);
		
		label_pagesize.setBounds(10, 10, 80, 25);
		combobox_pageSize.setBounds(90, 10, 70, 25);
		label_scaling.setBounds(170, 10, 80, 25);
		combobox_scaling.setBounds(240, 10, 100, 25);
		label_margin.setBounds(350, 10, 80, 25);
		spinner_margin.setBounds(410, 10, 40, 25);
		checkbox_showMargin.setBounds(460, 10, 80, 25);
		
		label_list.setBounds(10, 40, 200, 25);
		scrollpane_list.setBounds(10, 65, 445, 280);
		
		button_list.setBounds(465, 65, 120, 25);
		button_up.setBounds(465, 95, 120, 25);
		button_down.setBounds(465, 125, 120, 25);
		button_remove.setBounds(465, 155, 120, 25);
		button_removeAll.setBounds(465, 185, 120, 25);
		button_execute.setBounds(465, 320, 120, 25);

		add(label_pagesize);
		add(combobox_pageSize);
		add(label_scaling);
		add(combobox_scaling);
		add(label_margin);
		add(spinner_margin);
		add(label_list);
		add(scrollpane_list);
		add(checkbox_showMargin);
		add(button_list);
		add(button_up);
		add(button_down);
		add(button_remove);
		add(button_removeAll);
		add(button_execute);
	}
	
	/**
	 * Multiple selection is allowed; each file becomes a row of name and parent directory, with no
	 * check for duplicates.
	 */
	private ActionListener action_list = new ActionListener() {
		public void actionPerformed(ActionEvent event) {
			JFileChooser filechooser = new JFileChooser();
			filechooser.setFileFilter(new PictureFilter());
			filechooser.setCurrentDirectory(last_dir);
			filechooser.setApproveButtonText("Auswählen");
			filechooser.setApproveButtonToolTipText("Datei zum konvertieren auswählen");
			filechooser.setMultiSelectionEnabled(true);
			
			int returnVal = filechooser.showOpenDialog(PanelImage.this);
			if(returnVal == JFileChooser.APPROVE_OPTION) {
				File[] chosen = filechooser.getSelectedFiles();
				last_dir = chosen[0].getParentFile();
				
				for(File file : chosen)
					model_list.addRow(new Object[] { file.getName(), file.getParent() });
			}
		} 
	};
	
	/**
	 * Moves the selected row one place up and keeps it selected; on the top row nothing happens.
	 */
	private ActionListener action_up = new ActionListener() {
		public void actionPerformed(ActionEvent event) {
			int row = table_list.getSelectedRow();
			if(row == -1) {
				JOptionPane.showMessageDialog(PanelImage.this, "Kein Eintrag ausgewählt.", "Kein Eintrag", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			if(row > 0) {
				model_list.moveRow(row, row, row-1);
				table_list.getSelectionModel().setSelectionInterval(row-1, row-1);
			}
		} 
	};
	/**
	 * Mirror of action_up; the last row stays where it is.
	 */
	private ActionListener action_down = new ActionListener() {
		public void actionPerformed(ActionEvent event) {
			int row = table_list.getSelectedRow();
			if(row == -1) {
				JOptionPane.showMessageDialog(PanelImage.this, "Kein Eintrag ausgewählt.", "Kein Eintrag", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			if(row < model_list.getRowCount()-1) {
				model_list.moveRow(row, row, row+1);
				table_list.getSelectionModel().setSelectionInterval(row+1, row+1);
			}
		} 
	};
	
	/**
	 * After removal the selection moves to the row that took its place, or to the new last row
	 * when the last one was removed.
	 */
	private ActionListener action_remove = new ActionListener() {
		public void actionPerformed(ActionEvent event) {
			int row = table_list.getSelectedRow();
			if(row == -1) {
				JOptionPane.showMessageDialog(PanelImage.this, "Kein Eintrag ausgewählt.", "Kein Eintrag", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			model_list.removeRow(row);
			if(table_list.getRowCount() > row)
				table_list.setRowSelectionInterval(row, row);
			else if(table_list.getRowCount() > 0)
				table_list.setRowSelectionInterval(row-1, row-1);
		} 
	};
	
	/**
	 * Removes rows from the front until the model is empty.
	 */
	private ActionListener action_removeAll = new ActionListener() {
		public void actionPerformed(ActionEvent event) {
			while(table_list.getRowCount() > 0)
				model_list.removeRow(0);
		} 
	};
	
	/**
	 * The table order is the page order of the resulting PDF.
	 */
	private ActionListener action_execute = new ActionListener() {
		public void actionPerformed(ActionEvent event) {
			int rows = table_list.getRowCount();
			
			if(rows == 0) {
				JOptionPane.showMessageDialog(PanelImage.this, "Keine Bild-Dateien zum konvertieren hinzugefügt.", "Fehler", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			File list[] = new File[rows], temp;
			
			for(int i=0; i<rows; i++) {
				// Paths are rebuilt from the directory and name columns; the first missing file
				// aborts the whole run.
				temp = new File(table_list.getValueAt(i, 1).toString() + File.separator + table_list.getValueAt(i, 0).toString());

				if(!temp.exists()) {
					JOptionPane.showMessageDialog(PanelImage.this, "Die Datei "+temp.getAbsolutePath()+" existiert nicht", "Fehler", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				list[i] = temp;
			}
			
			JFileChooser filechooser = new JFileChooser();
			
			filechooser.setCurrentDirectory(last_dir);
			
			int returnVal = filechooser.showSaveDialog(PanelImage.this);
			
			if(returnVal == JFileChooser.APPROVE_OPTION) {
				File output = filechooser.getSelectedFile();
				
				// The extension check ignores case, so "scan.PDF" is kept as is while "scan"
				// becomes "scan.pdf".
				if(!output.getName().toLowerCase().endsWith(".pdf"))
					output = new File(output.getAbsolutePath() + ".pdf");

				if(output.exists()) {
					int result = JOptionPane.showConfirmDialog(PanelImage.this, "Soll Datei " + output.getName() + " überschrieben werden?", "Datei existiert bereits", JOptionPane.YES_NO_CANCEL_OPTION);
					// Only an explicit yes continues; no, cancel or closing the dialog abort.
					switch(result) {
					case JOptionPane.YES_OPTION:
						break;
					default:
						return;
					}
				}
				
				// The dialog is reset before the worker starts, so early callbacks from
				// doInBackground find it configured.
				dialog_progress.config("", "Initialisierung", 0);
				// The page size index minus one maps "Original" (0) to -1 and "A4" (5) to 4,
				// matching Task's pagesize rule.
				new Task(
						output,
						list,
						combobox_pageSize.getSelectedIndex() - 1,
						combobox_scaling.getSelectedIndex(),
						Integer.parseInt(spinner_margin.getValue().toString()),
						checkbox_showMargin.isSelected())
					.execute();
				dialog_progress.start();
			}
		} 
	};
	
	private ItemListener item_update = new ItemListener() {
		public void itemStateChanged(ItemEvent event) {
			updateScaling();
		}
	};
	
	/**
	 * Index 0 ("Original") and index 1 both map to "A0", so without a page format the margin is
	 * limited by A0. Choosing A4 gives min(595, 842) / 3 = 198.33, truncated to 198, and a current
	 * margin of 250 is clamped to 198.
	 */
	private void updateScaling() {
		int index = combobox_pageSize.getSelectedIndex();
		combobox_scaling.setEnabled(index != 0);

		if(index != 0) --index;
		
		Rectangle maxRec = PageSize.getRectangle("A" + index);
		
		int maxMargin = (int)(Math.min(maxRec.getHeight(), maxRec.getWidth()) / 3.0f),
			value = Integer.parseInt(spinner_margin.getValue().toString());
		
		if(value > maxMargin)
			value = maxMargin;
		
		// A new model is needed because the upper bound changes; the clamped value keeps the
		// spinner inside its new range.
		spinner_margin.setModel(new SpinnerNumberModel(value, 0, maxMargin, 1));
	}
}
