package de.lorsavan.pdftool.utils.parser;

import com.itextpdf.text.pdf.parser.LocationTextExtractionStrategy;

/**
 * Liest den Text einer Seite in Lesereihenfolge; jede Seite endet mit einem Zeilenumbruch,
 * damit die Seiten in der Textdatei nicht aneinanderstoßen.
 */
public class PDFToolTextExtractionStrategy extends LocationTextExtractionStrategy {
	
	@Override
	public String getResultantText() {
		return super.getResultantText() + "\n";
	}
}
