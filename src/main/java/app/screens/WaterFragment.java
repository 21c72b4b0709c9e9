/*
 * Runs a water-hardness measuring screen made of a circular scale, a progress button and a tip
 * text line. Clicks on the button go to the shared measurement controller, and the overridden
 * callbacks move the button between its idle, held, started and error progress states. Each result
 * is converted, stored when valid, handed to the result recorder and then drawn by refreshViews
 * from the view model. onCreateView builds the view model, recorder, share helper and every view
 * these callbacks touch before attaching to the controller, and onDestroyView detaches again.
 */
package app.screens;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.MeasurementResult;
import com.cyvetec.greentest.R;
import com.cyvetec.greentest.activity.MainActivity;
import com.cyvetec.greentest.ui.view.CircularScaleView;
import com.cyvetec.greentest.ui.weight.submit.CircularProgressButton;
import com.cyvetec.greentest.ui3.camera.CameraFragment;
import com.cyvetec.greentest.ui3.history.HistoryDialog;
import com.cyvetec.greentest.ui3.share.ShareHelper;

import util.FontLoader;

import app.measure.MeasureController;
import app.measure.MeasureViewModel;
import app.measure.WaterHardnessFormatter;
import app.measure2.MeasurementController;
import app.measure2.MeasurementManager;
import app.measure2.PermissionView;

import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;

import me.everything.android.ui.overscroll.adapters.ScrollViewOverScrollDecorAdapter;

import kotlin.Unit;

import measure.Measure2;

import androidx.core.graphics.drawable.DrawableCompat;

import places.PlacesSearchFragment;

import ui.binding.FragmentWaterBinding;

import java.util.HashMap;

public class WaterFragment extends PermissionView implements View.OnClickListener {
	private CircularScaleView scaleView;
	private CircularProgressButton measureButton;
	private ScrollView scrollView;

	private TextView probeTipText;

	/**
	 * Holds the shown measure and the locked flag that refreshViews reads, and is created anew in
	 * each onCreateView.
	 */
	private MeasureViewModel measureState;

	/**
	 * Turns controller results and history picks into the measure held by measureState.
	 */
	private MeasureController resultRecorder;
	private MeasurementController measureController;
	private ShareHelper shareHelper;

	/**
	 * Formula text read from storage when a device connects, which onResult passes to
	 * FontLoader.convertValue. It stays null until the first connect.
	 */
	private String hardnessUnit;

	public WaterFragment() {
		// Fetched once per instance, and every later controller call goes through this reference.
		measureController = MeasurementManager.getInstance(getContext());
	}

	private void shareMeasurement() {
		shareHelper.share(measureState.getMeasure());
	}

	/**
	 * Opens the places search for the current measure inside the parent pager when there is one,
	 * else through showDetail.
	 */
	private void openResultPage() {
		PlacesSearchFragment placesFragment = PlacesSearchFragment.Companion.newInstance(measureState.getMeasure());

		if (getParentFragment() instanceof DetailPagerFragment) {
			((DetailPagerFragment) getParentFragment()).showFragment(placesFragment);
		} else {
			showDetail(placesFragment);
		}
	}

	private void openCamera() {
		// Without camera permission, this asks for it and passes itself as the continuation, so
		// the camera fragment is only created on a call where permission is already granted.
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestCameraThen(this::openCamera);
			return;
		}

