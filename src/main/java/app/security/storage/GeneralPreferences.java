/*
 * Wraps the private "general" SharedPreferences in a single, lazily built instance and groups
 * static screen helpers: the version label, a fixed font scale, toolbar setup, back navigation to
 * the settings screen, and process-wide keypad layout settings. Although it extends Fragment,
 * nothing in the class builds a view, so it serves only as a holder for these preferences and
 * helpers.
 */
package app.security.storage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;


import app.handlers.ThemeAttrs;
import app.security.settings.SettingsFragment;

import com.lorsatix.cybersecure.android.R;
import com.caldefen.android.secure.keyboard.VKeySecureKeypad;

public class GeneralPreferences extends Fragment {
    public static GeneralPreferences instance;
    public final SharedPreferences prefs;

    public GeneralPreferences(Context context) {
        try {
            prefs = context.getSharedPreferences("general", Context.MODE_PRIVATE);
        } catch (Throwable t) {
            throw t;
        }
    }

    /**
     * The first context wins; later calls return the same instance.
     */
    public static GeneralPreferences getInstance(Context context) {
        if (instance == null)
            instance = new GeneralPreferences(context);

        return instance;
    }

    /**
     * Only MainViewModel and InboxViewModel are read, from keys "lastMainViewModel" and
     * "lastInboxViewModel". Any other name returns "" even if saveLast stored it, a known name
     * with nothing saved returns null, and a null from throws NullPointerException.
     */
    public String getLast(String from) {
        try {
            String last = "";

            if (from.equals("MainViewModel"))
                last = prefs.getString("last" + from, null);
            else if (from.equals("InboxViewModel"))
                last = prefs.getString("last" + from, null);

            return last;
        } catch (Throwable t) {
            throw t;
        }
    }

    /**
     * Stores under "last" + from with no name check; for example, from "InboxViewModel" writes key
     * "lastInboxViewModel". apply writes asynchronously.
     */
    public void saveLast(String last, String from) {
        prefs.edit().putString("last" + from, last).apply();
    }

    public static void showVersion(Activity a) {
        // The activity layout must contain lbl_version; the fixed label is filled into the version
        // string resource.
        TextView label = a.findViewById(R.id.lbl_version);
        label.setText(a.getString(R.string.version, "3.4 Build 27"));
    }

    public static void resetFontScale(Activity a) {
        Configuration configuration = a.getResources().getConfiguration();
        DisplayMetrics dm = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Example: with density 2.0 the scaled density becomes 1 × 2.0 = 2.0, so text ignores the
        // user's font size setting. The change applies only to the activity's base context
        // resources.
        configuration.fontScale = (float) 1;

        DisplayMetrics metrics = a.getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) a.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        a.getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }

    public static void setupToolbar(Toolbar toolbar, TextView header, AppCompatActivity a, int resId) {
        // Clears the action bar title so that the header TextView shows resId instead.
        a.getDelegate().setSupportActionBar(toolbar);
        a.getSupportActionBar().setTitle("");
        header.setText(resId);
    }

    public static void setBackNavigation(Toolbar toolbar, FragmentActivity activity) {
        toolbar.setNavigationIcon(R.drawable.leftarrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap replaces whatever is in frag_main with a new SettingsFragment instead
                // of popping the back stack.
                SettingsFragment settingsFrag = new SettingsFragment();
                activity.getSupportFragmentManager().beginTransaction().replace(R.id.frag_main, settingsFrag).commit();
            }
        });
    }

    public static void configureKeypad() {
        // These are static fields of the keypad library, so the layouts and indices apply to every
        // keypad used after this call.
        VKeySecureKeypad.VKSecureKeyboardLayout = R.xml.vk_input1;

        VKeySecureKeypad.VKSecureEditTextAttrs = ThemeAttrs.themeAttrs;
        VKeySecureKeypad.VKSecureEditTextInDialogIdx = 1;
        VKeySecureKeypad.VKSecureEditTextRandomizedIdx = 2;
        VKeySecureKeypad.VKSecureEditTextAdjustModeIdx = 0;

        VKeySecureKeypad.qwertyLayout = R.xml.vk_keyboard_qwerty_with_number_rows;
        VKeySecureKeypad.qwertyCapsLayout = R.xml.vk_keyboard_qwerty_caps_with_number_rows;
        VKeySecureKeypad.numbersSymbolsLayout = R.xml.vk_keyboard_numbers_symbols;
        VKeySecureKeypad.numbersSymbolsLayout2 = R.xml.vk_keyboard_numbers_symbols2;
        VKeySecureKeypad.numbersLayout = R.xml.vk_keyboard_numbers;
        VKeySecureKeypad.numbersLayoutHorizontal = R.xml.vk_keyboard_numbers_symbol_horizontal;
    }
}
