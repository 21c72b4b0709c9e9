/*
 * Launch screen that fades in its logo area, asks for the terms agreement, starts the chosen
 * engine with its permissions and then routes the user. A launch from a verification link leads to
 * email verification; any other launch leads to registration, a resent verification or straight to
 * MainActivity. Routing waits for two conditions: splashReady, set once the permission requester
 * finishes, and the engine being active. onSplashReady checks the engine and onEngineReady checks
 * splashReady, so whichever comes second calls routeAfterStart. ServerApi calls report through
 * OkHttp callbacks off the main thread, which post UI work back with runOnUiThread. The registered
 * email and its verified flag live in Prefs and are mirrored in GreentestApplication fields.
 */
package com.cyvetec.greentest.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ComponentActivity;

import common.ErrorDialogs;
import util.FontLoader;
import util.Logger;
import util.Prefs;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.R;
import com.cyvetec.greentest.engines.EngineManager;
import com.cyvetec.greentest.utils.PermissionRequester;

import app.engine.Engine;
import app.server.ServerApi;

import dialog.FullscreenDialog;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class SplashActivity extends ComponentActivity implements View.OnClickListener {

	/**
	 * Assigned only in startEngine, and onSplashReady dereferences it, so startEngine must have
	 * picked an engine before the splash can become ready.
	 */
	Engine engine;
	PermissionRequester permissionRequester = new PermissionRequester(this);

	/**
	 * Set once and never cleared; onEngineReady routes only if it is already true.
	 */
	private boolean splashReady = false;

	private LinearLayout registerLayout;
	private LinearLayout emailLayout;
	private EditText emailField;
	private ProgressBar progressBar;

	private Button registerButton;
	private Button anonymousButton;
	private Button cancelButton;
	private Button validateButton;
	private LinearLayout animationLayout;

	/**
	 * Kept so the cancel button can abort an in-flight registration; both callbacks reset it to
	 * null when the call completes.
	 */
	private Call pendingCall = null;
	/**
	 * -1 means no layout pass has been measured yet; the first difference between the root view
	 * height and the visible frame becomes the keyboard-hidden baseline.
	 */
	private int baseHeightDiff = -1;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FontLoader.apply(this);
		Intent intent = getIntent();
		// Opened from the verification link: restart as a verify-email request
		if (!isLaunchedFromHistory() && Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			// The link's UUID, email and pinCode parameters are copied into extras of a new
			// SplashActivity intent that clears the task, so the new instance runs the normal
			// startup and reads them back in routeAfterStart.
			if (uri != null && uri.toString().startsWith("https://mobile.vendor.example/appusers/verify")) {

				String uid = uri.getQueryParameter("UUID");
				String email = uri.getQueryParameter("email");
				String pin = uri.getQueryParameter("pinCode");

				Intent verifyEmail = new Intent(this, SplashActivity.class);
				verifyEmail.setAction("com.cyvetec.greentest.ACTION_VERIFY_EMAIL");
				verifyEmail.putExtra("com.cyvetec.greentest.EXTRA_DATA_UUID", uid);
				verifyEmail.putExtra("com.cyvetec.greentest.EXTRA_DATA_EMAIL", email);
				verifyEmail.putExtra("com.cyvetec.greentest.EXTRA_DATA_PIN", pin);
				verifyEmail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(verifyEmail);
				finish();
				System.exit(0);
			}
		}
		initLayout(savedInstanceState);
	}

	protected void initLayout(Bundle savedInstanceState) {
		setContentView(R.layout.activity_splash);
		// When database setup failed, only the unrecoverable-error dialog is shown, and none of
		// the views, listeners or the animation are set up.
		if (GreentestApplication.databaseSetupFailed) {
			ErrorDialogs.show(this, R.string.unrecoverable_error, true);
			return;
		}

		registerLayout = findViewById(R.id.reg_layout);
		emailLayout = findViewById(R.id.reg_layout2);
		registerButton = findViewById(R.id.register);
		anonymousButton = findViewById(R.id.anonymous);
		cancelButton = findViewById(R.id.cancel);
		validateButton = findViewById(R.id.validate);
		emailField = findViewById(R.id.email);
		progressBar = findViewById(R.id.progress);
		registerButton.setOnClickListener(this);
		anonymousButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		validateButton.setOnClickListener(this);
		animationLayout = findViewById(R.id.animation);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inScaled false, the background is decoded at its stored pixel size instead of being
		// scaled for screen density.
		options.inScaled = false;

		final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_splash_start_background, options);
		final RelativeLayout root = findViewById(R.id.root);
		root.setBackground(new BitmapDrawable(bitmap));
		// Called on every layout pass, which includes the soft keyboard opening and closing.
		root.getViewTreeObserver().addOnGlobalLayoutListener(() -> adjustForKeyboard(root));

		// A one-second fade-in; the agreement dialog appears only when it ends, and that dialog
		// starts the whole engine and permission chain.
		final AlphaAnimation animation = new AlphaAnimation(0F, 1F);
		animation.setDuration(1000);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				showAgreementDialog();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		animationLayout.startAnimation(animation);
	}

	// Moves the layout up while the soft keyboard covers it
	private void adjustForKeyboard(RelativeLayout root) {
		Rect rect = new Rect();
		root.getWindowVisibleDisplayFrame(rect);
		// Example: a 2000 px root with a 1950 px visible frame gives a baseline of 50. With the
		// keyboard up the frame drops to 1200 and the difference becomes 800; if the layout's
		// bottom is at 1400, it shifts up by 200 px plus 12 dp.
		int heightDiff = root.getRootView().getHeight() - rect.height();
		if (baseHeightDiff == -1) {
			baseHeightDiff = heightDiff;
		} else if (heightDiff != baseHeightDiff) {
			if (animationLayout.getBottom() > rect.height()) {
				animationLayout.setTranslationY(-(animationLayout.getBottom() - rect.height() + FontLoader.dpToPx(12)));
				animationLayout.requestLayout();
			}
		} else {
			// A difference equal to the baseline means the keyboard is closed, so the shift is
			// removed.
			animationLayout.setTranslationY(0);
		}
	}

	private void showAgreementDialog() {
		// The terms dialog calls back through the listener given to showIfRequired: accepting
		// starts the engine, while declining finishes the activity and ends the process.
		ChinaTermsDialog appDialog = new ChinaTermsDialog(this);
		appDialog.showIfRequired(new ChinaTermsDialog.ChinaTermsListener() {
			@Override
			public void onAccept() {
				startEngine();
			}

			@Override
			public void onDecline() {
				finish();
				System.exit(0);
			}
		});
	}

	/**
	 * Used for success and reminder messages as well as errors; the dialog cannot be cancelled, so
	 * its confirm listener is the only way forward.
	 */
	private void showErrorDialog(String title, String message, View.OnClickListener listener) {
		FullscreenDialog dialog = new FullscreenDialog(this, R.style.FullscreenDialogTheme);
		dialog.setTexts(title, message);
		dialog.setOnConfirmListener(listener);
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a return from settings the requester re-checks, and if nothing is left to ask, the
		// splash counts as ready.
		permissionRequester.recheckAfterSettings();
		if (permissionRequester.isFinished()) {
			onSplashReady();
		}
	}

	private void onSplashReady() {
		splashReady = true;
		Logger.log("Splash ready");
		// If the engine is not active yet, routing waits for onEngineReady.
		if (engine.isActive()) {
			routeAfterStart();
		}
	}

	private void onEngineReady() {
		Logger.log("engine ready");
		if (splashReady) {
			routeAfterStart();
		}
	}

	private void routeAfterStart() {
		Intent intent = getIntent();
		// Only a fresh launch, not one from history, with the verify action carries the link
		// extras; any other start goes through checkRegistration.
		if (!isLaunchedFromHistory() && "com.cyvetec.greentest.ACTION_VERIFY_EMAIL".equals(intent.getAction())) {
			String uid = intent.getStringExtra("com.cyvetec.greentest.EXTRA_DATA_UUID");
			String email = intent.getStringExtra("com.cyvetec.greentest.EXTRA_DATA_EMAIL");
			String pin = intent.getStringExtra("com.cyvetec.greentest.EXTRA_DATA_PIN");
			verifyEmailLink(uid, email, pin);
		} else {
			checkRegistration();
		}
	}

	private void verifyEmailLink(String uid, String email, String pin) {
		// The link's email must equal the registered one. An empty registered email gives the
		// no-request message and a different email gives the mismatch message; both offer a retry
		// that re-runs checkRegistration. A UUID that differs from the stored user GUID shows the
		// incorrect-link error and then continues to the main screen.
		if (!email.equals(GreentestApplication.registeredEmail)) {
			int msg = R.string.error_email_mismatch;
			String registeredEmail = GreentestApplication.registeredEmail;
			if (TextUtils.isEmpty(registeredEmail)) {
				msg = R.string.error_no_request;
			}
			showErrorDialog(getString(R.string.error), getString(msg), this::onRetryClicked);
			return;
		}
		if (!uid.equals(GreentestApplication.userGuid)) {
			showErrorDialog(getString(R.string.error), getString(R.string.error_incorrect_link), this::onContinueClicked);
			return;
		}

		progressBar.setVisibility(View.VISIBLE);
		// A reply body of exactly "Success" marks the email verified in Prefs, while any other
		// body is appended to the error text. In every case, including a network failure, the
		// confirm button opens MainActivity.
		new ServerApi().verifyPinCode(uid, email, pin, new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				SplashActivity.this.runOnUiThread(this::showNetworkError);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				SplashActivity.this.runOnUiThread(this::hideProgress);
				// The whole body is read on the callback thread; only the view updates are posted
				// to the UI thread.
				final String result = response.body().string();
				if ("Success".equals(result)) {
					Prefs.putBoolean("email-verified", true);
					SplashActivity.this.runOnUiThread(this::showVerifySuccess);
				} else {
					SplashActivity.this.runOnUiThread(() -> showVerifyFailure(result));
				}
			}

			private void showVerifyFailure(String result) {
				SplashActivity.this.showErrorDialog(SplashActivity.this.getString(R.string.error), SplashActivity.this.getString(R.string.error_occurred) + result, this::openMainAfterFailure);
			}

			private void openMainAfterFailure(View view) {
				SplashActivity.this.openMainActivity();
			}

			private void showVerifySuccess() {
				SplashActivity.this.showErrorDialog(SplashActivity.this.getString(R.string.success), SplashActivity.this.getString(R.string.verification_success), this::openMainAfterSuccess);
			}

			private void openMainAfterSuccess(View view) {
				SplashActivity.this.openMainActivity();
			}

			private void hideProgress() {
				progressBar.setVisibility(View.GONE);
			}

			private void showNetworkError() {
				progressBar.setVisibility(View.GONE);
				showErrorDialog(getString(R.string.error), getString(R.string.network_error), this::openMainAfterError);
			}

			private void openMainAfterError(View view) {
				openMainActivity();
			}
		});
	}

	private void onRetryClicked(View view) {
		checkRegistration();
	}

	private void onContinueClicked(View view) {
		openMainActivity();
	}

	/**
	 * With no registered email the register-or-anonymous choice is shown; a registered but
	 * unverified email triggers a resend, and a verified one goes straight to the main screen.
	 */
	private void checkRegistration() {
		String email = GreentestApplication.registeredEmail;
		if (TextUtils.isEmpty(email)) {
			registerLayout.setVisibility(View.VISIBLE);
		} else {
			boolean verified = Prefs.getBoolean("email-verified", false);
			if (!verified) {
				resendVerification();
			} else {
				openMainActivity();
			}
		}
	}

	private void openMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Every outcome ends in MainActivity: a network failure or a successful status goes there
	 * directly, and a failed status goes there after the reminder dialog.
	 */
	private void resendVerification() {
		String guid = GreentestApplication.userGuid;
		String email = GreentestApplication.registeredEmail;
		progressBar.setVisibility(View.VISIBLE);
		new ServerApi().requestVerification(guid, email, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				SplashActivity.this.runOnUiThread(this::openMainAfterFailure);
			}

			@Override
			public void onResponse(Call call, Response response) {
				SplashActivity.this.runOnUiThread(this::hideProgress);
				response.close();
				// A resent link leaves the email unverified until it is opened; a successful status
				// opens the main screen, a failed one shows a reminder first.
				if (response.isSuccessful()) {
					SplashActivity.this.openMainActivity();
				} else {
					SplashActivity.this.runOnUiThread(this::showReminder);
				}
			}

			private void showReminder() {
				SplashActivity.this.showErrorDialog("", SplashActivity.this.getString(R.string.verification_reminder), this::openMainAfterReminder);
			}

			private void openMainAfterReminder(View view) {
				SplashActivity.this.openMainActivity();
			}

			private void hideProgress() {
				progressBar.setVisibility(View.GONE);
			}

			private void openMainAfterFailure() {
				SplashActivity.this.openMainActivity();
			}
		});
	}

	private void sendVerificationCode() {
		final String email = emailField.getText().toString();
		// Disables the form and shows the progress bar while the request runs; both callbacks
		// enable the form again.
		setFormEnabledAsync(false);
		pendingCall = new ServerApi().register(email, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				pendingCall = null;
				setFormEnabledAsync(true);
				SplashActivity.this.runOnUiThread(this::showNetworkError);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				pendingCall = null;
				final String result = response.body().string();
				setFormEnabledAsync(true);
				// Only a "Success" body stores the email in Prefs and in
				// GreentestApplication.registeredEmail, which checkRegistration and
				// verifyEmailLink read on later starts.
				if ("Success".equals(result)) {
					Prefs.putString("registered-email", email);
					GreentestApplication.registeredEmail = email;
					SplashActivity.this.runOnUiThread(this::showCodeSent);
				} else {
					SplashActivity.this.runOnUiThread(() -> showVerificationError(result));
				}
			}

			private void showVerificationError(String result) {
				Toast.makeText(SplashActivity.this, SplashActivity.this.getString(R.string.error_occurred) + result, Toast.LENGTH_LONG).show();
			}

			private void showCodeSent() {
				SplashActivity.this.showErrorDialog(SplashActivity.this.getString(R.string.success), SplashActivity.this.getString(R.string.verification_code_send_message), this::openMainAfterSent);
			}

			private void openMainAfterSent(View view) {
				SplashActivity.this.openMainActivity();
			}

			private void showNetworkError() {
				Toast.makeText(SplashActivity.this, SplashActivity.this.getString(R.string.network_error), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Callbacks arrive off the main thread, so the form change is posted with runOnUiThread.
	 */
	private void setFormEnabledAsync(boolean enabled) {
		runOnUiThread(() -> setFormEnabled(enabled));
	}

	private void setFormEnabled(boolean enabled) {
		emailField.setEnabled(enabled);
		cancelButton.setEnabled(enabled);
		validateButton.setEnabled(enabled);
		progressBar.setVisibility(enabled ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View view) {
		if (view == validateButton) {
			// An invalid email on validate stops here with an inline error, before the keyboard is
			// hidden.
			if (!isEmailValid()) {
				emailField.setError(getString(R.string.error_incorrect_email));
				return;
			}
		}
		hideKeyboard(view);
		if (view == registerButton) {
			// Register swaps the two buttons for the email form, while anonymous skips
			// registration entirely.
			registerButton.setVisibility(View.GONE);
			emailField.setVisibility(View.VISIBLE);
			anonymousButton.setVisibility(View.GONE);
			emailLayout.setVisibility(View.VISIBLE);
		} else if (view == anonymousButton) {
			openMainActivity();
		} else if (view == cancelButton) {
			// Cancel aborts any registration still in flight, then opens the main screen without
			// registering.
			if (pendingCall != null) {
				pendingCall.cancel();
			}
			openMainActivity();
		} else if (view == validateButton) {
			sendVerificationCode();
		}
	}

	private void hideKeyboard(View view) {
		// Any exception from getting the input method service or hiding the keyboard is swallowed.
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} catch (Exception ignored) {
		}
	}

	private boolean isEmailValid() {
		CharSequence value = emailField.getText().toString();
		// Empty text fails; otherwise the platform email pattern must match the whole text.
		return !TextUtils.isEmpty(value) && Patterns.EMAIL_ADDRESS.matcher(value).matches();
	}

	private boolean isLaunchedFromHistory() {
		// True only when the history bit is set in the launch intent's flags.
		return (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
	}

	private void startEngine() {
		String engineKey = Prefs.getString(EngineManager.activeEngineKey, null);
		// The engine chooser appears only when no engine key is stored and no engine is active,
		// and closing it calls startEngine again through retryStartEngine. Otherwise the active
		// engine gets onEngineReady as its listener and queues its permissions; if the requester
		// then has nothing to ask, the splash is ready at once.
		if (engineKey == null && EngineManager.getInstance().getActive() == null) {
			EngineManager.getInstance().showEngineChooser(this, this::retryStartEngine);
		} else {
			engine = EngineManager.getInstance().getActive();
			engine.setListener(this::onEngineReady);
			engine.requestPermission(permissionRequester);
			if (permissionRequester.isFinished()) {
				onSplashReady();
			}
		}
	}

	private void retryStartEngine(DialogInterface dialogInterface) {
		startEngine();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Each permission answer goes to the requester, and once it reports finished, the splash
		// becomes ready.
		permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (permissionRequester.isFinished()) {
			onSplashReady();
		}
	}
}
