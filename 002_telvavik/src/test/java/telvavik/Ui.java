package telvavik;

import java.awt.Component;
import java.awt.Container;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

/** Finds components in the running windows and waits for them, for the tests that drive Main. */
final class Ui {

    private Ui() {}

    /** Calls the probe on the event thread until it returns a value, for at most 30 s. */
    static <T> T waitFor(Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            Object[] value = new Object[1];
            SwingUtilities.invokeAndWait(() -> { try { value[0] = probe.call(); } catch (Exception e) { throw new IllegalStateException(e); } });
            if (value[0] != null && !Boolean.FALSE.equals(value[0])) {
                @SuppressWarnings("unchecked") T found = (T) value[0];
                return found;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Délai dépassé");
    }

    /** The first component of the type under root that the test accepts, or null. */
    static <T extends Component> T find(Component root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) return type.cast(root);
        if (root instanceof Container)
            for (Component child : ((Container) root).getComponents()) {
                T found = find(child, type, test);
                if (found != null) return found;
            }
        return null;
    }
}
