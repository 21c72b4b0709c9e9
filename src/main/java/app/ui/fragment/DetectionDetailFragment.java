/*
 * Lists the products of one group in a vertical RecyclerView with dividers and a bounce
 * overscroll. The group id arrives through the "groupID" argument set by newInstance, so the
 * fragment must be created there before onCreateView reads it. Tapping a row opens a
 * DetectionFragment inside the parent DetailPagerFragment. While the fragment lives, MainActivity
 * holds a message-height listener keyed by the group id that sets the list's bottom padding, and
 * onDestroy removes it under the same key.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import util.Logger;
import app.screens.DetailPagerFragment;
import app.screens.DetectionFragment;
import base.BaseFragment;
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;
import app.ui.list.ProductAdapter;

import com.cyvetec.greentest.R;
import com.cyvetec.greentest.activity.MainActivity;

public class DetectionDetailFragment extends BaseFragment {

  private int groupId;
  private RecyclerView recyclerView;
  /**
   * Left, top and right padding are reset to zero on every call, so only the bottom value
   * survives.
   */
  private void setBottomPadding(int paddingBottom) {
    recyclerView.setPadding(0, 0, 0, paddingBottom);
  }

  private void onItemClick(int position, View view, RecyclerView.ViewHolder viewHolder) {
    // Taps are ignored unless the host is a DetailPagerFragment; the cast below relies on
    // ProductAdapter creating ProductHolder rows.
    if (getParentFragment() instanceof DetailPagerFragment) {
      ProductAdapter.ProductHolder holder = (ProductAdapter.ProductHolder) viewHolder;
      DetectionFragment fragment = DetectionFragment.newInstance(holder.name, holder.norm, holder.groupId, holder.productId);
      ((DetailPagerFragment) getParentFragment()).showFragment(fragment);
    }
  }

  public static DetectionDetailFragment newInstance(int groupId) {
    DetectionDetailFragment fragment = new DetectionDetailFragment();
    Bundle args = new Bundle();
    args.putInt("groupID", groupId);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * The listener is removed under the groupId key that onCreateView registered it with.
   */
  @Override
  public void onDestroy() {
    ((MainActivity) getActivity()).removeMessageHeightListener(groupId);
    super.onDestroy();
  }

  /**
   * Every transition uses void_animation, whatever transit, enter or nextAnim say.
   */
  @Override
  public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
    Logger.log("-");
    return AnimationUtils.loadAnimation(getContext(), R.anim.void_animation);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.detection_detail_list_layout, null);

    // groupId must be read before it is used as the listener key and handed to the adapter below.
    groupId = getArguments().getInt("groupID");
    recyclerView = view.findViewById(R.id.mrecy);

    ((MainActivity) getActivity()).addMessageHeightListener(groupId, this::setBottomPadding);

    ProductAdapter adapter = new ProductAdapter(getActivity(), groupId);
    adapter.setListener(this::onItemClick);

    // The adapter gets groupId so the list shows only that group's products.
    recyclerView.setAdapter(adapter);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
    dividerItemDecoration.setDrawable(getContext().getResources().getDrawable(R.drawable.list_divider2));
    recyclerView.addItemDecoration(dividerItemDecoration);

    // attaches the scroll effect to the list
    new VerticalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(recyclerView), 1, 1, -2);

    adjustPadding(view, false);

    return view;
  }
}
