/*
 * The settings screen shows a RecyclerView of setting rows drawn by SettingItemRenderer, a toolbar
 * logo, and two policy links. SettingPresenter owns the row data: onCreate creates and registers
 * it, onCreateView builds the views, and setupRecycler then calls presenter.start, which pushes
 * the rows back through setItems. onResume asks the presenter to refresh, and onDestroy
 * unregisters it. Row clicks are routed by position to a local broadcast, the presenter's volume
 * toggle, a log dialog, or other fragments opened with SINGLETASK. A red dot on the policy links
 * uses two Prefs keys to track whether the policy page was opened since the app's version code
 * last changed.
 */
package settings;

import ui.VersionFragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import util.Logger;
import util.Prefs;
import common.SendLogDialog;

import com.cyvetec.greentest.R;
import com.cyvetec.greentest.activity.MainActivity;
import com.cyvetec.greentest.adapter.rendererrecyclerviewadapter.RendererRecyclerViewAdapter;

import app.ui.fragment.ChinaPolicyFragment;
import app.ui.fragment.LanguageSettingsFragment;
import app.ui.fragment.LicenseFragment;
import app.ui.fragment.ProfileFragment;
import app.settings.AdvancedSettingsFragment;
import ui.home.HomeFragment;

import broadcast.LocalBroadcaster;

import java.util.ArrayList;

import settings.SettingItem;
import settings.SettingItemRenderer;

import base.BaseFragment;

public class SettingFragment extends BaseFragment implements View.OnClickListener, SettingItemRenderer.ItemClickListener
{
    private RecyclerView recyclerView;
    private RendererRecyclerViewAdapter adapter;
    private SettingPresenter presenter;
    private ImageView logoView;
    /**
     * Prefs flag, true once a policy link has been tapped; it is reset to false whenever the
     * version code changes.
     */
    private final String policyOpenedKey = "CN_POLICY_OPENED_SETTING";
    /**
     * Prefs key holding the last version code seen, so a changed code can be detected.
     */
    private final String versionCodeKey = "APP_VERSION_CODE_SETTING";

    /**
     * This list gives the adapter an initial empty list only; the presenter later replaces it with
     * its own list through setItems.
     */
    ArrayList<SettingItem> items = new ArrayList<>();

    public SettingFragment()
    {
    }

    private void sendSearchBroadcast()
    {
        // The intent goes through LocalBroadcaster, so only receivers registered with that
        // broadcaster receive it.
        Intent intent = new Intent("com.cyvetec.greentest.SEARCH_NEW_DEVICE");
        LocalBroadcaster.getInstance(getContext())
              .sendBroadcast(intent);
    }

    private void setupRecycler()
    {
        adapter = new RendererRecyclerViewAdapter();
        // The renderer is registered with this fragment as its click listener, so row taps arrive
        // in onItemClick.
        adapter.registerRenderer(new SettingItemRenderer(0, getContext(), this));
        adapter.setItems(items);

        recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(),
                DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getContext().getResources()
                                            .getDrawable(R.drawable.list_divider2));
        recyclerView.addItemDecoration(dividerItemDecoration);
    
