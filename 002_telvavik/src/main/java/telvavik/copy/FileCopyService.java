/*
 * Copies files and directory trees into a target directory, placing each source under its own
 * name. copy checks and normalises all sources, creates the destination and asks count for a
 * progress total. It then copies each source, walking the tree in copyTree for a directory or
 * calling copyOne for anything else. Name clashes are settled by ConflictPolicy, with RENAME
 * picking a free name through unique, and verification compares SHA-256 hashes and removes a copy
 * that differs. One Result gathers counters and per-file errors for the whole run, and its
 * processed sum goes to Progress with the total.
 */
package telvavik.copy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Robust recursive copy engine with conflict strategies, cancellation and SHA-256 verification. */
public final class FileCopyService {

    /**
     * REPLACE overwrites an existing target or merges into an existing directory, SKIP leaves the
     * target and counts a skip, and RENAME writes beside it under a new name from unique.
     */
    public enum ConflictPolicy { REPLACE, SKIP, RENAME }

    public static final class Options {
        public ConflictPolicy conflictPolicy = ConflictPolicy.REPLACE; public boolean preserveAttributes = true;
        public boolean includeHidden = true; public boolean followLinks, verify;
    }

    public static final class Result {
        public int copiedFiles, createdDirectories, skipped; public boolean cancelled; public final List<String> errors = new ArrayList<>();
        /**
         * Sums every outcome, errors included, so it advances once per entry, in the same unit
         * that count uses.
         */
        public int processed() { return copiedFiles + createdDirectories + skipped + errors.size(); }
    }

    public interface Cancellation { boolean isCancelled(); }
    public interface Progress { void update(Path source, Path target, int processed, int total); }

    private FileCopyService() {}

