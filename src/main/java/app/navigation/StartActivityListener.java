/*
 * Click handler that launches the stored intent from the stored activity; the same Intent object
 * is reused, so every click starts the same target with the same extras.
 */
package app.navigation;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public final class StartActivityListener implements View.OnClickListener {
    public final AppCompatActivity activity;
    public final Intent intent;

    public StartActivityListener(AppCompatActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void onClick(View view) {
        activity.startActivity(intent);
    }
}
