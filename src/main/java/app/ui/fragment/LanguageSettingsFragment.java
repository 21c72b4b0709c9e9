/*
 * Shows a radio button for "auto" and one for each code in R.array.languages. Each button's id
 * equals its code's index in languagesCodes, so a checked id maps straight to a code. Picking a
 * language stores the code and the index in Prefs, then restarts at SplashActivity and ends the
 * process. onCreate must fill languagesCodes before setupViews loops over them. A message-height
 * listener under key 1002 resizes a balloon view and is removed in onDestroy.
 */
package app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;

import util.FontLoader;
import util.PrefKeys;
import util.Prefs;
import base.BaseFragment;
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.ScrollViewOverScrollDecorAdapter;

import com.cyvetec.greentest.R;
import com.cyvetec.greentest.activity.MainActivity;
import com.cyvetec.greentest.activity.SplashActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class LanguageSettingsFragment extends BaseFragment
  implements RadioGroup.OnCheckedChangeListener, View.OnClickListener
{

  /**
   * The height is changed on the existing layout params, so requestLayout is needed before the new
   * size takes effect.
   */
  private static void setBalloonHeight(View balloon, int height) {
    ViewGroup.LayoutParams lp = balloon.getLayoutParams();
    lp.height = height;
    balloon.requestLayout();
  }

  public static LanguageSettingsFragment newInstance() {
    LanguageSettingsFragment fragment = new LanguageSettingsFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  private ImageView logoView;
  private int selectedLanguageIndex;
  private ArrayList<String> languagesCodes;

  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    // Ids outside the list are ignored; with three codes in the array, the valid ids run from 0 to
    // 3.
    if (checkedId >= 0 && checkedId < languagesCodes.size()) {
      Prefs.putString(PrefKeys.languageCode, languagesCodes.get(checkedId));
      // The index is stored so onCreate can check the same button on the next start.
      Prefs.putInt(PrefKeys.languageIndex, checkedId);

      // The process is ended after SplashActivity starts, so the app comes up fresh and reads the
      // stored language.
      Intent i = new Intent(FontLoader.getAppContext(), SplashActivity.class);
      getActivity().startActivity(i);
      getActivity().finish();
      System.exit(0);
    }
  }

  @Override
  public void onClick(View view) {
    if (view == logoView) {
      // Tapping the title logo jumps back to the home fragment.
      showFragment(findFragment(ui.home.HomeFragment.class), SINGLETASK);

    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Index 0, the "auto" entry, is used when nothing has been stored yet.
    selectedLanguageIndex = Prefs.getInt(PrefKeys.languageIndex, 0);

    languagesCodes = new ArrayList<>();
    // "auto" comes first, so the array entry at position n ends up at index n+1.
    languagesCodes.add("auto");
    languagesCodes.addAll(Arrays.asList(getResources().getStringArray(R.array.languages)));
  }

  @Override
  public void onDestroy() {
    ((MainActivity) getActivity()).removeMessageHeightListener(1002);
    super.onDestroy();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_setting_language, container, false);

    setupViews(view);

    return wrapContentView(view);
  }

  private void setupViews(View view) {
    Toolbar toolbar = view.findViewById(R.id.toolbar);

    logoView = view.findViewById(R.id.ic_title_logo);
    logoView.setOnClickListener(this);

    setupToolbar(toolbar, false);

    ScrollView scroll = view.findViewById(R.id.scroll);
    // attaches the scroll effect to the scroll view
    new VerticalOverScrollBounceEffectDecorator(new ScrollViewOverScrollDecorAdapter(scroll), 1, 1, - 2);

    final View balloon = view.findViewById(R.id.balloon);
    ((MainActivity) getActivity()).addMessageHeightListener(1002, calculatedHeight -> setBalloonHeight(balloon, calculatedHeight));

    RadioGroup rg = view.findViewById(R.id.rg_language);

    RadioButton rb = view.findViewById(R.id.rb_auto);
    // The auto button from the layout gets id 0, matching the "auto" index.
    rb.setId(0);
    // The generated buttons reuse the auto button's layout params so all rows share its sizing.
    LinearLayout.LayoutParams params =(LinearLayout.LayoutParams) rb.getLayoutParams();

    // The loop starts at 1 because the auto button already exists in the layout.
    for (int i = 1; i < languagesCodes.size(); i ++) {
      String code = languagesCodes.get(i);
      AppCompatRadioButton appCompatRadioButton = new AppCompatRadioButton(
        getContext(), null, R.attr.language_radio_button_style);
      appCompatRadioButton.setId(i);
      // The label comes from a string resource named after the code, so each code in the array
      // needs a string resource with that name for getString to succeed.
      int stringId = getResources().getIdentifier(code, "string", getActivity().getPackageName());
      appCompatRadioButton.setText(getResources().getString(stringId));
      appCompatRadioButton.setLayoutParams(params);
      appCompatRadioButton.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
      appCompatRadioButton.setClickable(true);
      // Inserting at position i keeps the buttons in list order, after the auto button.
      rg.addView(appCompatRadioButton, i);
    }

    // The stored selection is checked before the listener is attached, so restoring it does not
    // trigger a restart.
    rg.check(selectedLanguageIndex);
    rg.setOnCheckedChangeListener(this);
  }
}
