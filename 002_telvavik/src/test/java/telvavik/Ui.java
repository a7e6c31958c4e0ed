package telvavik;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.JTextComponent;

/** Finds components of the running windows, presses them and answers their modal dialogs, for the tests that drive Main. */
final class Ui {

    private Ui() {}

    static Main main() throws Exception { return onEdt(Main::new); }

    static <T> T onEdt(Callable<T> call) throws Exception {
        // invokeAndWait throws when called from the event thread itself, so the call runs directly
        // there.
        if (SwingUtilities.isEventDispatchThread()) return call.call();
        // A one-element array carries the result out of the lambda, which can only capture
        // effectively final locals.
        Object[] value = new Object[1];
        // A Runnable cannot throw checked exceptions, so they are wrapped; invokeAndWait then
        // rethrows them inside an InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> { try { value[0] = call.call(); } catch (Exception e) { throw new IllegalStateException(e); } });
        @SuppressWarnings("unchecked") T result = (T) value[0];
        return result;
    }

    /** Calls the probe on the event thread until it returns a value other than null or false, for at most 60 s. */
    static <T> T waitFor(Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            T value = onEdt(probe);
            // Boolean.FALSE counts as not yet, so a boolean probe polls the same way as one that
            // returns null.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("Délai dépassé");
    }

    /** Waits until no SwingWorker is running, since a cancelled worker's done() comes before its background work ends. */
    static void waitForWorkers() throws Exception {
        // A worker counts as running while any thread has SwingWorker.run on its stack.
        waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().equals(SwingWorker.class.getName()) && frame.getMethodName().equals("run")));
    }

    /** The first component of the type under root that the test accepts, or null. */
    static <T extends Component> T find(Component root, Class<T> type, Predicate<T> test) {
        // Depth-first search that checks the root before its children, so the first match in
        // component order wins.
        if (type.isInstance(root) && test.test(type.cast(root))) return type.cast(root);
        if (root instanceof Container)
            for (Component child : ((Container) root).getComponents()) {
                T found = find(child, type, test);
                if (found != null) return found;
            }
        return null;
    }

    /** A private field of Main or of one of its dialogs. */
    static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's exact class, not its superclasses.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        @SuppressWarnings("unchecked") T value = (T) field.get(owner);
        return value;
    }

    /** Presses the button later on the event thread, since it may open a modal dialog. */
    static void press(Component root, String text) throws Exception {
        AbstractButton button = onEdt(() -> find(root, AbstractButton.class, b -> text.equals(b.getText())));
        if (button == null) throw new AssertionError("Bouton absent : " + text);
        // Clicking inside invokeAndWait would block until the modal dialog closed, and this thread
        // is the one that must answer it.
        SwingUtilities.invokeLater(button::doClick);
    }

    static void type(JTextComponent field, String text) throws Exception { onEdt(() -> { field.setText(text); return null; }); }

    static String text(JLabel label) throws Exception { return onEdt(label::getText); }

    static JDialog dialog(String title) throws Exception {
        return waitFor(() -> {
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) return (JDialog) window;
            return null;
        });
    }

    private static <T extends Component> T showing(Class<T> type) throws Exception {
        return waitFor(() -> {
            for (Window window : Window.getWindows())
                if (window.isShowing()) { T found = find(window, type, c -> true); if (found != null) return found; }
            return null;
        });
    }

    /** Answers the option pane that shows next with the value (JOptionPane.YES_OPTION, OK_OPTION or an input text); returns its message. */
    static Object answer(Object value) throws Exception {
        JOptionPane pane = showing(JOptionPane.class);
        return onEdt(() -> {
            Object message = pane.getMessage();
            // An input pane needs its text set and then OK; setting the value closes the pane's
            // dialog.
            if (value instanceof String) { pane.setInputValue(value); pane.setValue(JOptionPane.OK_OPTION); } else pane.setValue(value);
            return message;
        });
    }

    /** Approves the file chooser that shows next with the files. */
    static void choose(File... files) throws Exception {
        JFileChooser chooser = showing(JFileChooser.class);
        onEdt(() -> {
            // A single-selection chooser takes only the first file.
            if (chooser.isMultiSelectionEnabled()) chooser.setSelectedFiles(files); else chooser.setSelectedFile(files[0]);
            chooser.approveSelection();
            return null;
        });
    }
}
