/*
 * Runs each of the six screens through one successful job with Gui's helpers: it writes inputs
 * into the temporary folder, clicks and types as a user would, answers every chooser and pane in
 * the order the panel opens them, then reads the output back. A dialog that never shows makes
 * answer fail after its wait, so the answer order is part of each test.
 */
package de.lorsavan.pdftool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.Vector;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Each job of the six screens, run as a user runs it. */
class JobsTest extends Gui {

	@Test
	void combineTakesTheListedPagesInListOrderWithTheirBookmarks() throws Exception {
		File a = pdf("a.pdf", 3);
		File b = pdf("b.pdf", 2);
		JPanel panel = tab("Kombinieren");
		click(panel, "Durchsuchen");
		choose(a);
		assertEquals("Seiten: 3", ((JLabel) get(panel, "label_pages")).getText());
		// Only pages 2 and 3 of a.pdf are taken; b.pdf is then added with page 1 left out, which
		// leaves its page 2.
		type(panel, "text_include", "2-3");
		click(panel, "Hinzufügen");
		click(panel, "Durchsuchen");
		choose(b);
		click(panel, "Seite(n) auslassen:");
		type(panel, "text_exclude", "1");
		click(panel, "Hinzufügen");
		JTable table = (JTable) get(panel, "table_list");
		// Row 1 is b.pdf's entry; moving it up puts its page first in the output.
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(1, 1));
		click(panel, "Nach oben");
		click(panel, "Kombinieren");
		choose(new File(dir, "out"));
		assertEquals("Aufgabe abgeschlossen", ok());

