/*
 * Computes the geometry on every draw from the view's current size and padding, so setMaxValue and
 * setValue only store the value and invalidate. onDraw draws a square gauge centred in the padded
 * area, using the smaller padded side as its size. The value text is drawn even when the fill is
 * empty.
 */
package com.ericsson.android.eda.edalib.activities.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * Arc gauge of the manual test: a 270 degree track, the part up to value/maxValue filled, and the
 * value as text in the middle. Values above the maximum fill the whole arc.
 */
public class GaugeView extends View {
    /**
     * Canvas angles run clockwise from three o'clock, so starting at 135 and sweeping 270 leaves
     * the 90 degree gap at the bottom.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private int maxValue = 100;
    private float value;

    public GaugeView(Context context) {
        this(context, null);
    }

    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setColor(Color.LTGRAY);
        valuePaint.setStyle(Paint.Style.STROKE);
        valuePaint.setStrokeCap(Paint.Cap.ROUND);
        valuePaint.setColor(Color.parseColor("#00E400"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.DKGRAY);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // A padded area of zero or less, as before layout, draws nothing.
        if (size <= 0) {
            return;
        }
        float stroke = size / 12f;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The stroke is centred on the oval, so subtracting its width keeps it inside the square:
        // size 120 gives stroke 10, radius 55, outer edge 60.
        float radius = (size - stroke) / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        trackPaint.setStrokeWidth(stroke);
        valuePaint.setStrokeWidth(stroke);
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, trackPaint);

        // A maxValue of zero or less gives an empty fill; value 50 over 200 gives 0.25, a 67.5
        // degree sweep.
        float fraction = maxValue > 0 ? Math.max(0f, Math.min(1f, value / maxValue)) : 0f;
        if (fraction > 0f) {
            canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE * fraction, false, valuePaint);
        }

        textPaint.setTextSize(size / 6f);
        // Ascent is negative and descent positive, so this baseline puts the text's vertical
        // middle on cy.
        canvas.drawText(String.format(Locale.US, "%.2f", value), cx,
                cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
    }
}
