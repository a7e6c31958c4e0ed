/*
 * Drives the rename / delete dialog over one folder with three operations, chosen by combo box
 * index: 0 renames, 1 moves to a trash folder, 2 deletes for good. run sets the operation, the
 * name and the extensions, then presses Analyser and waits for the expected count. It then
 * applies, confirms, and returns the final message. Files left by each step feed the next, so the
 * steps must stay in this order.
 */
package telvavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telvavik.ReplaceTest.list;
import static telvavik.ScanTest.write;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rename / delete dialog. */
class RenameDeleteTest {

    static Object run(JDialog dialog, int operation, String name, String extensions, String found) throws Exception {
        JComboBox<?> operations = Ui.field(dialog, "operation");
        Ui.onEdt(() -> { operations.setSelectedIndex(operation); return null; });
        Ui.type(Ui.field(dialog, "findName"), name);
        Ui.type(Ui.field(dialog, "extensions"), extensions);
        Ui.press(dialog, "Analyser");
        JLabel info = Ui.field(dialog, "info");
        Ui.waitFor(() -> info.getText().equals(found));
        Ui.press(dialog, "Appliquer");
        Ui.answer(JOptionPane.YES_OPTION);
        return Ui.answer(JOptionPane.OK_OPTION);
    }

    @Test
    void renameMoveToTrashAndDeleteForGood(@TempDir Path dir) throws Exception {
        write(dir.resolve("a/rapport-ancien.txt"), "r");
        write(dir.resolve("a/ancien.log"), "l");
        write(dir.resolve("b/brouillon.txt"), "b");
        Main main = Ui.main();
        Ui.press(main, "Renommer / supprimer…");
        JDialog dialog = Ui.dialog("Renommer ou supprimer");
        Ui.type(Ui.field(dialog, "dir"), dir.toString());
        Ui.type(Ui.field(dialog, "replaceName"), "final");

        // Only a/rapport-ancien.txt matches, since ancien.log has the wrong extension; "ancien" is
        // replaced inside the name, giving rapport-final.txt.
        assertEquals("1 élément(s) traité(s), 0 erreur(s).", run(dialog, 0, "ancien", "txt", "1 élément(s) concerné(s)."));
        assertEquals("r", Files.readString(dir.resolve("a/rapport-final.txt")));
        assertTrue(Files.exists(dir.resolve("a/ancien.log")));

        write(dir.resolve("c/notes.md"), "n");
        Ui.type(Ui.field(dialog, "replaceName"), "lisez-moi.md");
        // With an empty search name and the md filter, notes.md is the only match and takes the
        // whole replacement name.
        assertEquals("1 élément(s) traité(s), 0 erreur(s).", run(dialog, 0, "", "md", "1 élément(s) concerné(s)."));
        assertEquals("n", Files.readString(dir.resolve("c/lisez-moi.md")));

        // Moving to trash keeps the relative path a/ancien.log under a folder in the root whose
        // name starts with ".jfile-trash-".
        assertTrue(run(dialog, 1, "ancien", "", "1 élément(s) concerné(s).").toString().contains("Corbeille : "));
        assertFalse(Files.exists(dir.resolve("a/ancien.log")));
        assertEquals("l", Files.readString(list(dir, ".jfile-trash-").get(0).resolve("a/ancien.log")));

        // One match is expected for the name b, after which folder b no longer exists.
        run(dialog, 2, "b", "", "1 élément(s) concerné(s).");
        assertFalse(Files.exists(dir.resolve("b")));

        // An empty root field is refused as soon as Analyser is pressed, with a message instead of
        // a scan.
        Ui.type(Ui.field(dialog, "dir"), "");
        Ui.press(dialog, "Analyser");
        assertEquals("Le dossier racine est introuvable.", Ui.answer(JOptionPane.OK_OPTION));
        Ui.press(dialog, "Fermer");
    }
}
