/*
 * Shows the license text in a scroll view under a toolbar whose logo returns to the home fragment.
 * While the fragment lives, a message-height listener under key 1001 adds the reported height to
 * the scroll view's bottom padding. setupViews is protected so subclasses can reuse the whole
 * setup and then change the text, as ChinaPolicyFragment does.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.cyvetec.greentest.R;
import com.cyvetec.greentest.activity.MainActivity;

import base.BaseFragment;

public class LicenseFragment extends BaseFragment implements View.OnClickListener {

  /**
   * Sets all four sides to padding and adds the extra amount only to the bottom.
   */
  private static void setScrollPadding(ScrollView scrollView, int padding, int paddingBottomAdditional) {
    scrollView.setPadding(padding, padding, padding,
      padding + paddingBottomAdditional);
  }

  public static LicenseFragment newInstance() {
    LicenseFragment fragment = new LicenseFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  private Toolbar toolbar;
  private ImageView logoView;

  protected void setupViews(View view) {
    ScrollView scrollView = view.findViewById(R.id.scroll);
    // The layout's bottom padding is captured once, so repeated callbacks do not add up: with 16
    // it becomes 16+48=64, then 16+20=36.
    final int padding = scrollView.getPaddingBottom();
    ((MainActivity) getActivity()).addMessageHeightListener(1001, calculatedHeight -> setScrollPadding(scrollView, padding, calculatedHeight));

    toolbar = view.findViewById(R.id.toolbar);
    logoView = view.findViewById(R.id.ic_title_logo);
    logoView.setOnClickListener(this);

    setupToolbar(toolbar, false);
    setupToolbar(toolbar, null, true);
  }

  @Override
  public void onClick(View view) {
    if (view == logoView) {
      showFragment(findFragment(ui.home.HomeFragment.class), SINGLETASK);
    }
  }

  /**
   * This removes the key 1001 listener that setupViews registered, which subclasses register as
   * well.
   */
  @Override
  public void onDestroy() {
    ((MainActivity) getActivity()).removeMessageHeightListener(1001);
    super.onDestroy();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_license, container, false);

    setupViews(view);

    return wrapContentView(view);
  }
}
