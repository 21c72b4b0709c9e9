/*
 * Shows the advanced settings as a RecyclerView list of SettingItem rows, with the rows and toggle
 * logic supplied by AdvancedSettingsPresenter. onCreate creates the presenter and attaches this
 * fragment. onCreateView inflates the layout and runs initViews, which ends by asking the
 * presenter to load, and the presenter pushes rows back through showItems. Row clicks go to the
 * presenter's onToggle, which calls refreshList, and tapping the title logo shows the
 * HomeFragment.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvetec.greentest.R;
import com.cyvetec.greentest.adapter.rendererrecyclerviewadapter.RendererRecyclerViewAdapter;

import java.util.ArrayList;

import base.BaseFragment;
import ui.home.HomeFragment;
import settings.SettingItem;
import settings.SettingItemRenderer;

public class AdvancedSettingsFragment extends BaseFragment implements View.OnClickListener, SettingItemRenderer.ItemClickListener {
    private RecyclerView recyclerView;
    private ImageView logoView;
    private Toolbar toolbar;
    private RendererRecyclerViewAdapter adapter;
    /**
     * Created in onCreate, so it already exists when onCreateView reaches initViews and calls
     * load.
     */
    private AdvancedSettingsPresenter presenter;

    private void initViews(View v) {
        recyclerView = v.findViewById(R.id.recy);
        toolbar = v.findViewById(R.id.toolbar);
        logoView = v.findViewById(R.id.ic_title_logo);
        logoView.setOnClickListener(this);
        setupToolbar(toolbar, false);
        setupToolbar(toolbar, null, true);

        adapter = new RendererRecyclerViewAdapter();
        // The single renderer uses type 0 and has this fragment as its click listener, so row taps
        // arrive in onItemClick with the row position.
        adapter.registerRenderer(new SettingItemRenderer(0, getContext(), this));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // Must come after the adapter is created: the presenter calls showItems right away, and
        // showItems writes into adapter, which is null before this point.
        presenter.load();


    }
    public static AdvancedSettingsFragment newInstance(){
        AdvancedSettingsFragment fragment = new AdvancedSettingsFragment();
        Bundle args = new Bundle();
        // The Bundle is empty; nothing in this fragment reads an argument back from it.
        fragment.setArguments(args);
        return fragment;
    }
    public void refreshList(){
        // Redraws without replacing the rows; onToggle calls it after changing the checked state
        // of its rows.
        adapter.notifyDataSetChanged();
    }
    public void showItems(ArrayList<SettingItem> items){
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onItemClick(int pos) {
        // The position goes to the presenter unchanged; only 0 and 1 change anything there.
        presenter.onToggle(pos);
    }

    @Override
    public void onClick(View view) {
        // Only the logo is registered with this listener, and the identity check keeps any other
        // view from triggering navigation.
        if (view == logoView){
            HomeFragment fragment = findFragment(HomeFragment.class);
            showFragment(fragment, SINGLETASK);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new AdvancedSettingsPresenter();
        presenter.attach(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_advanced_settings, container, false);
        initViews(v);
        return wrapContentView(v);
    }
}
