/*
 * Joins a list of source files, in order, into one target file and reports how many files and
 * bytes it wrote. concatenate checks every source before it opens the target, then truncates or
 * appends to the target. For each source it writes either text, with an optional separator and
 * header, decoded and re-encoded with the chosen charset, or raw bytes in 1 MiB chunks. The
 * Cancellation callback is polled before each file and, in binary mode, between chunks, and
 * Progress is told after each completed file.
 */
package telvavik.concat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

/** Reusable byte/text concatenation engine. */
public final class FileConcatenationService {

  /**
   * Defaults are binary mode, no headers, truncated output, UTF-8 and an empty separator; the
   * separator, header and charset only matter in text mode.
   */
  public static final class Options { public boolean textMode, addHeaders, append; public Charset charset = StandardCharsets.UTF_8; public String separator = ""; }
  public static final class Result { public int files; public long bytes; public boolean cancelled; }

  public interface Cancellation { boolean isCancelled(); }
  public interface Progress { void update(Path source, int completed, int total); }

  private FileConcatenationService() {}

  public static Result concatenate(List<Path> sources, Path target, Options options,
      Cancellation cancellation, Progress progress) throws IOException {
    if (sources == null || sources.isEmpty()) throw new IllegalArgumentException("Aucun fichier à concaténer.");
    if (target == null) throw new IllegalArgumentException("Fichier de sortie absent.");
    if (options == null) options = new Options();
    if (cancellation == null) cancellation = new Cancellation() { public boolean isCancelled() {
 return false; } };
    if (progress == null) progress = new Progress() { public void update(Path s, int c, int t) {} };
    target = target.toAbsolutePath().normalize();
    // All sources are checked before the output is opened, so a missing source, or one equal to
    // the target, fails without truncating the existing output.
    for (Path source : sources)
      if (source == null || !Files.isRegularFile(source)) throw new IllegalArgumentException("Fichier source introuvable : " + source);
      else if (source.toAbsolutePath().normalize().equals(target))
        throw new IllegalArgumentException("Le fichier de sortie ne peut pas être une source : " + source);
    if (target.getParent() != null) Files.createDirectories(target.getParent());
    Result result = new Result();
    StandardOpenOption[] openOptions = options.append
        ? new StandardOpenOption[] {StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND}
        : new StandardOpenOption[] {StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING};
    // When appending text to a non-empty output, the first source is also preceded by the separator
    boolean existingText = options.append && options.textMode && Files.exists(target) && Files.size(target) > 0L;
    try (OutputStream output = new BufferedOutputStream(Files.newOutputStream(target, openOptions))) {
      for (int i = 0; i < sources.size(); i++) {
        if (cancellation.isCancelled()) { result.cancelled = true; break; }
        Path source = sources.get(i);
        if (options.textMode) {
          // The separator goes only between files: three sources with separator "\n" give two
          // separators, or three when appending to non-empty text output.
          if ((i > 0 || existingText) && !options.separator.isEmpty()) result.bytes += write(output, options.separator.getBytes(options.charset));
          if (options.addHeaders) result.bytes += write(output, ("===== " + source.getFileName() + " =====" + System.lineSeparator()).getBytes(options.charset));
          // Each text source is read whole into memory and decoded with the same charset that
          // encodes it back.
          String text = new String(Files.readAllBytes(source), options.charset);
          result.bytes += write(output, text.getBytes(options.charset));
        } else {
          byte[] buffer = new byte[1024 * 1024];
          try (InputStream input = new BufferedInputStream(Files.newInputStream(source))) {
            int read;
            while ((read = input.read(buffer)) != -1) {
              // A cancel in the middle of a file leaves that file's written bytes in the output
              // and in bytes, but the file is not counted in files.
              if (cancellation.isCancelled()) { result.cancelled = true; break; }
              output.write(buffer, 0, read); result.bytes += read;
            }
          }
        }
        if (result.cancelled) break;
        result.files++;
        progress.update(source, result.files, sources.size());
      }
      output.flush();
    }
    return result;
  }

  private static int write(OutputStream output, byte[] data) throws IOException { output.write(data); return data.length; }
}
