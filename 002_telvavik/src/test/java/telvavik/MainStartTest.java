/*
 * Tests the main window: Main.main brings it up after the splash with its title and results table,
 * and no control of it or of its five tool dialogs is cut off. hidden rechecks the component tree
 * on the event thread until a pass finds nothing or twenty passes have run. collectHidden walks
 * the tree recursively and sorts each component as a control, a label, a wrapped text area or a
 * plain container.
 */
package telvavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class MainStartTest {

    @Test
    void launchShowsTheMainWindowAfterTheSplash() throws Exception {
        Main.main(new String[0]);
        // The window is looked up among all frames; only a Main that is already showing counts, so
        // the lookup is repeated until one appears.
        Main window = Ui.waitFor(() -> {
            for (Frame frame : Frame.getFrames()) if (frame instanceof Main && frame.isShowing()) return (Main) frame;
            return null;
        });
        assertEquals("AcmeSoft TelvaVik v2026.7.1 — Gestionnaire avancé de fichiers", window.getTitle());
        assertNotNull(Ui.find(window, JTable.class, table -> true));
        SwingUtilities.invokeAndWait(window::dispose);
    }

    @Test
    void everyControlOfTheMainWindowAndOfItsDialogsCanBeSeenWhole() throws Exception {
        Main main = Ui.main();
        Ui.onEdt(() -> { main.setVisible(true); return null; });
        assertEquals(List.of(), hidden(main));
        // Each pair is the button text on the main window and the title of the dialog that button
        // opens.
        String[][] dialogs = {{"Copier…", "Copier des fichiers et des dossiers"}, {"Concaténer…", "Concaténer des fichiers"},
            {"Supprimer les lignes en doublon…", "Supprimer les lignes en doublon"}, {"Remplacer du texte…", "Remplacer un bloc de texte"},
            {"Renommer / supprimer…", "Renommer ou supprimer"}};
        for (String[] tool : dialogs) {
            Ui.press(main, tool[0]);
            JDialog dialog = Ui.dialog(tool[1]);
            assertEquals(List.of(), hidden(dialog), tool[1]);
            SwingUtilities.invokeAndWait(dialog::dispose);
        }
        SwingUtilities.invokeAndWait(main::dispose);
    }

    /**
     * The buttons, checkboxes, combo boxes and text fields of the window that are cut off, the showing labels narrower
     * than their text and the text areas whose viewport is lower than their rows, once its rows have wrapped.
     */
    private static List<String> hidden(Window window) throws Exception {
        List<String> hidden = new ArrayList<>();
        // The first pass always runs, and later passes run only while something is still reported.
        // Each pass waits 50 ms first, so layout has about a second to settle, and the last list
        // found is returned.
        for (int tries = 0; tries < 20 && (tries == 0 || !hidden.isEmpty()); tries++) {
            Thread.sleep(50);
            hidden = Ui.onEdt(() -> { List<String> cut = new ArrayList<>(); collectHidden(window, cut); return cut; });
        }
        return hidden;
    }

    private static void collectHidden(Component component, List<String> hidden) {
        if (component instanceof AbstractButton || component instanceof JComboBox || component instanceof JTextField) {
            JComponent control = (JComponent) component;
            // A control counts as cut off when its visible rectangle differs from its full size at
            // the origin, for example a 100 by 24 field showing only 100 by 20. Buttons are
            // reported by their text, other controls by their class name.
            if (!control.getVisibleRect().equals(new Rectangle(control.getSize())))
                hidden.add(control instanceof AbstractButton ? ((AbstractButton) control).getText() : control.getClass().getSimpleName());
        } else if (component instanceof JLabel) {
            // Labels are checked by width only, and only while showing. A text area inside a
            // viewport is checked by height, because its rows wrap to the available width.
            if (component.isShowing() && component.getWidth() < component.getPreferredSize().width) hidden.add(((JLabel) component).getText());
        } else if (component instanceof JTextArea && component.getParent() instanceof JViewport) {
            if (component.getParent().getHeight() < component.getPreferredSize().height) hidden.add("JTextArea");
        } else if (component instanceof Container)
            for (Component child : ((Container) component).getComponents()) collectHidden(child, hidden);
    }
}
