package telvavik.dedupe;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Détection et suppression de lignes en double dans un fichier.
 *
 * <p>Le premier exemplaire d'une ligne est conservé ; toutes les apparitions
 * suivantes sont supprimées. Le BOM UTF-8 est repéré et conservé, et la fin de
 * ligne utilisée en sortie est {@code \r\n} si le texte en contient, sinon
 * {@code \r} s'il en contient, sinon {@code \n}.</p>
 */
public final class DuplicateLineService {

    public static final class Options {
        public Charset charset = StandardCharsets.UTF_8;
        public boolean trimBeforeComparison;
        public boolean ignoreCase;
        public boolean removeDuplicateEmptyLines;
    }

    public static final class Result {
        public final String content;
        public final int totalLines;
        public final int removedLines;

        Result(String content, int totalLines, int removedLines) {
            this.content = content;
            this.totalLines = totalLines;
            this.removedLines = removedLines;
        }
    }

    private DuplicateLineService() {
    }

    public static Result analyse(Path file, Options options) throws IOException {
        if (file == null || !Files.isRegularFile(file)) {
            throw new IOException("Fichier introuvable : " + file);
        }
        Options selected = options == null ? new Options() : options;
        byte[] bytes = Files.readAllBytes(file);
        String text = new String(bytes, selected.charset);
        if (text.indexOf('\u0000') >= 0) {
            throw new IOException("Le fichier semble être binaire.");
        }

        boolean bom = text.startsWith("\ufeff");
        if (bom) {
            text = text.substring(1);
        }
        String newline = text.contains("\r\n") ? "\r\n" : text.contains("\r") ? "\r" : "\n";
        boolean trailingNewline = text.endsWith("\n") || text.endsWith("\r");
        String[] lines = text.split("\r\n|\n|\r", -1);
        int logicalLength = trailingNewline ? lines.length - 1 : lines.length;

        Set<String> seen = new HashSet<>();
        List<String> kept = new ArrayList<>();
        int removed = 0;

        for (int i = 0; i < logicalLength; i++) {
            String line = lines[i];
            String key = selected.trimBeforeComparison ? line.trim() : line;
            if (selected.ignoreCase) {
                key = key.toLowerCase(Locale.ROOT);
            }
            boolean empty = key.isEmpty();
            // Empty lines are always kept unless their duplicates must be removed too
            if (!empty || selected.removeDuplicateEmptyLines) {
                if (!seen.add(key)) {
                    removed++;
                    continue;
                }
            }
            kept.add(line);
        }

        StringBuilder output = new StringBuilder(bom ? "\ufeff" : "");
        for (int i = 0; i < kept.size(); i++) {
            if (i > 0) {
                output.append(newline);
            }
            output.append(kept.get(i));
        }
        if (trailingNewline) {
            output.append(newline);
        }
        return new Result(output.toString(), logicalLength, removed);
    }
}
