/*
 * Stand-in for a leak-watcher SDK (com.watcher.core.api.ObjectWatcher, not served on Maven
 * Central). HomeActivity2 calls watch(this) when home is set up and unwatch(this) when it is
 * destroyed while no recording runs. This one keeps the watched objects in weak references and
 * reports nothing.
 */
package com.watcher.core.api;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class ObjectWatcher {
    private static final Map<Object, Boolean> WATCHED =
            Collections.synchronizedMap(new WeakHashMap<Object, Boolean>());

    public static void watch(Object object) {
        if (object != null) {
            WATCHED.put(object, Boolean.TRUE);
        }
    }

    public static void unwatch(Object object) {
        if (object != null) {
            WATCHED.remove(object);
        }
    }
}
