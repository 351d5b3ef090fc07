/*
 * Builds one repository and one operator when constructed, and hands that same repository to the
 * manager and scheduler that the synchronized init methods create later. Call order matters:
 * initScheduler passes whatever jobManager holds at that moment, so it receives null unless
 * initManager ran first. getManager and getScheduler return null until their init method has run,
 * and each repeated init call replaces the instance they return.
 */
package net.sysaza.batch;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

public class NwBatchServiceFactory implements BatchServiceFactory {

    private final BatchJobRepository jobRepository;
    private final BatchJobOperator jobOperator;

    private BatchJobManager jobManager;
    private BatchJobScheduler jobScheduler;

    public NwBatchServiceFactory() {
        jobRepository = new NwBatchJobRepository();
        jobOperator = new NwBatchJobOperator(jobRepository);
    }

    @Override
    public @NonNull BatchJobRepository getRepository() {
        return jobRepository;
    }

    @Override
    public @NonNull BatchJobOperator getOperator() {
        return jobOperator;
    }

    @NonNull
    public synchronized BatchJobManager initManager(int delay) {
        jobManager = new NwBatchJobManager(jobRepository, delay);
        return jobManager;
    }

    @Override
    public @NonNull BatchJobManager getManager() {
        return jobManager;
    }

    @NonNull
    public synchronized BatchJobScheduler initScheduler(@NonNull List<BatchJobType> jobTypes,
            int executionDelay, int adoptionDelay, int threadCount) {
        // The manager reference is read here, so a later initManager call does not reach a
        // scheduler that was already built.
        jobScheduler = new NwBatchJobScheduler(jobRepository, jobManager, jobTypes, executionDelay, adoptionDelay,
                threadCount);
        return jobScheduler;
    }

    @Override
    public @NonNull BatchJobScheduler getScheduler() {
        return jobScheduler;
    }

}
