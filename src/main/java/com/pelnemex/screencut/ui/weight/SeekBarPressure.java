/*
 * Draws a two-thumb range slider: a bar across the whole track, a second bar between the thumbs,
 * both thumbs, and each thumb's whole-number value above it. Positions live as pixel centres lowX
 * and highX. onMeasure and the progress setters turn values out of max into centres, touch events
 * move the centres directly, and onDraw turns the centres back into values and hands them to the
 * listener. A setter call sets suppressCallback so its redraw reports nothing, and the next
 * ACTION_DOWN clears it when a listener is set.
 */
package com.pelnemex.screencut.ui.weight;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelnemex.screenrecord.R;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class SeekBarPressure extends View {
    /**
     * Drawn across the whole track under everything else; normalDrawable is then drawn only
     * between the two thumb centres.
     */
    private Drawable progressDrawable;
    private Drawable normalDrawable;
    /**
     * Both thumbs load the same image; they are separate fields so onTouchEvent can mark one
     * pressed while the other stays in EMPTY_STATE.
     */
    private Drawable lowThumb;
    private Drawable highThumb;
    /**
     * Pixel x of each thumb centre in view coordinates; after a measure they lie between
     * thumbWidth / 2 and thumbWidth / 2 + trackWidth, and touch handling keeps lowX no greater
     * than highX.
     */
    private double lowX = 0.00;
    private double highX = 0.00;
    /**
     * Starts as the bar image's own width; onMeasure replaces it with the measured view width,
     * which the touch code uses as the right edge.
     */
    private int barWidth;
    private int thumbWidth;
    private int thumbHeight;
    private int barHeight;
    /**
     * Distance a thumb centre can travel, the view width minus one thumb width; it is 0 until the
     * first onMeasure.
     */
    private int trackWidth = 0;
    /**
     * Band above the thumbs where the values are drawn, with the text baseline at y 15.
     */
    private int topOffset = 30;
    /**
     * Region code from getTouchRegion saved at ACTION_DOWN; ACTION_MOVE drags only for 1 (low
     * thumb) and 2 (high thumb), so a gesture that starts on the bar moves a thumb once and then
     * leaves it.
     */
    private int touchedThumb = 0;
    /**
     * Last values given to the setters; touch moves lowX and highX but leaves these unchanged, so
     * a later onMeasure puts the thumbs back at these values.
     */
    private double progressLow = 0.00;
    private double progressHigh = 100.00;
    /**
     * The value of the track's end; progress values and reported values are out of it.
     */
    private double max = 100.00;
    /**
     * Set by the progress setters so their redraw does not call onProgressChanged; cleared on
     * ACTION_DOWN only when a listener is set.
     */
    private boolean suppressCallback = false;
    private OnSeekBarChangeListener listener;
    private final static int[] EMPTY_STATE = new int[]{};
    /**
     * Applied to the touched thumb on ACTION_DOWN so a state-list image can show it pressed;
     * EMPTY_STATE restores both thumbs on ACTION_UP or ACTION_CANCEL.
     */
    private final static int[] PRESSED_STATE = new int[]{
            android.R.attr.state_pressed, android.R.attr.state_window_focused
    };

    public SeekBarPressure(Context context) {
        this(context, null);
    }

    public SeekBarPressure(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other two constructors chain here; sizes come from the images' intrinsic sizes, and the
     * low thumb's size stands for both thumbs.
     */
    public SeekBarPressure(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Resources resources = getResources();
        progressDrawable = resources.getDrawable(R.drawable.seekbarpressure_bg_progress);
        normalDrawable = resources.getDrawable(R.drawable.seekbarpressure_bg_normal);
        lowThumb = resources.getDrawable(R.mipmap.seekbar);
        highThumb = resources.getDrawable(R.mipmap.seekbar);
        lowThumb.setState(EMPTY_STATE);
        highThumb.setState(EMPTY_STATE);
        barWidth = progressDrawable.getIntrinsicWidth();
        barHeight = progressDrawable.getIntrinsicHeight();
        thumbWidth = lowThumb.getIntrinsicWidth();
        thumbHeight = lowThumb.getIntrinsicHeight();
    }

    /**
     * Rounds half up on the exact binary value of the double, so 1.005 becomes 1.00.
     */
    public static double roundTwoDecimals(double d) {
        BigDecimal bd = new BigDecimal(d);
        return bd.setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureSize(widthMeasureSpec);
        barWidth = width;
        highX = (width - thumbWidth / 2);
        lowX = (thumbWidth / 2);
        trackWidth = (width - thumbWidth);
        // Thumb centres are mapped from values out of max (percent by default) onto the track and
        // shifted by half a thumb, so the thumbs stay inside the view. For example, width 500 and
        // thumbWidth 40 give trackWidth 460, and progressLow 25 gives lowX = 115 + 20 = 135.
        // thumbWidth / 2 is integer division, so a 41 px thumb gives 20.
        lowX = roundTwoDecimals(progressLow / max * trackWidth) + thumbWidth / 2;
        highX = roundTwoDecimals(progressHigh / max * trackWidth) + thumbWidth / 2;
        // The height spec is ignored: the view is one thumb tall plus the text band above plus 2
        // px.
        setMeasuredDimension(width, thumbHeight + topOffset + 2);
    }

    /**
     * Only the size part of the spec is used, whatever the mode, so under wrap_content the view
     * takes all the width it is offered.
     */
    private int measureSize(int measureSpec) {
        return MeasureSpec.getSize(measureSpec);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A fresh Paint is made on each draw; text is centred on the x it is given.
        Paint textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.RED);
        textPaint.setTextSize(20.0F);
        // Centres the bar on the thumbs' vertical middle, e.g. thumbHeight 40 and barHeight 8 give
        // barTop 30 + 20 - 4 = 46 and barBottom 54.
        int barTop = topOffset + thumbHeight / 2 - barHeight / 2;
        int barBottom = barTop + barHeight;
        progressDrawable.setBounds(thumbWidth / 2, barTop, barWidth - thumbWidth / 2, barBottom);
        progressDrawable.draw(canvas);
        normalDrawable.setBounds((int) lowX, barTop, (int) highX, barBottom);
        normalDrawable.draw(canvas);
        lowThumb.setBounds((int) (lowX - thumbWidth / 2), topOffset, (int) (lowX + thumbWidth / 2), topOffset + thumbHeight);
        lowThumb.draw(canvas);
        highThumb.setBounds((int) (highX - thumbWidth / 2), topOffset, (int) (highX + thumbWidth / 2), topOffset + thumbHeight);
        highThumb.draw(canvas);
        // Converts pixel centres back to values out of max (percent by default). For example, lowX
        // 135 with thumbWidth 40 and trackWidth 460 gives (135 - 20) * 100 / 460 = 25.
        double lowValue = roundTwoDecimals((lowX - thumbWidth / 2) * max / trackWidth);
        double highValue = roundTwoDecimals((highX - thumbWidth / 2) * max / trackWidth);
        // The (int) cast truncates, so a value of 24.99 shows as 24; the low label sits 4 px left
        // of its thumb centre and the high one 2 px left.
        canvas.drawText((int) lowValue + "", (int) lowX - 2 - 2, 15.0F, textPaint);
        canvas.drawText((int) highValue + "", (int) highX - 2, 15.0F, textPaint);
        // Runs on every draw, including redraws that no touch caused, and reports the values
        // derived from the pixel positions rather than progressLow and progressHigh.
        if ((listener != null) && (!suppressCallback)) {
            listener.onProgressChanged(this, lowValue, highValue);
        }
    }

    /**
     * Returning true for every action keeps the rest of the gesture coming to this view.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (listener != null) {
                listener.onStartTrackingTouch();
                suppressCallback = false;
            }
            touchedThumb = getTouchRegion(event);
            if (touchedThumb == 1) {
                lowThumb.setState(PRESSED_STATE);
            } else if (touchedThumb == 2) {
                highThumb.setState(PRESSED_STATE);
            } else if (touchedThumb == 3) {
                lowThumb.setState(PRESSED_STATE);
                // A tap on the bar left of the midpoint jumps the low thumb to the tap, clamped to
                // the track ends; the right clamp equals barWidth - thumbWidth / 2 once onMeasure
                // has run.
                if ((event.getX() < 0.0F) || (event.getX() <= thumbWidth / 2)) {
                    lowX = (thumbWidth / 2);
                } else if (event.getX() > barWidth - thumbWidth / 2)
                    lowX = (thumbWidth / 2 + trackWidth);
                else
                    lowX = roundTwoDecimals(event.getX());
            } else if (touchedThumb == 4) {
                highThumb.setState(PRESSED_STATE);
                // Region 4 starts right of the midpoint between the thumbs, so only the right end
                // needs clamping here.
                if ((event.getX() >= barWidth - thumbWidth / 2))
                    highX = (trackWidth + thumbWidth / 2);
                else
                    highX = roundTwoDecimals(event.getX());
            }
            invalidateView();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (touchedThumb == 1) {
                // Dragging the low thumb past the right end puts both thumbs there; inside the
                // track, a low thumb that reaches the high one pushes it along, e.g. highX 200 and
                // a finger at 230 give lowX = highX = 230.
                if ((event.getX() < 0.0F) || (event.getX() <= thumbWidth / 2)) {
                    lowX = (thumbWidth / 2);
                } else if ((event.getX() >= barWidth - thumbWidth / 2)) {
                    lowX = (thumbWidth / 2 + trackWidth);
                    highX = lowX;
                } else {
                    lowX = roundTwoDecimals(event.getX());
                    if (highX - lowX <= 0.0D) {
                        if (lowX <= trackWidth + thumbWidth / 2)
                            highX = lowX;
                        else
                            highX = (trackWidth + thumbWidth / 2);
                    }
                }
            } else if (touchedThumb == 2) {
                // Mirror of the low-thumb drag: past the left end both thumbs go to the start, and
                // a high thumb that reaches the low one pushes it left.
                if (event.getX() < thumbWidth / 2) {
                    highX = (thumbWidth / 2);
                    lowX = (thumbWidth / 2);
                } else if ((event.getX() > barWidth - thumbWidth / 2)) {
                    highX = (thumbWidth / 2 + trackWidth);
                } else {
                    highX = roundTwoDecimals(event.getX());
                    if (highX - lowX <= 0.0D)
                        if (highX >= thumbWidth / 2)
                            lowX = highX;
                        else
                            lowX = (thumbWidth / 2);
                }
            }
            invalidateView();
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // touchedThumb is not reset here; the next ACTION_DOWN overwrites it.
            lowThumb.setState(EMPTY_STATE);
            highThumb.setState(EMPTY_STATE);
            if (listener != null)
                listener.onStopTrackingTouch();
        }
        return true;
    }

    /**
     * Tests run in order, so where the thumbs overlap a touch counts as the low thumb (1). Inside
     * the thumb band, 3 is the bar left of the low thumb or between it and the midpoint of the two
     * centres, and 4 is the rest of the bar up to barWidth except the high thumb (2). For example,
     * lowX 135 and highX 365 put the midpoint at 250, so a tap at 240 gives 3 and one at 260 gives
     * 4. Other points in the band and bar give 0, anything else gives 5, and neither moves a
     * thumb.
     */
    public int getTouchRegion(MotionEvent event) {
        int top = topOffset;
        int bottom = thumbHeight + topOffset;
        int region = 5;
        if ((event.getY() >= top) && (event.getY() <= bottom) && (event.getX() >= lowX - thumbWidth / 2) && (event.getX() <= lowX + thumbWidth / 2))
            region = 1;
        else if ((event.getY() >= top) && (event.getY() <= bottom) && (event.getX() >= highX - thumbWidth / 2) && (event.getX() <= highX + thumbWidth / 2))
            region = 2;
        else if ((event.getY() >= top) && (event.getY() <= bottom) && (((event.getX() >= 0.0F) && (event.getX() < lowX - thumbWidth / 2)) || ((event.getX() > lowX + thumbWidth / 2) && (event.getX() <= (highX + lowX) / 2.0D))))
            region = 3;
        else if ((event.getY() >= top) && (event.getY() <= bottom) && (((event.getX() > (highX + lowX) / 2.0D) && (event.getX() < highX - thumbWidth / 2)) || ((event.getX() > highX + thumbWidth / 2) && (event.getX() <= barWidth)))) {
            region = 4;
        } else if ((event.getX() >= 0.0F) && (event.getX() <= barWidth) && (event.getY() >= top) && (event.getY() <= bottom)) {
            region = 0;
        }
        return region;
    }

    /**
     * Every position change ends here, and the redraw it schedules is what calls
     * onProgressChanged.
     */
    private void invalidateView() {
        invalidate();
    }

    /**
     * Takes a value out of max (percent by default). Before the first measure trackWidth is 0, so
     * lowX sits at the start. onMeasure then recomputes it from progressLow.
     */
    public void setProgressLow(double progress) {
        progressLow = progress;
        lowX = (roundTwoDecimals(progressLow / max * trackWidth) + thumbWidth / 2);
        suppressCallback = true;
        invalidateView();
    }

    public void setProgressHigh(double progress) {
        // Same as setProgressLow for the high thumb; neither setter clamps to 0..max or orders the
        // two values, so callers must keep low no greater than high.
        progressHigh = progress;
        highX = (roundTwoDecimals(progressHigh / max * trackWidth) + thumbWidth / 2);
        suppressCallback = true;
        invalidateView();
    }

    /**
     * The value of the track's end (100 unless set); set it before the progress values.
     */
    public void setMax(int max) {
        this.max = max;
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * onStartTrackingTouch fires on ACTION_DOWN, onStopTrackingTouch on ACTION_UP or
     * ACTION_CANCEL, and onProgressChanged from onDraw with values out of max rounded to two
     * decimals.
     */
    public interface OnSeekBarChangeListener {
        void onProgressChanged(SeekBarPressure seekBar, double low, double high);

        void onStartTrackingTouch();

        void onStopTrackingTouch();
    }
}
