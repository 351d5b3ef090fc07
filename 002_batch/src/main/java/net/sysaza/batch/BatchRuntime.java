/*
 * Holds the one BatchServiceFactory used by the batch code, the first implementation ServiceLoader
 * finds when this class initializes; with none present, initialization fails with a
 * NoSuchElementException.
 */
package net.sysaza.batch;

import java.util.NoSuchElementException;
import java.util.ServiceLoader;

import org.checkerframework.checker.nullness.qual.NonNull;

public final class BatchRuntime {
    private BatchRuntime() {}

    private static final BatchServiceFactory SERVICE_FACTORY = ServiceLoader.load(BatchServiceFactory.class)
            .findFirst()
            .orElseThrow(() -> new NoSuchElementException("No BatchServiceFactory implementation found!"));

    public static @NonNull BatchServiceFactory getServices() {
        return SERVICE_FACTORY;
    }
}
