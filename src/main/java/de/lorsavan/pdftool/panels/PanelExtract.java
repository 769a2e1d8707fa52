/*
 * Lets the user collect PDF files in a three-column table (file name, folder, status) and writes
 * the text of each one to a UTF-8 .txt file beside it. The add action asks PDFHandler for each
 * file's password and stores it in map_password under the file's absolute path. The execute action
 * hands the table and that map to Task, a SwingWorker that works through the rows in order on a
 * background thread and sends progress and status changes back to the event thread. The status
 * column holds short markers: " -" for pending, " +" for done, " >" for skipped and " !" for
 * failed, and the cleanup action removes the " +" rows. The layout is absolute and is recomputed
 * on every resize.
 */
package de.lorsavan.pdftool.panels;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import de.lorsavan.pdftool.filter.PDFFilter;
import de.lorsavan.pdftool.utils.MultirowTableCellRenderer;
import de.lorsavan.pdftool.utils.PDFHandler;
import de.lorsavan.pdftool.utils.ProgressDialog;
import de.lorsavan.pdftool.utils.ProtectedTableModel;
import de.lorsavan.pdftool.utils.parser.PDFToolTextExtractionStrategy;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class PanelExtract extends JPanel {

    public PanelExtract() {
        // With no layout manager, components get their bounds only in componentResized below, so
        // they have zero size until the panel receives its first resize event.
        this.setLayout(null);

        //Attribute initialisieren
        this.map_password = new HashMap<String, byte[]>();
        // One progress dialog is owned by the panel and reused for every run; Task configures,
        // advances and ends it.
        this.dialog_progress = new ProgressDialog(this);
        this.dialog_progress.setTitle("Text aus PDF-Datei(en) auslesen...");
        // A null directory makes the file chooser open in its default location.
        this.last_dir = null;

        //Label fuer Liste
        final JLabel label_list = new JLabel("Auszulesende PDF-Dateien");

        //Liste
        this.model_list = new ProtectedTableModel();
        // Task and the cleanup action read cells by index, so the order name = 0, folder = 1,
        // status = 2 must be kept.
        this.model_list.addColumn("Dateiname");
        this.model_list.addColumn("Dateipfad");
        this.model_list.addColumn("Status");
        MultirowTableCellRenderer cellRenderer_list = new MultirowTableCellRenderer();
        this.table_list = new JTable(this.model_list);
        // Single selection matches the remove and cleanup actions, which track only one selected
        // row.
        this.table_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.table_list.setColumnSelectionAllowed(false);
        this.table_list.setRowSelectionAllowed(true);
        this.table_list.getTableHeader().setReorderingAllowed(false);
        this.table_list.setDefaultRenderer(Object.class, cellRenderer_list);
        this.table_list.getTableHeader().getColumnModel().getColumn(0).setMinWidth(195);
        this.table_list.getTableHeader().getColumnModel().getColumn(0).setResizable(true);
        this.table_list.getTableHeader().getColumnModel().getColumn(1).setMinWidth(180);
        this.table_list.getTableHeader().getColumnModel().getColumn(1).setResizable(false);
        this.table_list.getTableHeader().getColumnModel().getColumn(2).setMinWidth(50);
        // Setting the minimum and maximum to the same value fixes the status column at 50 pixels.
        this.table_list.getTableHeader().getColumnModel().getColumn(2).setMaxWidth(50);
        this.table_list.getTableHeader().getColumnModel().getColumn(2).setResizable(false);
        final JScrollPane scrollpane_list = new JScrollPane(this.table_list);
        scrollpane_list.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        //Button hinzufuegen
        final JButton button_list = new JButton("Hinzuf\u00fcgen");
        // Field initializers run before the constructor body, so the action_* listeners are
        // already non-null here even though they are declared further down.
        button_list.addActionListener(this.action_list);

        //Button entfernen
        final JButton button_remove = new JButton("Entfernen");
        button_remove.addActionListener(this.action_remove);

        //Button aufraeumen
        final JButton button_cleanup = new JButton("Aufr\u00e4umen");
        button_cleanup.addActionListener(this.action_cleanup);

        //Button alle entfernen
        final JButton button_removeAll = new JButton("Alle entfernen");
        button_removeAll.addActionListener(this.action_removeAll);

        //Button auslesen
        this.button_execute = new JButton("Auslesen");
        this.button_execute.addActionListener(this.action_execute);

        //Komponenten hinzufuegen
        this.add(label_list);
        this.add(scrollpane_list);
        this.add(button_list);
        this.add(button_remove);
        this.add(button_cleanup);
        this.add(button_removeAll);
        this.add(this.button_execute);

        // Buttons sit in a 120-pixel column 125 pixels from the right edge and the list fills the
        // rest. For example, an 800x600 panel gives a 655x560 scroll pane at (10,35) and places
        // the execute button at (675,570).
        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                label_list.setBounds(10, 10, 200, 25);
                scrollpane_list.setBounds(10, 35, getWidth() - 145, getHeight() - 40);
                scrollpane_list.validate();
                button_list.setBounds(getWidth() - 125, 35, 120, 25);
                button_remove.setBounds(getWidth() - 125, 65, 120, 25);
                button_cleanup.setBounds(getWidth() - 125, 95, 120, 25);
                button_removeAll.setBounds(getWidth() - 125, 125, 120, 25);
                button_execute.setBounds(getWidth() - 125, getHeight() - 30, 120, 25);
            }
        });
    }

    /**
     * The worker's result is the first exception met, or null on success. A plain Exception with
     * no message stands for a cancel by the user.
     */
    private class Task extends SwingWorker<Exception, Void> {

        private final JTable tableList;
        private final HashMap<String, byte[]> passwordmap;
        private final int rows;

        private Task(JTable tableList, HashMap<String, byte[]> passwordmap) {
            super();

            this.tableList = tableList;
            this.passwordmap = passwordmap;
            // The row count is taken when the task is built on the event thread, so rows added
            // during a run are not processed.
            this.rows = this.tableList.getRowCount();
        }

        @Override
        public Exception doInBackground() throws Exception {
            //Aufgetretener Fehler
            Exception e = null;
            //Variablen fuer Ueberschreiben
            boolean all = true, ok = false;

            //Fortschrittsanzeige einrichten
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // Each table row counts as one progress step.
                    dialog_progress.config("", "Ausgabedatei:", rows);
                }
            });

            //Gehe alle Zeilen der Datei-Liste durch
            for (int row = 0; (row < this.rows) && (e == null); row++) {
                //Infos aus Tabelle
                final String dir = tableList.getValueAt(row, 1).toString() + File.separator;
                final String file_name = tableList.getValueAt(row, 0).toString();
                final File file = new File(dir + file_name);

                //Ursprungsdatei nicht vorhanden
                if (!file.exists()) {
                    // The error is returned rather than thrown, so done() shows its message.
                    // Outputs already written for earlier rows stay in place.
                    return new FileNotFoundException("Die Datei " + file.getAbsolutePath() + " existiert nicht!");
                }

                //Ausgabe-Datei ermitteln
                final int point = file_name.lastIndexOf('.');
                String new_file_name = file_name;
                if (point < 0) {
                    new_file_name += ".txt";
                } else {
                    new_file_name = new_file_name.substring(0, point) + ".txt";
                }
                final File output = new File(dir + new_file_name);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        dialog_progress.step_start(output.getName());
                    }
                });

                //Pruefe, ob Ausgabe-Datei bereits existiert
                if (output.exists()) {

                    if (all) {
                        final Object[] options = {"Ja", "Ja, alle", "Nein", "Nein, alle", "Abbrechen"};
                        final int[] selected = new int[1];
                        //Frage im Event-Thread stellen
                        SwingUtilities.invokeAndWait(new Runnable() {
                            @Override
                            public void run() {
                                selected[0] = JOptionPane.showOptionDialog(PanelExtract.this, "Soll Datei " + output.getName() + " \u00fcberschrieben werden?", "Datei existiert bereits", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
                            }
                        });
                        // Cases follow the order of the options array: 0 Ja, 1 Ja alle, 2 Nein, 3
                        // Nein alle. Abbrechen (4) and a closed dialog (-1) fall to default.
                        switch (selected[0]) {
                            case 0:
                                ok = true;
                                break;
                            case 1:
                                all = false;
                                ok = true;
                                break;
                            case 3:
                                all = false;
                                ok = false;
                                break;
                            case 2:
                                ok = false;
                                break;
                            default:
                                //Abbrechen oder Dialog geschlossen
                                return new Exception();
                        }
                    }
                    // A skipped file gets " >" and closes its progress step without anything being
                    // written.
                    if (!ok) {
                        final int row1 = row;
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                tableList.setValueAt(" >", row1, 2);
                                dialog_progress.step_end();
                            }
                        });
                        continue;
                    }
                }

                int i;

                //Ursprungsdatei
                PdfReader pdf_reader = null;

                //Textausgabe
                FileOutputStream stream_txt = null;

                //Temporaere Datei erstellen
                File file_tmp = null;

                try {
                    //Erstelle temporaere Datei im Zielverzeichnis, damit das Umbenennen gelingt
                    file_tmp = File.createTempFile("PDFTool", ".txt", output.getParentFile());

                    //Erstelle Dateihandler um Datei zu oeffnen
                    if (passwordmap.get(file.getAbsolutePath()) == null) {
                        pdf_reader = new PdfReader(file.getAbsolutePath());
                    } else {
                        pdf_reader = new PdfReader(file.getAbsolutePath(), passwordmap.get(file.getAbsolutePath()));
                    }

                    //Oeffne FileOutputStream
                    stream_txt = new FileOutputStream(file_tmp);

                    //Iteration durch alle Seiten
                    for (i = 1; i <= pdf_reader.getNumberOfPages(); i++) {
                        //Extrahiere den Text und fuege ihn dem OutputStream hinzu
                        final String text = PdfTextExtractor.getTextFromPage(pdf_reader, i, new PDFToolTextExtractionStrategy());
                        // Each page's text is appended as returned by the strategy, with nothing
                        // inserted between pages.
                        stream_txt.write(text.getBytes("UTF-8"));
                    }

                    //Flush, um Stream zu leeren
                    stream_txt.flush();
                } catch (Exception ex) {
                    // The error is recorded rather than thrown, so both streams are still closed
                    // and the temp file is deleted below.
                    e = ex;
                } finally {
                    //Schliesse txt-Datei
                    if (stream_txt != null) {
                        try {
                            stream_txt.close();
                        } catch (IOException ex) {
                            // A failed close replaces any earlier recorded error.
                            e = ex;
                        }
                    }

                    //Schliesse pdf-Datei
                    if (pdf_reader != null) {
                        pdf_reader.close();
                    }
                }

                //Temporaere Datei umbenennen oder bei Fehler loeschen
                if ((file_tmp != null) && file_tmp.exists()) {
                    if (e == null) {
                        try {
                            //Benenne Datei in Zieldatei um
                            if (output.exists()) {
                                output.delete();
                            }
                            // REPLACE_EXISTING also covers an output file that reappears between
                            // the delete and the move.
                            Files.move(file_tmp.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        } catch (Exception ex) {
                            e = ex;
                        }
                    } else {
                        //Loesche Datei
                        try {
                            // A failed delete is ignored, so the reported error stays the
                            // extraction error.
                            file_tmp.delete();
                        } catch (Exception ex) {
                        }
                    }
                }

                //Zeige dass Datei fertig bearbeitet ist
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        dialog_progress.step_end();
                    }
                });
                final int rowIndex = row;

                //Fehlerbehandlung
                if (e != null) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            tableList.setValueAt(" !", rowIndex, 2);
                        }
                    });
                    // Returning here stops the loop, so rows after a failed file are left
                    // unprocessed with their old status.
                    return e;
                } else {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            tableList.setValueAt(" +", rowIndex, 2);
                        }
                    });
                }

            }

            // Reached with null when every row was written or skipped.
            return e;
        }

        @Override
        public void done() {
            Exception e;
            dialog_progress.end();
            try {
                //Versuche Ergebnis abzufragen
                e = get();
            } catch (Exception ex) {
                //Fehler als Exception speichern
                e = ex;
            }
            //Ergebnis
            if (e == null) {
                JOptionPane.showMessageDialog(PanelExtract.this, "Texte ausgelesen", "Fertig", JOptionPane.INFORMATION_MESSAGE);
            } else {
                // A message is shown if the exception has one. A messageless exception of exactly
                // class Exception is the cancel signal and shows nothing. Other messageless
                // exceptions are shown via toString().
                if (e.getMessage() != null) {
                    JOptionPane.showMessageDialog(PanelExtract.this, e.getLocalizedMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
                } else if (e.getClass() != Exception.class) {
                    //Fehler ohne Meldung; eine leere Exception steht fuer Abbrechen
                    JOptionPane.showMessageDialog(PanelExtract.this, e.toString(), "Fehler", JOptionPane.ERROR_MESSAGE);
                }
            }
        }

    }

    //Aktionen
    private ActionListener action_list = new ActionListener() {
        public void actionPerformed(ActionEvent arg0) {
            final JFileChooser chooser = new JFileChooser();
            chooser.setFileFilter(new PDFFilter());
            chooser.setCurrentDirectory(last_dir);
            chooser.setApproveButtonText("Ausw\u00e4hlen");
            chooser.setApproveButtonToolTipText("Datei zum auslesen ausw\u00e4hlen");
            chooser.setMultiSelectionEnabled(true);
            // Cancelling the chooser leaves the table and the password map unchanged.
            if (chooser.showOpenDialog(PanelExtract.this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            final File[] files = chooser.getSelectedFiles();
            // The folder of the first selected file is remembered as the start folder for the next
            // chooser.
            last_dir = files[0].getParentFile();

            //Gehe Liste durch
            for (File single : files) {
                //Hole Password und weise Rueckgabewert direkt zu
                byte[] password = PDFHandler.getPassword(PanelExtract.this, single);

                //Nur einfuegen, wenn kein Passwort noetig oder ein nicht leeres Passwort vorliegt
                if ((password == null) || (password.length > 0)) {
                    // Adding the same file again creates a second row, and the map entry is
                    // overwritten with the newest password.
                    map_password.put(single.getAbsolutePath(), password);
                    model_list.addRow(new Object[]{single.getName(), single.getParent(), " -"});
                }
            }
        }
    };

    private ActionListener action_remove = new ActionListener() {
        public void actionPerformed(ActionEvent arg0) {
            //Ermittle ausgewaehlte Zeile
            int row = table_list.getSelectedRow();

            //Pruefe, ob eine Zeile ausgewaehlt ist
            if (row == -1) {
                JOptionPane.showMessageDialog(PanelExtract.this, "Kein Eintrag ausgew\u00e4hlt.", "Kein Eintrag", JOptionPane.ERROR_MESSAGE);
                return;
            }

            //Entferne Zeile im Dateilistenmodell
            model_list.removeRow(row);

            //Waehle die naechste verbleibende Zeile aus
            if (table_list.getRowCount() > row) {
                table_list.setRowSelectionInterval(row, row);
            } else if (table_list.getRowCount() > 0) {
                table_list.setRowSelectionInterval(row - 1, row - 1);
            }
        }
    };

    private ActionListener action_cleanup = new ActionListener() {
        // Removes every row marked " +" while selrow follows the index of the originally selected
        // entry. For example, with statuses [+, -, +, -] and row 3 selected: i=0 is removed and
        // selrow becomes 2; i=0 is kept and i becomes 1; i=1 is removed and selrow becomes 1; i=1
        // is kept and i becomes 2, ending the loop with two rows.
        public void actionPerformed(ActionEvent e) {
            int selrow = table_list.getSelectedRow();

            //Index nur erhoehen, wenn keine Zeile entfernt wurde
            for (int i = 0; i < table_list.getRowCount(); ) {
                if (table_list.getValueAt(i, 2).toString().equals(" +")) {
                    model_list.removeRow(i);
                    if (i == selrow) {
                        if (table_list.getRowCount() > i) {
                            table_list.setRowSelectionInterval(i, i);
                        } else if (table_list.getRowCount() > 0) {
                            table_list.setRowSelectionInterval(i - 1, i - 1);
                            selrow--;
                        }
                    } else if (i < selrow) {
                        //Zeile oberhalb der Auswahl entfernt
                        selrow--;
                    }
                } else {
                    i++;
                }
            }
        }
    };

    private ActionListener action_removeAll = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Always removing index 0 until the model is empty avoids the index shifts that
            // removing by a rising index would cause.
            while (table_list.getRowCount() > 0) {
                model_list.removeRow(0);
            }
        }
    };

    private ActionListener action_execute = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            //Wenn Tabelle leer ist, zeige Meldung und brich ab
            if (table_list.getRowCount() == 0) {
                JOptionPane.showMessageDialog(PanelExtract.this, "Keine PDF-Dateien zum auslesen hinzugef\u00fcgt.", "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // The dialog is shown with zero steps until Task's first event-thread call
            // reconfigures it with the real row count.
            dialog_progress.config("", "Initialisierung", 0);

            // The task is built here on the event thread, so its row count matches the table at
            // the moment the button was pressed.
            new Task(table_list, map_password).execute();

            //Zeige Ladebalken
            dialog_progress.start();
        }
    };

    private static final long serialVersionUID = 414891213564129601L;

    //Attribute
    private HashMap<String, byte[]> map_password;
    private File last_dir;
    private ProtectedTableModel model_list;
    private JTable table_list;
    private JButton button_execute;
    private ProgressDialog dialog_progress;
}
