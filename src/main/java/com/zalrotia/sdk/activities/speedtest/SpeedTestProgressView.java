/*
 * Draws a fixed track ring with an arc over it whose sweep follows the progress value.
 * WebRTCSpeedTest drives it in order: testStarted empties the arc and notifies the callback,
 * setProgress grows the arc after each upload, and testComplete notifies the callback at the end.
 * The paints and the bounds rectangle are reused on every draw.
 */
package com.zalrotia.sdk.activities.speedtest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring with a progress arc from the top, clockwise, for the speed test's progress 0..1. Passes the
 * test's start and end on to its status callback.
 */
public class SpeedTestProgressView extends View {

    public interface OnTestStatusCallback {
        void onTestStatusStart();

        void onTestStatusComplete();
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * Always within 0..1, because only setProgress writes it and it clamps.
     */
    private float progress;
    private OnTestStatusCallback callback;

    public SpeedTestProgressView(Context context) {
        this(context, null);
    }

    public SpeedTestProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both paints draw outlines only; their stroke width is set in onDraw, because it depends
        // on the view size.
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.rgb(0x4C, 0xAF, 0x50));
    }

    /** null detaches the callback. */
    public void setOnTestStatusCallback(OnTestStatusCallback callback) {
        this.callback = callback;
    }

    /** Clamped to 0..1. */
    public void setProgress(float progress) {
        // For example, 1.3 becomes 1 and -0.2 becomes 0, so the arc never sweeps past a full turn
        // or backwards; invalidate schedules a redraw with the new value.
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    /** The test has started: the arc restarts at 0. */
    void testStarted() {
        // The arc is reset before the callback runs, so the listener already sees an empty ring.
        setProgress(0f);
        if (callback != null) callback.onTestStatusStart();
    }

    /** The test has ended, finished or stopped. */
    void testComplete() {
        // Progress is left as it is, so a stopped test keeps its partial arc.
        if (callback != null) callback.onTestStatusComplete();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring fits the smaller side of the area inside the padding.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        // The stroke is one twelfth of that side, for example 20 px for a 240 px square.
        float stroke = size / 12f;
        trackPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        // Centres the square in the padded area and moves in by half a stroke, so the stroke,
        // which is drawn on the oval's edge, stays inside; 240x240 without padding gives bounds
        // 10..230.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f + stroke / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f + stroke / 2f;
        bounds.set(left, top, left + size - stroke, top + size - stroke);
        canvas.drawOval(bounds, trackPaint);
        // -90 degrees is the top and a positive sweep runs clockwise, so a progress of 0.5 draws
        // the right half.
        canvas.drawArc(bounds, -90f, 360f * progress, false, arcPaint);
    }
}
