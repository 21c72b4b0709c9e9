/*
 * Screen listing app and device version rows in a RecyclerView. onCreate creates and registers a
 * DeviceDataManager, onCreateView builds the adapter and then asks the manager to fill the rows,
 * and onDestroy unregisters it. The manager calls back setVersions and refreshAdapter. Row clicks
 * start the update check or count version taps, and the toolbar logo returns to the home fragment.
 */
package ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvetec.greentest.R;
import com.cyvetec.greentest.adapter.rendererrecyclerviewadapter.RendererRecyclerViewAdapter;

import java.util.ArrayList;

import settings.SettingItem;
import settings.SettingItemRenderer;

import base.BaseFragment;

import ui.home.HomeFragment;

/**
 * Fragment with info about device and firmware.
 */

public class VersionFragment extends BaseFragment implements View.OnClickListener, SettingItemRenderer.ItemClickListener {
    /**
     * Owns the row data and the broadcast registrations. It is created in onCreate, so it exists
     * before the view is built.
     */
    private DeviceDataManager presenter;
    private RendererRecyclerViewAdapter adapter;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private ImageView logoView;

    private void setupViews(View view) {
        recyclerView = view.findViewById(R.id.recy);

        toolbar = view.findViewById(R.id.toolbar);
        logoView = view.findViewById(R.id.ic_title_logo);

        logoView.setOnClickListener(this);

        setupToolbar(toolbar, false);
        setupToolbar(toolbar, null, true);

        adapter = new RendererRecyclerViewAdapter();
        adapter.registerRenderer(new SettingItemRenderer(0, getContext(), this));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // Comes last because it calls back setVersions, which needs the adapter set above.
        presenter.onFragmentReady();
    }


    public static VersionFragment newInstance() {
        VersionFragment fragment = new VersionFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Used after the manager changes values inside the list it already handed over; no new list is
     * set.
     */
    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Gives the adapter the manager's own list, so later in-place edits need only refreshAdapter.
     */
    public void setVersions(ArrayList<SettingItem> values) {
        adapter.setItems(values);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    @Override
    public void onItemClick(int setting) {
        // The value the renderer passes: 1 starts the update check, 0 counts a tap toward the
        // unlock, and any other value does nothing.
        switch (setting) {
            case 1:
                presenter.checkForUpdates();
                break;

            case 0:
                presenter.onVersionTap();
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == logoView) {
            showFragment(findFragment(HomeFragment.class), SINGLETASK);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
        presenter = new DeviceDataManager();
        // register needs getContext() to register the receivers, and it is available here because
        // the fragment is attached.
        presenter.register(this);
    }

    @Override
    public void onDestroy() {
        // Unregisters before super so the fragment's activity is still reachable for removing the
        // receivers.
        presenter.unregister();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_version, container, false);
        setupViews(view);
        return wrapContentView(view);
    }

}
