/*
 * Tests the scan that finds files matching the template by name, by glob or by extension under a
 * root folder. It also covers the table actions on the results, CSV export, saved settings and
 * dropped paths. The static helpers write, scan, key, rows, preview and drop are also used by the
 * other test classes of the package. scan fills the fields, picks the mode, starts the scan with
 * the button or F5, and waits for "Analyse terminée." so the table can be read right after. rows
 * turns the table into sorted "selected path" strings with forward slashes, so checks depend on
 * neither row order nor platform separator.
 */
package telvavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The scan, the work on its results, and the saved settings. */
class ScanTest {

    /**
     * Parent folders are created first so nested paths can be written in one call; the text is
     * always stored as UTF-8, and the written path is returned so callers can chain it.
     */
    static Path write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Fills the template and root fields, picks the match mode and presses Analyser (or F5) until the scan ends. */
    static void scan(Main main, Path template, Path root, int mode, String glob) throws Exception {
        scan(main, template, root, mode, glob, false);
    }

    /**
     * The pattern field is always set, even to "" in modes that ignore it, so a glob left by an
     * earlier scan on the same window does not carry over.
     */
    static void scan(Main main, Path template, Path root, int mode, String glob, boolean f5) throws Exception {
        Ui.type(Ui.field(main, "sourceField"), template.toString());
        Ui.type(Ui.field(main, "rootField"), root.toString());
        Ui.type(Ui.field(main, "patternField"), glob);
        JComboBox<?> matchMode = Ui.field(main, "matchMode");
        Ui.onEdt(() -> { matchMode.setSelectedIndex(mode); return null; });
        if (f5) key(main, KeyEvent.VK_F5); else Ui.press(main, "Analyser");
        JLabel status = Ui.field(main, "status");
        Ui.waitFor(() -> status.getText().equals("Analyse terminée."));
    }

