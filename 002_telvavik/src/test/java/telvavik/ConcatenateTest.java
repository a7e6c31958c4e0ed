/*
 * Tests concatenation in two ways. The first is the main window's dialog, with a glob, a separator
 * typed as escaped text, the second choice of a two-item combo box and a header for each file. The
 * second is FileConcatenationService.concatenate called directly, for appending and for an output
 * that is also a source. Inputs are written under a JUnit temporary folder with ScanTest.write,
 * and the resulting file text is compared in full.
 */
package telvavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static telvavik.ScanTest.write;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telvavik.concat.FileConcatenationService;

/** The concatenate dialog, and the rules of FileConcatenationService that it rests on. */
class ConcatenateTest {

    @Test
    void concatenateDialogJoinsAFoldersMatchingFilesAsTextWithSeparatorAndHeaders(@TempDir Path dir) throws Exception {
        Path folder = dir.resolve("notes");
        write(folder.resolve("a.txt"), "un");
        write(folder.resolve("sous/b.txt"), "deux");
        write(folder.resolve("c.log"), "ignoré");
        Path output = dir.resolve("tout.txt");
        Main main = Ui.main();
        Ui.press(main, "Concaténer…");
        JDialog dialog = Ui.dialog("Concaténer des fichiers");
        JTextField outputField = Ui.find(dialog, JTextField.class, f -> true);
        // The glob and separator fields are told apart by their starting text: "*" for the glob,
        // and a literal backslash followed by n for the separator.
        JTextField glob = Ui.find(dialog, JTextField.class, f -> f.getText().equals("*"));
        JTextField separator = Ui.find(dialog, JTextField.class, f -> f.getText().equals("\\n"));
        // "**.txt" takes a.txt and the nested sous/b.txt but not c.log, which is why two files are
        // expected.
        Ui.type(glob, "**.txt");
        Ui.press(dialog, "Ajouter un dossier…");
        Ui.choose(folder.toFile());
        Ui.type(outputField, output.toString());
        Ui.type(separator, "\\n--\\n");
        Ui.onEdt(() -> {
            Ui.find(dialog, JComboBox.class, c -> c.getItemCount() == 2).setSelectedIndex(1);
            Ui.find(dialog, JCheckBox.class, c -> c.getText().equals("Ajouter le nom de chaque fichier")).setSelected(true);
            return null;
        });
        Ui.press(dialog, "Concaténer");
        // Each header ends with the platform line separator, but the typed separator's escapes
        // come out as real newlines, so the expected text mixes both kinds of line end; the
        // reported byte count is the UTF-8 length of that text.
        String header = System.lineSeparator();
        String expected = "===== a.txt =====" + header + "un\n--\n===== b.txt =====" + header + "deux";
        assertEquals(2 + " fichier(s) concaténé(s), " + expected.getBytes("UTF-8").length + " o écrit(s).", Ui.answer(JOptionPane.OK_OPTION));
        Ui.press(dialog, "Fermer");
        assertEquals(expected, Files.readString(output));
    }

    @Test
    void appendingTextToAFilePutsTheSeparatorFirst(@TempDir Path dir) throws Exception {
        Path output = write(dir.resolve("out.txt"), "début");
        FileConcatenationService.Options options = new FileConcatenationService.Options();
        // With append on, the separator also goes between the existing text and the first new
        // file, so "début" becomes "début|a|b".
        options.textMode = true; options.append = true; options.separator = "|";
        FileConcatenationService.concatenate(List.of(write(dir.resolve("a.txt"), "a"), write(dir.resolve("b.txt"), "b")), output, options, null, null);
        assertEquals("début|a|b", Files.readString(output));
    }

    @Test
    void anOutputThatIsAlsoASourceIsRefusedBeforeItIsTruncated(@TempDir Path dir) throws Exception {
        Path a = write(dir.resolve("a.txt"), "a");
        // "./a.txt" names the same file as a by another path; the check that a still reads "a"
        // requires the refusal to come before the output is opened, and the options argument is
        // null here.
        assertThrows(IllegalArgumentException.class, () -> FileConcatenationService.concatenate(List.of(a), dir.resolve("./a.txt"), null, null, null));
        assertEquals("a", Files.readString(a));
    }
}
