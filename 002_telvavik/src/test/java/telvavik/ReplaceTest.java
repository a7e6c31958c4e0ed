/*
 * Tests replacing the selected scan results with the template file, then restoring them. The first
 * test turns on date keeping, backup and verification. It checks the new content, the kept date, a
 * backup tree, a JSON-style log and the rescan that follows, and undo then brings back the old
 * content. The second makes 600 files, enough that a cancel can land mid-replacement, and expects
 * undo to restore every one. list finds, by name prefix, the folders and files that an operation
 * leaves in a directory.
 */
package telvavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telvavik.ScanTest.rows;
import static telvavik.ScanTest.scan;
import static telvavik.ScanTest.write;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Replacing the selection with the template, and undoing it. */
class ReplaceTest {

    /**
     * Only direct children are listed and the stream is closed by try-with-resources; callers take
     * get(0), so they depend on a single match for the prefix.
     */
    static List<Path> list(Path dir, String prefix) throws Exception {
        try (Stream<Path> files = Files.list(dir)) { return files.filter(p -> p.getFileName().toString().startsWith(prefix)).toList(); }
    }

    @Test
    void replaceBacksUpVerifiesKeepsTheDateLogsAndRescansThenUndoRestores(@TempDir Path dir) throws Exception {
        Path template = write(dir.resolve("app.cfg"), "nouveau");
        Path root = dir.resolve("root");
        Path target = write(root.resolve("a/app.cfg"), "ancien");
        // A fixed timestamp far from the present makes a kept date tell apart from the time of the
        // copy.
        FileTime date = FileTime.fromMillis(1_600_000_000_000L);
        Files.setLastModifiedTime(target, date);
        Main main = Ui.main();
        JCheckBox keepDate = Ui.field(main, "preserveDates"), backup = Ui.field(main, "createBackup"), verify = Ui.field(main, "verifyCopy");
        Ui.onEdt(() -> { keepDate.setSelected(true); backup.setSelected(true); verify.setSelected(true); return null; });
        scan(main, template, root, 0, "");

        Ui.press(main, "Remplacer la sélection");
        assertTrue(Ui.answer(JOptionPane.YES_OPTION).toString().startsWith("Remplacer 1 fichier(s) ?"));
        assertTrue(Ui.answer(JOptionPane.OK_OPTION).toString().startsWith("1 remplacé(s), 0 erreur(s), 0 annulé(s).\n\nJournal : "));
        JLabel status = Ui.field(main, "status");
        Ui.waitFor(() -> status.getText().equals("Analyse terminée."));
        assertEquals("nouveau", Files.readString(target));
        assertEquals(date, Files.getLastModifiedTime(target));
        // After replacement the rescan finds the file identical to the template, so it is listed
        // but unselected ("false"); after undo it differs again and is selected ("true").
        assertEquals(Set.of("false a/app.cfg"), rows(Ui.field(main, "table")));
        Path backupRoot = list(root, ".jfile-backup-").get(0);
        assertEquals("ancien", Files.readString(backupRoot.resolve("a/app.cfg")));
        String log = Files.readString(list(root, "jfile-operation-").get(0));
        assertTrue(log.contains("\"status\": \"replaced\""));
        // The backslashes of a Windows path are doubled, as they appear escaped inside a JSON
        // string.
        assertTrue(log.contains("\"backupRoot\": \"" + backupRoot.toString().replace("\\", "\\\\") + "\""));

        Ui.press(main, "Restaurer la dernière opération");
        Ui.answer(JOptionPane.YES_OPTION);
        assertEquals("1 fichier(s) restauré(s), 0 erreur(s).", Ui.answer(JOptionPane.OK_OPTION));
        Ui.waitFor(() -> status.getText().equals("Analyse terminée."));
        assertEquals("ancien", Files.readString(target));
        assertEquals(Set.of("true a/app.cfg"), rows(Ui.field(main, "table")));
    }

    @Test
    void cancellingAReplacementSaysSoAndOffersTheUndo(@TempDir Path dir) throws Exception {
        // 600 targets of 30,000 bytes each and a 70,000-byte template leave enough work that the
        // Annuler press arrives while replacement is still running.
        Path template = write(dir.resolve("data.bin"), "nouveau".repeat(10_000));
        Path root = dir.resolve("root");
        String old = "ancien".repeat(5_000);
        for (int i = 0; i < 600; i++) write(root.resolve("d" + i + "/data.bin"), old);
        Main main = Ui.main();
        JCheckBox backup = Ui.field(main, "createBackup");
        Ui.onEdt(() -> { backup.setSelected(true); return null; });
        scan(main, template, root, 0, "");
        JLabel status = Ui.field(main, "status");
        List<String> statuses = new CopyOnWriteArrayList<>();
        // Statuses are collected in a thread-safe list, because the rescan's "Analyse terminée."
        // can overwrite the cancel message before it could be read directly.
        status.addPropertyChangeListener("text", e -> statuses.add((String) e.getNewValue()));

        Ui.press(main, "Remplacer la sélection");
        Ui.answer(JOptionPane.YES_OPTION);
        Ui.waitFor(() -> status.getText().startsWith("Remplacement "));
        Ui.press(main, "Annuler");
        Ui.waitFor(() -> status.getText().equals("Analyse terminée."));
        assertTrue(statuses.contains("Remplacement annulé."), statuses.toString());
        Ui.waitForWorkers();
        JButton undo = Ui.field(main, "undoButton");
        // Undo stays enabled after a cancel, so the files already replaced can be restored;
        // afterwards the table again lists all 600 files, each holding the old text.
        assertTrue(Ui.onEdt(undo::isEnabled));

        Ui.press(main, "Restaurer la dernière opération");
        Ui.answer(JOptionPane.YES_OPTION);
        Ui.answer(JOptionPane.OK_OPTION);
        Ui.waitFor(() -> status.getText().equals("Analyse terminée."));
        JTable table = Ui.field(main, "table");
        assertEquals(600, Ui.onEdt(table::getRowCount));
        for (int i = 0; i < 600; i++) assertEquals(old, Files.readString(root.resolve("d" + i + "/data.bin")));
    }
}
