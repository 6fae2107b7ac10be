package app.inbox.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import app.security.storage.GeneralPreferences;

import com.lorsatix.cybersecure.android.R;

/**
 * One inbox message: its title, time and body, from the arguments "title", "time" and "body".
 */
public class InboxContentFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.inbox_content_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        GeneralPreferences.setupToolbar(view.findViewById(R.id.toolbar), view.findViewById(R.id.custom_title),
                (AppCompatActivity) getActivity(), R.string.title_inbox);
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.lbl_title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.lbl_time)).setText(args.getString("time"));
        String body = args.getString("body");
        ((TextView) view.findViewById(R.id.lbl_body)).setText(body == null ? "" : HtmlCompat.fromHtml(body, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }
}
