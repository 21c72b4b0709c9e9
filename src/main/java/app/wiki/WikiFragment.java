/*
 * Shows the wiki page list in a pull-to-refresh RecyclerView and acts as the view for a
 * WikiPresenter. onCreate creates the presenter and attaches to it, onCreateView builds the views
 * and then calls resume, and onDestroy detaches. Refresh swipes go to reload and row taps go to
 * openPage. The presenter calls back through WikiView to show pages, errors and the spinner, and
 * to open a WikiPageFragment for a chosen URL. The list's bottom padding follows a height that
 * MainActivity reports, registered and removed under the same key.
 */
package app.wiki;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cyvetec.greentest.R;
import com.cyvetec.greentest.activity.MainActivity;
import com.cyvetec.greentest.adapter.rendererrecyclerviewadapter.RendererRecyclerViewAdapter;

import java.util.ArrayList;

import base.BaseFragment;
import app.pages.PageItem;
import app.pages.PageRenderer;
import ui.home.HomeFragment;

public class WikiFragment extends BaseFragment
        implements WikiView, SwipeRefreshLayout.OnRefreshListener, PageRenderer.PageRendererListener {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private RendererRecyclerViewAdapter adapter;
    private WikiPresenter presenter;

    private void setupViews(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // Toolbar title logo
        ImageView logoView = view.findViewById(R.id.ic_title_logo);
        setupToolbar(toolbar, false);
        setupToolbar(toolbar, null, true);
        // Tapping the logo returns to the HomeFragment.
        logoView.setOnClickListener(v -> {onLogoClick(v);});

        refreshLayout = view.findViewById(R.id.swiperefresh);
        refreshLayout.setOnRefreshListener(this);
        // The spinner is on from the start, because the first load is already running. The
        // presenter's onLoadFailed turns it off.
        setRefreshing(true);

        recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getContext().getResources().getDrawable(R.drawable.list_divider2));
        recyclerView.addItemDecoration(itemDecoration);
        adapter = new RendererRecyclerViewAdapter();
        // Rows are rendered by PageRenderer with this fragment as its listener, so taps come back
        // through onPageSelected.
        adapter.registerRenderer(new PageRenderer(PageItem.TYPE, getContext(), this));
        recyclerView.setAdapter(adapter);

        ((MainActivity) getActivity()).addMessageHeightListener(1003, bottom -> setBottomPadding(bottom) );
    }

    private void onLogoClick(View view) {
        showFragment(findFragment(HomeFragment.class), SINGLETASK);
    }

    private void setBottomPadding(int bottom) {
        // Bottom padding lets the last rows scroll above the height the activity reports.
        recyclerView.setPadding(0, 0, 0, bottom);
    }

    @Override
    public void showLoadError() {
        Toast toast = Toast.makeText(getContext(), R.string.wiki_load_error, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onRefresh() {
        // The presenter ignores this while a request is still in flight.
        presenter.reload();
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
        // The runnable is dropped when getActivity() returns null.
        if(getActivity() != null) { getActivity().runOnUiThread(runnable); }
    }

    @Override
    public void setRefreshing(boolean isRefreshing) {
        refreshLayout.setRefreshing(isRefreshing);
    }

    @Override
    public void setRefreshEnabled(boolean isEnabled) {
        refreshLayout.setEnabled(isEnabled);
    }

    @Override
    public void showPages(ArrayList<PageItem> pageItems) {
        adapter.setItems(pageItems);
        // Rebinds the whole list, since setItems replaces every item.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPageSelected(PageItem item) {
        presenter.openPage(item);
    }

    // ***************************************************************
    //                      Lifecycle
    // ***************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Constructing the presenter starts the network request at once, before any view exists.
        // Its result is held until resume.
        presenter = new WikiPagesPresenter();
        presenter.attach(this);
    }

    @Override
    public void onDestroy() {
        // Detaching cancels any in-flight request and clears the view reference, so later
        // callbacks reach nothing.
        presenter.detach();
        ((MainActivity)getActivity()).removeMessageHeightListener(1003);
        super.onDestroy();
    }

    @Override
    public void openWikiPage(String wikiPageUrl) {
        WikiPageFragment wikiPageFragment = WikiPageFragment.newInstance(wikiPageUrl);
        showFragment(wikiPageFragment, SINGLETASK);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wiki, container, false);
        setupViews(view);
        // Runs after setupViews, because showPages needs the adapter. Pages that arrived earlier
        // are shown here.
        presenter.resume();

        return wrapContentView(view);
    }
}
