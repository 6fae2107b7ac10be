package app.activity.ui;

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

import app.handlers.ActivityViewModel;
import app.security.storage.GeneralPreferences;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lorsatix.cybersecure.android.R;

/**
 * The Activity tab: the activity history grouped by date, reloaded by a swipe; the tab's badge
 * shows how many entries are new.
 */
public class ActivityFragment extends Fragment {
    public ActivityViewModel viewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        GeneralPreferences.setupToolbar(view.findViewById(R.id.toolbar), view.findViewById(R.id.custom_title),
                (AppCompatActivity) getActivity(), R.string.title_activity);
        viewModel = new ViewModelProvider(requireActivity()).get(ActivityViewModel.class);
        BottomNavigationView bottomNav = getActivity().findViewById(R.id.bottomNavigationView);
        viewModel.badgeCounter = bottomNav.getOrCreateBadge(R.id.navigation_activity);

        final RecyclerView recyclerView = view.findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        final SwipeRefreshLayout refreshLayout = view.findViewById(R.id.swipe_refresh);
        refreshLayout.setOnRefreshListener(() -> viewModel.loadActivities(getActivity(), recyclerView, refreshLayout));
        refreshLayout.setRefreshing(true);
        viewModel.loadActivities(getActivity(), recyclerView, refreshLayout);
    }
}