    /**
     * Counts the same entries copy will visit, so progress can reach total; each directory,
     * including the root, counts as one entry, and a hidden entry that copy skips counts once.
     */
    public static int count(List<Path> sources, Options options) throws IOException {
        // A one-element array lets the anonymous visitor below increment the count.
        final int[] count = {0};
        for (Path source : sources) {
            validateSource(source);
            if (!options.includeHidden && hidden(source)) { count[0]++; continue; }
            if (!Files.isDirectory(source)
                || (!options.followLinks && Files.isSymbolicLink(source))) { count[0]++; continue; }
            Files.walkFileTree(source, options.followLinks ? EnumSet.of(FileVisitOption.FOLLOW_LINKS) : EnumSet.noneOf(FileVisitOption.class),
                Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
                    @Override public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attrs) throws IOException {
                        count[0]++;
                        // A hidden subdirectory is counted once and its contents not at all,
                        // because copy skips it as one entry; the root is never treated as hidden
                        // here.
                        if (!options.includeHidden && !directory.equals(source) && hidden(directory)) return FileVisitResult.SKIP_SUBTREE;
                        return FileVisitResult.CONTINUE;
                    }
                    @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        count[0]++;
                        return FileVisitResult.CONTINUE;
                    }
                });
        }
        return count[0];
    }

    public static Result copy(List<Path> sources, Path targetDirectory, Options options,
                              Cancellation cancellation, Progress progress) throws IOException {
        if (sources == null || sources.isEmpty()) throw new IllegalArgumentException("Aucune source à copier.");
        if (targetDirectory == null) throw new IllegalArgumentException("Destination absente.");
        if (options == null) options = new Options();
        if (cancellation == null) cancellation = new Cancellation() { public boolean isCancelled() { return false; } };
        if (progress == null) progress = new Progress() { public void update(Path s, Path t, int c, int n) {} };
        List<Path> normalized = new ArrayList<>();
        // Every source is checked before anything is written, so one missing source aborts the run
        // with no output.
        for (Path source : sources) { validateSource(source); normalized.add(source.toAbsolutePath().normalize()); }
        // Symbolic links are preserved from the source tree when followLinks is disabled.
        targetDirectory = targetDirectory.toAbsolutePath().normalize();
        Files.createDirectories(targetDirectory);
        // Walks every tree once more before copying starts, only to produce the total passed to
        // Progress.
        int total = count(normalized, options);
        Result result = new Result();
        for (Path source : normalized) {
            // Cancellation is polled here once per top-level source, and once per entry inside
            // copyTree.
            if (cancellation.isCancelled()) { result.cancelled = true; break; }
            // Hidden top-level sources count as skipped, matching count, which counts them once.
            if (!options.includeHidden && hidden(source)) { result.skipped++; continue; }
            Path targetRoot = targetDirectory.resolve(source.getFileName()).normalize();
            // Refuses to copy a directory into itself or one of its subfolders, which would make the
            // walk revisit its own output; for example, /a copied into /a or into /a/b.
            if (Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS) && targetDirectory.startsWith(source))
                throw new IOException("La destination ne peut pas être placée dans le dossier source : " + source);
            // A link to a directory is walked only when followLinks is set; otherwise it goes to
            // copyOne, which copies the link itself.
            if (Files.isDirectory(source) && (options.followLinks || !Files.isSymbolicLink(source)))
                copyTree(source, targetRoot, options, cancellation, progress, total, result);
            else copyOne(source, targetRoot, options, progress, total, result);
        }
        return result;
    }

    private static void copyTree(Path source, Path initialTarget, final Options options,
            final Cancellation cancellation, final Progress progress, final int total, final Result result) throws IOException {
        Files.walkFileTree(source, options.followLinks ? EnumSet.of(FileVisitOption.FOLLOW_LINKS) : EnumSet.noneOf(FileVisitOption.class),
            Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
                // Set only when the walk visits the source root, which always happens first.
                private Path targetRoot;
                // The target each directory got; a child is resolved against its parent's, so a
                // directory renamed under RENAME carries its new name down to all descendants.
                private final Map<Path, Path> targets = new HashMap<>();
                @Override public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attributes) throws IOException {
                    if (cancellation.isCancelled()) { result.cancelled = true; return FileVisitResult.TERMINATE; }
                    if (!options.includeHidden && !directory.equals(source) && hidden(directory)) { result.skipped++; return FileVisitResult.SKIP_SUBTREE; }
                    // A parent's target is always recorded before its children are visited,
                    // because the walk enters a directory before its contents; the root uses the
                    // target passed in from copy instead.
                    Path proposed = directory.equals(source) ? initialTarget : targets.get(directory.getParent()).resolve(directory.getFileName().toString());
                    if (directory.equals(source)) { targetRoot = resolveDirectoryConflict(proposed, options.conflictPolicy, result); }
                    // Only the root can leave targetRoot null, under SKIP when its target already
                    // exists, and then nothing of this tree is copied.
                    if (targetRoot == null) return FileVisitResult.SKIP_SUBTREE;
                    Path target = directory.equals(source) ? targetRoot : proposed;
                    // Handles a file or link sitting where a directory must go: SKIP drops the
                    // subtree, RENAME moves to a free name, and REPLACE deletes the blocker.
                    if (Files.exists(target, LinkOption.NOFOLLOW_LINKS) && !Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
                        if (options.conflictPolicy == ConflictPolicy.SKIP) { result.skipped++; return FileVisitResult.SKIP_SUBTREE; }
                        if (options.conflictPolicy == ConflictPolicy.RENAME) target = unique(target); else Files.delete(target);
                    }
                    // Checked before createDirectories so that merging into an existing directory
                    // is not counted as creating one.
                    boolean exists = Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS);
                    Files.createDirectories(target);
                    targets.put(directory, target);
                    if (!exists) result.createdDirectories++;
                    progress.update(directory, target, result.processed(), total);
                    return FileVisitResult.CONTINUE;
                }
                @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                    if (cancellation.isCancelled()) { result.cancelled = true; return FileVisitResult.TERMINATE; }
                    // Hidden files are skipped one by one, matching count, which counts each file.
                    if (!options.includeHidden && hidden(file)) { result.skipped++; return FileVisitResult.CONTINUE; }
                    try {
                        // A failure copying a single file is recorded in errors and the walk goes
                        // on, while a failure thrown from preVisitDirectory still aborts the whole
                        // copy.
                        copyOne(file, targets.get(file.getParent()).resolve(file.getFileName().toString()), options, progress, total, result);
                    } catch (IOException exception) {
                        result.errors.add(file + " : " + message(exception));
                    }
                    return FileVisitResult.CONTINUE;
                }
                @Override public FileVisitResult visitFileFailed(Path file, IOException exception) {
                    result.errors.add(file + " : " + message(exception));
                    return FileVisitResult.CONTINUE;
                }
            });
    }

    /**
     * Decides the target for a tree's root. It returns null after counting a skip under SKIP and a
     * free name under RENAME. Otherwise it returns the same path, so REPLACE merges into an
     * existing directory and leaves a blocking file for the caller to delete.
     */
    private static Path resolveDirectoryConflict(Path target, ConflictPolicy policy, Result result) throws IOException {
        if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) return target;
        if (Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
            if (policy == ConflictPolicy.SKIP) { result.skipped++; return null; }
            if (policy == ConflictPolicy.RENAME) return unique(target);
            return target;
        }
        if (policy == ConflictPolicy.SKIP) { result.skipped++; return null; }
        if (policy == ConflictPolicy.RENAME) return unique(target);
        return target;
    }

    /**
     * Copies one file or link to target, creating its parent first, and counts it as copied only
     * after any verification passes.
     */
    private static void copyOne(Path source, Path target, Options options, Progress progress, int total, Result result) throws IOException {
        Files.createDirectories(target.getParent());
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            if (options.conflictPolicy == ConflictPolicy.SKIP) {
                // A skipped file still reports progress, so processed keeps pace with total.
                result.skipped++; progress.update(source, target, result.processed(), total); return;
            } else if (options.conflictPolicy == ConflictPolicy.RENAME) {
                // The new name is free, so the copy below needs no REPLACE_EXISTING.
                target = unique(target);
            } else if (Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
                // A non-empty directory blocking a replacement is not a safe direct replacement candidate.
                // Remove it only if it is empty; otherwise report a deterministic file-level error.
                deleteEmptyDirectory(target);
            }
        }
        // Only REPLACE may overwrite; under the other policies an existing target makes Files.copy
        // throw FileAlreadyExistsException.
        List<CopyOption> copyOptions = new ArrayList<>();
        if (options.conflictPolicy == ConflictPolicy.REPLACE) copyOptions.add(StandardCopyOption.REPLACE_EXISTING);
        if (options.preserveAttributes) copyOptions.add(StandardCopyOption.COPY_ATTRIBUTES);
        if (!options.followLinks) copyOptions.add(LinkOption.NOFOLLOW_LINKS);
        Files.copy(source, target, copyOptions.toArray(new CopyOption[0]));
        // Links and directories are not hashed. On a mismatch the copy is removed, and the
        // exception keeps the file out of copiedFiles; when the call comes from a tree walk, it
        // becomes an entry in errors.
        if (options.verify && !Files.isSymbolicLink(source) && !Files.isDirectory(source) && !equalHashes(source, target)) {
            Files.deleteIfExists(target);
            throw new IOException("échec de la vérification SHA-256");
        }
        result.copiedFiles++;
        progress.update(source, target, result.processed(), total);
    }

    private static void deleteEmptyDirectory(Path target) throws IOException {
        try { Files.delete(target); }
        catch (DirectoryNotEmptyException exception) {
            throw new FileAlreadyExistsException("Le dossier non vide bloque la copie : " + target);
        }
    }

    /**
     * Finds the first free sibling name: "rapport.txt" becomes "rapport - copie.txt", then
     * "rapport - copie (2).txt", then "(3)" and so on. A name whose only dot is its first
     * character, such as ".bashrc", gets the suffix at the end, and the loop has no upper bound.
     */
    static Path unique(Path path) {
        Path parent = path.getParent();
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, extension = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            Path candidate = parent.resolve(base + " - copie" + (i == 1 ? "" : " (" + i + ")") + extension);
            if (!Files.exists(candidate, LinkOption.NOFOLLOW_LINKS)) return candidate;
        }
    }

    private static boolean equalHashes(Path left, Path right) throws IOException {
        return Arrays.equals(hash(left), hash(right));
    }

    /**
     * Reads the file in 1 MiB chunks, so large files are hashed without loading them whole.
     */
    private static byte[] hash(Path path) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[1024 * 1024]; int read;
            try (InputStream input = Files.newInputStream(path)) {
                while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException exception) { throw new IOException(exception); }
    }

    private static void validateSource(Path source) {
        // NOFOLLOW_LINKS makes a link whose target is gone still count as an existing source.
        if (source == null || !Files.exists(source, LinkOption.NOFOLLOW_LINKS))
            throw new IllegalArgumentException("Source introuvable : " + source);
    }
    /**
     * Hidden means a name starting with a dot or the file system's hidden flag; an error while
     * checking counts as not hidden.
     */
    private static boolean hidden(Path path) { try { return path.getFileName().toString().startsWith(".") || Files.isHidden(path); } catch (IOException exception) { return false; } }
    /**
     * Falls back to the exception's simple class name when it carries no message, so error lines
     * never read "null".
     */
    private static String message(Throwable throwable) { return throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage(); }
}
