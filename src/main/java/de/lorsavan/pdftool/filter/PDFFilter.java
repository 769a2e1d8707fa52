/*
 * Lets file choosers show folders, for navigation, and files ending in .pdf in any letter case.
 */
package de.lorsavan.pdftool.filter;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class PDFFilter extends FileFilter {
	
	@Override
	public boolean accept(File file) {
		return file.isDirectory() || file.getName().toLowerCase().endsWith(".pdf");
	}
	
	@Override
	public String getDescription() {
		return "PDF-Dateien (*.pdf)";
	}
}
