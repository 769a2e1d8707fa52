package de.lorsavan.pdftool.utils;

import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.PdfReader;

import java.awt.Component;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public class PDFHandler {
	
	/**
	 * Fragt nach dem Passwort einer verschlüsselten PDF-Datei, bis es die Datei öffnet.
	 * @return null, wenn die Datei kein Passwort braucht; ein leeres Array, wenn der Benutzer abbricht
	 *         oder die Datei nicht gelesen werden kann
	 */
	public static byte[] getPassword(Component parent, File file) {
		// Starts at null so the first try opens the file with no password; a file that needs none
		// returns null at once, without a prompt.
		byte[] password = null;
		while(true) {
			try {
				new PdfReader(file.getAbsolutePath(), password).close();
				return password;
			} catch(BadPasswordException e) {
				// The first BadPasswordException comes from the null try, before anything was
				// typed, so the "wrong password" message is shown only for a typed one.
				if(password != null) {
					JOptionPane.showMessageDialog(parent, "Das Passwort ist falsch.", "Fehler", JOptionPane.ERROR_MESSAGE);
				}
			} catch(Exception e) {
				showError(parent, file, e);
				// An empty array rather than null, so callers can tell "cancelled or unreadable"
				// from "no password needed".
				return new byte[0];
			}
			JPasswordField field = new JPasswordField();
			Object[] message = { new JLabel("Passwort für " + file.getName() + ":"), field };
			int result = JOptionPane.showConfirmDialog(parent, message, "Passwort", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			if(result != JOptionPane.OK_OPTION) {
				return new byte[0];
			}
			// The typed characters are encoded with the platform's default charset.
			password = new String(field.getPassword()).getBytes();
		}
	}
	
	/**
	 * @return die Seitenzahl der PDF-Datei oder -1 nach einer Fehlermeldung
	 */
	public static int getPageCount(File file, byte[] password) {
		try {
			PdfReader reader = new PdfReader(file.getAbsolutePath(), password);
			int pages = reader.getNumberOfPages();
			reader.close();
			return pages;
		} catch(Exception e) {
			showError(null, file, e);
			// The message has been shown already, so callers only need to check for -1.
			return -1;
		}
	}
	
	private static void showError(Component parent, File file, Exception e) {
		JOptionPane.showMessageDialog(parent, "Die Datei " + file.getName() + " kann nicht gelesen werden:\n" + e.getLocalizedMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
	}
}
