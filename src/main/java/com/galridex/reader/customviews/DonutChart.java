/*
 * Draws a three-part ring from two sweep angles set through setDonutChartIndexes, which triggers a
 * redraw. onDraw paints a full grey circle first, then the correct arc clockwise from twelve
 * o'clock and the incorrect arc right after it, so grey shows only where neither arc covers it.
 */
package com.galridex.reader.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.swadcooking.android.R;

/**
 * A ring of the report's answers: the correct share green from the top, then the incorrect
 * share red, the rest (skipped) grey. Angles are in degrees.
 */
public class DonutChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private int correctAngle;
    private int incorrectAngle;

    public DonutChart(Context context) {
        super(context);
    }

    public DonutChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The angles are not clamped, so callers must keep their sum within 360; beyond that the red
     * arc wraps over the green.
     */
    public void setDonutChartIndexes(int correctAngle, int incorrectAngle) {
        this.correctAngle = correctAngle;
        this.incorrectAngle = incorrectAngle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a sixth of the smaller side; for example, a 300x240 view gets 40 px, and
        // the oval is inset by half of that so the stroke stays inside the bounds.
        float stroke = Math.min(getWidth(), getHeight()) / 6f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        ring.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        paint.setColor(getResources().getColor(R.color.colorNeutral50));
        canvas.drawArc(ring, 0, 360, false, paint);
        paint.setColor(getResources().getColor(R.color.green_button));
        // An angle of -90 is the top, because Canvas angles start at three o'clock and grow
        // clockwise.
        canvas.drawArc(ring, -90, correctAngle, false, paint);
        paint.setColor(getResources().getColor(R.color.red));
        canvas.drawArc(ring, -90 + correctAngle, incorrectAngle, false, paint);
    }
}
