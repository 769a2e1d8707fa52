/*
 * Attaches a popup menu to one text field, with three items that act on that field through a
 * single shared listener. Each time the menu opens, cut and paste are enabled only if the field is
 * editable at that moment, while copy stays enabled.
 */
package de.lorsavan.pdftool.utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Kontextmenü "Ausschneiden", "Kopieren", "Einfügen" für Textfelder.
 */
public class CopyPastePopupMenu {
	
	public static void addCopyPaste(final JTextField field) {
		final JPopupMenu menu = new JPopupMenu();
		final JMenuItem item_cut = new JMenuItem("Ausschneiden");
		final JMenuItem item_copy = new JMenuItem("Kopieren");
		final JMenuItem item_paste = new JMenuItem("Einfügen");
		// The listener compares the event source, so any source other than cut or copy falls
		// through to paste.
		ActionListener action = new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
				if(event.getSource() == item_cut) {
					field.cut();
				} else if(event.getSource() == item_copy) {
					field.copy();
				} else {
					field.paste();
				}
			}
		};
		item_cut.addActionListener(action);
		item_copy.addActionListener(action);
		item_paste.addActionListener(action);
		menu.add(item_cut);
		menu.add(item_copy);
		menu.add(item_paste);
		menu.addPopupMenuListener(new PopupMenuListener() {
			
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
				// This is checked on every opening, not once, so a field made read-only later
				// offers only copy.
				item_cut.setEnabled(field.isEditable());
				item_paste.setEnabled(field.isEditable());
			}
			
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {}
			
			@Override
			public void popupMenuCanceled(PopupMenuEvent event) {}
		});
		// Swing then shows the menu on the platform's popup trigger, replacing any menu this field
		// had before.
		field.setComponentPopupMenu(menu);
	}
}
