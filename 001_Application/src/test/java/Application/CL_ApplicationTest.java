package Application;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the real installer as a separate process, so its exit code and the files it writes are
 * checked end to end.
 */
class CL_ApplicationTest {

    /** Runs the installer in a child JVM in the folder, then compares the five files it leaves there. */
    static void install(Path folder, String... jvmOptions) throws Exception {
        // The child JVM runs with the same JDK as the test.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(Arrays.asList(jvmOptions));
        // The child gets the test's class path, so it loads the same classes and resources.
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "Application.CL_Application"));
        // The jars are expected in the working folder, so the child starts in the temporary
        // folder. Its output goes to the test log.
        Process process = new ProcessBuilder(command).directory(folder.toFile()).inheritIO().start();
        // waitFor returns false on timeout, so a hung installer fails the test instead of blocking
        // it. exitValue is only valid once the process has ended.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
        // These paths are relative to the test's working folder, so the test must run from the
        // module folder.
        assertArrayEquals(Files.readAllBytes(Paths.get("../002_telvavik/target/TelvaVik.jar")), Files.readAllBytes(folder.resolve("TelvaVik.jar")));
        for (String name : new String[] {"JAnalyzer.jar", "JSyvaRia.jar", "JIADebugger.jar", "JTree.jar"})
            assertArrayEquals(Files.readAllBytes(Paths.get("../stubs/APP", name)), Files.readAllBytes(folder.resolve(name)));
    }

    @Test
    void installerCopiesTheFiveJarsIntoItsFolderAndExits(@TempDir Path folder) throws Exception {
        install(folder);
    }

    /** A GTK version the machine lacks leaves AWT without desktop support, as on a platform that has none. */
    @Test
    void installerStillCopiesWhereTheDesktopIsNotSupported(@TempDir Path folder) throws Exception {
        install(folder, "-Djdk.gtk.version=3");
    }
}
