/*
 * Declares the service set BatchRuntime hands out: job repository, operator, manager and
 * scheduler, with separate methods that initialize the manager and scheduler from delays, job
 * types and a thread count.
 */
package net.sysaza.batch;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface BatchServiceFactory {
    @NonNull
    BatchJobRepository getRepository();

    @NonNull
    BatchJobOperator getOperator();

    @NonNull
    BatchJobManager initManager(int delay);

    @NonNull
    BatchJobManager getManager();

    @NonNull
    BatchJobScheduler initScheduler(@NonNull List<BatchJobType> jobTypes, int executionDelay, int adoptionDelay,
                                    int threadCount);

    @NonNull
    BatchJobScheduler getScheduler();
}
