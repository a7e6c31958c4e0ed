/*
 * Tests text extraction with the tika-app jar in two ways. One goes through Main's menu action,
 * which shows an input file chooser, an output file chooser, a question and then a result message,
 * in that order. The other calls TikaExtractionService.extractAll directly. Its Result counts
 * extracted documents and errors, with one message for each failure.
 */
package telvavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telvavik.ScanTest.write;

import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telvavik.tika.TikaExtractionService;

/** Text extraction through the real tika-app jar that the build copies to target/lib. */
class TikaTest {

    /**
     * A small HTML page; its body text and its text/html type are what the checks look for in the
     * outputs.
     */
    static final String PAGE = "<html><head><title>Essai</title></head><body><p>Bonjour Tika</p></body></html>";

    @Test
    void extractionWritesTheTextAndTheMetadataOfEachDocument(@TempDir Path dir) throws Exception {
        Path page = write(dir.resolve("page.html"), PAGE);
        Path output = dir.resolve("sortie");
        Main main = Ui.main();
        Ui.press(main, "Extraire texte (Tika)…");
        Ui.choose(page.toFile());
        Ui.choose(output.toFile());
        // Answered yes here; the cancellation test answers no, and extraction still starts.
        Ui.answer(JOptionPane.YES_OPTION);
        assertEquals("1 document(s) extrait(s), 0 erreur(s).\nSortie : " + output, Ui.answer(JOptionPane.OK_OPTION));
        // Each document gives two files in the output folder: its name plus .txt for the text, and
        // plus .metadata.txt for the metadata.
        assertTrue(Files.readString(output.resolve("page.html.txt")).contains("Bonjour Tika"));
        assertTrue(Files.readString(output.resolve("page.html.metadata.txt")).contains("text/html"));
    }

    @Test
    void aDocumentThatFailsIsCountedAndTheOthersStillExtract(@TempDir Path dir) throws Exception {
        Path page = write(dir.resolve("page.html"), PAGE);
        TikaExtractionService.Result result = new TikaExtractionService(TikaExtractionService.defaultJar())
                .extractAll(List.of(dir.resolve("absent.pdf"), page), dir.resolve("sortie"), false, null, null);
        // The missing file counts as one error with a message starting with its path, and the page
        // after it is still extracted.
        assertEquals(1, result.errors);
        assertEquals(1, result.extracted);
        assertTrue(result.messages.get(0).startsWith(dir.resolve("absent.pdf") + " : "));
        assertTrue(Files.readString(dir.resolve("sortie/page.html.txt")).contains("Bonjour Tika"));
    }

    @Test
    void twoDocumentsWithTheSameNameKeepBothTexts(@TempDir Path dir) throws Exception {
        // Same file name in two folders, so the second text is written with " (2)" before .txt
        // rather than over the first.
        Path first = write(dir.resolve("a/page.html"), PAGE);
        Path second = write(dir.resolve("b/page.html"), PAGE.replace("Bonjour", "Salut"));
        TikaExtractionService.Result result = new TikaExtractionService(TikaExtractionService.defaultJar())
                .extractAll(List.of(first, second), dir.resolve("sortie"), false, null, null);
        assertEquals(2, result.extracted);
        assertTrue(Files.readString(dir.resolve("sortie/page.html.txt")).contains("Bonjour Tika"));
        assertTrue(Files.readString(dir.resolve("sortie/page.html (2).txt")).contains("Salut Tika"));
    }

    @Test
    void cancellingAnExtractionSaysSo(@TempDir Path dir) throws Exception {
        Path page = write(dir.resolve("page.html"), PAGE);
        Main main = Ui.main();
        Ui.press(main, "Extraire texte (Tika)…");
        Ui.choose(page.toFile());
        Ui.choose(dir.resolve("sortie").toFile());
        Ui.answer(JOptionPane.NO_OPTION);
        JLabel status = Ui.field(main, "status");
        // Escape is pressed only once the status shows the extraction running.
        Ui.waitFor(() -> status.getText().equals("Extraction Tika en cours…"));
        ScanTest.key(main, KeyEvent.VK_ESCAPE);
        Ui.waitFor(() -> status.getText().equals("Extraction Tika annulée."));
        // A cancelled worker's done() comes before its background work ends, so this waits for
        // that work to finish before the test and its temporary folder end.
        Ui.waitForWorkers();
    }
}
