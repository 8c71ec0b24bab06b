/*
 * A plain TextureView that logs each draw dispatch and each layout pass with its bounds, otherwise
 * behaving like its superclass.
 */
package com.pelnemex.screenrecord.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

public class MyTextureView extends TextureView {
    /**
     * The superclass constructor taking defStyleRes exists only from API 21.
     */
    public MyTextureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MyTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyTextureView(Context context) {
        super(context);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Log.i("MyTextureView", "dispatchDraw");
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Fields are joined with no separator, so a layout at 0,0,1080,1920 logs as
        // left:0top:0right:1080bottom:1920.
        Log.i("MyTextureView", "onLayout changed:" + changed + "left:" + left + "top:" + top + "right:" + right + "bottom:" + bottom);
        super.onLayout(changed, left, top, right, bottom);
    }
}
