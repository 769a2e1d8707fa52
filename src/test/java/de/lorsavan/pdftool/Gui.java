package de.lorsavan.pdftool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.SimpleBookmark;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.LineSegment;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.extension.AnnotatedElementContext;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.io.TempDirFactory;

/**
 * Starts PDFTool's window, clicks the panels' buttons and answers their dialogs as a user does.
 */
abstract class Gui {

	@TempDir(factory = OtherFileSystem.class)
	File dir;
	PDFTool frame;

	/** The test's files on tmpfs, where there is one: another file system than the temporary files that the panels write first. */
	static class OtherFileSystem implements TempDirFactory {
		@Override
		public Path createTempDirectory(AnnotatedElementContext element, ExtensionContext context) throws Exception {
			// On systems with /dev/shm the test files sit in memory; elsewhere the default
			// temporary folder is used, which may share a file system with the panels' own
			// temporary files.
			Path shm = Path.of("/dev/shm");
			return Files.isDirectory(shm) ? Files.createTempDirectory(shm, "pdftool") : Files.createTempDirectory("pdftool");
		}
	}

	@BeforeEach
	void open() throws Exception {
		// The frame is built on the event thread, as Swing requires.
		SwingUtilities.invokeAndWait(() -> {
			frame = new PDFTool();
			frame.setVisible(true);
		});
	}

