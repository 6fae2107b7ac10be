// Stand-in for com.google.android.material.badge.BadgeDrawable (Material Components, not served
// here): a red dot with a count drawn over a bottom navigation item while it is visible.
package com.google.android.material.badge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class BadgeDrawable extends Drawable {
    private static final int NO_NUMBER = -1;
    private static final int MAX_CHARACTER_COUNT = 4;

    private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int number = NO_NUMBER;

    private BadgeDrawable(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        circle.setColor(0xFFB3261E);
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(11 * density);
    }

    public static BadgeDrawable create(Context context) {
        return new BadgeDrawable(context);
    }

    public void setNumber(int number) {
        number = Math.max(0, number);
        if (this.number != number) {
            this.number = number;
            invalidateSelf();
        }
    }

    public void setVisible(boolean visible) {
        setVisible(visible, false);
        invalidateSelf();
    }

    String getBadgeText() {
        if (number == NO_NUMBER) {
            return "";
        }
        int max = (int) Math.pow(10, MAX_CHARACTER_COUNT - 1) - 1;
        return number <= max ? Integer.toString(number) : max + "+";
    }

    @Override
    public void draw(Canvas canvas) {
        if (!isVisible()) {
            return;
        }
        Rect b = getBounds();
        float radius = Math.min(b.width(), b.height()) / 2f;
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, circle);
        String label = getBadgeText();
        if (!label.isEmpty()) {
            canvas.drawText(label, b.exactCenterX(), b.exactCenterY() - (text.descent() + text.ascent()) / 2, text);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        circle.setAlpha(alpha);
        text.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