		File out = new File(dir, "out.pdf");
		assertEquals(List.of("b.pdf Seite 2", "a.pdf Seite 2", "a.pdf Seite 3"), pages(out));
		// Each bookmark keeps its title and points at its page's new place: b.pdf 2 moves to page
		// 1.
		assertEquals(List.of("b.pdf 2:1", "a.pdf 2:2", "a.pdf 3:3"), bookmarks(out));
	}

	@Test
	void cutKeepsTheGivenPagesInPageOrder() throws Exception {
		File in = pdf("in.pdf", 5);
		JPanel panel = tab("Ausschneiden");
		click(panel, "Durchsuchen");
		choose(in);
		// Typed as 4 before 1-2, yet the pages come out in page order 1, 2, 4.
		type(panel, "text_include", "4,1-2");
		File out = save(panel, "Ausschneiden", "out.pdf");
		assertEquals(List.of("in.pdf Seite 1", "in.pdf Seite 2", "in.pdf Seite 4"), pages(out));
		assertEquals(List.of("in.pdf 1:1", "in.pdf 2:2", "in.pdf 4:3"), bookmarks(out));
	}

	@Test
	void compressWritesEachFileBesideItsOriginal() throws Exception {
		File a = pdf("a.pdf", 2);
		File b = pdf("b.pdf", 1);
		JPanel panel = tab("Komprimieren");
		click(panel, "Hinzufügen");
		choose(a, b);
		click(panel, "Komprimieren");
		// The suffix pane gets _klein in its text field and the value 0, the OK option.
		answer(0, "_klein");
		assertEquals("Aufgabe abgeschlossen", ok());

		File out = new File(dir, "a_klein.pdf");
		assertEquals(pages(a), pages(out));
		assertEquals(bookmarks(a), bookmarks(out));
		PdfReader reader = new PdfReader(out.getAbsolutePath());
		assertEquals("Titel a.pdf", reader.getInfo().get("Title"));
		assertTrue(reader.isNewXrefType(), "fully compressed");
		reader.close();
		assertEquals(pages(b), pages(new File(dir, "b_klein.pdf")));
		JTable table = (JTable) get(panel, "table_list");
		assertEquals(" +", table.getValueAt(1, 2));
		click(panel, "Aufräumen");
		assertEquals(0, table.getRowCount());
	}

	@Test
	void extractWritesTheTextOfAllPagesInOrder() throws Exception {
		pdf("über.pdf", 2);
		File b = pdf("b.pdf", 1);
		// An existing b.txt makes the panel ask before overwriting; Ja lets it replace the text
		// "alt".
		Files.writeString(new File(dir, "b.txt").toPath(), "alt");
		JPanel panel = tab("Text auslesen");
		click(panel, "Hinzufügen");
		choose(new File(dir, "über.pdf"), b);
		click(panel, "Auslesen");
		assertEquals("Soll Datei b.txt überschrieben werden?", answer("Ja"));
		assertEquals("Texte ausgelesen", ok());

		// Each page's text ends with a newline, so über.pdf's two pages sit on separate lines.
		assertEquals("über.pdf Seite 1\nüber.pdf Seite 2\n", Files.readString(new File(dir, "über.txt").toPath(), StandardCharsets.UTF_8));
		assertEquals("b.pdf Seite 1\n", Files.readString(new File(dir, "b.txt").toPath(), StandardCharsets.UTF_8));
		assertEquals(" +", ((JTable) get(panel, "table_list")).getValueAt(1, 2));
	}

	@Test
	void imagesBecomeOnePageEachInListOrder() throws Exception {
		File wide = picture("wide.png", 200, 100);
		File tall = picture("tall.jpg", 50, 80);
		JPanel panel = tab("Bilder konvertieren");
		click(panel, "Hinzufügen");
		choose(wide, tall);
		SwingUtilities.invokeAndWait(() -> ((JSpinner) get(panel, "spinner_margin")).setValue(10));
		// With margin 10 each page is the picture plus 10 on every side: 200x100 gives 220x120,
		// 50x80 gives 70x100.
		assertEquals(List.of("220x120", "70x100"), sizes(save(panel, "Konvertieren", "bilder.pdf")));
	}

	@Test
	void pageNumbersAreStampedFromTheStartPage() throws Exception {
		File in = pdf("in.pdf", 4);
		JPanel panel = tab("Seitenzahlen");
		click(panel, "Durchsuchen");
		choose(in);
		// Format 1 is upper-case Roman numerals, and start 2 makes page 2 the first stamped page,
		// numbered I.
		SwingUtilities.invokeAndWait(() -> {
			((JComboBox<?>) get(panel, "combobox_format")).setSelectedIndex(1);
			((JSpinner) get(panel, "spinner_start")).setValue(2);
			((JComboBox<?>) get(panel, "combobox_font")).setSelectedItem("DejaVu Sans");
		});
		type(panel, "text_pre", "Seite");
		click(panel, "Seiten gesamt");
		type(panel, "text_totalpre", "von");
		type(panel, "text_hMargin", "1,5");
		click(panel, "Ausführen");
		choose(new File(dir, "out.pdf"));
		// The margin 1,5 is refused with Ungültige Eingabe after the save file has been chosen.
		assertEquals("Ungültige Eingabe", ok());
		type(panel, "text_hMargin", "20");
		type(panel, "text_vMargin", "30");
		File out = save(panel, "Ausführen", "out.pdf");
		List<String> pages = pages(out);
		assertEquals("in.pdf Seite 1", pages.get(0));
		// The total III counts only pages 2 to 4, from the start page on, and page 1 carries no
		// stamp.
		assertEquals("in.pdf Seite 2\nSeite I von III", pages.get(1));
		assertEquals("in.pdf Seite 4\nSeite III von III", pages.get(3));
		// right and bottom: the string ends 20 from the right edge, on a baseline 30 above the bottom
		Vector end = stamp(out, 2).getEndPoint();
		// 595 is the width in points of pdf()'s default A4 page.
		assertEquals(595 - 20, end.get(Vector.I1), 0.5);
		assertEquals(30, end.get(Vector.I2), 0.5);
	}

	@Test
	void anEncryptedPdfIsOpenedWithItsPassword() throws Exception {
		File in = pdf("geheim.pdf", 3, "geheim");
		JPanel panel = tab("Ausschneiden");
		click(panel, "Durchsuchen");
		choose(in);
		// The password pane gets the password and OK; the page count appears only once the file
		// opens.
		answer(0, "geheim");
		assertEquals("Seiten: 3", ((JLabel) get(panel, "label_pages")).getText());
		type(panel, "text_include", "2");
		assertEquals(List.of("geheim.pdf Seite 2"), pages(save(panel, "Ausschneiden", "out.pdf")));
	}
}
