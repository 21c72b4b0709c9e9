/*
 * Shows the home screen: a toolbar with search and a settings entry, above a list of test items
 * that HomePresenter fills. onCreate creates the presenter and attaches this fragment as its view,
 * so the presenter exists before onCreateView. onCreateView's setup hands the presenter to the
 * list renderer and ends by calling refresh. The presenter then calls back through the HomeView
 * methods to show items, request the storage permission, or open a category, the wiki or the map,
 * each shown through showFragment.
 */
package ui.home;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.IconInfo;
import app.screens.DetectionFragment;
import app.screens.DetailPagerFragment;
import app.screens.MapFragment;
import app.testlist.TestAdapter;
import app.testlist.TestItem;
import app.wiki.WikiFragment;

import com.cyvetec.greentest.R;
import com.cyvetec.greentest.activity.MainActivity;
import com.cyvetec.greentest.adapter.rendererrecyclerviewadapter.RendererRecyclerViewAdapter;
import com.cyvetec.greentest.ui.weight.searchView.MaterialSearchView;
import com.cyvetec.greentest.utils.PermissionRequester;

import java.util.ArrayList;
import java.util.EnumSet;

import base.BaseFragment;

import listeners.OnListItemClickListener;

import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;

import providers.BroadcastRegistryImpl;
import providers.ResourceProviderImpl;

import settings.SettingFragment;

public class HomeFragment extends BaseFragment implements HomeView {

    private HomePresenter presenter;

    private RecyclerView recyclerView;
    private MaterialSearchView searchView;
    private RendererRecyclerViewAdapter adapter;

    /**
     * 初始化视图
     *
     * @param rootView xml加载到内存的视图
     */
    private void initViews(View rootView) {
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        searchView = rootView.findViewById(R.id.search_view);
        recyclerView = rootView.findViewById(R.id.recycler);

        searchView.setAnimationDuration(2000);
        // Typing updates the suggestions through SearchQueryListener, and tapping a suggestion
        // opens it through ItemClickListener.
        searchView.setOnQueryTextListener(new SearchQueryListener());
        searchView.setOnItemClickListener(new ItemClickListener());

        // 初始化工具栏
        setupToolbar(toolbar, true);

        // Initialize 搜索 view
        setupSearchView(toolbar, searchView, false);
        // The settings item opens SettingFragment and consumes the click by returning true.
        toolbar.getMenu().add(R.string.settings).setOnMenuItemClickListener(item -> { showFragment(new SettingFragment(), SINGLETASK); return true; });

        // 隐藏语音搜索按钮
        searchView.setVoiceSearch(false);


        //设置RecyclerView管理器
        recyclerView.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        recyclerView.setHasFixedSize(true);

        //添加分割线
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getHostActivity(), LinearLayoutManager.VERTICAL);
        itemDecoration.setDrawable(getContext().getResources().getDrawable(R.drawable.list_divider2));
        recyclerView.addItemDecoration(itemDecoration);

