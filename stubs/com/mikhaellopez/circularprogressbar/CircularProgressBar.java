// Stand-in for com.mikhaellopez.circularprogressbar.CircularProgressBar (the circularprogressbar
// library, not served here): a View that draws a ring and, over it, an arc for progress out of
// progressMax, from the top clockwise. Reads the layout's cpb_* attributes.
package com.mikhaellopez.circularprogressbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircularProgressBar extends View {
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float progress;
    private float progressMax = 100f;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        backgroundPaint.setStyle(Paint.Style.STROKE);
        foregroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setColor(Color.GRAY);
        foregroundPaint.setColor(Color.BLACK);
        backgroundPaint.setStrokeWidth(3 * density);
        foregroundPaint.setStrokeWidth(4 * density);
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            int attrId = attrs.getAttributeNameResource(i);
            if (attrId == 0 || !name.startsWith("cpb_")) {
                continue;
            }
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] {attrId});
            switch (name) {
                case "cpb_progress":
                    progress = a.getFloat(0, progress);
                    break;
                case "cpb_progress_max":
                    progressMax = a.getFloat(0, progressMax);
                    break;
                case "cpb_progressbar_color":
                    foregroundPaint.setColor(a.getColor(0, foregroundPaint.getColor()));
                    break;
                case "cpb_background_progressbar_color":
                    backgroundPaint.setColor(a.getColor(0, backgroundPaint.getColor()));
                    break;
                case "cpb_progressbar_width":
                    foregroundPaint.setStrokeWidth(a.getDimension(0, foregroundPaint.getStrokeWidth()));
                    break;
                case "cpb_background_progressbar_width":
                    backgroundPaint.setStrokeWidth(a.getDimension(0, backgroundPaint.getStrokeWidth()));
                    break;
                default:
                    break;
            }
            a.recycle();
        }
    }

    public void setProgress(float progress) {
        this.progress = Math.min(progress, progressMax);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = Math.max(foregroundPaint.getStrokeWidth(), backgroundPaint.getStrokeWidth()) / 2;
        oval.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(oval, backgroundPaint);
        float sweep = progressMax <= 0 ? 0 : 360f * progress / progressMax;
        canvas.drawArc(oval, -90f, sweep, false, foregroundPaint);
    }
}