		if (getParentFragment() instanceof DetailPagerFragment) {
			((DetailPagerFragment) getParentFragment()).showFragment(createCameraFragment());
		} else {
			showDetail(createCameraFragment());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPreempted() {
		// Snaps the button back to idle without animation and shows the insert-probe prompt at
		// full opacity.
		measureButton.setProgressInstant(CircularProgressButton.IDLE_STATE_PROGRESS);
		probeTipText.setText(FontLoader.styledText(R.string.insert_probe_message));
		probeTipText.setAlpha(1);
	}

	@Override
	public void onProbeNotReady() {
		showNotReady();
	}

	@Override
	public void onStarting() {
		// Moves the button to progress 50 and fades the tip out over 600 ms.
		measureButton.setProgress(50);
		probeTipText.animate().alpha(0).setDuration(600).start();
	}

	@Override
	protected void onStopProbe() {
		measureController.stopProbe();
	}

	@Override
	public void setApplyEnabled(boolean isApplyEnabled) {
		// Keeps the button in step with the controller. With a result and a button not yet held,
		// it shows the held state, animated when isApplyEnabled is true and instant when false.
		// With no result but a held button, it resets to idle, and other combinations change
		// nothing.
		if (measureController.hasResult() && measureButton.getProgress() != CircularProgressButton.HELD_STATE_PROGRESS) {
			showProgress(isApplyEnabled);
		} else if (!measureController.hasResult() && measureButton.getProgress() == CircularProgressButton.HELD_STATE_PROGRESS) {
			onStateReset();
		}
	}

	@Override
	public void setDeviceConnected(boolean isDeviceConnected) {
		// On connect, hardnessUnit is reloaded before the button is enabled; on disconnect the
		// last value is kept and only the button is disabled.
		if (isDeviceConnected) {
			hardnessUnit = GreentestApplication.storage.getFunctionFormulaForEngine(-1);
		}

		measureButton.setEnabled(isDeviceConnected);
	}

	private void saveResult(MeasurementResult result) {
		// Only results with a non-negative raw value are stored, so a raw value of -1 is dropped
		// here.
		if (result.rawValue >= 0) {
			GreentestApplication.storage.insertMeasurement(result);
		}
	}

	public static WaterFragment newInstance() {
		WaterFragment fragment = new WaterFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onDestroyView() {
		// Unbinds from the controller with the views it calls; onCreateView binds again.
		measureController.unbindProbe(this);
		measureController.onViewDetached(this);
		super.onDestroyView();
	}

	/**
	 * Held state means a result is waiting. True animates into it and fades the tip, while false
	 * jumps there and hides the tip at once.
	 */
	public void showProgress(boolean show) {
		if (show) {
			measureButton.setProgress(CircularProgressButton.HELD_STATE_PROGRESS);
			probeTipText.animate().alpha(0).start();
		} else {
			measureButton.setProgressInstant(CircularProgressButton.HELD_STATE_PROGRESS);
			probeTipText.setAlpha(0);
		}
	}

	private CameraFragment createCameraFragment() {
		return CameraFragment.Companion.newInstance(measureState.getMeasure(), shareHelper);
	}

	/**
	 * These four adapt the fragment's actions to the Kotlin function type the view model takes for
	 * its result, history, camera and share callbacks.
	 */
	private Unit resultAction() {
		openResultPage();
		return null;
	}

	private Unit historyAction() {
		showHistory();
		return null;
	}

	private Unit cameraAction() {
		openCamera();
		return null;
	}

	private Unit shareAction() {
		shareMeasurement();
		return null;
	}

	@Override
	public void onClick(View view) {
		if (view == measureButton) {
			// A held button means a result is pending, so the click stops the measurement and
			// feeds that result to onResult; in any other progress state it starts a new
			// measurement.
			if (measureButton.getProgress() == CircularProgressButton.HELD_STATE_PROGRESS) {
				onResult(measureController.stopMeasurement(this));
			} else {
				startMeasuring();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Released when leaving the foreground and acquired again in onResume, so the two calls
		// stay paired for each pause and resume.
		GreentestApplication.dataSource.release();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		GreentestApplication.dataSource.acquire();
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Built here rather than in the constructor because both need a Context. The view model
		// receives the four action adapters below.
		shareHelper = new ShareHelper(getContext(), new WaterHardnessFormatter(getContext()));
		measureState = new MeasureViewModel(ContextCompat.getColor(inflater.getContext(), android.R.color.white),
				null, this::resultAction, this::historyAction, this::cameraAction, this::shareAction);
		resultRecorder = new MeasureController(measureState);
		resultRecorder.togglePause(true);

		FragmentWaterBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_water, container, false);
		binding.setLifecycleOwner(this);

		View rootView = binding.getRoot();

		binding.setViewModel(measureState);
		scaleView = rootView.findViewById(R.id.scale);
		// Values are printed with no decimals and labelled ppm.
		scaleView.setConfig(5, "%.0f", "ppm", 1, 999);

		// Each zone gets a map with a single "normal" color entry, and the zones are added in
		// rising order of their bounds: 159, 239, 359, 599 and 750.
		HashMap<String, Integer> softMap = new HashMap<>();
		softMap.put("normal", -6562566);

		HashMap<String, Integer> mediumMap = new HashMap<String, Integer>();
		mediumMap.put("normal", -14446892);

		HashMap<String, Integer> fairlyHardMap = new HashMap<String, Integer>();
		fairlyHardMap.put("normal", -16034346);

		HashMap<String, Integer> hardMap = new HashMap<String, Integer>();
		hardMap.put("normal", -9940585);

		HashMap<String, Integer> veryHardMap = new HashMap<String, Integer>();
		veryHardMap.put("normal", -6351784);

		scaleView.addZone(159, softMap, getResources().getString(R.string.water_soft));
		scaleView.addZone(239, mediumMap, getResources().getString(R.string.water_medium_hardness));
		scaleView.addZone(359, fairlyHardMap, getResources().getString(R.string.water_fairly_hardness));
		scaleView.addZone(599, hardMap, getResources().getString(R.string.water_hard));
		scaleView.addZone(750, veryHardMap, getResources().getString(R.string.water_very_hard));


		scrollView = rootView.findViewById(R.id.scroll);
		// Adds a bounce effect when the scroll view is pulled past its ends. The decorator object
		// is not stored.
		new VerticalOverScrollBounceEffectDecorator(new ScrollViewOverScrollDecorAdapter(scrollView), 1, 1, -2.0F);

		View balloon = rootView.findViewById(R.id.balloon);

		MainActivity mainActivity = ((MainActivity) getActivity());
		// Keeps the balloon view as tall as the activity's message pop-up, and the cast requires
		// the host to be MainActivity.
		mainActivity.addMessageHeightListener(-1, (popHeight) -> setViewHeight(balloon, popHeight));

		measureButton = rootView.findViewById(R.id.measure_button);
		measureButton.setOnClickListener(this);
		measureButton.setIndeterminateProgressMode(true);

		probeTipText = rootView.findViewById(R.id.probe_tip);
		probeTipText.setText(FontLoader.styledText(R.string.insert_probe_message));

		// When the controller is already probing, the probe views are bound and actionButton is
		// tinted white before this fragment binds to the probe; onDestroyView undoes that binding.
		if (measureController.isProbing()) {
			bindProbeViews(rootView);
			tintButton(actionButton, android.R.color.white);
			measureController.bindProbe(this);
		}

		RelativeLayout toolbarRoot = rootView.findViewById(R.id.toolbar_root);
		toolbarRoot.setBackground(null);

		setupToolbar(rootView, false);

		final RelativeLayout measureRoot = rootView.findViewById(R.id.measure_root);
		final View bottomBar = rootView.findViewById(R.id.bottom_bar);

		// Size the measuring area relative to the scroll view once it has been laid out
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed on the first call so the sizing runs once per view instead of on every
				// later layout pass.
				rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				int scrollHeight = scrollView.getBottom() - scrollView.getTop();
				measureRoot.getLayoutParams().height = scrollHeight;

				// With a scrollHeight of 1000, the button top margin is 600 and the button is 100
				// high and 300 wide, while the bottom bar is 180. For 1005 the width is still 100
				// * 3 = 300 because of integer division.
				int buttonMargin = 60 * scrollHeight / 100;

				// The scale is made square, filling the space from its own top down to the button.
				int scaleHeight = buttonMargin - scaleView.getTop();

				setTopMargin(measureButton, buttonMargin);
				measureButton.setHeight(scrollHeight / 10);
				measureButton.setWidth(scrollHeight / 10 * 3);

				scaleView.getLayoutParams().width = scaleHeight;
				scaleView.getLayoutParams().height = scaleHeight;

				bottomBar.getLayoutParams().height = 18 * scrollHeight / 100;
				// One layout request applies all the changed params, including the margin that
				// setTopMargin sets without requesting layout.
				measureRoot.requestLayout();
			}
		});

		// Attached last, once every view the callbacks use exists.
		measureController.onViewAttached(this);
		measureController.setupView(this);

		return rootView;
	}

