/*
 * Measures a TextureView so it fits inside the space its parent offers while keeping the ratio
 * held in ratioWidth:ratioHeight, shrinking whichever side is too long; with no ratio it takes the
 * full offered size.
 */
package com.pelnemex.screenrecord.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * 自适应尺寸的{@link TextureView},保持纵横比
 */
public class AutoFitTextureView extends TextureView {

    /**
     * Aspect ratio terms; while either is zero onMeasure applies no ratio.
     */
    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (0 == ratioWidth || 0 == ratioHeight) {
            setMeasuredDimension(width, height);
        } else {
            // Example: 1080x1920 offered with ratio 16:9 gives 1920*16/9=3413, more than 1080, so
            // width stays 1080 and height becomes 1080*9/16=607.
            if (width < height * ratioWidth / ratioHeight) {
                setMeasuredDimension(width, width * ratioHeight / ratioWidth);
            } else {
                setMeasuredDimension(height * ratioWidth / ratioHeight, height);
            }
        }
    }
}
