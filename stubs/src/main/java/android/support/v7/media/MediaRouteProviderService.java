// Stand-in for mediarouter-v7's MediaRouteProviderService (support library 28, not served on Maven
// Central): the service a media-route provider runs in, bound with the action
// "android.media.MediaRouteProviderService". The stand-in's routes are added to MediaRouter
// directly, so the bound service only keeps the binding.
package android.support.v7.media;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class MediaRouteProviderService extends Service {
    private final IBinder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        // Any intent gets an empty Binder; the library checks the action first.
        return binder;
    }
}
