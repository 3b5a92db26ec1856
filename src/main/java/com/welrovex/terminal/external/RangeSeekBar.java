/*
 * Draws and drives a two-thumb range selector. The selection is held as two fractions of the span
 * between the absolute minimum and maximum, with the min fraction never above the max. Setters and
 * touches go through normalize and toNormalized into those fractions. Drawing maps them to pixels
 * with toScreen, and getters turn them back into the bar's number type with valueOf. A drag picks
 * one thumb on touch down, moves it on each move and releases it on up or cancel; the listener
 * hears the release and, if enabled, every step of the drag.
 */
package com.welrovex.terminal.external;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.welrovex.terminal.R;

/**
 * A bar with two thumbs that select a range between an absolute minimum and maximum.
 * Thumb positions are kept normalized (0..1) and turned into values of the bar's number type.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private final T absoluteMinValue, absoluteMaxValue;
    /**
     * The bounds as doubles, so all the arithmetic runs in double whatever T is.
     */
    private final double absMin, absMax;
    /**
     * Fractions of the range, in 0..1; the whole range is selected until a setter or a drag
     * changes them.
     */
    private double normalizedMin = 0d, normalizedMax = 1d;

    private final Drawable line, haft, thumb;
    private final int lineHeight, thumbWidth, thumbHeight;

    /** The thumb being dragged: 0 none, -1 the min thumb, 1 the max thumb. */
    private int pressedThumb;
    private boolean notifyWhileDragging;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        absMin = absoluteMinValue.doubleValue();
        absMax = absoluteMaxValue.doubleValue();

        line = context.getResources().getDrawable(R.drawable._view_seek_bar_line);
        haft = context.getResources().getDrawable(R.drawable.range_bar_haft);
        thumb = context.getResources().getDrawable(R.drawable.seekbar_thumb_tmp);
        lineHeight = (int) context.getResources().getDimension(R.dimen.h_range_bar_line);
        // A thumb shape without a size gets a 24dp square.
        int defaultThumb = (int) (24 * context.getResources().getDisplayMetrics().density);
        thumbWidth = thumb.getIntrinsicWidth() > 0 ? thumb.getIntrinsicWidth() : defaultThumb;
        thumbHeight = thumb.getIntrinsicHeight() > 0 ? thumb.getIntrinsicHeight() : defaultThumb;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    /** Whether the listener hears every move while dragging, not only the release. */
    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    public T getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    public T getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    public T getSelectedMinValue() {
        return valueOf(normalizedMin);
    }

    public T getSelectedMaxValue() {
        return valueOf(normalizedMax);
    }

    /** The min thumb cannot pass the max thumb; the value is clamped. */
    public void setSelectedMinValue(T value) {
        normalizedMin = Math.min(normalize(value.doubleValue()), normalizedMax);
        invalidate();
    }

    /** The max thumb cannot pass the min thumb; the value is clamped. */
    public void setSelectedMaxValue(T value) {
        normalizedMax = Math.max(normalize(value.doubleValue()), normalizedMin);
        invalidate();
    }

    private double normalize(double value) {
        // A zero-width range maps every value to 0 instead of dividing by zero.
        if (absMax == absMin) return 0d;
        // Values outside the absolute bounds clamp to the ends: with bounds 0..200, a value of 50
        // gives 0.25 and 250 gives 1.
        return Math.max(0d, Math.min(1d, (value - absMin) / (absMax - absMin)));
    }

    @SuppressWarnings("unchecked")
    private T valueOf(double normalized) {
        // Integer and Long round to the nearest whole number, so with bounds 0..10 a fraction of
        // 0.26 gives 2.6 and returns 3. Float is narrowed, and any other type comes back as
        // Double.
        double v = absMin + normalized * (absMax - absMin);
        if (absoluteMinValue instanceof Integer) return (T) Integer.valueOf((int) Math.round(v));
        if (absoluteMinValue instanceof Long) return (T) Long.valueOf(Math.round(v));
        if (absoluteMinValue instanceof Float) return (T) Float.valueOf((float) v);
        return (T) Double.valueOf(v);
    }

    private float toScreen(double normalized) {
        // Thumb centres travel over the padded width minus one thumb width, so a thumb at either
        // end stays fully inside the view. With width 300, padding 10 on each side and a 24 px
        // thumb, fraction 0 maps to x 22 and fraction 1 to x 278.
        return (float) (getPaddingLeft() + thumbWidth / 2f
                + normalized * (getWidth() - getPaddingLeft() - getPaddingRight() - thumbWidth));
    }

    private double toNormalized(float x) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - thumbWidth;
        // Before layout, or when the view is narrower than its padding plus a thumb, every touch
        // maps to 0.
        if (width <= 0) return 0d;
        return Math.max(0d, Math.min(1d, (x - getPaddingLeft() - thumbWidth / 2f) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unspecified width falls back to 200 px; under AT_MOST and EXACTLY the given size is
        // taken as it is.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 200 : MeasureSpec.getSize(widthMeasureSpec);
        // Tall enough for the larger of the thumb and the line plus vertical padding, unless the
        // parent imposes an exact height.
        int height = Math.max(thumbHeight, lineHeight) + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The line, the selected part and both thumbs share one vertical centre inside the
        // padding.
        int centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
        int top = centerY - lineHeight / 2;
        line.setBounds((int) toScreen(0d), top, (int) toScreen(1d), top + lineHeight);
        line.draw(canvas);
        int minX = (int) toScreen(normalizedMin), maxX = (int) toScreen(normalizedMax);
        // The selected part is drawn over the full line, between the two thumb centres.
        haft.setBounds(minX, top, maxX, top + lineHeight);
        haft.draw(canvas);
        drawThumb(canvas, minX, centerY, pressedThumb == -1);
        drawThumb(canvas, maxX, centerY, pressedThumb == 1);
    }

    private void drawThumb(Canvas canvas, int x, int centerY, boolean pressed) {
        // The state is set before every draw because one Drawable paints both thumbs.
        thumb.setState(pressed ? new int[]{android.R.attr.state_pressed} : new int[0]);
        thumb.setBounds(x - thumbWidth / 2, centerY - thumbHeight / 2, x + thumbWidth / 2, centerY + thumbHeight / 2);
        thumb.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; over stacked thumbs the side of the touch decides.
                float minX = toScreen(normalizedMin), maxX = toScreen(normalizedMax);
                float toMin = Math.abs(x - minX), toMax = Math.abs(x - maxX);
                // With both thumbs at x 100, a touch at 90 takes the min thumb, while a touch at
                // 100 or 110 takes the max thumb.
                pressedThumb = toMin < toMax || (toMin == toMax && x < minX) ? -1 : 1;
                // Keeps a scrolling parent from taking the drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                // The chosen thumb jumps to the touch point at once, before any move.
                trackTouch(x);
                if (notifyWhileDragging) notifyListener();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves and releases that follow no down on this view are not consumed.
                if (pressedThumb == 0) return false;
                trackTouch(x);
                if (notifyWhileDragging) notifyListener();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb == 0) return false;
                // A cancel keeps the last tracked position; only a real release moves the thumb to
                // the final point.
                if (event.getAction() == MotionEvent.ACTION_UP) trackTouch(x);
                pressedThumb = 0;
                setPressed(false);
                invalidate();
                // The listener always hears the release, whether or not it heard the moves.
                notifyListener();
                break;
        }
        return true;
    }

    private void trackTouch(float x) {
        double normalized = toNormalized(x);
        // Each thumb is clamped at the other, so dragging the min thumb past the max thumb stops
        // it there; the thumbs can meet but not cross.
        if (pressedThumb == -1) normalizedMin = Math.min(normalized, normalizedMax);
        else normalizedMax = Math.max(normalized, normalizedMin);
        invalidate();
    }

    private void notifyListener() {
        // The values are rebuilt from the fractions on each call, so the Integer and Long rounding
        // applies to what the listener receives.
        if (listener != null) listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
    }
}
