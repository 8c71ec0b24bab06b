// Stand-in for Google Play services' PendingResult (play-services-base, not served on Maven
// Central). The stand-in services know their answer when the call is made; the callback gets it on
// the main thread, as the callbacks of a call to a device would.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R result;

    /**
     * The result is fixed when this is built, and there is no await or cancel, unlike Play
     * services' abstract PendingResult.
     */
    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
