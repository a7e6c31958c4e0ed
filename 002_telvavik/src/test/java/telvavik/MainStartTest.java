package telvavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Frame;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class MainStartTest {

    @Test
    void launchShowsTheMainWindowAfterTheSplash() throws Exception {
        Main.main(new String[0]);
        Main window = Ui.waitFor(() -> {
            for (Frame frame : Frame.getFrames()) if (frame instanceof Main && frame.isShowing()) return (Main) frame;
            return null;
        });
        assertEquals("AcmeSoft TelvaVik v2026.7.1 — Gestionnaire avancé de fichiers", window.getTitle());
        assertNotNull(Ui.find(window, JTable.class, table -> true));
        SwingUtilities.invokeAndWait(window::dispose);
    }
}
