package app.inbox.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.handlers.InboxController;
import app.security.storage.GeneralPreferences;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lorsatix.cybersecure.android.R;

import org.json.JSONException;

/**
 * The Inbox tab: the bank's messages, reloaded by a swipe; the tab's badge shows how many are
 * new. A message named in the activity's intent is opened by InboxController once loaded.
 */
public class InboxFragment extends Fragment {
    public InboxController controller;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.inbox_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        GeneralPreferences.setupToolbar(view.findViewById(R.id.toolbar), view.findViewById(R.id.custom_title),
                (AppCompatActivity) getActivity(), R.string.title_inbox);
        controller = new ViewModelProvider(requireActivity()).get(InboxController.class);
        BottomNavigationView bottomNav = getActivity().findViewById(R.id.bottomNavigationView);
        controller.badgeCounter = bottomNav.getOrCreateBadge(R.id.navigation_inboxContent);

        final RecyclerView recyclerView = view.findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        final SwipeRefreshLayout refreshLayout = view.findViewById(R.id.swipe_refresh);
        refreshLayout.setOnRefreshListener(() -> load(recyclerView, refreshLayout));
        refreshLayout.setRefreshing(true);
        load(recyclerView, refreshLayout);
    }

    public void load(RecyclerView recyclerView, SwipeRefreshLayout refreshLayout) {
        try {
            controller.loadInbox(requireActivity(), recyclerView, refreshLayout);
        } catch (JSONException e) {
            refreshLayout.setRefreshing(false);
        }
    }
}
