/*
 * Checks the messages and edge rules behind the jobs: page-range checks, buttons that need entries
 * or a selection, page-number strings and stamp position, image scaling on a small page, password
 * retries and the compress status column. Like JobsTest it works through Gui, so each expected
 * dialog is answered in order before the next step.
 */
package de.lorsavan.pdftool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.pdf.parser.Vector;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The rules and error paths that the jobs rest on. */
class RulesTest extends Gui {

	@Test
	void pageRangesAreCheckedWhenCombiningAndCutting() throws Exception {
		File in = pdf("in.pdf", 5);
		// Each pair is an input and the message it brings; "6" and "4-7" are well formed but go
		// past the 5 pages.
		String[][] cases = {
				{ "", "Keine Seiten angegeben" },
				{ "1,a", "Ungültige Eingabe" },
				{ "0-2", "Seite 0 ist nicht vorhanden" },
				{ "3-2", "3 ist größer als 2" },
				{ "6", "Seite 6 existiert nicht in der PDF-Datei" },
				{ "4-7", "Seite 7 existiert nicht in der PDF-Datei" } };
		// Each pair is a tab and the button there that checks the range; every case runs in both
		// modes on both screens.
		for (String[] screen : new String[][] { { "Kombinieren", "Hinzufügen" }, { "Ausschneiden", "Ausschneiden" } }) {
			JPanel panel = tab(screen[0]);
			click(panel, "Durchsuchen");
			choose(in);
			for (String[] mode : new String[][] { { "Seite(n) übernehmen:", "text_include" }, { "Seite(n) auslassen:", "text_exclude" } }) {
				click(panel, mode[0]);
				for (String[] test : cases) {
					type(panel, mode[1], test[0]);
					click(panel, screen[1]);
					assertEquals(test[1], ok(), screen[0] + " " + mode[1] + " " + test[0]);
				}
			}
			// Leaving out 2-4 keeps pages 1 and 5; on Ausschneiden this click opens the save
			// chooser, answered after the loop since that screen comes last.
			type(panel, "text_exclude", "2-4");
			click(panel, screen[1]);
		}
		choose(new File(dir, "out.pdf"));
		assertEquals("Aufgabe abgeschlossen", ok());
		assertEquals(List.of("in.pdf Seite 1", "in.pdf Seite 5"), pages(new File(dir, "out.pdf")));
		assertEquals(List.of("in.pdf 1:1", "in.pdf 5:2"), bookmarks(new File(dir, "out.pdf")));
		JTable table = (JTable) get(tab("Kombinieren"), "table_list");
		// The combine list's third column holds the kept pages 1 and 5 in its first two rows.
		assertEquals(List.of("1", "5"), List.of(table.getValueAt(0, 2), table.getValueAt(1, 2)));

		JPanel cut = tab("Ausschneiden");
		// Leaving out every page brings the same message as an empty range.
		type(cut, "text_exclude", "1-5");
		click(cut, "Ausschneiden");
		assertEquals("Keine Seiten angegeben", ok());
	}

	@Test
	void listButtonsNeedEntriesAndASelection() throws Exception {
		String[][] screens = {
				{ "Kombinieren", "Kombinieren", "Keine PDF-Dateien zum kombinieren hinzugefügt." },
				{ "Komprimieren", "Komprimieren", "Keine PDF-Dateien zum komprimieren hinzugefügt." },
				{ "Text auslesen", "Auslesen", "Keine PDF-Dateien zum auslesen hinzugefügt." },
				{ "Bilder konvertieren", "Konvertieren", "Keine Bild-Dateien zum konvertieren hinzugefügt." } };
		// Every list screen refuses to run with an empty list and to remove with no row selected.
		for (String[] screen : screens) {
			JPanel panel = tab(screen[0]);
			click(panel, screen[1]);
			assertEquals(screen[2], ok());
			click(panel, "Entfernen");
			assertEquals("Kein Eintrag ausgewählt.", ok());
		}
		click(tab("Kombinieren"), "Nach unten");
		assertEquals("Kein Eintrag ausgewählt.", ok());
		click(tab("Bilder konvertieren"), "Nach oben");
		assertEquals("Kein Eintrag ausgewählt.", ok());
	}

	@Test
	void pageStringsInEachFormatWithAndWithoutTotalAndSpacing() throws Exception {
		File in = pdf("in.pdf", 28);
		JPanel panel = tab("Seitenzahlen");
		click(panel, "Durchsuchen");
		choose(in);
		JTextArea preview = (JTextArea) get(panel, "text_preview");
		JComboBox<?> format = (JComboBox<?>) get(panel, "combobox_format");
		List<String> shown = new ArrayList<>();
		// With 28 pages the preview shows the middle page, 14, as Arabic, upper-case Roman and
		// lower-case Roman.
		for (int i = 0; i < 3; i++) {
			int index = i;
			SwingUtilities.invokeAndWait(() -> format.setSelectedIndex(index));
			shown.add(preview.getText());
		}
		assertEquals(List.of("14", "XIV", "xiv"), shown);
		type(panel, "text_pre", "S.");
		click(panel, "Seiten gesamt");
		type(panel, "text_totalpre", "von");
		type(panel, "text_totalpost", "Seiten");
		SwingUtilities.invokeAndWait(() -> ((JSpinner) get(panel, "spinner_start")).setValue(3));
		// Start 3 leaves 26 numbered pages, xxvi, and the preview shows half, xiii, its parts
		// joined by single spaces.
		assertEquals("S. xiii von xxvi Seiten", preview.getText());
		click(panel, "Automatische Leerzeichen");
		assertEquals("S.xiiivonxxviSeiten", preview.getText());

		// stamped without total, numeric, at the top left
		click(panel, "Seiten gesamt");
		// Total off: the stamp is prefix, number, postfix, still with no spaces, as S.1- shows
		// below.
		type(panel, "text_post", "-");
		SwingUtilities.invokeAndWait(() -> {
			format.setSelectedIndex(0);
			((JComboBox<?>) get(panel, "combobox_hPosition")).setSelectedIndex(0);
			((JComboBox<?>) get(panel, "combobox_vPosition")).setSelectedIndex(0);
			((JComboBox<?>) get(panel, "combobox_font")).setSelectedItem("DejaVu Sans");
		});
		type(panel, "text_hMargin", "20");
		type(panel, "text_vMargin", "30");
		File out = save(panel, "Ausführen", "out.pdf");
		List<String> pages = pages(out);
		assertEquals("in.pdf Seite 2", pages.get(1));
		// Page 3 is the start page and reads 1; the stamp at the top comes before the page text in
		// the extracted text.
		assertEquals("S.1-\nin.pdf Seite 3", pages.get(2));
		assertEquals("S.26-\nin.pdf Seite 28", pages.get(27));
		// left and top: the string starts 20 from the left edge, one font size below the margin 30
		Vector start = stamp(out, 3).getStartPoint();
		assertEquals(20, start.get(Vector.I1), 0.5);
		// 842 is the height in points of pdf()'s default A4 page and 12 the stamp's font size.
		assertEquals(842 - 30 - 12, start.get(Vector.I2), 0.5);
	}

