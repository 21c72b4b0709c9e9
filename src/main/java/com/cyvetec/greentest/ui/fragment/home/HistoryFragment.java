/*
 * Shows saved measurement results as a scrolling list in a fragment and hands a picked result back
 * to the detection screen. newInstance packs product id, norm, formula and the current result id
 * into the arguments. onCreate reads them back, and onCreateView passes them to the list adapter.
 * While the list is visible the main activity's messages are switched off, and they are switched
 * back on when it pauses. Picking a row or pressing close pops the fragment.
 */
package com.cyvetec.greentest.ui.fragment.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvetec.greentest.R;
import com.cyvetec.greentest.activity.MainActivity;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

import app.ui.list.HistoryAdapter;
import listener.OnItemClickListener;
import base.BaseFragment;

public class HistoryFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Argument keys shared by newInstance and onCreate; each value must be written and read under
     * the same constant.
     */
    private static final String DETECTION_PRODUCT_ID = "com.greentest.greentesteco.DETECTION_PRODUCT_ID";
    private static final String DETECTION_NORM = "com.greentest.greentesteco.DETECTION_NORM";
    private static final String RESULT_ID = "com.greentest.greentesteco.RESULT_ID";
    private static final String DETECTION_FORMULA = "com.greentest.greentesteco.DETECTION_FORMULA";

    private int productId;
    private int norm;
    private String formula;
    private long resultId;
    private RecyclerView recyclerView;

    Button closeButton;
    private NitratesDetectionFragment detectionFragment;

    /**
     * The values travel in the arguments Bundle rather than the constructor, so they are still
     * there when the system recreates the fragment.
     */
    public static HistoryFragment newInstance(int productId, int norm, String formula, long resultId) {
        HistoryFragment fragment = new HistoryFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(DETECTION_PRODUCT_ID, productId);
        bundle.putInt(DETECTION_NORM, norm);
        bundle.putLong(RESULT_ID, resultId);
        bundle.putString(DETECTION_FORMULA, formula);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Must be set before any row is clicked, because the click handler calls showSavedResult on
     * this reference.
     */
    public void setDetectionFragment(NitratesDetectionFragment detectionFragment) {
        this.detectionFragment = detectionFragment;
    }

    @Override
    public FragmentAnimator onCreateFragmentAnimator() {
        return new FragmentAnimator(R.anim.popshow_anim, R.anim.pophidden_anim);
    }

    @Override
    public void onClick(View v) {
        // Only the close button is registered with this listener, in onCreateView.
        if (v == closeButton) {
            pop();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments the fields keep their defaults: ids and norm 0 and a null formula.
        if(bundle != null) {
            this.productId = bundle.getInt(DETECTION_PRODUCT_ID);
            this.norm = bundle.getInt(DETECTION_NORM);
            this.resultId = bundle.getLong(RESULT_ID);
            this.formula = bundle.getString(DETECTION_FORMULA);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity mainActivity = (MainActivity) getActivity();
        // Undoes what onResume switched off, so the two calls stay paired for each visible period.
        mainActivity.setMessageEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setMessageEnabled(false);
        // Relies on onCreateView having set recyclerView and its adapter, which the fragment
        // lifecycle runs before onResume; scrolls back to the adapter's selected row.
        HistoryAdapter adapter = (HistoryAdapter) recyclerView.getAdapter();
        int position = adapter.getSelectedPosition();
        recyclerView.scrollToPosition(position);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, null);

        recyclerView = view.findViewById(R.id.recycler);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getContext().getResources().getDrawable(R.drawable.list_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        // Needs the fields read in onCreate, which runs before onCreateView.
        HistoryAdapter adapter = new HistoryAdapter((MainActivity) getActivity(),
                productId,
                norm,
                formula,
                resultId);
        adapter.setListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view, RecyclerView.ViewHolder holder) {
                // Picking the result that is already shown only closes the list; a different one
                // is first sent to the detection fragment.
                if(resultId != ((HistoryAdapter.HistoryHolder)holder).getMeasurementResult().id) {
                    detectionFragment.showSavedResult(((HistoryAdapter.HistoryHolder)holder).getMeasurementResult());
                }
                pop();
            }
        });

        recyclerView.setAdapter(adapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        closeButton = view.findViewById(R.id.close);
        closeButton.setOnClickListener(this);
        return view;
    }
}
