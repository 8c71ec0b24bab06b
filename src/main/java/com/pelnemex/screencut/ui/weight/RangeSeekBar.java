/*
 * Keeps the selection as two fractions of the full range and converts them to pixels and to
 * milliseconds only when needed, so a change of layout never changes the chosen times. A touch
 * goes through findThumb on down and moveThumb on move and up. The setNormalized methods clamp
 * every change against the other thumb and the minimum span, then invalidate so onDraw paints from
 * the fractions. pressedThumb is the shared drag state: set on down, read while moving and when
 * notifying, and cleared on up or cancel.
 */
package com.pelnemex.screencut.ui.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.util.DensityUtils;

/**
 * A bar with two thumbs that choose a span [min, max] (in milliseconds) of a video's time line.
 * The thumbs never come closer than the minimum cut time and never leave the bar; the thumbs sit
 * in the left and right padding, outside the values they mark. The listener hears the press, the
 * moves (when notifyWhileDragging is set) and the release.
 */
public class RangeSeekBar extends View {

    public enum Thumb {
        MIN, MAX
    }

    public interface OnRangeSeekBarChangeListener {
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, long minValue, long maxValue, int action,
                                         boolean isMin, Thumb pressedThumb);
    }

    /**
     * Full range in ms; when max is not above min, every value maps to fraction 0.
     */
    private final long absoluteMin;
    private final long absoluteMax;
    /**
     * Selected span as fractions 0..1 of [absoluteMin, absoluteMax].
     */
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;
    /**
     * Smallest allowed gap between the two fractions; it stays 0 until setMinCutTime runs.
     */
    private double normalizedMinSpan = 0d;
    private boolean notifyWhileDragging;
    private OnRangeSeekBarChangeListener listener;
    private Thumb pressedThumb;
    private final int thumbWidth;
    private final int touchSlop;
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();

    public RangeSeekBar(Context context, long min, long max) {
        super(context);
        absoluteMin = min;
        absoluteMax = max;
        // Each thumb is 7dp wide and is drawn in the padding beside its marker.
        thumbWidth = DensityUtils.dp2px(context, 7);
        // Extra reach around each thumb for hit testing, taken from the system's scaled touch
        // slop.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        thumbPaint.setColor(context.getResources().getColor(R.color.textcolor_purple));
        shadePaint.setColor(0x99000000);
    }

    public void setSelectedMinValue(long value) {
        // Goes through the same clamp as a drag, so a value past the max thumb minus the minimum
        // span is pulled back.
        setNormalizedMin(toNormalized(value));
    }

    public void setSelectedMaxValue(long value) {
        setNormalizedMax(toNormalized(value));
    }

    private long getSelectedMinValue() {
        return toValue(normalizedMin);
    }

    private long getSelectedMaxValue() {
        return toValue(normalizedMax);
    }

    /**
     * The shortest span the thumbs may enclose, in milliseconds.
     */
    public void setMinCutTime(long minCutTime) {
        // Stored as a fraction: for a range of 0..60000 ms and minCutTime 3000, the span is
        // 3000/60000 = 0.05. A span longer than the range is capped at 1.
        normalizedMinSpan = Math.min(1d, toNormalized(absoluteMin + minCutTime));
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public int getThumbLeftWidth() {
        return thumbWidth;
    }

    public int getThumbRightWidth() {
        return thumbWidth;
    }

    private double toNormalized(long value) {
        if (absoluteMax <= absoluteMin) {
            return 0d;
        }
        // Clamped to 0..1, so values outside the range pin to an end; for example, 15000 in
        // 0..60000 gives 0.25.
        return Math.max(0d, Math.min(1d, (double) (value - absoluteMin) / (absoluteMax - absoluteMin)));
    }

    private long toValue(double normalized) {
        // Rounds to the nearest ms; 0.25 of 0..60000 gives 15000.
        return Math.round(absoluteMin + normalized * (absoluteMax - absoluteMin));
    }

    private void setNormalizedMin(double value) {
        // The min fraction never drops below 0 and never rises above max minus the span; for
        // example, max 0.5 with span 0.05 caps min at 0.45.
        normalizedMin = Math.max(0d, Math.min(value, normalizedMax - normalizedMinSpan));
        invalidate();
    }

    private void setNormalizedMax(double value) {
        // Mirror of the min clamp; for example, min 0.3 with span 0.05 keeps max at 0.35 or above,
        // and never above 1.
        normalizedMax = Math.min(1d, Math.max(value, normalizedMin + normalizedMinSpan));
        invalidate();
    }

    private float toX(double normalized) {
        // Fraction 0 sits on the inner edge of the left padding and fraction 1 on the inner edge
        // of the right padding.
        return (float) (getPaddingLeft() + normalized * barWidth());
    }

    private double toNormalized(float x) {
        int width = barWidth();
        // Before layout the width is 0, so there is nothing to divide by.
        if (width <= 0) {
            return 0d;
        }
        // For example, padding 20, bar width 400 and x 120 give (120-20)/400 = 0.25; touches
        // inside the padding clamp to 0 or 1.
        return Math.max(0d, Math.min(1d, (x - getPaddingLeft()) / (double) width));
    }

    private int barWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    /**
     * The thumb under x, the nearer one when both are in reach, or null.
     */
    private Thumb findThumb(float x) {
        float minX = toX(normalizedMin);
        float maxX = toX(normalizedMax);
        // The min thumb is drawn left of its marker, so its zone reaches thumbWidth further left;
        // the max thumb's zone reaches thumbWidth further right.
        boolean onMin = x >= minX - thumbWidth - touchSlop && x <= minX + touchSlop;
        boolean onMax = x >= maxX - touchSlop && x <= maxX + thumbWidth + touchSlop;
        if (onMin && onMax) {
            // When the two zones overlap, the side of the midpoint decides; for example, markers
            // at 100 and 110 with x 103 pick MIN.
            return x < (minX + maxX) / 2 ? Thumb.MIN : Thumb.MAX;
        }
        return onMin ? Thumb.MIN : onMax ? Thumb.MAX : null;
    }

    private void moveThumb(float x) {
        if (pressedThumb == Thumb.MIN) {
            setNormalizedMin(toNormalized(x));
        } else if (pressedThumb == Thumb.MAX) {
            setNormalizedMax(toNormalized(x));
        }
    }

    private void notifyListener(int action) {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue(),
                    action, pressedThumb == Thumb.MIN, pressedThumb);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // No thumb is under the finger; returning false lets the touch reach the views
                // below.
                pressedThumb = findThumb(event.getX());
                if (pressedThumb == null) {
                    return false;
                }
                setPressed(true);
                if (getParent() != null) {
                    // the time line's parents must not take the drag
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                notifyListener(MotionEvent.ACTION_DOWN);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    moveThumb(event.getX());
                    if (notifyWhileDragging) {
                        notifyListener(MotionEvent.ACTION_MOVE);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != null) {
                    // The final position is applied before the listener hears ACTION_UP, and a
                    // cancel is reported as ACTION_UP too.
                    moveThumb(event.getX());
                    setPressed(false);
                    notifyListener(MotionEvent.ACTION_UP);
                    // Cleared only after notifying, so the listener still learns which thumb was
                    // released.
                    pressedThumb = null;
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Default height is 55dp unless the parent gives an exact height; the width is taken as
        // given.
        int height = DensityUtils.dp2px(getContext(), 55);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float minX = toX(normalizedMin);
        float maxX = toX(normalizedMax);
        int height = getHeight();
        // Frame lines are a third of the thumb width, and at least 1 px.
        int line = Math.max(1, thumbWidth / 3);
        // shade what is cut away
        canvas.drawRect(getPaddingLeft(), 0, minX, height, shadePaint);
        canvas.drawRect(maxX, 0, getWidth() - getPaddingRight(), height, shadePaint);
        // the thumbs and the frame around the kept span
        canvas.drawRect(minX - thumbWidth, 0, minX, height, thumbPaint);
        canvas.drawRect(maxX, 0, maxX + thumbWidth, height, thumbPaint);
        canvas.drawRect(minX, 0, maxX, line, thumbPaint);
        canvas.drawRect(minX, height - line, maxX, height, thumbPaint);
    }
}