        // Set adapters
        adapter = new RendererRecyclerViewAdapter();
        // TestAdapter receives the presenter, which implements TestAdapter.OnItemClickListener, so
        // the presenter must already exist here.
        adapter.registerRenderer(new TestAdapter(2, getContext(), presenter));
        // The adapter is attached before the refresh at the end of this method, because refresh
        // calls showItems, which writes straight into adapter.
        recyclerView.setAdapter(adapter);
        // 装饰器自行附加到列表上
        new VerticalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(recyclerView), 1.0F, 1.0F, -2.0F);

        ((MainActivity) getHostActivity()).addMessageHeightListener(0, padding -> setListPadding(padding));

        // 设置视图
        presenter.refresh();
    }

    /**
     * 设置列表底部内边距。
     */
    private void setListPadding(int padding) {
        // Only the bottom padding is set from the activity's message height; left, top and right
        // are set to 0.
        recyclerView.setPadding(0, 0, 0, padding);
    }

    /**
     * Handle permission result.
     */
    private void onPermissionResult(int[] results) {
        // Only the first result is checked, which matches the single storage permission added in
        // requestPermissions. A grant opens the map; a denial does nothing.
        if(results[0] == PackageManager.PERMISSION_GRANTED) {
            showMapFragment();
        }
    }

    /**
     * @param page Page to show fragment.
     */
    private void showPage(int page) {
        DetailPagerFragment newFragment = DetailPagerFragment.newInstance(page, null);

        showFragment(newFragment, SINGLETASK);
    }

    /**
     * 点击列表中的搜索结果项时触发
     */
    private void onItemClicked(IconInfo iconInf) {
        // The clicked search result's name, value, group id and id are passed to the detection
        // screen.
        DetectionFragment detailFragment = DetectionFragment.newInstance(
                iconInf.getName(), iconInf.getValue(), iconInf.getGroupId(), iconInf.getId()
        );
        showFragment(detailFragment, SINGLETASK);
        // After the navigation, the search view is closed only if it is still open.
        if (searchView.isOpen()) {
            searchView.close();
        }
    }

    /**
     * 提交搜索结果的列表
     */
    private class SearchQueryListener implements MaterialSearchView.OnQueryTextListener {
        @Override
        public boolean onQueryTextChange(String newText) {
            searchView.setSuggestions(newText);
            return false;
        }
    }

    private class ItemClickListener implements OnListItemClickListener {
        @Override
        public void onItemClick(int position, View view, Object item) {
            // The cast expects the search list to deliver IconInfo items; any other type would
            // throw ClassCastException.
            onItemClicked((IconInfo) item);
        }
    }

    @Override
    public void requestPermissions() {
        PermissionRequester permissionRequester = ((MainActivity) getHostActivity()).getPermissionRequester();

        // Asks for write access to storage with an explanation string and the USER_ACTION flag.
        // The result array reaches onPermissionResult.
        permissionRequester.addWithFlags(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_request_explanation_storage, EnumSet.of(PermissionRequester.Flag.USER_ACTION));
        permissionRequester.start(results -> onPermissionResult(results));
    }

    @Override
    public void onPermissionsChecked() {
    }

    @Override
    public void openCategory(int category) {
        // An existing DetailPagerFragment is shown again instead of creating a second one.
        DetailPagerFragment existingPager = findFragment(DetailPagerFragment.class);

        if (existingPager == null) {
            // Otherwise, showPage for this category is deferred through runWithFragment on
            // HomeFragment.
            runWithFragment(HomeFragment.class, false, () -> showPage(category));
        } else {
            showFragment(existingPager, SINGLETASK);
        }
    }

    @Override
    public boolean onBackPressed() {
        // While the search view is open or still animating, back closes it and is consumed;
        // otherwise the base fragment decides.
        if(searchView.isOpen() || searchView.isAnimating()) {
            searchView.close();
            return true;
        }

        return super.onBackPressed();
    }

    public void showMapFragment() {
        MapFragment mapFragment = MapFragment.newInstance();
        showFragment(mapFragment, SINGLETASK);
    }

    @Override
    public void showItems(ArrayList<TestItem> items) {
        // The whole list is replaced and redrawn on every reload.
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The presenter is created here because initViews needs it. attach also registers the
        // broadcast listeners that trigger reloads.
        presenter = new HomePresenter(new ResourceProviderImpl(getContext()), new BroadcastRegistryImpl(getContext()));
        presenter.attach(this);
    }

    @Override
    public void onDestroy() {
        // detach unregisters the broadcasts and drops this view, so later reloads no longer call
        // into the fragment.
        if(presenter != null) {
            presenter.detach();
        }

        super.onDestroy();
    }

    @Override
    public void openWiki() {
        showFragment(new WikiFragment(), SINGLETASK);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container. The views are set up, and
        // the first refresh is run, before the view is returned.
        View view = inflater.inflate(R.layout.fragment_homegreentest, container, false);

        initViews(view);

        return view;
    }
}
