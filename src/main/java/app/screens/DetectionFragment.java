/*
 * Packs a product's name, norm, group and id into arguments under the keys
 * NitratesDetectionFragment reads. It then inflates fragment_detection and gives the view to the
 * inherited initViews before wrapping it.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.cyvetec.greentest.R;
import com.cyvetec.greentest.ui.fragment.home.NitratesDetectionFragment;

import util.PrefKeys;

/**
 * The nitrates screen of one product, with the argument keys NitratesDetectionFragment reads.
 */
public class DetectionFragment extends NitratesDetectionFragment {

    public static DetectionFragment newInstance(String name, int norm, int group, int productId) {
        DetectionFragment fragment = new DetectionFragment();
        Bundle args = new Bundle();
        args.putString(PrefKeys.PRODUCT_NAME, name);
        args.putInt(PrefKeys.PRODUCT_NORM, norm);
        // These two keys are string literals, not PrefKeys constants, so any reader must use
        // exactly the same strings.
        args.putInt("com.greentest.greentesteco.DETECTION_GROUP_ID", group);
        args.putInt("com.greentest.greentesteco.DETECTION_PRODUCT_ID", productId);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detection, container, false);
        // initViews runs on the bare inflated layout, before wrapping, so its lookups find the
        // layout's own views.
        initViews(view);
        return wrapContentView(view);
    }

    /** The saved state carries the product under the argument keys, which a restored view reads. */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putAll(getArguments());
    }
}