	@AfterEach
	void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Disposing every window also closes dialogs that a failing test left open, so the
			// next test's answer() finds none of them.
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
		});
	}

	/** The panel on the tab with this title, shown. */
	JPanel tab(String title) throws Exception {
		JTabbedPane tabs = find(frame, JTabbedPane.class);
		// One-element arrays carry results out of lambdas, which cannot assign locals.
		JPanel[] panel = new JPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			tabs.setSelectedIndex(tabs.indexOfTab(title));
			panel[0] = (JPanel) tabs.getSelectedComponent();
		});
		return panel[0];
	}

	/** Clicks the button with this text; returns when it is done or shows a modal dialog. */
	static void click(Container panel, String text) throws Exception {
		AbstractButton button = find(panel, AbstractButton.class, text);
		// invokeLater, not invokeAndWait: a modal dialog blocks the event thread inside doClick,
		// and waiting for the click would never return. The empty task runs once the click is
		// done, or inside the modal dialog's event loop.
		SwingUtilities.invokeLater(button::doClick);
		SwingUtilities.invokeAndWait(() -> { });
	}

	static void type(Container panel, String field, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> ((JTextField) get(panel, field)).setText(text));
	}

	/**
	 * Waits for the showing file chooser or option pane and answers it: a chooser gets the file
	 * (null cancels), a pane the value, after its text field gets the text. Returns the pane's message.
	 * A pane must be shown by the event thread, which then waits in the pane's call below this one.
	 */
	static String answer(Object value, String text) throws Exception {
		String[] message = new String[1];
		boolean[] eventThread = { true };
		// Polls at most 400 × 50 ms = 20 s.
		for (int i = 0; i < 400 && message[0] == null; i++) {
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> {
				for (Window window : Window.getWindows()) {
					// Only showing dialogs count, and only the first one found is answered per
					// call.
					if (!(window instanceof JDialog) || !window.isShowing() || message[0] != null) {
						continue;
					}
					JFileChooser chooser = find(window, JFileChooser.class);
					JOptionPane pane = find(window, JOptionPane.class);
					if (chooser != null) {
						// A chooser has no message; "" marks it as answered.
						message[0] = "";
						if (value == null) {
							chooser.cancelSelection();
						} else {
							chooser.setSelectedFiles(value instanceof File ? new File[] { (File) value } : (File[]) value);
							chooser.approveSelection();
						}
					} else if (pane != null) {
						message[0] = pane.getMessage() instanceof String ? (String) pane.getMessage() : "";
						// This task runs on the event thread. If the pane was shown from there,
						// its modal loop lies below this task, so JOptionPane frames appear on the
						// stack.
						eventThread[0] = Arrays.stream(new Throwable().getStackTrace()).anyMatch(frame -> frame.getClassName().equals(JOptionPane.class.getName()));
						if (text != null) {
							find(pane, JTextField.class).setText(text);
							// JPasswordField is a JTextField, so a password prompt's field is
							// found too; the input value serves input dialogs, which return it
							// instead of reading the field.
							pane.setInputValue(text);
						}
						// Setting the value closes the pane's dialog.
						pane.setValue(value);
					}
				}
			});
		}
		if (message[0] == null) {
			fail("no dialog shown");
		}
		assertTrue(eventThread[0], "shown off the event thread: " + message[0]);
		// Lets the code after the dialog's call finish before the test reads results.
		SwingUtilities.invokeAndWait(() -> { });
		return message[0];
	}

	static String answer(Object value) throws Exception {
		return answer(value, null);
	}

	/** Answers a file chooser with these files. */
	static void choose(File... files) throws Exception {
		// One file goes in as a File and several as a File[], as answer() expects.
		answer(files.length == 1 ? files[0] : files);
	}

	static String ok() throws Exception {
		// OK_OPTION is 0; a message dialog closes on any value.
		return answer(JOptionPane.OK_OPTION);
	}

	/** The private field of a panel, by name. */
	static Object get(Object panel, String name) {
		try {
			Field field = panel.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(panel);
		} catch (ReflectiveOperationException e) {
			// A misspelled field name fails the test instead of returning null.
			throw new AssertionError(e);
		}
	}

	/** Clicks the button, saves as this file of the folder and waits for the end of the task. */
	File save(Container panel, String button, String name) throws Exception {
		click(panel, button);
		choose(new File(dir, name));
		assertEquals("Aufgabe abgeschlossen", ok());
		return new File(dir, name);
	}

	static <T extends Component> T find(Container container, Class<T> type) {
		return find(container, type, null);
	}

	static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component component : container.getComponents()) {
			// text may only be given for button types; other components would fail the cast.
			if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText()))) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		// Depth-first in component order; null when nothing matches.
		return null;
	}

	/** A PDF whose page n reads "NAME Seite n", with a bookmark "NAME n" on it; encrypted where a password is given. */
	File pdf(String name, int pages, String password) throws Exception {
		File file = new File(dir, name);
		Document document = new Document();
		PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
		if (password != null) {
			// The user and owner passwords are the same, so opening with it passes both checks.
			writer.setEncryption(password.getBytes(), password.getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);
		}
		document.addTitle("Titel " + name);
		document.open();
		List<HashMap<String, Object>> bookmarks = new ArrayList<>();
		for (int i = 1; i <= pages; i++) {
			document.newPage();
			document.add(new Paragraph(name + " Seite " + i));
			HashMap<String, Object> bookmark = new HashMap<>();
			bookmark.put("Title", name + " " + i);
			bookmark.put("Action", "GoTo");
			// "n Fit" is the page number and the view; bookmarks() keeps the part before the
			// space.
			bookmark.put("Page", i + " Fit");
			bookmarks.add(bookmark);
		}
		writer.setOutlines(bookmarks);
		document.close();
		return file;
	}

	File pdf(String name, int pages) throws Exception {
		return pdf(name, pages, null);
	}

	/** The text of each page, trimmed. */
	static List<String> pages(File file, String password) throws Exception {
		PdfReader reader = new PdfReader(file.getAbsolutePath(), password == null ? null : password.getBytes());
		List<String> texts = new ArrayList<>();
		for (int i = 1; i <= reader.getNumberOfPages(); i++) {
			texts.add(PdfTextExtractor.getTextFromPage(reader, i).trim());
		}
		reader.close();
		return texts;
	}

	static List<String> pages(File file) throws Exception {
		return pages(file, null);
	}

	/** The bookmarks as "title:page". */
	static List<String> bookmarks(File file) throws Exception {
		PdfReader reader = new PdfReader(file.getAbsolutePath());
		List<String> marks = new ArrayList<>();
		List<HashMap<String, Object>> list = SimpleBookmark.getBookmark(reader);
		// getBookmark gives null for a PDF without an outline; that counts as an empty list.
		for (HashMap<String, Object> mark : list == null ? new ArrayList<HashMap<String, Object>>() : list) {
			// For example "b.pdf 2:1" for the bookmark "b.pdf 2" on page 1.
			marks.add(mark.get("Title") + ":" + mark.get("Page").toString().split(" ")[0]);
		}
		reader.close();
		return marks;
	}

	File picture(String name, int width, int height) throws Exception {
		File file = new File(dir, name);
		// The image format is the text after the first dot: "wide.png" gives "png".
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), name.substring(name.indexOf('.') + 1), file);
		return file;
	}

	/** The page sizes as "WxH". */
	static List<String> sizes(File file) throws Exception {
		PdfReader reader = new PdfReader(file.getAbsolutePath());
		List<String> sizes = new ArrayList<>();
		for (int i = 1; i <= reader.getNumberOfPages(); i++) {
			Rectangle size = reader.getPageSize(i);
			// Rounded to whole points, e.g. "220x120".
			sizes.add(Math.round(size.getWidth()) + "x" + Math.round(size.getHeight()));
		}
		reader.close();
		return sizes;
	}

	/** The baseline of the last text drawn on the page: the stamp, drawn over the page. */
	static LineSegment stamp(File file, int page) throws Exception {
		PdfReader reader = new PdfReader(file.getAbsolutePath());
		LineSegment[] end = new LineSegment[1];
		new PdfReaderContentParser(reader).processContent(page, new RenderListener() {
			public void renderText(TextRenderInfo info) {
				// Each text chunk overwrites the last, so the one drawn last remains.
				end[0] = info.getBaseline();
			}

			public void beginTextBlock() {
			}

			public void endTextBlock() {
			}

			public void renderImage(ImageRenderInfo info) {
			}
		});
		reader.close();
		return end[0];
	}
}
