/*
 * Tests copying through the dialog and through FileCopyService.copy: conflict policies, hidden
 * entries, symbolic links, and copying a folder beside or inside itself. The copy helper builds
 * Options with verification on and sends one source into a destination folder. It returns the
 * Result whose counters the tests check. Every source is made with ScanTest.write under a
 * temporary folder, so each test starts from fresh files.
 */
package telvavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telvavik.ScanTest.write;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telvavik.copy.FileCopyService;
import telvavik.copy.FileCopyService.ConflictPolicy;

/** The copy dialog, and the rules of FileCopyService that it rests on. */
class CopyTest {

    /**
     * The source always goes as a one-element list with null as the last two arguments; hidden
     * maps to includeHidden and links to followLinks.
     */
    static FileCopyService.Result copy(Path source, Path destination, ConflictPolicy policy, boolean hidden, boolean links) throws IOException {
        FileCopyService.Options options = new FileCopyService.Options();
        options.conflictPolicy = policy; options.includeHidden = hidden; options.followLinks = links; options.verify = true;
        return FileCopyService.copy(List.of(source), destination, options, null, null);
    }

    @Test
    void copyDialogCopiesAFolderAndAFileToTheDestination(@TempDir Path dir) throws Exception {
        Path folder = dir.resolve("projet");
        write(folder.resolve("src/Main.java"), "class Main {}");
        Path file = write(dir.resolve("lisezmoi.txt"), "bonjour");
        Path destination = dir.resolve("copie");
        Main main = Ui.main();
        Ui.press(main, "Copier…");
        JDialog dialog = Ui.dialog("Copier des fichiers et des dossiers");
        Ui.press(dialog, "Ajouter un dossier…");
        Ui.choose(folder.toFile());
        Ui.press(dialog, "Ajouter des fichiers…");
        Ui.choose(file.toFile());
        Ui.type(Ui.find(dialog, JTextField.class, f -> true), destination.toString());
        Ui.press(dialog, "Copier");
        // The folder is copied under its own name, projet, and keeps its inner path src/Main.java,
        // while the single file lands directly in the destination; the two copied files are
        // Main.java and lisezmoi.txt.
        assertEquals("2 fichier(s) copié(s), 2 dossier(s) créé(s), 0 ignoré(s), 0 erreur(s).", Ui.answer(JOptionPane.OK_OPTION));
        Ui.press(dialog, "Fermer");
        assertEquals("class Main {}", Files.readString(destination.resolve("projet/src/Main.java")));
        assertEquals("bonjour", Files.readString(destination.resolve("lisezmoi.txt")));
    }

    @Test
    void conflictsAreReplacedSkippedOrRenamed(@TempDir Path dir) throws Exception {
        Path source = write(dir.resolve("a/note.txt"), "nouveau");
        Path destination = dir.resolve("b");
        write(destination.resolve("note.txt"), "ancien");
        // The three copies share one destination, so their order matters. SKIP leaves "ancien" and
        // counts one skipped, RENAME then writes "note - copie.txt" beside it, and REPLACE comes
        // last and overwrites note.txt. Run REPLACE first and the later checks for "ancien" would
        // fail.
        assertEquals(1, copy(source, destination, ConflictPolicy.SKIP, true, false).skipped);
        assertEquals("ancien", Files.readString(destination.resolve("note.txt")));
        assertEquals(1, copy(source, destination, ConflictPolicy.RENAME, true, false).copiedFiles);
        assertEquals("nouveau", Files.readString(destination.resolve("note - copie.txt")));
        assertEquals("ancien", Files.readString(destination.resolve("note.txt")));
        assertEquals(1, copy(source, destination, ConflictPolicy.REPLACE, true, false).copiedFiles);
        assertEquals("nouveau", Files.readString(destination.resolve("note.txt")));
    }

    @Test
    void hiddenItemsAreLeftOutOnRequest(@TempDir Path dir) throws Exception {
        Path source = dir.resolve("src");
        write(source.resolve("visible.txt"), "v");
        write(source.resolve(".cache"), "c");
        write(source.resolve(".git/config"), "g");
        FileCopyService.Result result = copy(source, dir.resolve("out"), ConflictPolicy.REPLACE, false, false);
        assertEquals(1, result.copiedFiles);
        // The two skips are .cache and the .git folder; config inside .git adds no third skip, so
        // a hidden folder is left out whole rather than walked.
        assertEquals(2, result.skipped);
        assertTrue(Files.exists(dir.resolve("out/src/visible.txt")));
        assertFalse(Files.exists(dir.resolve("out/src/.cache")));
        assertFalse(Files.exists(dir.resolve("out/src/.git")));
    }

    @Test
    void aFollowedLinkToAFolderIsWalkedAndAnUnfollowedOneStaysALink(@TempDir Path dir) throws Exception {
        write(dir.resolve("reel/data.txt"), "contenu");
        Path link = Files.createSymbolicLink(dir.resolve("lien"), dir.resolve("reel"));
        // The link itself is the source, so its name lien is the one used under each destination;
        // it is followed into a real folder in the first copy and kept as a link in the second.
        copy(link, dir.resolve("suivi"), ConflictPolicy.REPLACE, true, true);
        assertFalse(Files.isSymbolicLink(dir.resolve("suivi/lien")));
        assertEquals("contenu", Files.readString(dir.resolve("suivi/lien/data.txt")));
        copy(link, dir.resolve("non-suivi"), ConflictPolicy.REPLACE, true, false);
        assertTrue(Files.isSymbolicLink(dir.resolve("non-suivi/lien")));
    }

    @Test
    void aFolderCanBeCopiedBesideItselfButNotIntoItself(@TempDir Path dir) throws Exception {
        Path project = dir.resolve("src/proj");
        write(project.resolve("a.txt"), "a");
        // Copying src/proj into its own parent src collides with itself, and RENAME gives "proj -
        // copie". Copying into the folder itself or into a child of it must throw IOException,
        // because the copy would land inside the tree being walked.
        copy(project, dir.resolve("src"), ConflictPolicy.RENAME, true, false);
        assertEquals("a", Files.readString(dir.resolve("src/proj - copie/a.txt")));
        assertThrows(IOException.class, () -> copy(project, project, ConflictPolicy.RENAME, true, false));
        assertThrows(IOException.class, () -> copy(project, project.resolve("b"), ConflictPolicy.RENAME, true, false));
    }
}
