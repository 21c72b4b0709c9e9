package app.screens;

import android.os.Bundle;

import base.BaseFragment;

/**
 * The category pager that the home list opens. Minimal for now: it holds the page it was opened
 * on; the measuring screens fill in the pager.
 */
public class DetailPagerFragment extends BaseFragment {

    public static DetailPagerFragment newInstance(int page, String language) {
        DetailPagerFragment fragment = new DetailPagerFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        args.putString("language", language);
        fragment.setArguments(args);
        return fragment;
    }
}
