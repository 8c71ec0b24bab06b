package com.pelnemex.screenrecord.activity;

import android.view.View;
import android.widget.TextView;

import com.pelnemex.mvpframe.listener.ClickListener;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.ui.delegate.ProSettingTipDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The delegate lifecycle of BaseActivity, with the real tip delegate, hosted the way
 * JumpSystemSetActivity hosts it (class from getBindingClass, listener set in init()).
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    public static class TipScreen extends BaseActivity<ProSettingTipDelegate> {
        final List<Integer> clicks = new ArrayList<>();
        boolean delegateReadyInHook;

        @Override
        protected Class<ProSettingTipDelegate> getBindingClass() {
            return ProSettingTipDelegate.class;
        }

        @Override
        protected void init() {
            super.init();
            // the delegate's onInit has already set the title
            delegateReadyInHook = ((TextView) delegate.findView(R.id.title_tv)).getText()
                    .toString().equals(getString(R.string.pro_title));
            delegate.setClickListener(new ClickListener<View>() {
                @Override
                public void onClick(View v) {
                    clicks.add(v.getId());
                    if (v.getId() == R.id.back_layout) {
                        finish();
                    }
                }
            });
        }
    }

    @Test
    public void screenShowsItsDelegateHandsClicksToTheActivityAndDropsItOnDestroy() {
        ActivityController<TipScreen> controller = Robolectric.buildActivity(TipScreen.class).setup();
        TipScreen screen = controller.get();

        assertTrue(screen.delegateReadyInHook);
        assertSame(screen.viewDelegate, screen.delegate);
        assertSame(screen.rootView, screen.viewDelegate.getRootView());
        assertSame(screen, screen.viewDelegate.getActivity());
        // the delegate's root view is the activity's content
        assertSame(screen.delegate.findView(R.id.tv_go_set), screen.findViewById(R.id.tv_go_set));

        screen.findViewById(R.id.tv_go_set).performClick();
        screen.findViewById(R.id.back_layout).performClick();
        assertEquals(2, screen.clicks.size());
        assertEquals(R.id.tv_go_set, (int) screen.clicks.get(0));
        assertTrue(screen.isFinishing());

        controller.pause().stop().destroy();
        assertNull(screen.viewDelegate);
        assertNull(screen.delegate);
    }
}
