// Stand-in for androidx.cardview.widget.CardView (AndroidX CardView, not served here).
// A FrameLayout drawn as a card: rounded background of the card colour, with elevation, taken
// from the layout's cardBackgroundColor, cardCornerRadius and cardElevation attributes.
package androidx.cardview.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {

    public CardView(Context context) {
        this(context, null);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int color = Color.WHITE;
        float radius = 0;
        float elevation = 0;
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            int attrId = attrs.getAttributeNameResource(i);
            if (attrId == 0) {
                continue;
            }
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] {attrId});
            if ("cardBackgroundColor".equals(name)) {
                color = a.getColor(0, color);
            } else if ("cardCornerRadius".equals(name)) {
                radius = a.getDimension(0, radius);
            } else if ("cardElevation".equals(name)) {
                elevation = a.getDimension(0, elevation);
            }
            a.recycle();
        }
        GradientDrawable card = new GradientDrawable();
        card.setColor(color);
        card.setCornerRadius(radius);
        setBackground(card);
        setElevation(elevation);
    }
}
