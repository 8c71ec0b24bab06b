/*
 * A SurfaceView that measures itself so its content area keeps a requested aspect ratio, shrinking
 * one side to fit the space the parent offers.
 */
package com.pelnemex.screenrecord.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * SurfaceView that can scale itself to a specific aspect ratio.
 */
public class PlayerView extends SurfaceView {

    /**
     * Zero until setAspect gets a positive value; while zero the view measures like a plain
     * SurfaceView.
     */
    private double aspectRatio;

    public PlayerView(Context context) {
        super(context);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Change the aspect ratio of this view. This will cause a layout request.
     *
     * @param aspectRatio The aspect ratio.
     */
    public void setAspect(double aspectRatio) {
        // Non-positive ratios are ignored, so the last valid ratio stays in effect.
        if (aspectRatio > 0) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int paddingH = getPaddingLeft() + getPaddingRight();
            int paddingV = getPaddingTop() + getPaddingBottom();
            width -= paddingH;
            height -= paddingV;
            double viewAspectRatio = (double) width / height;
            // The wanted ratio over the available one, minus one. For example, a 16:9 video
            // (1.778) in a 1080x1920 area gives 1.778/0.5625 - 1 ≈ 2.16, so the height shrinks to
            // 1080/1.778 = 607. Differences within 1% keep the parent's spec.
            double aspectDifference = aspectRatio / viewAspectRatio - 1.0;
            if (Math.abs(aspectDifference) > 0.01) {
                if (aspectDifference > 0.0) {
                    // Width priority
                    height = (int) (width / aspectRatio);
                } else {
                    // Height priority
                    width = (int) (height * aspectRatio);
                }
                // Padding was removed before comparing shapes and is added back so the exact spec
                // covers the whole view.
                height += paddingV;
                width += paddingH;
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
