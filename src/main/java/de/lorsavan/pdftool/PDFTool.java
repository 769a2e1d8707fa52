/*
 * Builds the main window with six tool panels, each on its own tab, and shows it on the Swing
 * event thread. Every panel gets the same fixed preferred size, so pack() gives the frame one size
 * that fits any tab.
 */
package de.lorsavan.pdftool;

import de.lorsavan.pdftool.panels.PanelAssemble;
import de.lorsavan.pdftool.panels.PanelCompress;
import de.lorsavan.pdftool.panels.PanelCut;
import de.lorsavan.pdftool.panels.PanelExtract;
import de.lorsavan.pdftool.panels.PanelImage;
import de.lorsavan.pdftool.panels.PanelPage;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class PDFTool extends JFrame {
	
	private static final long serialVersionUID = 2860173513042966371L;
	
	public PDFTool() {
		super("PDFTool");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Titles and panels are paired by index, and the loop runs over panels.length, so a
		// shorter titles array would throw.
		String[] titles = { "Kombinieren", "Ausschneiden", "Seitenzahlen", "Komprimieren", "Text auslesen", "Bilder konvertieren" };
		JPanel[] panels = { new PanelAssemble(), new PanelCut(), new PanelPage(), new PanelCompress(), new PanelExtract(), new PanelImage() };
		JTabbedPane tabbedpane = new JTabbedPane();
		for(int i = 0; i < panels.length; i++) {
			// die Panels setzen ihre Komponenten fest bis x 585, y 345
			panels[i].setPreferredSize(new Dimension(595, 355));
			tabbedpane.addTab(titles[i], panels[i]);
		}
		add(tabbedpane);
		// pack() reads the preferred sizes set above, so it must run after add; centring needs the
		// packed size.
		pack();
		setLocationRelativeTo(null);
	}
	
	public static void main(String[] args) {
		// schmalere Schrift, damit die Beschriftungen in die festen Größen der Panels passen
		UIManager.put("swing.boldMetal", Boolean.FALSE);
		// The font setting above has to be in place before any component is created here.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new PDFTool().setVisible(true);
			}
		});
	}
}
