// Stand-in for Google Play services' CastRemoteDisplayLocalService (play-services-cast, not served
// on Maven Central): the service that shows a presentation on a Cast device's remote display.
// a() is onDismissPresentation; the service calls it when it stops.
package com.google.android.gms.cast;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class CastRemoteDisplayLocalService extends Service {

    public abstract void a();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        a();
        super.onDestroy();
    }
}
