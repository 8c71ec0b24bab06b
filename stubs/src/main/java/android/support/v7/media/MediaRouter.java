// Stand-in for mediarouter-v7's MediaRouter (support library 28, not served on Maven Central): one
// per application, it tells its callbacks about the routes that match their selectors. Routes
// come from devices; here a host (or a test) makes one appear with addRoute, as a found device
// would, and selectRoute/removeRoute stand for the user picking it and the device going away.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MediaRouter {
    private static MediaRouter instance;

    private final Context context;
    private final List<CallbackRecord> callbacks = new ArrayList<>();
    private final List<RouteInfo> routes = new ArrayList<>();
    private RouteInfo selectedRoute;

    private MediaRouter(Context context) {
        this.context = context;
    }

    public static MediaRouter getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context replaces the router with an empty one, and any thread
        // may call; the library shares one router state per process and requires the main thread.
        if (instance == null || instance.context != appContext) {
            instance = new MediaRouter(appContext);
        }
        return instance;
    }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        for (CallbackRecord record : callbacks) {
            if (record.callback == callback) {
                // Replaces the selector and flags; the library merges the new selector and flags
                // into the ones already registered.
                record.selector = selector;
                record.flags = flags;
                return;
            }
        }
        callbacks.add(new CallbackRecord(selector, callback, flags));
    }

    public void removeCallback(Callback callback) {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i).callback == callback) {
                callbacks.remove(i);
            }
        }
    }

    /** A device appears: its route, with the control categories it supports and its extras. */
    public RouteInfo addRoute(String id, String name, Bundle extras, String... controlCategories) {
        RouteInfo route = new RouteInfo(id, name, extras, Arrays.asList(controlCategories));
        routes.add(route);
        for (CallbackRecord record : matching(route)) {
            // Callbacks run at once on the caller's thread; the library posts them to the main
            // thread.
            record.callback.onRouteAdded(this, route);
        }
        return route;
    }

    public void selectRoute(RouteInfo route) {
        if (route == selectedRoute || !routes.contains(route)) {
            return;
        }
        unselect();
        selectedRoute = route;
        for (CallbackRecord record : matching(route)) {
            record.callback.onRouteSelected(this, route);
        }
    }

    /** The device goes away. */
    public void removeRoute(RouteInfo route) {
        if (!routes.remove(route)) {
            return;
        }
        if (route == selectedRoute) {
            unselect();
        }
        for (CallbackRecord record : matching(route)) {
            record.callback.onRouteRemoved(this, route);
        }
    }

    private void unselect() {
        RouteInfo route = selectedRoute;
        if (route == null) {
            return;
        }
        selectedRoute = null;
        for (CallbackRecord record : matching(route)) {
            record.callback.onRouteUnselected(this, route);
        }
    }

    private List<CallbackRecord> matching(RouteInfo route) {
        List<CallbackRecord> result = new ArrayList<>();
        for (CallbackRecord record : callbacks) {
            // Flags are ignored, so a callback with CALLBACK_FLAG_UNFILTERED_EVENTS still hears
            // only matching routes, unlike the library.
            if (record.selector.matches(route)) {
                result.add(record);
            }
        }
        return result;
    }

    private static final class CallbackRecord {
        MediaRouteSelector selector;
        final Callback callback;
        int flags;

        CallbackRecord(MediaRouteSelector selector, Callback callback, int flags) {
            this.selector = selector;
            this.callback = callback;
            this.flags = flags;
        }
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    public static final class RouteInfo {
        private final String id;
        private final String name;
        private final Bundle extras;
        private final List<String> controlCategories;

        RouteInfo(String id, String name, Bundle extras, List<String> controlCategories) {
            this.id = id;
            this.name = name;
            this.extras = extras;
            this.controlCategories = controlCategories;
        }

        boolean supportsControlCategory(String category) {
            return controlCategories.contains(category);
        }

        public Bundle getExtras() {
            return extras;
        }

        @Override
        public String toString() {
            return "RouteInfo{" + id + ", " + name + "}";
        }
    }
}
