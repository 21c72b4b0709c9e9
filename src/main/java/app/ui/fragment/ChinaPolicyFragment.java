/*
 * Reuses LicenseFragment's layout, toolbar and bottom-padding listener, and only replaces the text
 * with the china_policy string.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyvetec.greentest.R;

public class ChinaPolicyFragment extends LicenseFragment {

  public static ChinaPolicyFragment newInstance() {
    ChinaPolicyFragment fragment = new ChinaPolicyFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  protected void setupViews(View view) {
    // The parent setup has to run first so the scroll padding listener, toolbar and logo click
    // still work for this screen.
    super.setupViews(view);
    TextView content = view.findViewById(R.id.text);
    content.setText(R.string.china_policy);
  }
}