	@Test
	void picturesAreScaledToFitTheASizeAsChosen() throws Exception {
		File big = picture("big.png", 189, 90);
		File small = picture("small.bmp", 21, 10);
		JPanel panel = tab("Bilder konvertieren");
		click(panel, "Hinzufügen");
		choose(big, small);
		// A10 is 73 x 105; the margin 5 leaves 63 x 95
		SwingUtilities.invokeAndWait(() -> {
			((JComboBox<?>) get(panel, "combobox_pageSize")).setSelectedItem("A10");
			((JSpinner) get(panel, "spinner_margin")).setValue(5);
		});
		click(panel, "sichtbar");
		List<List<String>> sizes = new ArrayList<>();
		for (int scaling = 0; scaling < 3; scaling++) {
			int index = scaling;
			SwingUtilities.invokeAndWait(() -> ((JComboBox<?>) get(panel, "combobox_scaling")).setSelectedIndex(index));
			sizes.add(sizes(save(panel, "Konvertieren", "out" + scaling + ".pdf")));
		}
		// Scaling 0 only shrinks: 189x90 by min(63/189, 95/90) = 1/3 to 63x30; 1 only enlarges:
		// 21x10 by min(63/21, 95/10) = 3 to 63x30; 2 does both. Pages take the scaled size.
		assertEquals(List.of(List.of("63x30", "21x10"), List.of("189x90", "63x30"), List.of("63x30", "63x30")), sizes);
	}

	@Test
	void aWrongPasswordIsAskedAgainAndCancelLeavesTheFileOut() throws Exception {
		File in = pdf("geheim.pdf", 3, "geheim");
		File broken = new File(dir, "kaputt.pdf");
		Files.writeString(broken.toPath(), "kein PDF");
		JPanel cut = tab("Ausschneiden");
		click(cut, "Durchsuchen");
		choose(in);
		// OK with a wrong password brings the error pane and then the password pane again, which
		// is cancelled.
		answer(JOptionPane.OK_OPTION, "falsch");
		assertEquals("Das Passwort ist falsch.", ok());
		answer(JOptionPane.CANCEL_OPTION);
		assertEquals("Seiten:", ((JLabel) get(cut, "label_pages")).getText());
		assertFalse(((JButton) get(cut, "button_execute")).isEnabled());

		JPanel compress = tab("Komprimieren");
		click(compress, "Hinzufügen");
		choose(in, broken);
		// Cancelling the password leaves geheim.pdf out, and kaputt.pdf fails to read with an
		// error pane, so the list stays empty.
		answer(JOptionPane.CANCEL_OPTION);
		assertTrue(ok().startsWith("Die Datei kaputt.pdf kann nicht gelesen werden"));
		assertEquals(0, ((JTable) get(compress, "table_list")).getRowCount());
	}

	@Test
	void statusColumnShowsDoneSkippedAndFailedFiles() throws Exception {
		File a = pdf("a.pdf", 1);
		File b = pdf("b.pdf", 1);
		File c = pdf("c.pdf", 1);
		pdf("a_k.pdf", 1);
		JPanel panel = tab("Komprimieren");
		click(panel, "Hinzufügen");
		choose(a, b, c);
		// c.pdf is spoiled after it was listed, so it fails only while compressing.
		Files.writeString(c.toPath(), "kein PDF mehr");
		click(panel, "Komprimieren");
		answer(0, "_k");
		// Nein keeps the old a_k.pdf and skips a.pdf; the failure of c.pdf then shows the reader's
		// own message.
		assertEquals("Soll Datei a_k.pdf überschrieben werden?", answer("Nein"));
		assertEquals("PDF header signature not found.", ok());
		JTable table = (JTable) get(panel, "table_list");
		// " >" marks skipped, " +" done, " !" failed.
		assertEquals(List.of(" >", " +", " !"), List.of(table.getValueAt(0, 2), table.getValueAt(1, 2), table.getValueAt(2, 2)));
		assertEquals(List.of("a_k.pdf Seite 1"), pages(new File(dir, "a_k.pdf")));
		assertFalse(new File(dir, "c_k.pdf").exists());
		click(panel, "Aufräumen");
		// Aufräumen drops the done row of b.pdf; the skipped and failed rows stay.
		assertEquals(List.of("a.pdf", "c.pdf"), List.of(table.getValueAt(0, 0), table.getValueAt(1, 0)));
	}
}
