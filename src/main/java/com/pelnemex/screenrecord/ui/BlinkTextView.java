/*
 * Draws its text through a horizontal gradient shader that slides across the view to make the text
 * shimmer. onSizeChanged builds the shader and matrix once a non-zero width is known, and onDraw
 * shifts the matrix and schedules the next redraw, so the effect only starts after the first
 * sizing.
 */
package com.pelnemex.screenrecord.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 *
 * 文字闪动的TextView
 **/

public class BlinkTextView extends AppCompatTextView {

    Paint paint;
    LinearGradient shader;
    Matrix shaderMatrix;
    int viewWidth;
    int offsetX;

    public BlinkTextView(Context context) {
        this(context, null);
    }

    public BlinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * The defStyle argument is dropped; this delegates to the two-argument constructor.
     */
    public BlinkTextView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first non-zero width is used; later size changes keep the original gradient
        // span.
        if (viewWidth == 0) {
            viewWidth = getMeasuredWidth();//获得宽度
            if (viewWidth > 0) {
                paint = getPaint();
                // Three colour stops spread over the view width; CLAMP repeats the edge colours
                // outside it once the shader is translated.
                shader = new LinearGradient(0, 0, viewWidth, 0, new int[] { 0xffcccccc, 0xfff,0xffcccccc}, null, Shader.TileMode.CLAMP);
                paint.setShader(shader);
                shaderMatrix = new Matrix();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (shaderMatrix != null) {
            // Example: with width 500 the offset grows by 100 each frame and, after passing 1000,
            // jumps back to -500, sweeping the gradient across again.
            offsetX += viewWidth / 5;
            if (offsetX > 2 * viewWidth) {
                offsetX = -viewWidth;
            }

            shaderMatrix.setTranslate(offsetX, 0);//平移matrix的值
            shader.setLocalMatrix(shaderMatrix);//更新matrix矩阵
            // Redraw in about 100 ms, which calls onDraw again and keeps the loop going.
            postInvalidateDelayed(100);//延迟重绘
        }
    }
}
