// Stand-in for androidx.appcompat.widget.Toolbar (AndroidX AppCompat, not served here).
// The framework's android.widget.Toolbar, so layouts can name it and Activity.setActionBar takes it.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
