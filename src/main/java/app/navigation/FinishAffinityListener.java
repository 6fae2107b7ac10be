/*
 * Click handler that calls finishAffinity on the stored activity, closing it together with the
 * activities below it that share its task affinity.
 */
package app.navigation;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public final class FinishAffinityListener implements View.OnClickListener {
    public final AppCompatActivity activity;

    public FinishAffinityListener(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.finishAffinity();
    }
}
