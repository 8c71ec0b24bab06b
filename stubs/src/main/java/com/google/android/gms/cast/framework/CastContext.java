// Stand-in for Google Play services' cast.framework.CastContext (play-services-cast-framework, not
// served on Maven Central): one per application. a(Activity, Bundle) is called by an activity as it
// is created and keeps nothing in the stand-in.
package com.google.android.gms.cast.framework;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class CastContext {
    private static CastContext sharedInstance;

    private final Context context;
    private final SessionManager sessionManager = new SessionManager();

    private CastContext(Context context) {
        this.context = context;
    }

    public static CastContext getSharedInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Needs no options provider in the manifest, which the library requires; a different
        // application context replaces the instance.
        if (sharedInstance == null || sharedInstance.context != appContext) {
            sharedInstance = new CastContext(appContext);
        }
        return sharedInstance;
    }

    public void a(Activity activity, Bundle savedInstanceState) {
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
