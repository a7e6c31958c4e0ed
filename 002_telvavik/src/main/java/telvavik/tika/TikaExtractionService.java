/*
 * Pulls text and other views out of documents by running the tika-app JAR in a child Java process,
 * one process per call, with a command-line option choosing the output. run builds the command and
 * reads the child's stdout to the end while a daemon thread drains stderr. It then waits for the
 * exit code and turns a non-zero code into an IOException that carries the stderr text. extractAll
 * walks a batch, writes UTF-8 text files (and metadata files if asked) under names that don't
 * clash, and counts successes and failures instead of stopping at the first error.
 */
package telvavik.tika;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Service d'extraction via l'application tika-app lancée dans un processus Java séparé.
 */
public final class TikaExtractionService {
    /**
     * Polled once before each document in extractAll; a document already being extracted runs to
     * the end.
     */
    public interface Cancellation { boolean isCancelled(); }
    /**
     * Called after every document, whether it succeeded or failed, with the number of documents
     * handled so far, counting from 1.
     */
    public interface Progress { void update(Path document, int done, int total); }

    public static final class Result {
        public int extracted;
        public int errors;
        public boolean cancelled;
        /**
         * One entry per failed document: its path, then the exception message, or the exception's
         * toString when the message is null.
         */
        public final List<String> messages = new ArrayList<>();
    }

    private final Path jar;

    public TikaExtractionService(Path jar) {
        this.jar = jar.toAbsolutePath().normalize();
        if (!Files.isRegularFile(this.jar)) throw new IllegalArgumentException("JAR Apache Tika introuvable : " + this.jar);
    }

    public static Path defaultJar() {
        // Lookup order is the system property, then the environment variable, then the JAR under
        // lib in the working directory, then the same path under user.dir. A configured value is
        // returned without checking that the file exists.
        String configured = System.getProperty("telvavik.tika.jar");
        if (configured == null || configured.trim().isEmpty()) configured = System.getenv("TELVAVIK_TIKA_JAR");
        if (configured != null && !configured.trim().isEmpty()) return Paths.get(configured);
        Path local = Paths.get("lib", "tika-app-2.9.4.jar");
        if (Files.isRegularFile(local)) return local;
        return Paths.get(System.getProperty("user.dir"), "lib", "tika-app-2.9.4.jar");
    }

    public String extractText(Path document) throws IOException { return run("--text", document); }
    public String extractHtml(Path document) throws IOException { return run("--html", document); }
    public String extractXhtml(Path document) throws IOException { return run("--xml", document); }
    public String extractMetadata(Path document) throws IOException { return run("--metadata", document); }
    public String extractJson(Path document) throws IOException { return run("--json", document); }
    /**
     * Trimmed so that surrounding whitespace, such as a trailing line ending, is not part of the
     * returned type.
     */
    public String detectMimeType(Path document) throws IOException { return run("--detect", document).trim(); }

    public Result extractAll(List<Path> documents, Path output, boolean metadata,
                             Cancellation cancellation, Progress progress) throws IOException {
        // Creates any missing parents too; a failure here throws before any document is processed.
        Files.createDirectories(output);
        Result result = new Result();
        Set<String> stems = new HashSet<>();
        for (int i = 0; i < documents.size(); i++) {
            if (cancellation != null && cancellation.isCancelled()) { result.cancelled = true; break; }
            Path source = documents.get(i);
            try {
                // A file name already taken in this batch gets " (2)", " (3)"… so no output overwrites
                // another.
                String name = safeName(source.getFileName().toString()), stem = name;
                // Example: three documents all named report.pdf give the stems report.pdf,
                // report.pdf (2) and report.pdf (3), so the outputs are report.pdf.txt, report.pdf
                // (2).txt and report.pdf (3).txt.
                for (int n = 2; !stems.add(stem); n++) stem = name + " (" + n + ")";
                // If text extraction fails, nothing is written for the document. If only metadata
                // fails, the .txt file stays on disk but the document is still counted as an
                // error.
                Files.write(output.resolve(stem + ".txt"), extractText(source).getBytes(StandardCharsets.UTF_8));
                if (metadata) Files.write(output.resolve(stem + ".metadata.txt"),
                        extractMetadata(source).getBytes(StandardCharsets.UTF_8));
                result.extracted++;
            } catch (Exception e) {
                result.errors++;
                result.messages.add(source + " : " + (e.getMessage() == null ? e.toString() : e.getMessage()));
            }
            if (progress != null) progress.update(source, i + 1, documents.size());
        }
        return result;
    }

    private String run(String option, Path document) throws IOException {
        if (!Files.isRegularFile(document)) throw new IOException("Document introuvable : " + document);
        List<String> command = new ArrayList<>();
        // The command is java -jar <jar> <option> <absolute document path>. Passing it as a list
        // keeps paths with spaces in one argument.
        command.add(javaExecutable()); command.add("-jar"); command.add(jar.toString());
        command.add(option); command.add(document.toAbsolutePath().normalize().toString());
        Process process = new ProcessBuilder(command).start();
        // stderr is drained on its own thread so the child cannot block on a full pipe
        StreamCollector stderr = new StreamCollector(process.getErrorStream());
        stderr.start();
        byte[] data;
        // stdout is read to end of stream before waitFor, so a large output cannot fill the pipe
        // and stall the child; stdin is closed afterwards, even if reading fails.
        try { data = readFully(process.getInputStream()); }
        finally { try { process.getOutputStream().close(); } catch (Exception ignored) { } }
        try {
            int exit = process.waitFor();
            // Joining the stderr thread means text() sees everything the child wrote before the
            // exit code is reported.
            stderr.join();
            String value = new String(data, StandardCharsets.UTF_8);
            if (exit != 0) throw new IOException("Tika a retourné le code " + exit + " : " + stderr.text().trim());
            return value;
        } catch (InterruptedException e) {
            // The child is destroyed and the interrupt flag is restored before the interruption is
            // reported as an IOException.
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("Extraction interrompue", e);
        }
    }

    private static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static final class StreamCollector extends Thread {
        private final InputStream input;
        /**
         * Stays an empty array if reading stderr fails, so the error message then has no stderr
         * text.
         */
        private byte[] value = new byte[0];
        /**
         * A daemon thread, so a reader stuck on stderr cannot keep the JVM alive.
         */
        StreamCollector(InputStream input) { super("tika-stderr"); this.input = input; setDaemon(true); }
        @Override public void run() {
            try { value = readFully(input); } catch (IOException ignored) { }
        }
        String text() { return new String(value, StandardCharsets.UTF_8); }
    }

    private static String javaExecutable() {
        // Prefers the java launcher of the running JVM; if that file is missing, it falls back to
        // plain java, looked up by the operating system.
        Path executable = Paths.get(System.getProperty("java.home"), "bin", isWindows() ? "java.exe" : "java");
        return Files.isRegularFile(executable) ? executable.toString() : "java";
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    /**
     * Replaces each of \ / : * ? " < > | with an underscore; for example, a:b?.pdf becomes
     * a_b_.pdf.
     */
    private static String safeName(String name) { return name.replaceAll("[\\\\/:*?\"<>|]", "_"); }
}