    /** Presses a shortcut of the main window. */
    static void key(Main main, int key) throws Exception {
        // The action bound to the key without modifiers is taken from the root pane and run
        // directly with a null event, so the binding itself is what gets tested.
        Ui.onEdt(() -> { main.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke(key, 0)).actionPerformed(null); return null; });
    }

    static Set<String> rows(JTable table) throws Exception {
        return Ui.onEdt(() -> {
            Set<String> rows = new TreeSet<>();
            // Column 0 holds the selection flag and column 1 the path; the expected values show
            // that path relative to the root.
            for (int i = 0; i < table.getRowCount(); i++) rows.add(table.getValueAt(i, 0) + " " + table.getValueAt(i, 1).toString().replace(File.separatorChar, '/'));
            return rows;
        });
    }

    @Test
    void scanMatchesByEachModeSkipsExcludedFoldersAndDoesNotPreselectIdenticalFiles(@TempDir Path dir) throws Exception {
        Path template = write(dir.resolve("config.json"), "nouveau");
        Path root = dir.resolve("root");
        write(root.resolve("a/config.json"), "ancien");
        write(root.resolve("b/config.json"), "nouveau");
        write(root.resolve("node_modules/config.json"), "ancien");
        write(root.resolve("c/other.json"), "ancien");
        write(root.resolve("d/config.txt"), "ancien");
        Main main = Ui.main();
        JTable table = Ui.field(main, "table");
        Ui.type(Ui.field(main, "excludeField"), ".git,node_modules");
        scan(main, template, root, 0, "");
        // Mode 0 matches the template's name. node_modules is excluded, c/other.json and
        // d/config.txt have other names, and b/config.json is found but left unselected because
        // its content equals the template; hence 2 found, 1 selected, 1 identical.
        assertEquals(Set.of("true a/config.json", "false b/config.json"), rows(table));
        assertEquals("2 trouvé(s) • 1 sélectionné(s) • 1 identique(s) • 0 lecture seule", Ui.text(Ui.field(main, "summary")));
        // Mode 1 with config.* adds d/config.txt; mode 2, started with F5, adds c/other.json but
        // not d/config.txt, which fits matching on the .json extension.
        scan(main, template, root, 1, "config.*");
        assertEquals(Set.of("true a/config.json", "false b/config.json", "true d/config.txt"), rows(table));
        scan(main, template, root, 2, "", true);
        assertEquals(Set.of("true a/config.json", "false b/config.json", "true c/other.json"), rows(table));
    }

    @Test
    void scanRefusesAnEmptyTemplateRootOrGlob(@TempDir Path dir) throws Exception {
        Path template = write(dir.resolve("config.json"), "nouveau");
        Main main = Ui.main();
        JTextField source = Ui.field(main, "sourceField"), root = Ui.field(main, "rootField");
        Ui.type(source, "");
        Ui.type(root, dir.toString());
        Ui.press(main, "Analyser");
        // Each refusal is triggered with the other inputs valid, in the order template, root,
        // glob; the glob message comes in mode 1 with the pattern field not filled in by this
        // test.
        assertEquals("Le fichier modèle est introuvable.", Ui.answer(JOptionPane.OK_OPTION));
        Ui.type(source, template.toString());
        Ui.type(root, "");
        Ui.press(main, "Analyser");
        assertEquals("Le dossier racine est introuvable.", Ui.answer(JOptionPane.OK_OPTION));
        Ui.type(root, dir.toString());
        JComboBox<?> matchMode = Ui.field(main, "matchMode");
        Ui.onEdt(() -> { matchMode.setSelectedIndex(1); return null; });
        Ui.press(main, "Analyser");
        assertEquals("Saisissez un motif glob.", Ui.answer(JOptionPane.OK_OPTION));
    }

    @Test
    void resultsCanBeSelectedFilteredPreviewedAndExported(@TempDir Path dir) throws Exception {
        Path template = write(dir.resolve("modele.txt"), "modèle");
        Path root = dir.resolve("root");
        write(root.resolve("a/notes.txt"), "première ligne\nseconde ligne");
        write(root.resolve("b/liste.txt"), "x");
        write(root.resolve("c/page.html"), "y");
        Main main = Ui.main();
        JTable table = Ui.field(main, "table");
        scan(main, template, root, 1, "*.*");
        // Aucun clears every row and Inverser then selects all three; Par extension with html must
        // leave c/page.html selected and a/notes.txt not, and Tout reselects all.
        Ui.press(main, "Aucun");
        assertEquals(Set.of("false a/notes.txt", "false b/liste.txt", "false c/page.html"), rows(table));
        Ui.press(main, "Inverser");
        assertEquals(Set.of("true a/notes.txt", "true b/liste.txt", "true c/page.html"), rows(table));
        Ui.press(main, "Par extension…");
        Ui.answer("html");
        // These actions may update the table after the press returns, so rows are checked
        // repeatedly instead of once.
        Ui.waitFor(() -> rows(table).contains("true c/page.html") && rows(table).contains("false a/notes.txt"));
        Ui.press(main, "Tout");
        Ui.waitFor(() -> rows(table).contains("true a/notes.txt"));

        // The filter matches "NOTES" against notes.txt regardless of case and leaves one visible
        // row, so row 0 is that file.
        Ui.type(Ui.field(main, "filterField"), "NOTES");
        assertEquals(Set.of("true a/notes.txt"), rows(table));
        Ui.onEdt(() -> { table.setRowSelectionInterval(0, 0); return null; });
        Ui.press(main, "Aperçu");
        assertTrue(preview().contains("Aperçu (20 premières lignes) :\npremière ligne\nseconde ligne"));
        // The double click (click count 2, at 5,5) is posted with invokeLater rather than run and
        // awaited, so the test thread can go on to read the preview it opens.
        SwingUtilities.invokeLater(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false)));
        assertTrue(preview().contains("notes.txt"));
        Ui.press(table.getComponentPopupMenu(), "Aperçu / propriétés");
        assertTrue(preview().contains("notes.txt"));

        Path csv = dir.resolve("export.csv");
        Ui.press(main, "Exporter CSV");
        Ui.choose(csv.toFile());
        // The file is polled until it exists; four lines means a header plus three rows, with
        // quoted paths, semicolon separators, size 1 for liste.txt and the state last.
        List<String> lines = Ui.waitFor(() -> Files.exists(csv) ? Files.readAllLines(csv) : null);
        assertEquals("selection;chemin;taille;modifie;etat", lines.get(0));
        assertEquals(4, lines.size());
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("true;\"" + root.resolve("b/liste.txt") + "\";1;") && l.endsWith(";À remplacer")));
    }

    @Test
    void settingsAreSavedByAScanAndLoadedAtStartAndPathsCanBeDropped(@TempDir Path dir) throws Exception {
        Path template = write(dir.resolve("modele.txt"), "modèle");
        Main main = Ui.main();
        Ui.type(Ui.field(main, "excludeField"), "vendor,tmp");
        JCheckBox backup = Ui.field(main, "createBackup"), verify = Ui.field(main, "verifyCopy");
        Ui.onEdt(() -> { backup.setSelected(false); verify.setSelected(false); return null; });
        // The scan is what saves the settings, so the window obtained next must show the same
        // template, root, exclusions and unchecked boxes.
        scan(main, template, dir, 0, "");

        Main next = Ui.main();
        assertEquals(template.toString(), Ui.onEdt(((JTextField) Ui.field(next, "sourceField"))::getText));
        assertEquals(dir.toString(), Ui.onEdt(((JTextField) Ui.field(next, "rootField"))::getText));
        assertEquals("vendor,tmp", Ui.onEdt(((JTextField) Ui.field(next, "excludeField"))::getText));
        assertFalse(Ui.onEdt(((JCheckBox) Ui.field(next, "createBackup"))::isSelected));
        assertFalse(Ui.onEdt(((JCheckBox) Ui.field(next, "verifyCopy"))::isSelected));

        Path other = write(dir.resolve("sub/autre.txt"), "x");
        JTextField rootField = Ui.field(next, "rootField");
        // Dropping a folder onto the root field sets the root, while dropping a file onto that
        // same field must fill the template field instead.
        drop(rootField, other.getParent().toFile());
        drop(rootField, other.toFile());
        assertEquals(other.getParent().toString(), Ui.onEdt(rootField::getText));
        assertEquals(other.toString(), Ui.onEdt(((JTextField) Ui.field(next, "sourceField"))::getText));
    }

    static String preview() throws Exception {
        // The preview message is a scroll pane whose viewport shows a text area, and that area's
        // text is returned.
        return ((JTextArea) ((JScrollPane) Ui.answer(JOptionPane.OK_OPTION)).getViewport().getView()).getText();
    }

    static void drop(JTextField field, File file) throws Exception {
        // A minimal Transferable offering only the Java file-list flavour, always holding the
        // single given file.
        Transferable files = new Transferable() {
            @Override public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] {DataFlavor.javaFileListFlavor}; }
            @Override public boolean isDataFlavorSupported(DataFlavor flavor) { return DataFlavor.javaFileListFlavor.equals(flavor); }
            @Override public Object getTransferData(DataFlavor flavor) { return List.of(file); }
        };
        // The field's own TransferHandler is called directly with a TransferSupport, so the import
        // is tested without a drag gesture, and importData must return true.
        assertTrue(Ui.onEdt(() -> field.getTransferHandler().importData(new TransferHandler.TransferSupport(field, files))));
    }
}