	private static void setViewHeight(View neighbor, int popHeight) {
		ViewGroup.LayoutParams params = neighbor.getLayoutParams();
		params.height = popHeight;
		neighbor.requestLayout();
	}

	public void showHistory() {
		long activeProductTypeId = -1;
		// With no measure shown, -1 marks that no history entry is active, and the product type is
		// always -1 on this screen.
		long activeMeasureId = measureState.getMeasure().isEmpty() ? -1 : measureState.getMeasure().getId();
		new HistoryDialog(getContext(), activeProductTypeId, activeMeasureId, this::onHistoryPicked, new WaterHardnessFormatter(getContext())).show();
	}

	private Unit onHistoryPicked(Measure2 measure) {
		// A picked history entry goes through the recorder and views like a fresh result but is
		// not saved again.
		resultRecorder.handleMeasure(measure);
		refreshViews();
		return null;
	}

	private void startMeasuring() {
		measureController.startMeasurement(this, -1, -1);
	}

	@Override
	public void onResult(MeasurementResult result) {
		// A resultValue of -2 marks an unconverted value, which is computed from the raw value
		// with hardnessUnit, with the product set to -1.
		if (result.resultValue == -2L) {
			result.resultValue = FontLoader.convertValue(result.rawValue, hardnessUnit);
			result.productId = -1;

			// A conversion that yields -1 becomes value 0 in the ZERO state, so that result is
			// shown but not saved.
			if (result.resultValue == -1) {
				result.resultValue = 0;
				result.state = MeasurementResult.MeasurementState.ZERO;
			}
		}

		// Only error-free, non-ZERO results are saved, but every result still reaches the recorder
		// and the views.
		if (!result.hasError() && result.state != MeasurementResult.MeasurementState.ZERO) {
			saveResult(result);
		}

		resultRecorder.handleResult(result);
		refreshViews();
	}

