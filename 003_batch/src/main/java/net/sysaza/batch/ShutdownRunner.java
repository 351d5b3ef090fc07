/*
 * Shuts down one executor in two stages: it stops new tasks, waits up to the given timeout, and
 * only then cancels what is left with shutdownNow. The outcome is logged under the given name.
 */
package net.sysaza.batch;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import net.sysaza.utilities.NwServerLogger;

class ShutdownRunner implements Runnable {

    private final String name;
    private final ExecutorService es;
    private final long timeout;
    private final TimeUnit unit;

    ShutdownRunner(String name, ExecutorService es, long timeout, TimeUnit unit) {
        this.name = name;
        this.es = es;
        this.timeout = timeout;
        this.unit = unit;
    }

    @Override
    public void run() {
        es.shutdown();
        try {
            if (es.awaitTermination(timeout, unit)) {
                NwServerLogger.info(() -> String.format("%s shut down gracefully", name));
            } else {
                // shutdownNow returns the queued tasks that never started, and the logged count is
                // the size of that list.
                int count = es.shutdownNow().size();
                NwServerLogger.info(() -> String.format("%s shut down forcefully after waiting %d %s. %d threads were interrupted.", name, timeout, unit.toString(), count));
            }
        } catch (InterruptedException e) {
            NwServerLogger.error(() -> "Interrupted trying to shut down " + name, e);
            // Restores the interrupt flag cleared by awaitTermination, so callers can still see
            // the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
