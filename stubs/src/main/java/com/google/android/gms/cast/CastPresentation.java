// Stand-in for Google Play services' CastPresentation (play-services-cast, not served on Maven
// Central): a Presentation on a Cast device's remote display.
package com.google.android.gms.cast;

import android.app.Presentation;
import android.content.Context;
import android.view.Display;

public class CastPresentation extends Presentation {
    public CastPresentation(Context outerContext, Display display) {
        super(outerContext, display);
    }
}
