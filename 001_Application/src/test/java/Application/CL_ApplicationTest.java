package Application;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CL_ApplicationTest {

    @Test
    void installerCopiesTheFiveJarsIntoItsFolderAndExits(@TempDir Path folder) throws Exception {
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "Application.CL_Application")
                .directory(folder.toFile()).inheritIO().start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
        assertArrayEquals(Files.readAllBytes(Paths.get("../002_telvavik/target/TelvaVik.jar")), Files.readAllBytes(folder.resolve("TelvaVik.jar")));
        for (String name : new String[] {"JAnalyzer.jar", "JSyvaRia.jar", "JIADebugger.jar", "JTree.jar"})
            assertArrayEquals(Files.readAllBytes(Paths.get("../stubs/APP", name)), Files.readAllBytes(folder.resolve(name)));
    }
}