	@Override
	public void onStateReset() {
		measureButton.setProgressInstant(CircularProgressButton.IDLE_STATE_PROGRESS);
		probeTipText.setText(FontLoader.styledText(R.string.insert_probe_message));
		probeTipText.animate().alpha(1).start();
	}

	private void refreshViews() {
		long rawValue = measureState.getMeasure().getRawValue();
		long resultValue = measureState.getMeasure().getValue();

		// The locked state wins: the scale goes to 0, the button shows error, and the tip asks to
		// measure again.
		if (measureState.getLocked()) {
			scaleView.setValue(0);
			measureButton.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
			probeTipText.setText(FontLoader.styledText(R.string.again_to_measure_message));
		} else {
			// An empty measure shows the start label with a zeroed scale. A real one shows its
			// value on the scale, and the button label is read back from the scale, so setValue
			// must come first.
			if (measureState.getMeasure().isEmpty()) {
				showIdleText(getString(R.string.start_measuring), rawValue);
				probeTipText.setText(FontLoader.styledText(R.string.insert_probe_message));
				scaleView.setValue(0);
			} else {
				scaleView.setValue(resultValue);
				showIdleText(scaleView.getCurResultText(), rawValue);
				probeTipText.setText(FontLoader.styledText(R.string.again_to_measure_message));
			}

			measureButton.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
		}

		// Whichever branch ran, the tip fades back in over 600 ms.
		probeTipText.animate().alpha(1).setDuration(600).start();
	}

	private void showIdleText(String idleText, long rawValue) {
		// The internal-values flag swaps the label for the raw reading, e.g. ": 420".
		if (GreentestApplication.showInternalValues) {
			measureButton.setIdleText(": " + rawValue);
		} else {
			measureButton.setIdleText(idleText);
		}
	}

	/**
	 * Changes the params in place without requesting layout, so callers request layout afterwards,
	 * as the global layout listener does.
	 */
	private void setTopMargin(View view, int topMargin) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		params.topMargin = topMargin;
	}

	public void tintButton(@NonNull Button button, @ColorRes int tint) {
		ColorStateList tintList = button.getResources().getColorStateList(tint);
		// From Lollipop on, the whole tint list is applied. Older versions tint a mutated, wrapped
		// background with only the list's default color, so per-state colors are not applied
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			button.setBackgroundTintList(tintList);
		} else {
			Drawable wrappedDrawable = DrawableCompat.wrap(button.getBackground().mutate());
			DrawableCompat.setTint(wrappedDrawable, tintList.getDefaultColor());
			button.setBackground(wrappedDrawable);
		}
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Every transition of this fragment, entering or leaving, uses the same void_animation
		// resource whatever transit and nextAnim say.
		return AnimationUtils.loadAnimation(getContext(), R.anim.void_animation);
	}
}
