/*
 * Shows the email stored in GreentestApplication.registeredEmail. When the email is not empty, it
 * also shows an unlink button and, if the "email-verified" preference is false, a verification
 * notice. Unlink opens a confirmation dialog; confirming removes both preferences, clears the
 * views, and restarts the app through SplashActivity before ending the process. The title logo
 * returns to the home fragment.
 */
package app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import util.FontLoader;
import util.Prefs;
import base.BaseFragment;
import app.ui.dialog.ConfirmationDialog;
import app.ui.effect.LayoutUtils;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.R;
import com.cyvetec.greentest.activity.SplashActivity;

public class ProfileFragment extends BaseFragment implements View.OnClickListener {

  public static ProfileFragment newInstance() {
    ProfileFragment fragment = new ProfileFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  private Toolbar toolbar;
  private ImageView logoView;
  private TextView emailText;
  private TextView verificationStatusText;
  private Button unlinkButton;

  private void setupViews(View view) {
    RelativeLayout scrollView = view.findViewById(R.id.scroll);
    // The container's top padding is set to zero.
    LayoutUtils.setTopPadding(scrollView, 0);

    toolbar = view.findViewById(R.id.toolbar);
    logoView = view.findViewById(R.id.ic_title_logo);
    logoView.setOnClickListener(this);

    emailText = view.findViewById(R.id.registered_email);
    verificationStatusText = view.findViewById(R.id.verification_status);

    unlinkButton = view.findViewById(R.id.unlink_button);
    // With a null or empty email, the button keeps its layout defaults, but the click listener
    // below is attached anyway.
    if (! TextUtils.isEmpty(GreentestApplication.registeredEmail)) {
      emailText.setText(GreentestApplication.registeredEmail);
      unlinkButton.setEnabled(true);
      unlinkButton.setVisibility(View.VISIBLE);

      // This key, like "registered-email", must match what unregisterAccount removes.
      boolean emailVerified = Prefs.getBoolean("email-verified", false);
      if (! emailVerified) {
        verificationStatusText.setVisibility(View.VISIBLE);
      }
    }

    unlinkButton.setOnClickListener(this::showUnlinkDialog);

    setupToolbar(toolbar, false);
    setupToolbar(toolbar, null, true);
  }

  private void onUnlinkConfirmed(View view) {
    unregisterAccount();
  }

  private void showUnlinkDialog(View view) {
    final ConfirmationDialog dialog = new ConfirmationDialog(getActivity(), R.style.FullscreenDialogTheme);
    // The dialog text is the unregister message followed by the email currently on screen.
    dialog.setContent(getResources().getString(R.string.are_you_sure),
      getResources().getString(R.string.unregister_message) + emailText.getText());
    dialog.setOnConfirm(this::onUnlinkConfirmed);
    dialog.setup();
    dialog.show();
  }

  /**
   * Ending the process after starting SplashActivity also drops in-memory values such as the
   * static registered email, so the next start reads only the cleared preferences.
   */
  private void restartApp() {
    Intent i = new Intent(FontLoader.getAppContext(), SplashActivity.class);
    getActivity().startActivity(i);
    getActivity().finish();
    System.exit(0);
  }

  private void unregisterAccount() {
    Prefs.remove("registered-email");
    Prefs.remove("email-verified");

    // The views are reset before restartApp ends the process.
    emailText.setText(null);
    verificationStatusText.setVisibility(View.INVISIBLE);
    unlinkButton.setEnabled(false);
    unlinkButton.setVisibility(View.INVISIBLE);

    restartApp();
  }

  @Override
  public void onClick(View view) {
    if (view == logoView) {
      showFragment(findFragment(ui.home.HomeFragment.class), SINGLETASK);
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_profile, container, false);

    setupViews(view);

    return wrapContentView(view);
  }
}
