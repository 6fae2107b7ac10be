/*
 * Sets up the download screen with a toolbar titled by the download string and back navigation. It
 * then makes the QR image clickable, handing the URL label to LinkClickListener so a tap on the
 * image can act on that link text.
 */
package app.security.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.security.storage.GeneralPreferences;

import com.lorsatix.cybersecure.android.MainActivity;
import com.lorsatix.cybersecure.android.R;

public class DownloadQrFragment extends Fragment {
    public MainActivity mainActivity;
    public Toolbar toolbar;
    public TextView titleText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity) this.getActivity();
        return inflater.inflate(R.layout.download_qr_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.titleText = view.findViewById(R.id.custom_title);
        this.toolbar = view.findViewById(R.id.toolbar);
        GeneralPreferences.setupToolbar(this.toolbar, this.titleText, this.mainActivity, R.string.download);
        GeneralPreferences.setBackNavigation(this.toolbar, this.requireActivity());

        // Both views are looked up through the activity, not the view argument, so findViewById
        // returns null unless they are already in the activity's hierarchy.
        TextView linkText = getActivity().findViewById(R.id.lbl_url);

        ImageView imgQr = getActivity().findViewById(R.id.img_qr);
        imgQr.setOnClickListener(new LinkClickListener(this, linkText));
    }
}
