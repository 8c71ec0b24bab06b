// Stand-in for Google Play services' CastRemoteDisplayLocalService (play-services-cast, not served
// on Maven Central): the service that shows a presentation on a Cast device's remote display.
// The service calls onDismissPresentation when it stops.
package com.google.android.gms.cast;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class CastRemoteDisplayLocalService extends Service {

    /**
     * Unlike the library, no onCreatePresentation is required or called here.
     */
    public abstract void onDismissPresentation();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        onDismissPresentation();
        super.onDestroy();
    }
}
