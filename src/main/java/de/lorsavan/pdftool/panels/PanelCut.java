/*
 * Builds a new PDF that holds only some pages of a chosen PDF, either the pages the user lists or
 * all pages except those listed, and carries over the matching bookmarks. The file-chooser
 * listener stores the file, its password and the last directory in fields, and enables the page
 * controls once a page count can be read. The execute listener checks the page text and turns it
 * into ascending inclusive page ranges through getIncludeList or getExcludeList. It then asks for
 * an output file and starts a Task. The Task copies the ranges on a worker thread and reports the
 * outcome back on the event thread.
 */
package de.lorsavan.pdftool.panels;

import com.itextpdf.text.Document;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.SimpleBookmark;

import de.lorsavan.pdftool.filter.PDFFilter;
import de.lorsavan.pdftool.utils.CopyPastePopupMenu;
import de.lorsavan.pdftool.utils.PDFHandler;
import de.lorsavan.pdftool.utils.ProgressDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class PanelCut extends JPanel
{
	private static final long serialVersionUID = 414891213564129601L;
	
	/**
	 * A null password means the file is opened without one; the file-chooser listener disables the
	 * controls when it gets an empty array back.
	 */
	private byte[] password;
	/**
	 * last_dir is where both file choosers start, so the save dialog opens beside the last chosen
	 * input.
	 */
	private File file, last_dir;
	private JTextField text_file, text_include, text_exclude;
	private JRadioButton radio_include, radio_exclude;
	private JLabel label_pages;
	private JButton button_execute;
	private ProgressDialog dialog_progress;
	
	/**
	 * Copies the pages off the event thread and returns the exception instead of throwing it, so
	 * done() can show either success or the error; a null result means success.
	 */
	private class Task extends SwingWorker<Exception, Void>
	{
		private final File input;
		private final byte[] password;
		private final File output;
		/**
		 * Each int[] is a {first, last} pair of 1-based inclusive page numbers, ascending and
		 * non-overlapping, as produced by getIncludeList or getExcludeList.
		 */
		private final ArrayList<int[]> list;
		
		private Task(File p_input, byte[] p_password, File p_output, ArrayList<int[]> p_list)
		{
			input = p_input;
			password = p_password;
			output = p_output;
			list = p_list;
		}
		
		@Override
		public Exception doInBackground()
		{
			Exception exception = null;
			PdfReader reader = null;
			Document document = null;
			PdfCopy writer = null;
			File tempFile = null;
			
			try
			{
				// Output goes to a temporary file first, so the chosen output file is only
				// replaced once the whole copy has finished without error.
				tempFile = File.createTempFile("PDFTool", ".pdf");
				
				if(password == null)
				{
					reader = new PdfReader(input.getAbsolutePath());
				}
				else
				{
					reader = new PdfReader(input.getAbsolutePath(), password);
				}
				
				document = new Document();
				writer = new PdfCopy(document, new FileOutputStream(tempFile));
					
				writer.setFullCompression();
				document.open();
				
				ArrayList<HashMap<String, Object>> bookmarks = new ArrayList<HashMap<String, Object>>();
				int offset = 0;
				
				// Total number of pages to copy, used as the progress maximum; for ranges {2,4}
				// and {7,7} this is 3 + 1 = 4.
				int tempSum = 0;
				for(int i = 0; i < list.size(); i++)
				{
					tempSum += list.get(i)[1] - list.get(i)[0] + 1;
				}
				
				final int sum = tempSum;
				
				// The progress dialog is a Swing component and this method runs on a worker
				// thread, so every dialog update is queued onto the event thread.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						dialog_progress.config("Seiten:", "Seite:", sum);
					}
				});
				
				for(int j = 0; j < list.size(); j++)
				{
					List<HashMap<String, Object>> temp;
					
					// The bookmarks are fetched again for every range because the steps below trim
					// and shift this list for the current range only.
					if((temp = SimpleBookmark.getBookmark(reader)) != null)
					{
						// Drops bookmarks that point to pages before the range, e.g. pages 1..4
						// for a range starting at 5.
						if(list.get(j)[0] > 1)
						{
							int[] range = {1, list.get(j)[0] - 1};
							
							SimpleBookmark.eliminatePages(temp, range);
						}
						
						// Drops bookmarks that point to pages after the range, up to the last page
						// of the document.
						if(list.get(j)[1] < reader.getNumberOfPages())
						{
							int[] range = {list.get(j)[1] + 1, reader.getNumberOfPages()};
							
							SimpleBookmark.eliminatePages(temp, range);
						}
						
						// Moves the bookmark targets to their position in the output; for range
						// {5,7} with 3 pages already written, the shift is 1 - 5 + 3 = -1, so page
						// 5 becomes output page 4.
						SimpleBookmark.shiftPageNumbers(temp, 1 - list.get(j)[0] + offset, null);
						bookmarks.addAll(temp);
					}
					
					for(int i = list.get(j)[0]; i <= list.get(j)[1]; i++)
					{
						final String pageNumber = String.valueOf(i);
						
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								dialog_progress.step_start(pageNumber);
							}
						});
						
						// Each source page is imported and appended in order, so output page order
						// follows the ascending range list.
						PdfImportedPage page = writer.getImportedPage(reader, i);
						
						writer.addPage(page);
						
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								dialog_progress.step_end();
							}
						});
					}
					
					// offset counts the pages already written and is the base for the next range's
					// bookmark shift.
					offset += list.get(j)[1] - list.get(j)[0] + 1;
				}
				
				// The outlines are set before the writer is closed in the finally block, so they
				// are part of the written file.
				writer.setOutlines(bookmarks);
			}
			catch(Exception e)
			{
				exception = e;
			}
			finally
			{
				// The closes run after a failure too, which releases the temp file and the source
				// file before the move or delete below.
				if(writer != null)
				{
					writer.close();
				}
				
				if(document != null)
				{
					document.close();
				}
				
				if(reader != null)
				{
					reader.close();
				}
			}
			
			// On success the temp file replaces the output; on failure it is deleted and the
			// exception is returned.
			if(tempFile != null && tempFile.exists())
			{
				if(exception == null)
				{
					try
					{
						if(output.exists())
						{
							output.delete();
						}
						
						Files.move(tempFile.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
					catch(Exception e)
					{
						exception = e;
					}
				}
				else
				{
					try
					{
						tempFile.delete();
					}
					catch(Exception e) { }
				}
			}
			
			return exception;
		}
		
		/**
		 * Runs on the event thread after doInBackground. get() can itself throw, for example when
		 * the worker was interrupted, and that exception is shown in the same way as a returned
		 * one.
		 */
		@Override
		public void done()
		{
			dialog_progress.end();
			
			Exception exception = null;
			
			try
			{
				exception = get();
			}
			catch(Exception e)
			{
				exception = e;
			}
			
			if(exception == null)
			{
				JOptionPane.showMessageDialog(PanelCut.this, "Aufgabe abgeschlossen", "Fertig", JOptionPane.INFORMATION_MESSAGE);
			}
			else if(exception.getMessage() != null)
			{
				JOptionPane.showMessageDialog(PanelCut.this, exception.getLocalizedMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
			}
			else
			{
				JOptionPane.showMessageDialog(PanelCut.this, exception.toString(), "Fehler", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * Uses absolute positioning with a null layout. The page controls and the execute button stay
	 * disabled until a file with a readable page count is chosen, and include mode is selected by
	 * default.
	 */
	public PanelCut()
	{
		setLayout(null);
		
		dialog_progress = new ProgressDialog(this);
		dialog_progress.setTitle("PDF-Datei ausschneiden...");
		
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
		
		button_execute = new JButton("Ausschneiden");
		button_execute.addActionListener(action_execute);
		button_execute.setEnabled(false);
		
		label_file.setBounds(10, 10, 50, 25);
		text_file.setBounds(70, 10, 385, 25);
		button_file.setBounds(465, 10, 120, 25);
		label_pages.setBounds(10, 35, 100, 25);
		radio_include.setBounds(10, 140, 160, 25);
		text_include.setBounds(165, 140, 420, 25);
		radio_exclude.setBounds(10, 180, 160, 25);
		text_exclude.setBounds(165, 180, 420, 25);
		button_execute.setBounds(465, 320, 120, 25);
		
		add(label_file);
		add(text_file);
		add(button_file);
		add(label_pages);
		add(radio_include);
		add(text_include);
		add(radio_exclude);
		add(text_exclude);
		add(button_execute);
	}
	
	/**
	 * If the dialog is cancelled, nothing changes. Choosing a file resets both page fields and
	 * enables or disables the controls depending on whether the password and page count could be
	 * obtained.
	 */
	private ActionListener action_file = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent event)
		{
			JFileChooser filechooser = new JFileChooser();
			filechooser.setFileFilter(new PDFFilter());
			filechooser.setCurrentDirectory(last_dir);
			filechooser.setApproveButtonText("Auswählen");
			filechooser.setApproveButtonToolTipText("Datei zum aufteilen auswählen");
						
			int returnVal = filechooser.showOpenDialog(PanelCut.this);
			
			if(returnVal == JFileChooser.APPROVE_OPTION)
			{
				file = filechooser.getSelectedFile();
				last_dir = file.getParentFile();
				
				// A null or non-empty password lets the selection continue; an empty array leaves
				// the panel in its disabled state.
				password = PDFHandler.getPassword(PanelCut.this, file);
				
				if(password == null || password.length > 0)
				{
					text_file.setText(file.getAbsolutePath());
					text_file.setToolTipText(file.getAbsolutePath());
					
					// A count of -1 means the page count could not be read, and the panel is
					// disabled again.
					int pages = PDFHandler.getPageCount(file, password);
					
					if(pages != -1)
					{
						label_pages.setText("Seiten: " + pages);
						radio_include.setEnabled(true);
						radio_exclude.setEnabled(true);
						text_include.setEnabled(radio_include.isSelected());
						text_include.setText("");
						text_exclude.setEnabled(radio_exclude.isSelected());
						text_exclude.setText("");
						button_execute.setEnabled(true);
					}
					else
					{
						label_pages.setText("Seiten:");
						radio_include.setEnabled(false);
						radio_exclude.setEnabled(false);
						text_include.setEnabled(false);
						text_exclude.setEnabled(false);
						button_execute.setEnabled(false);
					}
				}
				else
				{
					label_pages.setText("Seiten:");
					radio_include.setEnabled(false);
					radio_exclude.setEnabled(false);
					text_include.setEnabled(false);
					text_exclude.setEnabled(false);
					button_execute.setEnabled(false);
				}
			}
		}
	};
	
	/**
	 * Shared by both radio buttons. The ButtonGroup keeps exactly one of them selected, so exactly
	 * one text field is editable.
	 */
	private ActionListener action_radio = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent event)
		{
			text_include.setEnabled(radio_include.isSelected());
			text_exclude.setEnabled(radio_exclude.isSelected());
		}
	};
	
	/**
	 * Checks the file, then the selected page text. It builds the range list and asks for an
	 * output file, confirming overwrites, before starting the Task.
	 */
	private ActionListener action_execute = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent event)
		{
			if(file == null)
			{
				JOptionPane.showMessageDialog(PanelCut.this, "Keine Datei ausgewählt", "Fehler", JOptionPane.ERROR_MESSAGE);
				return;
			}
			else if(!file.exists())
			{
				JOptionPane.showMessageDialog(PanelCut.this, "Die Datei " + file.getAbsolutePath() + " existiert nicht", "Fehler", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			ArrayList<int[]> list;
			
			if(radio_include.isSelected())
			{
				if(text_include.getText().isEmpty())
				{
					JOptionPane.showMessageDialog(PanelCut.this, "Keine Seiten angegeben", "Fehler", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				// Only digits, commas and dashes are allowed; for "1-3,5a" the first offending run
				// "a" is selected in the field so the user sees it.
				Matcher match = Pattern.compile("[^0-9,-]+").matcher(text_include.getText());
				
				if(match.find())
				{
					text_include.requestFocus();
					text_include.select(match.start(), match.end());
					
					JOptionPane.showMessageDialog(PanelCut.this, "Ungültige Eingabe", "Fehler", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				try
				{
					list = getIncludeList();
				}
				catch(NumberFormatException | ArrayIndexOutOfBoundsException e)
				{
					// a dash without a page before it, or a number beyond int
					JOptionPane.showMessageDialog(PanelCut.this, "Ungültige Eingabe", "Fehler", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			else
			{
				if(text_exclude.getText().isEmpty())
				{
					JOptionPane.showMessageDialog(PanelCut.this, "Keine Seiten angegeben", "Fehler", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				Matcher match = Pattern.compile("[^0-9,-]+").matcher(text_exclude.getText());
				
				if(match.find())
				{
					text_exclude.requestFocus();
					text_exclude.select(match.start(), match.end());
					
					JOptionPane.showMessageDialog(PanelCut.this, "Ungültige Eingabe", "Fehler", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				try
				{
					list = getExcludeList();
				}
				catch(NumberFormatException | ArrayIndexOutOfBoundsException e)
				{
					// a dash without a page before it, or a number beyond int
					JOptionPane.showMessageDialog(PanelCut.this, "Ungültige Eingabe", "Fehler", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			
			// A null list means the list builder has already shown an error, or the page count
			// could not be read.
			if(list == null)
			{
				return;
			}
			
			JFileChooser filechooser = new JFileChooser();
			filechooser.setCurrentDirectory(last_dir);
			
			int returnVal = filechooser.showSaveDialog(PanelCut.this);
			
			if(returnVal == JFileChooser.APPROVE_OPTION)
			{
				File output = filechooser.getSelectedFile();
				
				// The extension check ignores case: "out" becomes "out.pdf", while "x.PDF" is kept
				// as it is.
				if(!output.getName().toLowerCase().endsWith(".pdf"))
				{
					output = new File(output.getAbsolutePath() + ".pdf");
				}
				
				if(output.exists())
				{
					int result = JOptionPane.showConfirmDialog(PanelCut.this, "Soll Datei " + output.getName() + " überschrieben werden?", "Datei existiert bereits", JOptionPane.YES_NO_OPTION);
					
					switch(result)
					{
						case JOptionPane.YES_OPTION:
							break;
						default:
							return;
					}
				}
				
				// The dialog is configured before execute(), so the worker's queued config call,
				// which sets the real page total, always comes after this initial state.
				dialog_progress.config("", "Initialisierung", 0);
				new Task(file, password, output, list).execute();
				dialog_progress.start();
			}
		}
	};
	
	/**
	 * Splits the text on commas and reads each non-empty part as a page or as "a-b". For "a-b-c"
	 * only the first and last numbers count, and "3-" is read as page 3. All pages go into a
	 * TreeSet, so order and duplicates don't matter. "5,1-3,2" gives {1,2,3,5}, which becomes
	 * [{1,3},{5,5}].
	 */
	private ArrayList<int[]> getIncludeList()
	{
		// The page count is read again here, so a file changed since selection is checked against
		// its current size.
		int pagecount = PDFHandler.getPageCount(file, password);
		
		if(pagecount == -1)
		{
			return null;
		}
		
		ArrayList<int[]> list = new ArrayList<int[]>();
		TreeSet<Integer> temp = new TreeSet<Integer>();
		String[] temp_all = text_include.getText().split(",");
		
		for(int i = 0; i < temp_all.length; i++)
		{
			if(!temp_all[i].isEmpty())
			{
				String[] temp_split = temp_all[i].split("-");
				
				if(temp_split.length > 1)
				{
					int min = Integer.parseInt(temp_split[0]);
					int max = Integer.parseInt(temp_split[temp_split.length - 1]);
					
					if(min < 1)
					{
						JOptionPane.showMessageDialog(PanelCut.this, "Seite 0 ist nicht vorhanden", "Fehler", JOptionPane.ERROR_MESSAGE);
						return null;
					}
					else if(min > max)
					{
						JOptionPane.showMessageDialog(PanelCut.this, min + " ist größer als " + max, "Fehler", JOptionPane.ERROR_MESSAGE);
						return null;
					}
					else if(max > pagecount)
					{
						JOptionPane.showMessageDialog(PanelCut.this, "Seite " + max + " existiert nicht in der PDF-Datei", "Fehler", JOptionPane.ERROR_MESSAGE);
						return null;
					}
					
					for(int j = min; j <= max; j++)
					{
						temp.add(j);
					}
					
					continue;
				}
				
				int page = Integer.parseInt(temp_split[0]);
				
				if(page < 1)
				{
					JOptionPane.showMessageDialog(PanelCut.this, "Seite 0 ist nicht vorhanden", "Fehler", JOptionPane.ERROR_MESSAGE);
					return null;
				}
				
				if(page > pagecount)
				{
					JOptionPane.showMessageDialog(PanelCut.this, "Seite " + page + " existiert nicht in der PDF-Datei", "Fehler", JOptionPane.ERROR_MESSAGE);
					return null;
				}
				
				temp.add(page);
			}
		}
		
		// Reached when every part was empty, e.g. the text ",,".
		if(temp.isEmpty())
		{
			JOptionPane.showMessageDialog(PanelCut.this, "Keine Seiten angegeben", "Fehler", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		
		// Merge consecutive pages into ranges
		int start = temp.first();
		int last = temp.first();
		
		// For {1,2,3,5}: start = last = 1; pages 2 and 3 extend the run; at 5 the gap adds {1,3}
		// and starts a new run; the final add after the loop appends {5,5}.
		for(int page: temp)
		{
			if(page - last > 1)
			{
				list.add(new int[] {start, last});
				start = page;
			}
			
			last = page;
		}
		
		list.add(new int[] {start, last});
		
		return list;
	}
	
	/**
	 * Starts from every page 1..pagecount and removes the listed pages, so the result is what
	 * remains, merged into ranges. With 6 pages and "2-3", the pages 1,4,5,6 remain, giving
	 * [{1,1},{4,6}]. Removing every page is reported as no pages given.
	 */
	private ArrayList<int[]> getExcludeList()
	{
		int pagecount = PDFHandler.getPageCount(file, password);
		
		if(pagecount == -1)
		{
			return null;
		}
		
		ArrayList<int[]> list = new ArrayList<int[]>();
		ArrayList<Integer> temp = new ArrayList<Integer>();
		
		for(int i = 1; i <= pagecount; i++)
		{
			temp.add(i);
		}
		
		String[] temp_all = text_exclude.getText().split(",");
		
		for(int i = 0; i < temp_all.length; i++)
		{
			if(!temp_all[i].isEmpty())
			{
				String[] temp_split = temp_all[i].split("-");
				
				if(temp_split.length > 1)
				{
					int min = Integer.parseInt(temp_split[0]);
					int max = Integer.parseInt(temp_split[temp_split.length - 1]);
					
					if(min < 1)
					{
						JOptionPane.showMessageDialog(PanelCut.this, "Seite 0 ist nicht vorhanden", "Fehler", JOptionPane.ERROR_MESSAGE);
						return null;
					}
					else if(min > max)
					{
						JOptionPane.showMessageDialog(PanelCut.this, min + " ist größer als " + max, "Fehler", JOptionPane.ERROR_MESSAGE);
						return null;
					}
					else if(max > pagecount)
					{
						JOptionPane.showMessageDialog(PanelCut.this, "Seite " + max + " existiert nicht in der PDF-Datei", "Fehler", JOptionPane.ERROR_MESSAGE);
						return null;
					}
					
					for(int j = min; j <= max; j++)
					{
						// Removal goes through indexOf because remove(int) would treat the page
						// number as a list position; the contains check skips pages that are
						// already removed, so repeats are harmless.
						if(temp.contains(j))
							temp.remove(temp.indexOf(j));
					}
					
					continue;
				}
				
				// A single page is checked only against the upper bound; page 0 matches nothing in
				// the list and is simply ignored.
				int page = Integer.parseInt(temp_split[0]);
				
				if(page > pagecount)
				{
					JOptionPane.showMessageDialog(PanelCut.this, "Seite " + page + " existiert nicht in der PDF-Datei", "Fehler", JOptionPane.ERROR_MESSAGE);
					return null;
				}
				
				if(temp.contains(page))
					temp.remove(temp.indexOf(page));
			}
		}
		
		if(temp.isEmpty())
		{
			JOptionPane.showMessageDialog(PanelCut.this, "Keine Seiten angegeben", "Fehler", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		
		// The remaining list is already ascending, so the same run-merging as in getIncludeList
		// applies.
		int start = temp.get(0);
		int last = temp.get(0);
		
		for(int i = 0; i < temp.size(); i++)
		{
			if(temp.get(i) - last > 1)
			{
				list.add(new int[] {start, last});
				start = temp.get(i);
			}
			
			last = temp.get(i);
		}
		
		list.add(new int[] {start, last});
		
		return list;
	}
}
