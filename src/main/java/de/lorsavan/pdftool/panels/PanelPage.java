/*
 * Swing panel that stamps page numbers onto every page of a chosen PDF from a chosen start page
 * on. Picking a file asks PDFHandler for a password and the page count, and that result decides
 * whether the option controls are enabled. Every change to an option rebuilds a preview string and
 * font. Execute asks for a target path, checks the margins and hands a snapshot of all settings to
 * the Task worker, which writes the stamped document through iText to a temp file and then moves
 * it to the target. The fields file, password, pages and last_dir are set by the file action and
 * read by the preview, the execute action and the worker.
 */
package de.lorsavan.pdftool.panels;

import com.itextpdf.text.Element;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import de.lorsavan.pdftool.filter.PDFFilter;
import de.lorsavan.pdftool.utils.CopyPastePopupMenu;
import de.lorsavan.pdftool.utils.PDFHandler;
import de.lorsavan.pdftool.utils.ProgressDialog;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.font.TextAttribute;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PanelPage extends JPanel
{
	private static final long serialVersionUID = 8578686794315162253L;
	
	/**
	 * Password bytes returned by PDFHandler for the current file; a null value is passed on to the
	 * worker, which then opens the reader without a password.
	 */
	private byte[] password;
	/**
	 * Page count of the loaded file, or -1 when no usable file is loaded; updatePreview produces
	 * text only when this is not -1.
	 */
	private int pages;
	private File file;
	/**
	 * Starting folder for both file choosers; it stays null until a file has been picked, and
	 * JFileChooser then uses its default folder.
	 */
	private File last_dir;
	private JTextField text_file;
	private JTextField text_pre;
	private JTextField text_post;
	private JTextField text_totalpre;
	private JTextField text_totalpost;
	private JTextField text_hMargin;
	private JTextField text_vMargin;
	private JTextArea text_preview;
	private JLabel label_pages;
	private JCheckBox checkbox_spacing;
	private JCheckBox checkbox_total;
	private JCheckBox checkbox_fontstyle_bold;
	private JCheckBox checkbox_fontstyle_italic;
	private JCheckBox checkbox_fontstyle_underline;
	private JSpinner spinner_start;
	private JSpinner spinner_fontsize;
	/**
	 * Range 1..1 model that the start spinner is switched back to whenever no valid file is
	 * loaded, so its value can never exceed a page count.
	 */
	private final SpinnerNumberModel spinner_model_empty;
	private JComboBox<String> combobox_format;
	private JComboBox<String> combobox_hPosition;
	private JComboBox<String> combobox_vPosition;
	private JComboBox<String> combobox_font;
	private JButton button_execute;
	private ProgressDialog dialog_progress;

	public PanelPage()
	{
		super();
		setLayout(null);
		dialog_progress = new ProgressDialog(this);
		dialog_progress.setTitle("Nummeriere Seiten...");
		// Starting at -1 keeps the preview empty until a file has been loaded.
		pages = -1;
		
		JLabel label_file = new JLabel("Datei:");
		text_file = new JTextField();
		text_file.setEditable(false);
		CopyPastePopupMenu.addCopyPaste(text_file);
		JButton button_file = new JButton("Durchsuchen");
		button_file.addActionListener(action_file);
		label_pages = new JLabel("Seiten:");
		
		JLabel label_format = new JLabel("Format");
		// The index order is relied on by updatePreview and Task.getPageString: 0 is decimal, 1 is
		// upper-case Roman, 2 is lower-case Roman.
		String[] format = { "Numerisch (14)" , "Römisch (XIV)", "Römisch (xiv)" };
		combobox_format = new JComboBox<String>(format);
		combobox_format.setSelectedIndex(0);
		combobox_format.setEditable(false);
		combobox_format.addItemListener(item_update);
		combobox_format.setEnabled(false);
		
		JLabel label_pre = new JLabel("Präfix");
		text_pre = new JTextField();
		text_pre.getDocument().addDocumentListener(document_update);
		text_pre.setEnabled(false);
		CopyPastePopupMenu.addCopyPaste(text_pre);
		JLabel label_post = new JLabel("Suffix");
		text_post = new JTextField();
		text_post.getDocument().addDocumentListener(document_update);
		text_post.setEnabled(false);
		CopyPastePopupMenu.addCopyPaste(text_post);
		
		JLabel label_start = new JLabel("Beginn auf Seite");
		spinner_model_empty = new SpinnerNumberModel(1, 1, 1, 1);
		spinner_start = new JSpinner(spinner_model_empty);
		spinner_start.addChangeListener(change_update);
		spinner_start.setEnabled(false);
		
		JLabel label_preview = new JLabel("Vorschau");
		text_preview = new JTextArea("");
		text_preview.setEditable(false);
		JScrollPane scrollpane_preview = new JScrollPane(text_preview);
		scrollpane_preview.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		scrollpane_preview.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		
		checkbox_total = new JCheckBox("Seiten gesamt");
		// This box uses its own listener because, besides refreshing the preview, it enables or
		// disables the two total text fields.
		checkbox_total.addItemListener(item_total);
		checkbox_total.setEnabled(false);
		
		JLabel label_totalpre = new JLabel("Präfix");
		text_totalpre = new JTextField();
		text_totalpre.getDocument().addDocumentListener(document_update);
		text_totalpre.setEnabled(false);
		CopyPastePopupMenu.addCopyPaste(text_totalpre);
		JLabel label_totalpost = new JLabel("Suffix");
		text_totalpost = new JTextField();
		text_totalpost.getDocument().addDocumentListener(document_update);
		text_totalpost.setEnabled(false);
		CopyPastePopupMenu.addCopyPaste(text_totalpost);
		
		checkbox_spacing = new JCheckBox("Automatische Leerzeichen");
		checkbox_spacing.setSelected(true);
		checkbox_spacing.addItemListener(item_update);
		checkbox_spacing.setEnabled(false);
		
		JLabel label_position = new JLabel("Position (Pixel)");
		JLabel label_hPosition = new JLabel("Horizontal");
		// The indices map to the worker's halign cases: 0 left, 1 centre, 2 right; index 2 is also
		// the reset value used after each file pick.
		String[] horizontal = { "Links", "Mitte", "Rechts" };
		combobox_hPosition = new JComboBox<String>(horizontal);
		combobox_hPosition.setSelectedIndex(2);
		combobox_hPosition.setEditable(false);
		combobox_hPosition.setEnabled(false);
		JLabel label_hMargin = new JLabel("Abstand");
		text_hMargin = new JTextField();
		text_hMargin.setEnabled(false);
		CopyPastePopupMenu.addCopyPaste(text_hMargin);
		JLabel label_vPosition = new JLabel("Vertikal");
		// The indices map to the worker's valign cases: 0 top, 1 middle, 2 bottom.
		String[] vertical = { "Oben", "Mitte", "Unten"};
		combobox_vPosition = new JComboBox<String>(vertical);
		combobox_vPosition.setSelectedIndex(2);
		combobox_vPosition.setEditable(false);
		combobox_vPosition.setEnabled(false);
		JLabel label_vMargin = new JLabel("Abstand");
		text_vMargin = new JTextField();
		text_vMargin.setEnabled(false);
		CopyPastePopupMenu.addCopyPaste(text_vMargin);
		
		JLabel label_fontoption = new JLabel("Schriftoptionen");
		JLabel label_font = new JLabel("Schriftart");
		// These are AWT family names; the worker looks up the same name in iText's FontFactory,
		// which may not know it and then triggers the fallback prompt.
		combobox_font = new JComboBox<String>(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
		combobox_font.setEditable(false);
		combobox_font.addItemListener(item_update);
		combobox_font.setEnabled(false);
		JLabel label_fontsize = new JLabel("Schriftgröße");
		spinner_fontsize = new JSpinner(new SpinnerNumberModel(12, 1, 100, 1));
		spinner_fontsize.addChangeListener(change_update);
		spinner_fontsize.setEnabled(false);
		JLabel label_fontstyle = new JLabel("Schriftstil");
		checkbox_fontstyle_bold = new JCheckBox("B");
		checkbox_fontstyle_bold.addItemListener(item_update);
		checkbox_fontstyle_bold.setEnabled(false);
		checkbox_fontstyle_italic = new JCheckBox("I");
		checkbox_fontstyle_italic.addItemListener(item_update);
		checkbox_fontstyle_italic.setEnabled(false);
		checkbox_fontstyle_underline = new JCheckBox("U");
		checkbox_fontstyle_underline.addItemListener(item_update);
		checkbox_fontstyle_underline.setEnabled(false);
		
		button_execute = new JButton("Ausführen");
		button_execute.addActionListener(action_execute);
		button_execute.setEnabled(false);
		
		// The panel has no layout manager, so every component needs explicit bounds, or it is not
		// shown.
		label_file.setBounds(10, 10, 50, 25);
		text_file.setBounds(70, 10, 385, 25);
		button_file.setBounds(465, 10, 120, 25);
		label_pages.setBounds(10, 35, 100, 25);
		
		label_format.setBounds(10, 65, 60, 25);
		combobox_format.setBounds(75, 65, 210, 25);
		label_pre.setBounds(10, 95, 60, 25);
		text_pre.setBounds(75, 95, 210, 25);
		label_post.setBounds(10, 125, 60, 25);
		text_post.setBounds(75, 125, 210, 25);
		label_start.setBounds(10, 155, 100, 25);
		spinner_start.setBounds(115, 155, 170, 25);
		
		checkbox_total.setBounds(315, 65, 120, 25);
		label_totalpre.setBounds(315, 95, 60, 25);
		text_totalpre.setBounds(375, 95, 210, 25);
		label_totalpost.setBounds(315, 125, 60, 25);
		text_totalpost.setBounds(375, 125, 210, 25);
		
		label_preview.setBounds(10, 185, 60, 25);
		scrollpane_preview.setBounds(75, 185, 210, 40);
		checkbox_spacing.setBounds(315, 185, 300, 25);
		
		label_position.setBounds(10, 220, 100, 25);
		label_hPosition.setBounds(10, 250, 60, 25);
		combobox_hPosition.setBounds(75, 250, 70, 25);
		label_hMargin.setBounds(155, 250, 60, 25);
		text_hMargin.setBounds(215, 250, 70, 25);
		label_vPosition.setBounds(10, 280, 60, 25);
		combobox_vPosition.setBounds(75, 280, 70, 25);
		label_vMargin.setBounds(155, 280, 60, 25);
		text_vMargin.setBounds(215, 280, 70, 25);
		
		label_fontoption.setBounds(300, 220, 100, 25);
		label_font.setBounds(300, 250, 100, 25);
		combobox_font.setBounds(385, 250, 200, 25);
		label_fontsize.setBounds(300, 280, 100, 25);
		spinner_fontsize.setBounds(385, 280, 40, 25);
		label_fontstyle.setBounds(430, 280, 100, 25);
		checkbox_fontstyle_bold.setBounds(490, 280, 33, 25);
		checkbox_fontstyle_italic.setBounds(520, 280, 33, 25);
		checkbox_fontstyle_underline.setBounds(550, 280, 33, 25);
		
		button_execute.setBounds(465, 320, 120, 25);
		
		add(label_file);
		add(text_file);
		add(button_file);
		add(label_pages);
		
		add(label_format);
		add(combobox_format);
		add(label_pre);
		add(text_pre);
		add(label_post);
		add(text_post);
		add(label_start);
		add(spinner_start);
		
		add(checkbox_total);
		add(label_totalpre);
		add(text_totalpre);
		add(label_totalpost);
		add(text_totalpost);
		
		add(label_preview);
		add(scrollpane_preview);
		add(checkbox_spacing);
		
		add(label_position);
		add(label_hPosition);
		add(combobox_hPosition);
		add(label_hMargin);
		add(text_hMargin);
		add(label_vPosition);
		add(combobox_vPosition);
		add(label_vMargin);
		add(text_vMargin);
		
		add(label_fontoption);
		add(label_font);
		add(combobox_font);
		add(label_fontsize);
		add(spinner_fontsize);
		add(label_fontstyle);
		add(checkbox_fontstyle_bold);
		add(checkbox_fontstyle_italic);
		add(checkbox_fontstyle_underline);
		
		add(button_execute);
	}
	
	/**
	 * Loads a newly chosen PDF: resets all options to their defaults, asks for a password, reads
	 * the page count and enables or disables the controls to match.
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
			filechooser.setApproveButtonToolTipText("Datei zum bearbeiten auswählen");
			int returnVal = filechooser.showOpenDialog(PanelPage.this);
			if (returnVal == JFileChooser.APPROVE_OPTION)
			{
				file = filechooser.getSelectedFile();
				text_file.setText(file.getAbsolutePath());
				text_file.setToolTipText(file.getAbsolutePath());
				last_dir = file.getParentFile();
				// These resets fire the listeners while pages still holds the previous file's
				// count; the call to updatePreview at the end recomputes the preview for the new
				// state.
				combobox_format.setSelectedIndex(0);
				text_pre.setText("");
				text_post.setText("");
				checkbox_spacing.setSelected(true);
				checkbox_total.setSelected(false);
				text_totalpre.setText("");
				text_totalpost.setText("");
				combobox_hPosition.setSelectedIndex(2);
				text_hMargin.setText("");
				combobox_vPosition.setSelectedIndex(2);
				text_vMargin.setText("");
				
				// an empty password means the password prompt was cancelled
				password = PDFHandler.getPassword(PanelPage.this, file);
				// A null password does not match this test and goes on to the page count branch.
				if ((password != null) && (password.length <= 0))
				{
					pages = -1;
					button_execute.setEnabled(false);
					label_pages.setText("Seiten:");
					combobox_format.setEnabled(false);
					text_pre.setEnabled(false);
					text_post.setEnabled(false);
					spinner_start.setModel(spinner_model_empty);
					spinner_start.setEnabled(false);
					checkbox_spacing.setEnabled(false);
					checkbox_total.setEnabled(false);
					combobox_hPosition.setEnabled(false);
					text_hMargin.setEnabled(false);
					combobox_vPosition.setEnabled(false);
					text_vMargin.setEnabled(false);
					combobox_font.setEnabled(false);
					spinner_fontsize.setEnabled(false);
					checkbox_fontstyle_bold.setEnabled(false);
					checkbox_fontstyle_italic.setEnabled(false);
					checkbox_fontstyle_underline.setEnabled(false);
				}
				
				else
				{
					// A result of -1 is treated as a file that could not be read and disables
					// everything, the same as a cancelled password prompt.
					pages = PDFHandler.getPageCount(file, password);
					if (pages != -1)
					{
						button_execute.setEnabled(true);
						label_pages.setText("Seiten: " + pages);
						combobox_format.setEnabled(true);
						text_pre.setEnabled(true);
						text_post.setEnabled(true);
						// A fresh model bounds the start page to 1..pages and resets it to page 1.
						spinner_start.setModel(new SpinnerNumberModel(1, 1, pages, 1));
						spinner_start.setEnabled(true);
						checkbox_spacing.setEnabled(true);
						checkbox_total.setEnabled(true);
						combobox_hPosition.setEnabled(true);
						text_hMargin.setEnabled(true);
						combobox_vPosition.setEnabled(true);
						text_vMargin.setEnabled(true);
						combobox_font.setEnabled(true);
						spinner_fontsize.setEnabled(true);
						checkbox_fontstyle_bold.setEnabled(true);
						checkbox_fontstyle_italic.setEnabled(true);
						checkbox_fontstyle_underline.setEnabled(true);
					}
					
					else
					{
						button_execute.setEnabled(false);
						label_pages.setText("Seiten:");
						combobox_format.setEnabled(false);
						text_pre.setEnabled(false);
						text_post.setEnabled(false);
						spinner_start.setModel(spinner_model_empty);
						spinner_start.setEnabled(false);
						checkbox_spacing.setEnabled(false);
						checkbox_total.setEnabled(false);
						combobox_hPosition.setEnabled(false);
						text_hMargin.setEnabled(false);
						combobox_vPosition.setEnabled(false);
						text_vMargin.setEnabled(false);
						combobox_font.setEnabled(false);
						spinner_fontsize.setEnabled(false);
						checkbox_fontstyle_bold.setEnabled(false);
						checkbox_fontstyle_italic.setEnabled(false);
						checkbox_fontstyle_underline.setEnabled(false);
					}
				}
				updatePreview();
			}
		}
	};
	
	/**
	 * Starts a numbering run: picks the target file, confirms any overwrite, checks both margins
	 * and then starts a Task that holds copies of every option, so edits made to the panel while
	 * it runs have no effect on it.
	 */
	private ActionListener action_execute = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent event)
		{
			JFileChooser filechooser = new JFileChooser();
			filechooser.setCurrentDirectory(last_dir);
			int returnVal = filechooser.showSaveDialog(PanelPage.this);
			if (returnVal == JFileChooser.APPROVE_OPTION)
			{
				File output = filechooser.getSelectedFile();
				// A name without the extension gets it added, so "out" becomes "out.pdf";
				// "Out.PDF" is kept as it is because the check ignores case.
				if (!output.getName().toLowerCase().endsWith(".pdf"))
				{
					output = new File(output.getAbsolutePath() + ".pdf");
				}
				if (output.exists())
				{
					int result = JOptionPane.showConfirmDialog(PanelPage.this, "Soll Datei " + output.getName() + " überschrieben werden?", "Datei existiert bereits", JOptionPane.YES_NO_OPTION);
					// Only an explicit yes continues; no or closing the dialog aborts without
					// writing.
					switch (result)
					{
					case JOptionPane.YES_OPTION:
						break;
					default:
						return;
					}
				}
				int hmargin;
				// An empty margin counts as 0; any integer, negative ones included, is used
				// unchanged as an offset in PDF units.
				if (text_hMargin.getText().isEmpty())
				{
					hmargin = 0;
				}
				else
				{
					try
					{
						hmargin = Integer.parseInt(text_hMargin.getText());
					}
					catch (NumberFormatException e)
					{
						text_hMargin.requestFocus();
						JOptionPane.showMessageDialog(PanelPage.this, "Ungültige Eingabe", "Fehler", JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				int vmargin;
				if (text_vMargin.getText().isEmpty())
				{
					vmargin = 0;
				}
				else
				{
					try
					{
						vmargin = Integer.parseInt(text_vMargin.getText());
					}
					catch (NumberFormatException e)
					{
						text_vMargin.requestFocus();
						JOptionPane.showMessageDialog(PanelPage.this, "Ungültige Eingabe", "Fehler", JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				dialog_progress.config("", "Initialisierung", 0);
				// The spinner holds a 1-based start page, and subtracting 1 gives the offset of
				// skipped pages: start page 3 gives offset 2, so page 3 is printed as 1.
				new Task(file, password, output, Integer.parseInt(spinner_start.getValue().toString())-1, checkbox_total.isSelected(), checkbox_spacing.isSelected(), combobox_format.getSelectedIndex(), text_pre.getText(), text_post.getText(), text_totalpre.getText(), text_totalpost.getText(), combobox_hPosition.getSelectedIndex(), hmargin, combobox_vPosition.getSelectedIndex(), vmargin, combobox_font.getSelectedItem().toString(), Integer.parseInt(spinner_fontsize.getValue().toString()), checkbox_fontstyle_bold.isSelected(), checkbox_fontstyle_italic.isSelected(), checkbox_fontstyle_underline.isSelected()).execute();
				dialog_progress.start();
			}
		}
	};
	
	/**
	 * Builds the same string that Task.getPageString stamps, for one sample page, and applies the
	 * chosen font to the preview area. With 10 pages and start page 3, maxpage is 8 and the sample
	 * is ceil(8/2) = 4, so prefix "Seite", total on and total prefix "von" give "Seite 4 von 8".
	 */
	private void updatePreview()
	{
		String newText = "";
		// Without a loaded file the text stays empty, but the font below is still applied.
		if (pages != -1)
		{
			// the preview shows the number of the middle page as an example
			int maxpage = pages + 1 - Integer.parseInt(spinner_start.getValue().toString());
			boolean spacing = checkbox_spacing.isSelected();
			if (!text_pre.getText().isEmpty())
			{
				newText = newText + text_pre.getText() + (spacing?" ":"");
			}
			switch (combobox_format.getSelectedIndex())
			{
			case 1: newText = newText + toRoman((int)Math.ceil(maxpage / 2.0));
			break;
			case 2: newText = newText + toRoman((int)Math.ceil(maxpage / 2.0)).toLowerCase();
			break;
			case 0:
			default: newText = newText + (int)Math.ceil(maxpage / 2.0);
			}
			if (!text_post.getText().isEmpty())
			{
				newText = newText + (spacing?" ":"") + text_post.getText();
			}
			if (checkbox_total.isSelected())
			{
				if (!text_totalpre.getText().isEmpty())
				{
					newText = newText + (spacing?" ":"") + text_totalpre.getText();
				}
				switch (combobox_format.getSelectedIndex())
				{
				case 1: newText = newText + (spacing?" ":"") + toRoman(maxpage);
				break;
				case 2: newText = newText + (spacing?" ":"") + toRoman(maxpage).toLowerCase();
				break;
				case 0:
				default: newText = newText + (spacing?" ":"") + maxpage;
				}
				if (!text_totalpost.getText().isEmpty())
				{
					newText = newText + (spacing?" ":"") + text_totalpost.getText();
				}
			}
		}
		text_preview.setText(newText);
		
		// AWT style bits combine by OR: PLAIN 0, BOLD 1 and ITALIC 2 give 3 for bold italic.
		int style = Font.PLAIN;
		if (checkbox_fontstyle_bold.isSelected())
		{
			style |= Font.BOLD;
		}
		if (checkbox_fontstyle_italic.isSelected())
		{
			style |= Font.ITALIC;
		}
		Font preview_font = new Font(combobox_font.getSelectedItem().toString(), style, Integer.parseInt(spinner_fontsize.getValue().toString()));
		// AWT has no underline style bit, so underline is added as a text attribute on a derived
		// font.
		if (checkbox_fontstyle_underline.isSelected())
		{
			Map<TextAttribute, Object> map = new Hashtable<TextAttribute, Object>();
			map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
			preview_font = preview_font.deriveFont(map);
		}
		text_preview.setFont(preview_font);
	}
	
	/**
	 * Converts a number by greedy recursion: each call takes the largest symbol or subtractive
	 * pair that fits and recurses on the remainder. For 14 that is "X" + toRoman(4) = "XIV"; for
	 * 1994 it is M, CM, XC, IV = "MCMXCIV". There is no upper limit, so 4000 gives "MMMM".
	 */
	private String toRoman(int p_number)
	{
		if (p_number >= 1000)
		{
			return "M" + toRoman(p_number - 1000);
		}
		if (p_number >= 900)
		{
			return "CM" + toRoman(p_number - 900);
		}
		if (p_number >= 500)
		{
			return "D" + toRoman(p_number - 500);
		}
		if (p_number >= 400)
		{
			return "CD" + toRoman(p_number - 400);
		}
		if (p_number >= 100)
		{
			return "C" + toRoman(p_number - 100);
		}
		if (p_number >= 90)
		{
			return "XC" + toRoman(p_number - 90);
		}
		if (p_number >= 50)
		{
			return "L" + toRoman(p_number - 50);
		}
		if (p_number >= 40)
		{
			return "XL" + toRoman(p_number - 40);
		}
		if (p_number >= 10)
		{
			return "X" + toRoman(p_number - 10);
		}
		if (p_number >= 9)
		{
			return "IX" + toRoman(p_number - 9);
		}
		if (p_number >= 5)
		{
			return "V" + toRoman(p_number - 5);
		}
		if (p_number >= 4)
		{
			return "IV" + toRoman(p_number - 4);
		}
		if (p_number >= 1)
		{
			return "I" + toRoman(p_number - 1);
		}
		// Zero and negative numbers return an empty string, which also ends the recursion.
		return "";
	}
	
	/**
	 * Shared by the format box, the spacing box, the font box and the three style boxes.
	 */
	private ItemListener item_update = new ItemListener()
	{
		@Override
		public void itemStateChanged(ItemEvent event)
		{
			updatePreview();
		}
	};
	
	private ItemListener item_total = new ItemListener()
	{
		@Override
		public void itemStateChanged(ItemEvent event)
		{
			text_totalpre.setEnabled(checkbox_total.isSelected());
			text_totalpost.setEnabled(checkbox_total.isSelected());
			updatePreview();
		}
	};
	
	/**
	 * Shared by the start page spinner and the font size spinner.
	 */
	private ChangeListener change_update = new ChangeListener()
	{
		@Override
		public void stateChanged(ChangeEvent event)
		{
			updatePreview();
		}
	};
	
	/**
	 * Used by the prefix and suffix fields only; the margin fields have no listener because they
	 * do not affect the preview. All three callbacks refresh the preview, so typing and deleting
	 * both update it.
	 */
	private DocumentListener document_update = new DocumentListener()
	{
		@Override
		public void changedUpdate(DocumentEvent event)
		{
			updatePreview();
		}
		
		@Override
		public void insertUpdate(DocumentEvent event)
		{
			updatePreview();
		}
		
		@Override
		public void removeUpdate(DocumentEvent event)
		{
			updatePreview();
		}
	};
	
	/**
	 * Stamps the numbers off the event thread. The result is an Exception value rather than a
	 * thrown one: null means success, and a plain Exception without a message means the user
	 * refused the fallback font.
	 */
	private class Task extends SwingWorker<Exception, Void>
	{
		private final File input;
		private final byte[] password;
		private final File output;
		/**
		 * Number of leading pages that get no number; page offset + 1 is printed as 1.
		 */
		private final int offset;
		private final boolean total;
		private final boolean spacing;
		private final int format;
		private final String pre;
		private final String post;
		private final String totalpre;
		private final String totalpost;
		private final int halign;
		private final int hmargin;
		private final int valign;
		private final int vmargin;
		private final String fontName;
		private final int fontsize;
		private final boolean bold;
		private final boolean italic;
		private final boolean underline;
		
		private Task(File p_input, byte[] p_password, File p_output, int p_offset, boolean p_total, boolean p_spacing, int p_format, String p_pre, String p_post, String p_totalpre, String p_totalpost, int p_halign, int p_hmargin, int p_valign, int p_vmargin, String p_font, int p_fontsize, boolean p_bold, boolean p_italic, boolean p_underline)
		{
			super();
			this.input = p_input;
			this.password = p_password;
			this.output = p_output;
			this.offset = p_offset;
			this.total = p_total;
			this.spacing = p_spacing;
			this.format = p_format;
			this.pre = p_pre;
			this.post = p_post;
			this.totalpre = p_totalpre;
			this.totalpost = p_totalpost;
			this.halign = p_halign;
			this.hmargin = p_hmargin;
			this.valign = p_valign;
			this.vmargin = p_vmargin;
			this.fontName = p_font;
			this.fontsize = p_fontsize;
			this.bold = p_bold;
			this.italic = p_italic;
			this.underline = p_underline;
		}
		
		/**
		 * Loads the font, opens the source with the reader, stamps each page from offset + 1 to
		 * the end through a stamper into a temp file, and moves that file to the target only if
		 * nothing failed. Progress updates go through invokeLater because the dialog must only be
		 * touched on the event thread.
		 */
		@Override
		public Exception doInBackground() throws Exception
		{
			Exception exception = null;
			PdfReader reader = null;
			PdfStamper stamper = null;
			FileOutputStream stream = null;
			
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					dialog_progress.config(null, "Lade Font", 0);
				}
			});
			// Scans the system font folders so that FontFactory can resolve the family name chosen
			// in the AWT list.
			FontFactory.registerDirectories();
			final com.itextpdf.text.Font font = FontFactory.getFont(fontName, fontsize);
			// Each setStyle call adds its style to the ones already set, so bold, italic and
			// underline can be combined.
			if (bold)
			{
				font.setStyle("bold");
			}
			if (italic)
			{
				font.setStyle("italic");
			}
			if (underline)
			{
				font.setStyle("underline");
			}
			// A missing base font means FontFactory could not resolve the name; answering yes
			// continues with this font object.
			if (font.getBaseFont() == null)
			{
				// A one-element array lets the anonymous Runnable pass the answer back, because
				// captured locals must be effectively final.
				final int[] result = new int[1];
				// the event thread asks, the worker waits for the answer
				SwingUtilities.invokeAndWait(new Runnable()
				{
					@Override
					public void run()
					{
						result[0] = JOptionPane.showConfirmDialog(PanelPage.this, "Die ausgewählte Schrift wird nicht unterstützt. Soll die Standardschrift verwendet werden?", "Standardschrift verwenden?", JOptionPane.YES_NO_OPTION);
					}
				});
				switch (result[0])
				{
				case JOptionPane.YES_OPTION:
					break;
				case JOptionPane.NO_OPTION:
				default:
					// Any answer except yes, including closing the dialog, ends the run before any
					// file is opened; done shows no message for this result.
					return new Exception();
				}
			}
			// The alignment sets how the text sits on the anchor x: it starts there for left, is
			// centred on it for centre, and ends there for right.
			final int h_align;
			switch (this.halign)
			{
			case 0:
				h_align = Element.ALIGN_LEFT;
				break;
			case 1:
				h_align = Element.ALIGN_CENTER;
				break;
			case 2:
			default:
				h_align = Element.ALIGN_RIGHT;
			}
			File tempFile = null;
			try
			{
				// Writing to a temp file leaves the target untouched if stamping fails part-way;
				// the temp file is deleted in that case.
				tempFile = File.createTempFile("PDFTool", ".pdf");
				if (password == null)
				{
					reader = new PdfReader(input.getAbsolutePath());
				}
				else
				{
					reader = new PdfReader(input.getAbsolutePath(), password);
				}
				stream = new FileOutputStream(tempFile);
				stamper = new PdfStamper(reader, stream);
				// Full compression is switched on before any page is stamped.
				stamper.setFullCompression();
				PdfContentByte content = null;
				
				// The count comes from the reader, not from the pages field, so it matches the
				// document actually being stamped.
				int totalPages = reader.getNumberOfPages();
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						// The step total is the number of pages that get a number; totalPages can
						// be captured here because it is effectively final.
						dialog_progress.config("Seiten:", "Nummeriere Seiten", totalPages - offset);
					}
				});
				for (int page = 1 + offset; page <= totalPages; page++)
				{
					// The page size with rotation is used so that positions follow the page as it
					// is displayed.
					Rectangle page_rect = reader.getPageSizeWithRotation(page);
					float h_position;
					switch (this.halign)
					{
					case 0:
						// For right alignment on a 595-unit-wide page with margin 20, the anchor
						// is at 575 and the text ends there; centre alignment ignores the margin.
						h_position = page_rect.getLeft() + hmargin;
						break;
					case 1:
						h_position = page_rect.getLeft() + page_rect.getWidth() / 2;
						break;
					case 2:
					default:
						h_position = page_rect.getLeft() + page_rect.getWidth() - hmargin;
					}
					float v_position;
					switch (this.valign)
					{
					case 0:
						// At the top, the baseline is placed one font size below the margin:
						// height 842, margin 20 and size 12 give 810 above the bottom edge.
						v_position = page_rect.getBottom() + page_rect.getHeight() - vmargin - font.getSize();
						break;
					case 1:
						// At the middle, the margin is ignored: (842 - 12) / 2 = 415 above the
						// bottom.
						v_position = page_rect.getBottom() + (page_rect.getHeight() - font.getSize()) / 2;
						break;
					case 2:
					default:
						v_position = page_rect.getBottom() + vmargin;
					}
					// The over content is drawn on top of the page's existing content, so the
					// number is not hidden by it.
					content = stamper.getOverContent(page);
					content.moveTo(page_rect.getLeft(), page_rect.getBottom());
					String pageString;
					if (total)
					{
						// The printed number and total are relative to the start page: with offset
						// 2 and 10 pages, page 3 shows 1 and the total is 8.
						pageString = getPageString(page - offset, totalPages - offset, spacing, format, pre, post, totalpre, totalpost);
					}
					else
					{
						pageString = getPageString(page - offset, spacing, format, pre, post);
					}
					ColumnText.showTextAligned(content, h_align, new Phrase(pageString, font), h_position, v_position, 0);
					
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							dialog_progress.step_end();
						}
					});
				}
			}
			catch (Exception e)
			{
				// Any failure ends the loop early; the finally block still closes the resources
				// and the temp file is then deleted.
				exception = e;
			}
			finally
			{
				if (stamper != null)
				{
					try
					{
						// Closing the stamper writes the output, so an exception here replaces any
						// earlier one and blocks the move.
						stamper.close();
					}
					catch (Exception e)
					{
						exception = e;
					}
				}
				// the stamper closes the stream; where it could not be made, the stream is closed here
				else if (stream != null)
				{
					try
					{
						stream.close();
					}
					catch (Exception e) {}
				}
				if (reader != null)
				{
					// The reader is closed last, after the stamper has finished writing.
					reader.close();
				}
			}
			if ((tempFile != null) && (tempFile.exists()))
			{
				if (exception == null)
				{
					try
					{
						// An existing target is deleted first; the move also replaces it if it is
						// still there.
						if (output.exists())
						{
							output.delete();
						}
						Files.move(tempFile.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
					catch (Exception e)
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
					catch (Exception e) {}
				}
			}
			return exception;
		}
		
		/**
		 * Builds "prefix number suffix", adding a space between parts only when spacing is on and
		 * only next to non-empty parts: prefix "Seite", format 1 and page 14 give "Seite XIV".
		 */
		private String getPageString(int p_page, boolean p_spacing, int p_format, String p_pre, String p_post)
		{
			String pageString = "";
			if (! p_pre.isEmpty())
			{
				pageString = pageString + p_pre + (p_spacing?" ":"");
			}
			switch (p_format)
			{
			case 1: pageString = pageString + toRoman(p_page);
			break;
			case 2: pageString = pageString + toRoman(p_page).toLowerCase();
			break;
			case 0:
			default: pageString = pageString + p_page;
			}
			if (! p_post.isEmpty())
			{
				pageString = pageString + (p_spacing?" ":"") + p_post;
			}
			return pageString;
		}
		
		/**
		 * Like the short form, followed by the total block. With total prefix "/" and spacing off,
		 * page 3 of 10 gives "3/10"; with spacing on and an empty total prefix it gives "3 10".
		 */
		private String getPageString(int p_page, int p_totalpages, boolean p_spacing, int p_format, String p_pre, String p_post, String p_totalpre, String p_totalpost)
		{
			String pageString = "";
			if (! p_pre.isEmpty())
			{
				pageString = pageString + p_pre + (p_spacing?" ":"");
			}
			switch (p_format)
			{
			case 1: pageString = pageString + toRoman(p_page);
			break;
			case 2: pageString = pageString + toRoman(p_page).toLowerCase();
			break;
			case 0:
			default: pageString = pageString + p_page;
			}
			if (! p_post.isEmpty())
			{
				pageString = pageString + (p_spacing?" ":"") + p_post;
			}
			if (! p_totalpre.isEmpty())
			{
				pageString = pageString + (p_spacing?" ":"") + p_totalpre;
			}
			switch (p_format)
			{
			case 1: pageString = pageString + (p_spacing?" ":"") + toRoman(p_totalpages);
			break;
			case 2: pageString = pageString + (p_spacing?" ":"") + toRoman(p_totalpages).toLowerCase();
			break;
			case 0:
			default: pageString = pageString + (p_spacing?" ":"") + p_totalpages;
			}
			if (! p_totalpost.isEmpty())
			{
				pageString = pageString + (p_spacing?" ":"") + p_totalpost;
			}
			return pageString;
		}
		
		/**
		 * Runs on the event thread after the worker finishes. get returns the worker's Exception,
		 * and if get itself throws, that exception is reported instead. A message is shown as it
		 * is; an exception without a message that is not a plain Exception is shown through
		 * toString.
		 */
		@Override
		public void done()
		{
			dialog_progress.end();
			
			Exception exception;
			try
			{
				exception = get();
			}
			catch (Exception e)
			{
				exception = e;
			}
			if (exception == null)
			{
				JOptionPane.showMessageDialog(PanelPage.this, "Aufgabe abgeschlossen", "Fertig", JOptionPane.INFORMATION_MESSAGE);
			}
			else if (exception.getMessage() != null)
			{
				JOptionPane.showMessageDialog(PanelPage.this, exception.getLocalizedMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
			}
			// an empty Exception means the user cancelled
			else if (exception.getClass() != Exception.class)
			{
				JOptionPane.showMessageDialog(PanelPage.this, exception.toString(), "Fehler", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
