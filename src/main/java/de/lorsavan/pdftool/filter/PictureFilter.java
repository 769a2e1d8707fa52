/*
 * Lets file choosers show folders and files whose name ends in one of the listed image extensions.
 */
package de.lorsavan.pdftool.filter;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class PictureFilter extends FileFilter {
	
	private static final String[] extensions = { ".jpg", ".jpeg", ".png", ".gif", ".bmp" };
	
	@Override
	public boolean accept(File file) {
		if(file.isDirectory()) {
			return true;
		}
		// Lower-casing lets "Photo.JPG" match ".jpg"; the first matching extension returns true.
		String name = file.getName().toLowerCase();
		for(String extension : extensions) {
			if(name.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public String getDescription() {
		return "Bilder (*.jpg, *.jpeg, *.png, *.gif, *.bmp)";
	}
}
