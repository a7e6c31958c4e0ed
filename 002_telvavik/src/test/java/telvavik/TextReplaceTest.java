/*
 * Drives the main window's replace text dialog on a temporary folder: the test fills the folder,
 * glob, search and replacement fields, analyses, confirms the replacement, then checks the files
 * and the backup. It ends by checking the message shown when the folder field is empty.
 */
package telvavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telvavik.ReplaceTest.list;
import static telvavik.ScanTest.write;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The replace text dialog. */
class TextReplaceTest {

    @Test
    void replaceTextFindsFilesByTheirRelativePathThenReplacesWithABackup(@TempDir Path dir) throws Exception {
        // Two occurrences in one file, under a subfolder, so the glob has to match the path
        // relative to the chosen folder.
        Path nested = write(dir.resolve("conf/app.json"), "{\"hote\": \"ancien\", \"miroir\": \"ancien\"}");
        Path other = write(dir.resolve("notes.txt"), "ancien");
        // Stored as ISO-8859-1 with one occurrence; the test expects that encoding to be kept
        // after the replacement.
        Path latin1 = Files.write(dir.resolve("conf/latin1.json"), "\"été ancien\"".getBytes(StandardCharsets.ISO_8859_1));
        Main main = Ui.main();
        Ui.press(main, "Remplacer du texte…");
        JDialog dialog = Ui.dialog("Remplacer un bloc de texte");
        Ui.type(Ui.field(dialog, "dir"), dir.toString());
        Ui.type(Ui.field(dialog, "glob"), "**/*.json");
        Ui.type(Ui.field(dialog, "find"), "ancien");
        Ui.type(Ui.field(dialog, "replacement"), "nouveau");
        Ui.press(dialog, "Analyser");
        JLabel info = Ui.field(dialog, "info");
        // Two matching files, with 2 + 1 = 3 occurrences; notes.txt is not counted.
        Ui.waitFor(() -> info.getText().equals("2 fichier(s), 3 occurrence(s)."));
        Ui.press(dialog, "Remplacer dans les fichiers");
        Ui.answer(JOptionPane.YES_OPTION);
        // The confirmation is answered yes, and the result message gives the counts and then the
        // backup location.
        assertTrue(Ui.answer(JOptionPane.OK_OPTION).toString().startsWith("2 fichier(s) modifié(s), 0 erreur(s).\nSauvegarde : "));
        assertEquals("{\"hote\": \"nouveau\", \"miroir\": \"nouveau\"}", Files.readString(nested));
        assertEquals("ancien", Files.readString(other));
        assertEquals("\"été nouveau\"", Files.readString(latin1, StandardCharsets.ISO_8859_1));
        // The backup folder in dir keeps the original text under the same relative path.
        assertEquals("{\"hote\": \"ancien\", \"miroir\": \"ancien\"}", Files.readString(list(dir, ".jfile-text-backup-").get(0).resolve("conf/app.json")));

        // With an empty folder field, the analysis stops with a message instead of scanning.
        Ui.type(Ui.field(dialog, "dir"), "");
        Ui.press(dialog, "Analyser");
        assertEquals("Dossier introuvable.", Ui.answer(JOptionPane.OK_OPTION));
        Ui.press(dialog, "Fermer");
    }
}
