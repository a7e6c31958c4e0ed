/*
 * Tests line deduplication in two ways. The dialog analyses first, then rewrites files after a
 * confirmation and keeps a .bak copy of each original. DuplicateLineService.analyse returns the
 * deduplicated content and line counts without writing anything. The cases cover a byte order mark
 * with CRLF endings, the trim, ignore-case and empty-line options, and a file holding a zero byte.
 */
package telvavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static telvavik.ScanTest.write;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telvavik.dedupe.DuplicateLineService;

/** The duplicate lines dialog, and the rules of DuplicateLineService that it rests on. */
class DuplicateLinesTest {

    @Test
    void duplicateLinesDialogAnalysesThenRemovesWithABakBackup(@TempDir Path dir) throws Exception {
        Path file = write(dir.resolve("liste.txt"), "pomme\npoire\npomme\nkiwi\npoire\n");
        Main main = Ui.main();
        Ui.press(main, "Supprimer les lignes en doublon…");
        JDialog dialog = Ui.dialog("Supprimer les lignes en doublon");
        Ui.press(dialog, "Ajouter des fichiers…");
        Ui.choose(file.toFile());
        Ui.press(dialog, "Analyser");
        JLabel info = Ui.field(dialog, "info");
        // The later pomme and poire are the two duplicates, and the first occurrence of each line
        // is the one kept, which leaves pomme, poire, kiwi.
        Ui.waitFor(() -> info.getText().equals("2 ligne(s) en doublon dans 1 fichier(s)."));
        Ui.press(dialog, "Supprimer les doublons");
        Ui.answer(JOptionPane.YES_OPTION);
        assertEquals("1 fichier(s) modifié(s), 0 erreur(s).\nLes originaux sont conservés dans des fichiers .bak.", Ui.answer(JOptionPane.OK_OPTION));
        Ui.press(dialog, "Fermer");
        assertEquals("pomme\npoire\nkiwi\n", Files.readString(file));
        assertEquals("pomme\npoire\npomme\nkiwi\npoire\n", Files.readString(dir.resolve("liste.txt.bak")));
    }

    @Test
    void theBomAndCrlfEndingsAreKept(@TempDir Path dir) throws Exception {
        // Three lines are counted and one is removed; the BOM stays at the front and the CRLF
        // endings are kept rather than turned into LF.
        DuplicateLineService.Result result = DuplicateLineService.analyse(write(dir.resolve("a.txt"), "\ufeffa\r\nb\r\na\r\n"), null);
        assertEquals("\ufeffa\r\nb\r\n", result.content);
        assertEquals(3, result.totalLines);
        assertEquals(1, result.removedLines);
    }

    @Test
    void trimIgnoreCaseAndEmptyLinesChangeWhatCountsAsADuplicate(@TempDir Path dir) throws Exception {
        Path file = write(dir.resolve("a.txt"), "Mot\n\n mot \n\nMOT\n");
        DuplicateLineService.Options options = new DuplicateLineService.Options();
        assertEquals("Mot\n\n mot \n\nMOT\n", DuplicateLineService.analyse(file, options).content);
        options.trimBeforeComparison = true; options.ignoreCase = true;
        // With default options nothing changes, because empty lines are not deduplicated and
        // "Mot", " mot " and "MOT" all differ. Trim plus ignore case makes the last two copies of
        // the first, but both empty lines stay. Removing duplicate empty lines then keeps only the
        // first empty line.
        assertEquals("Mot\n\n\n", DuplicateLineService.analyse(file, options).content);
        options.removeDuplicateEmptyLines = true;
        assertEquals("Mot\n\n", DuplicateLineService.analyse(file, options).content);
    }

    @Test
    void aBinaryFileIsRefused(@TempDir Path dir) throws Exception {
        // A file holding a zero byte must be refused with IOException, even though line a repeats.
        Path file = Files.write(dir.resolve("a.bin"), new byte[] {'a', 0, '\n', 'a', '\n'});
        assertThrows(IOException.class, () -> DuplicateLineService.analyse(file, null));
    }
}
