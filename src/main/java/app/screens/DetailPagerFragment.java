/*
 * Hosts a tabbed ViewPager of results pages that all share one language and opens at the requested
 * page index. Both values travel as arguments and are read in onCreate, so the fragment must be
 * built through newInstance: otherwise getArguments is null there. The tab strip is linked to the
 * pager after the adapter and the current item are set.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.cyvetec.greentest.R;
import com.google.android.material.tabs.TabLayout;

import app.ui.list.ResultsPagerAdapter;
import base.BaseFragment;

/**
 * The measuring screens of every category side by side, one tab each, opened at the category
 * picked on the home list. Pages push their follow-up pages through this host, above it.
 */
public class DetailPagerFragment extends BaseFragment {

    private int page;
    private String language;

    public static DetailPagerFragment newInstance(int page, String language) {
        DetailPagerFragment fragment = new DetailPagerFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        args.putString("language", language);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pages are counted from 0 in the adapter's order. A missing key reads as 0, the first
        // page.
        page = getArguments().getInt("page");
        // A missing language falls back to "en".
        language = getArguments().getString("language", "en");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail_pager, container, false);
        ViewPager pager = view.findViewById(R.id.pager);
        // The child fragment manager keeps the page fragments nested under this one, so they go
        // away with it.
        pager.setAdapter(new ResultsPagerAdapter(getChildFragmentManager(), language));
        // Passing false jumps straight to the page with no scroll animation across the earlier
        // tabs.
        pager.setCurrentItem(page, false);
        ((TabLayout) view.findViewById(R.id.tabs)).setupWithViewPager(pager);
        // The wrapped root is returned so this page hides and blocks the page beneath it.
        return wrapContentView(view);
    }
}
