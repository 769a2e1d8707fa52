package de.lorsavan.pdftool.utils;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

/**
 * Modaler Fortschrittsdialog mit einer oder mehreren Ebenen (z.B. Dateien und Seiten).
 * Jede Ebene zeigt ihren Zähler ("Dateien: 1 / 3"), den aktuellen Schritt ("PDF-Datei: a.pdf") und einen Balken.
 */
public class ProgressDialog extends JDialog {
	
	private static final long serialVersionUID = -2781530476915302844L;
	
	private final Component parent;
	private final String[] texts;
	private final String[] stepTexts;
	private final JLabel[] labels_count;
	private final JLabel[] labels_step;
	private final JProgressBar[] bars;
	
	public ProgressDialog(Component p_parent) {
		this(p_parent, 1);
	}
	
	public ProgressDialog(Component p_parent, int levels) {
		super((Window) null, ModalityType.APPLICATION_MODAL);
		parent = p_parent;
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		texts = new String[levels];
		stepTexts = new String[levels];
		labels_count = new JLabel[levels];
		labels_step = new JLabel[levels];
		bars = new JProgressBar[levels];
		JPanel panel = new JPanel(new GridLayout(3 * levels, 1, 0, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		for(int i = 0; i < levels; i++) {
			texts[i] = "";
			stepTexts[i] = "";
			labels_count[i] = new JLabel(" ");
			labels_step[i] = new JLabel(" ");
			bars[i] = new JProgressBar();
			panel.add(labels_count[i]);
			panel.add(labels_step[i]);
			panel.add(bars[i]);
		}
		setContentPane(panel);
		setSize(400, 40 + 80 * levels);
		setResizable(false);
	}
	
	public void config(String text, String stepText, int max) {
		config(1, text, stepText, max);
	}
	
	/**
	 * Setzt Zählertext, Schritttext und Maximum einer Ebene (ab 1) und setzt sie auf 0 zurück.
	 * null behält den bisherigen Text, ein Maximum von 0 lässt den Balken unbestimmt laufen.
	 */
	public void config(int level, String text, String stepText, int max) {
		int i = level - 1;
		if(text != null) {
			texts[i] = text;
		}
		if(stepText != null) {
			stepTexts[i] = stepText;
		}
		bars[i].setIndeterminate(max == 0);
		bars[i].setMaximum(max);
		bars[i].setValue(0);
		labels_step[i].setText(stepTexts[i].isEmpty() ? " " : stepTexts[i]);
		labels_count[i].setText(max == 0 ? " " : count(i));
	}
	
	private String count(int i) {
		return (texts[i] + " " + bars[i].getValue() + " / " + bars[i].getMaximum()).trim();
	}
	
	public void step_start(String name) {
		step_start(1, name);
	}
	
	public void step_start(int level, String name) {
		labels_step[level - 1].setText(stepTexts[level - 1] + " " + name);
	}
	
	public void step_end() {
		step_end(1);
	}
	
	public void step_end(int level) {
		bars[level - 1].setValue(bars[level - 1].getValue() + 1);
		labels_count[level - 1].setText(count(level - 1));
	}
	
	/**
	 * Zeigt den Dialog modal über dem Fenster des Panels, bis end() ihn schließt.
	 */
	public void start() {
		setLocationRelativeTo(parent);
		setVisible(true);
	}
	
	public void end() {
		setVisible(false);
	}
}
