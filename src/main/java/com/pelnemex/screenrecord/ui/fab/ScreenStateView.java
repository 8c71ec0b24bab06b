/*
 * An empty View that passes each screen on or off change, reported by View.onScreenStateChanged,
 * to one optional listener.
 */
package com.pelnemex.screenrecord.ui.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ScreenStateView extends View{

    public ScreenStateView(Context context) {
        super(context);
    }

    public ScreenStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScreenStateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private ScreenStateListener listener;
    /**
     * Replaces any earlier listener; passing null stops the forwarding.
     */
    public void setScreenStateChangedListener(ScreenStateListener listener){
        this.listener = listener;
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        if(null != listener){
            listener.onStateChanged(screenState);
        }
    }

    public interface ScreenStateListener{
        public void onStateChanged(int screenState);
    }
}
