/*
 * Hands out executors with daemon threads named after their purpose. One cached pool is shared for
 * unordered work. Named single-thread executors are created on the first request for a name and
 * kept in a map, so later requests with that name reuse them.
 */
package com.pelnemex.mirrorcast.manager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Background work: one shared pool for plain tasks, and one single-thread executor per name, so
 * tasks handed in under the same name run one after another, in order.
 */
public final class TaskExecutor {

    /**
     * A cached pool starts threads as needed and reuses idle ones, so plain tasks do not wait on
     * each other.
     */
    private static final ExecutorService DEFAULT = Executors.newCachedThreadPool(factory("TaskExecutor"));
    private static final Map<String, ExecutorService> NAMED = new HashMap<String, ExecutorService>();

    private TaskExecutor() {
    }

    private static ThreadFactory factory(final String name) {
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // The counter belongs to one factory, so threads are numbered per name, for
                // example "TaskExecutor-1", "TaskExecutor-2".
                Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
                // Daemon threads do not keep the JVM alive once other threads finish.
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    public static ExecutorService getDefault() {
        return DEFAULT;
    }

    public static ExecutorService getInstance() {
        return DEFAULT;
    }

    public static ExecutorService getNamed(String name) {
        // Locking the map ensures two threads asking for the same new name get one executor, not
        // two that would run their tasks in parallel.
        synchronized (NAMED) {
            ExecutorService executor = NAMED.get(name);
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor(factory(name));
                NAMED.put(name, executor);
            }
            return executor;
        }
    }
}
