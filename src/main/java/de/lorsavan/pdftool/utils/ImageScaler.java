package de.lorsavan.pdftool.utils;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Passt ein Bild unter Beibehaltung des Seitenverhältnisses in eine Fläche ein.
 */
public class ImageScaler {
	
	/** verkleinert das Bild, wenn es größer als die Fläche ist */
	public static Image scaleDownImage(BufferedImage image, Dimension max) {
		double factor = getFactor(image, max);
		return factor < 1 ? scale(image, factor) : image;
	}
	
	/** vergrößert das Bild, wenn es kleiner als die Fläche ist */
	public static Image scaleUpImage(BufferedImage image, Dimension max) {
		double factor = getFactor(image, max);
		return factor > 1 ? scale(image, factor) : image;
	}
	
	/** passt das Bild in jedem Fall in die Fläche ein */
	public static Image scaleImage(BufferedImage image, Dimension max) {
		double factor = getFactor(image, max);
		return factor != 1 ? scale(image, factor) : image;
	}
	
	private static double getFactor(BufferedImage image, Dimension max) {
		return Math.min(max.getWidth() / image.getWidth(), max.getHeight() / image.getHeight());
	}
	
	private static Image scale(BufferedImage image, double factor) {
		int width = Math.max(1, (int) Math.round(image.getWidth() * factor));
		int height = Math.max(1, (int) Math.round(image.getHeight() * factor));
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = scaled.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawImage(image, 0, 0, width, height, null);
		graphics.dispose();
		return scaled;
	}
}
