/*
 * Supplies the welcome screen's layout to the base delegate; it adds no views or click handling of
 * its own.
 */
package com.pelnemex.screenrecord.ui.delegate;

import com.pelnemex.mvpframe.view.BaseDelegate;
import com.pelnemex.screenrecord.R;

/**
 * The splash of the welcome screen: the app's logo and name; no clicks.
 */
public class WelcomeBinding extends BaseDelegate {

    @Override
    public int getLayoutId() {
        return R.layout.activity_welcome;
    }
}
