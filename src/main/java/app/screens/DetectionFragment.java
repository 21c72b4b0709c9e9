package app.screens;

import android.os.Bundle;

import base.BaseFragment;

/**
 * The nitrates screen of one product, opened from a search suggestion. Minimal for now: it holds
 * the product it was opened for; the measuring screens fill it in.
 */
public class DetectionFragment extends BaseFragment {

    public static DetectionFragment newInstance(String name, int norm, int group, int productId) {
        DetectionFragment fragment = new DetectionFragment();
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putInt("norm", norm);
        args.putInt("group", group);
        args.putInt("productId", productId);
        fragment.setArguments(args);
        return fragment;
    }
}
