/*
 * Starts the program through main, as a user would, and checks each tab's title and the class of
 * the panel on it, in order.
 */
package de.lorsavan.pdftool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class PDFToolTest {

	@Test
	void mainShowsTheSixPanelsOnTheirTabs() throws Exception {
		PDFTool.main(new String[0]);
		List<String> tabs = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			// main returns no frame, so it is found by its title; it is disposed here since this
			// class has no Gui teardown.
			for (Frame frame : Frame.getFrames()) {
				if (frame.isShowing() && frame.getTitle().equals("PDFTool")) {
					JTabbedPane pane = Gui.find(frame, JTabbedPane.class);
					for (int i = 0; i < pane.getTabCount(); i++) {
						tabs.add(pane.getTitleAt(i) + ":" + pane.getComponentAt(i).getClass().getSimpleName());
					}
					frame.dispose();
				}
			}
		});
		assertEquals(List.of("Kombinieren:PanelAssemble", "Ausschneiden:PanelCut", "Seitenzahlen:PanelPage",
				"Komprimieren:PanelCompress", "Text auslesen:PanelExtract", "Bilder konvertieren:PanelImage"), tabs);
	}
}
