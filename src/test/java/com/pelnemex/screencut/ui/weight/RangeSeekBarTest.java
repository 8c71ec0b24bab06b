/*
 * Checks how RangeSeekBar clamps its thumbs, using a bar of 0 to 60000 ms with a minimum cut of
 * 6000 ms on a 1000 px track. Each drag sends down, move and up events directly to onTouchEvent,
 * and because notifying while dragging is on, the listener keeps the last reported min and max.
 * Every step checks one rule: the minimum span between the thumbs, or the bar's own ends.
 */
package com.pelnemex.screencut.ui.weight;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RangeSeekBarTest {

    private RangeSeekBar bar;
    private long min, max;

    @Before
    public void setUp() {
        // a minute on 1000 px between 20 px of padding: 60 ms a pixel
        bar = new RangeSeekBar(RuntimeEnvironment.getApplication(), 0L, 60000L);
        bar.setMinCutTime(6000L);
        bar.setNotifyWhileDragging(true);
        bar.setPadding(20, 0, 20, 0);
        // 1040 px wide minus 20 px of padding on each side leaves 1000 px for 60000 ms.
        bar.layout(0, 0, 1040, 100);
        bar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar b, long minValue, long maxValue, int action,
                                                    boolean isMin, RangeSeekBar.Thumb pressedThumb) {
                min = minValue;
                max = maxValue;
            }
        });
    }

    private void drag(float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, 50, 0));
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, 50, 0));
    }

    @Test
    public void thumbsKeepTheMinimumSpanAndStayOnTheBar() {
        float leftThumb = 20 - bar.getThumbLeftWidth() / 2f;
        float rightThumb = 1020 + bar.getThumbRightWidth() / 2f;
        // (520 − 20) px × 60 ms = 30000 ms.
        drag(rightThumb, 520);
        assertEquals(30000, max);
        // the left thumb stops 6 s before the right one
        drag(leftThumb, 1000);
        assertEquals(24000, min);
        // and the right one 6 s after the left one
        drag(520 + bar.getThumbRightWidth() / 2f, 0);
        assertEquals(30000, max);
        // neither leaves the bar
        drag(420 - bar.getThumbLeftWidth() / 2f, -300);
        assertEquals(0, min);
        // Dragging past the end is clamped to 60000.
        drag(520 + bar.getThumbRightWidth() / 2f, 2000);
        assertEquals(60000, max);
    }
}