        // This call must come after setAdapter, because start builds the rows and calls setItems
        // and refreshList, which dereference adapter.
        presenter.start();
    }

    private void setupViews(View view)
    {
        Logger.debug("-");
        recyclerView = view.findViewById(R.id.recy);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        logoView = view.findViewById(R.id.ic_title_logo);
        setupToolbar(toolbar, false);
        setupToolbar(toolbar, null, true);
        logoView.setOnClickListener(this);

        // China policy links
        view.findViewById(R.id.cn_policy_links_root).setVisibility(View.VISIBLE);
        // Both links do the same three things: hide the dot, record the page as opened, and open
        // the policy page.
        view.findViewById(R.id.cn_policy_link1).setOnClickListener(v -> {
            view.findViewById(R.id.red_dot).setVisibility(View.GONE);
            Prefs.putBoolean(policyOpenedKey, true);
            openPolicyPage();
        });

        view.findViewById(R.id.cn_policy_link2).setOnClickListener(v -> {
            view.findViewById(R.id.red_dot).setVisibility(View.GONE);
            Prefs.putBoolean(policyOpenedKey, true);
            openPolicyPage();
        });

        // Red dot for policy entry – shown again when the version code changes
        int currentVersionCode = Prefs.getInt(versionCodeKey, -1);
        int apkVersionCode;
        try
        {
            apkVersionCode = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // If the lookup fails, the stored value is reused, so the comparison below matches and
            // nothing is reset.
            apkVersionCode = currentVersionCode;
        }

        // Example: stored 12, installed 13, so 13 is stored and the flag cleared, and the dot
        // shows until a link is tapped; on the next start both values are 13 and nothing changes.
        if (apkVersionCode != currentVersionCode)
        {
            Prefs.putInt(versionCodeKey, apkVersionCode);
            Prefs.putBoolean(policyOpenedKey, false);
        }

        if (!Prefs.getBoolean(policyOpenedKey, false))
        {
            view.findViewById(R.id.red_dot).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Changes only the height in the balloon's existing layout params; requestLayout is needed for
     * the new height to take effect.
     */
    private static void setBalloonHeight(View view, int height)
    {
        ViewGroup.LayoutParams p = view.getLayoutParams();
        p.height = height;
        view.requestLayout();
    }

    private void openLanguagePage()
    {
        showFragment(LanguageSettingsFragment.newInstance(), SINGLETASK);
    }

    /**
     * Arguments are an empty Bundle.
     */
    public static SettingFragment newInstance()
    {
        SettingFragment fragment = new SettingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void openAdvancedSettingsPage()
    {
        showFragment(AdvancedSettingsFragment.newInstance(), SINGLETASK);
    }

    private void openProfilePage()
    {
        showFragment(ProfileFragment.newInstance(), SINGLETASK);
    }

    private void openPolicyPage()
    {
        showFragment(ChinaPolicyFragment.newInstance(), SINGLETASK);
    }

    private void openLicensePage()
    {
        showFragment(LicenseFragment.newInstance(), SINGLETASK);
    }

    private void openVersionPage()
    {
        showFragment(VersionFragment.newInstance(), SINGLETASK);
    }

    private void toggleVolumeRequest()
    {
        presenter.toggleVolume();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        presenter.refresh();
    }

    @Override
    public void onItemClick(int position)
    {
        // Positions are indices into the presenter's row list: case 1 is the volume row the
        // presenter updates at index 1, and case 7 is the row it hides while advanced settings are
        // locked.
        switch (position)
        {
            case 0:
                sendSearchBroadcast();
                break;
            case 1:
                // The presenter first disables the volume row, then flips the engine's volume
                // state.
                toggleVolumeRequest();
                break;
            case 2:
                openLanguagePage();
                break;
            case 3:
                openLicensePage();
                break;
            case 4:
                openVersionPage();
                break;
            case 5:
                openProfilePage();
                break;
            case 6:
                SendLogDialog.show(getActivity(),
                        R.string.send_log_dialog_message,
                        false);
                break;
            case 7:
                openAdvancedSettingsPage();
                break;
            case 8:
                // Opens the same policy page as the links, but does not set the opened flag or
                // hide the red dot.
                openPolicyPage();
                break;
        }
    }

    /**
     * The presenter calls this after it changes row flags in place.
     */
    public void refreshList()
    {
        adapter.notifyDataSetChanged();
    }

    public void refreshItem(int position)
    {
        adapter.notifyItemChanged(position);
    }

    /**
     * The adapter takes the given list, and the whole list is redrawn.
     */
    public void setItems(ArrayList<SettingItem> items)
    {
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v)
    {
        // Only the toolbar logo is registered with this listener.
        if (v == logoView)
        {
            showFragment(findFragment(HomeFragment.class),
                    SINGLETASK);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        presenter = new SettingPresenter();
        presenter.register(this);
    }

    @Override
    public void onDestroy()
    {
        ((MainActivity) getActivity()).removeMessageHeightListener(1004);
        // After this the presenter no longer receives broadcasts and drops its reference to this
        // fragment.
        presenter.unregister();
        super.onDestroy();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_setting_page,
                container,
                false);
        // setupViews must run first, because it assigns recyclerView, which setupRecycler uses.
        setupViews(view);
        setupRecycler();
        // The balloon view is captured by the height listener, which resizes it to each height the
        // activity reports for key 1004.
        final View balloon = view.findViewById(R.id.balloon);
        ((MainActivity) getActivity()).addMessageHeightListener(1004,
                height -> setBalloonHeight(balloon,
                        height));
        return super.wrapContentView(view);
    }
}
