/*
 * Drives the nitrate measurement screen for one product: it binds the layout, starts and stops
 * measurements through the shared MeasurementController, and reacts to the controller's callbacks
 * for start, result, abort, probe removal, connection and probe-state changes. A raw result goes
 * through handleResult, which applies the formula, stores it when it has no error and is not in
 * the ZERO state, and passes it to showResult. showResult picks a State by comparing the value
 * with productNorm and sets the colours, texts and button to match. updateState records
 * currentState, switches the share, camera and places buttons and hands measured results to the
 * ResultExporter. savedBitmap is shared by the photo paths: it keeps the product image while a
 * result photo covers it, and it is put back and cleared when a new measurement starts or the
 * result is hidden.
 */
package com.cyvetec.greentest.ui.fragment.home;

import android.Manifest;
import android.animation.Animator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import base.BaseFragment;

import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;

import me.everything.android.ui.overscroll.adapters.ScrollViewOverScrollDecorAdapter;

import app.ui.fragment.NitratesCaptureFragment;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.MeasurementResult;
import com.cyvetec.greentest.R;
import com.cyvetec.greentest.activity.MainActivity;
import com.cyvetec.greentest.db.repository.ProductComponentsRepository;
import com.cyvetec.greentest.ui.view.AvenirTextView;
import com.cyvetec.greentest.ui.weight.submit.CircularProgressButton;

import components.ComponentsFragment;

import app.screens.DetailPagerFragment;

import app.measure2.MeasurementController;
import app.measure2.MeasurementManager;
import app.measure2.PermissionView;

import measure.Measure2;

import model.Product;

import places.PlacesSearchFragment;

import app.result.ResultExporter;

import util.FontLoader;
import util.Logger;
import util.PrefKeys;
import util.ViewAnimations;

public class NitratesDetectionFragment extends PermissionView implements View.OnClickListener {

    protected int productId;
    protected int groupId;
    protected CircularProgressButton measureButton;
    protected TextView probeTip;
    protected View rootView;
    protected ImageView shareButton;
    protected ImageView cameraButton;
    protected ImageView historyButton;
    protected ImageView placesButton;
    protected ImageView componentsButton;

    private MeasurementResult lastResult;
    private String productName;
    /**
     * Threshold for classifying results: below it is normal, from it up to twice it is caution,
     * and twice it or more is danger.
     */
    private int productNorm;
    /**
     * Passed to FontLoader.applyFormula to turn a raw reading into a result value; it comes from
     * the arguments and is reloaded from storage when the probe connects.
     */
    private String formula;

    private TextView productNameView;
    private TextView productNormView;
    private ImageView productImage;
    /**
     * Product image that was on screen before a result photo replaced it; null means the image
     * view shows no photo that needs undoing.
     */
    private Bitmap savedBitmap;
    private View resultOverlay;
    private AvenirTextView resultText;
    private AvenirTextView resultDetail;

    private MeasurementController probe = MeasurementManager.getInstance(getContext());
    /**
     * Set in updateState; showSavedResult compares it with a new state to choose between an
     * in-place text update and a fade-out/fade-in.
     */
    public State currentState = State.UNMEASURED;

    private ResultExporter resultExporter;
    private Product components;

    private void openPlacesPage() {
        PlacesSearchFragment placesFragment = PlacesSearchFragment.Companion.newInstance(Measure2.FACTORY.create(lastResult));
        pushFragment(placesFragment);
    }

    private void showResult(MeasurementResult result) {
        long value = result.resultValue;
        long rawValue = result.rawValue;
        String valueText = result.getNitratesText();
        String completeText = valueText;
        if (GreentestApplication.showInternalValues) {
            completeText += " : " + String.valueOf(rawValue);
        }
        measureButton.setCompleteText(completeText);
        State state;
        if (value == -1L) {
            state = State.UNMEASURED;
        } else {
            // Example with productNorm 100: a value of 150 is above 30, at least 100 and below
            // 200, so it lands here as caution.
            if (value > 30 && value >= productNorm && value < (productNorm * 2)) {
                resultText.setTextColor(FontLoader.getColor(R.color.normal_yellow));
                this.resultDetail.setTextColor(FontLoader.getColor(R.color.normal_yellow));
                resultText.setText(FontLoader.getString(R.string.caution));
                this.resultDetail.setText(FontLoader.getString(R.string.nitrates_elevated_message));
                measureButton.setCompleteColorState(FontLoader.getColorStateList(R.color.complete_state_selector_yellow));
                state = State.MEASURED_CAUTION;
            } else if (value > 30 && value >= productNorm * 2) {
                resultText.setTextColor(FontLoader.getColor(R.color.normal_red));
                this.resultDetail.setTextColor(FontLoader.getColor(R.color.normal_red));
                resultText.setText(FontLoader.getString(R.string.nitrates_danger));
                this.resultDetail.setText(FontLoader.getString(R.string.nitrates_excessive_message));
                measureButton.setCompleteColorState(FontLoader.getColorStateList(R.color.complete_state_selector_red));
                state = State.MEASURED_DANGER;
            } else {
                resultText.setTextColor(FontLoader.getColor(R.color.normal_green));
                this.resultDetail.setTextColor(FontLoader.getColor(R.color.normal_green));
                resultText.setText(FontLoader.getString(R.string.pass));
                this.resultDetail.setText(FontLoader.getString(R.string.nitrates_low_message));
                measureButton.setCompleteColorState(FontLoader.getColorStateList(R.color.complete_state_selector_green));
                state = State.MEASURED_NORMAL;
            }
        }
        // Runs for the -1 case too, so an unmeasured value disables share, camera and places
        // without touching the result texts.
        updateState(state);
        if (value != -1L) {
            probeTip.setText(FontLoader.getString(R.string.again_to_measure_message));
            fadeInResultViews();
        } else {
            probeTip.setText(FontLoader.getString(R.string.insert_probe_message));
            probeTip.animate().alpha(1.f).setDuration(600).start();
        }
    }

    private void fadeInResultViews() {
        probeTip.animate().alpha(1).setDuration(600).start();
        // ViewPropertyAnimator is reused per view and keeps its listener, so clearing it stops a
        // listener left by fadeOutResult (such as the one in showSavedResult that calls
        // showResult) from firing again when this fade-in ends.
        resultOverlay.animate().setListener(null).alpha(1).setDuration(600).start();
    }

    private boolean hasCamera(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The capture page gets the exporter and this fragment so it can work with the current result.
     */
    private NitratesCaptureFragment buildCameraPage() {
        return NitratesCaptureFragment.createInstance(resultExporter, this);
    }

    private void handleResult(MeasurementResult result) {
        // A resultValue of -2 triggers computing the value here from rawValue and formula,
        // stamping productId on the result.
        if (result.resultValue == -2L) {
            long value = result.resultValue = FontLoader.applyFormula(result.rawValue, formula);
            result.productId = productId;
            // A computed -1 becomes 0 with state ZERO, which keeps it out of storage below and
            // shows it as a normal value in showResult.
            if (value == -1) {
                result.resultValue = 0L;
                result.state = MeasurementResult.MeasurementState.ZERO;
            }
        }
        // Kept even for error and ZERO results; currentResultId later filters it by isValid.
        lastResult = result;

        if (!result.hasError() && result.state != MeasurementResult.MeasurementState.ZERO) {
            GreentestApplication.storage.insertMeasurement(result);
        }
        showResult(result);
    }

    private void hideResult() {
        fadeOutResult(null);
    }

    private void fadeOutResult(Animator.AnimatorListener onFadeOutEndListener) {
        probeTip.animate().alpha(0).setDuration(600).start();
        // Clears any earlier listener before attaching the new one, so only onFadeOutEndListener
        // (or none, from hideResult) runs at the end of this fade.
        resultOverlay.animate().setListener(null).alpha(0).setDuration(600).setListener(onFadeOutEndListener).start();
    }

    /**
     * Fades the view out over 150 ms, swaps in the bitmap when that ends and fades back in over
     * 150 ms, so the whole swap takes about 300 ms; it uses the application context, so it needs
     * no fragment.
     */
    public static void crossfadeImage(final ImageView imageView, final Bitmap image) {
        final GreentestApplication app = GreentestApplication.instance;
        final Animation out = AnimationUtils.loadAnimation(app, android.R.anim.fade_out);
        final Animation in  = AnimationUtils.loadAnimation(app, android.R.anim.fade_in);
        final long duration = 150;
        in.setDuration(duration);
        out.setDuration(duration);
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.setImageBitmap(image);
                in.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                imageView.startAnimation(in);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        imageView.startAnimation(out);
    }

    private void bindButtons(View rootView) {
        shareButton = rootView.findViewById(R.id.share);
        shareButton.setOnClickListener(this);
        // Share, camera and places start disabled because there is no result yet; history keeps
        // whatever state the layout gives it until updateState runs.
        setButtonEnabled(shareButton, false);
        cameraButton = rootView.findViewById(R.id.camera);
        cameraButton.setOnClickListener(this);
        setButtonEnabled(cameraButton, false);
        // Devices without the camera feature lose the camera button entirely, but the button is
        // still bound and toggled by the enable calls elsewhere.
        if (!hasCamera(getContext()))
            cameraButton.setVisibility(View.GONE);
        historyButton = rootView.findViewById(R.id.history);
        historyButton.setOnClickListener(this);
        placesButton = rootView.findViewById(R.id.places);
        placesButton.setOnClickListener(this);
        setButtonEnabled(placesButton, false);
        componentsButton = rootView.findViewById(R.id.components);
        // The components button gets a click listener and is shown only when onCreate found
        // product components; otherwise it stays as the layout defines it.
        if (components != null) {
            componentsButton.setVisibility(View.VISIBLE);
            componentsButton.setOnClickListener(this);
            setButtonEnabled(componentsButton, true);
        }

    }

    private static void setViewHeight(View view, int height) {
        view.getLayoutParams().height = height;
        // Changing the params alone does not re-measure the view, so requestLayout is needed for
        // the new height to show.
        view.requestLayout();
    }

    private void startMeasure() {
        // Results arrive later through onMeasurementStarted, onMeasurementResult or
        // onMeasurementAborted on this fragment.
        probe.startMeasurement(this, productId, groupId);
    }

    private void setTopMargin(View view, int topMargin) {
        // The cast requires the view's parent to give it margin params; no layout is requested
        // here, so the caller must request one, as initViews does through measureRoot.
        ViewGroup.MarginLayoutParams params = ( ViewGroup.MarginLayoutParams ) view.getLayoutParams();
        params.topMargin = topMargin;
    }

    private void openComponentsPage() {
        ComponentsFragment f = ComponentsFragment.Factory.newInstance(productId);
        pushFragment(f);
    }

    private void pushFragment(BaseFragment f) {
        // Inside a DetailPagerFragment the new page is started from the parent, so it is pushed on
        // the parent's stack instead of this child's.
        if (getParentFragment() instanceof DetailPagerFragment) {
            ((DetailPagerFragment)getParentFragment()).start(f);
        } else
            start(f);
    }

    public void updateState(State newState) {
        // Re-enables the controls first; each button's clickability is then set again by the
        // setButtonEnabled calls below.
        setControlsEnabled(true);

        // UNMEASURED and ERROR are treated alike as having no result to share, photograph or
        // place.
        if (newState != State.UNMEASURED && newState != State.ERROR) {
            setButtonEnabled(shareButton, true);
            setButtonEnabled(cameraButton, true);
            setButtonEnabled(placesButton, true);
            // Reuses the text already shown on the button, so callers must set the complete text
            // before calling this with a measured state, as showResult and showSavedResult do.
            String text = measureButton.getCompleteText();
            resultExporter.setResult(newState, text, productName, FontLoader.formatNorm(productNorm+""));
        } else {
            setButtonEnabled(shareButton, false);
            setButtonEnabled(cameraButton, false);
            setButtonEnabled(placesButton, false);
        }
        // History is enabled in every state; applyHiddenState disables it again right after
        // calling this.
        setButtonEnabled(historyButton, true);

        currentState = newState;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onProbeRemoved() {
        updateState(State.UNMEASURED);

        // When not visible the progress and alpha are set instantly instead of animated.
        if (isVisible()) {
            measureButton.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
            probeTip.setText(FontLoader.getString(R.string.insert_probe_message));
            probeTip.animate().alpha(1).setDuration(600).start();
        } else {
            measureButton.setProgressInstant(CircularProgressButton.IDLE_STATE_PROGRESS);
            probeTip.setText(FontLoader.getString(R.string.insert_probe_message));
            probeTip.setAlpha(1);
        }
    }

    @Override
    public void onMeasurementAborted() {
        // Undoes the setClickable(false) done in onClick before startMeasure.
        measureButton.setClickable(true);
        restoreIdleState();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restores the product fields from the saved bundle and refreshes the header views and
        // product image, overriding what onCreate read from the arguments.
        if (savedInstanceState != null) {
            productName = savedInstanceState.getString(PrefKeys.PRODUCT_NAME);
            productNorm = savedInstanceState.getInt(PrefKeys.PRODUCT_NORM);
            groupId = savedInstanceState.getInt("com.greentest.greentesteco.DETECTION_GROUP_ID");
            productId = savedInstanceState.getInt("com.greentest.greentesteco.DETECTION_PRODUCT_ID");
            productNameView.setText(productName);
            productNormView.setText(FontLoader.formatNorm("" + productNorm));
            GreentestApplication.productCatalog.loadProductImage(productImage, groupId, productId);
        }
    }

    @Override
    public void onMeasurementStarted() {
        // Clears the previous result state before disabling every control for the duration of the
        // measurement.
        updateState(State.UNMEASURED);

        setControlsEnabled(false);

        // A result photo from an earlier measurement is faded back to the product image, and
        // savedBitmap is cleared so it is not restored twice.
        if (savedBitmap != null) {
            crossfadeImage(productImage, savedBitmap);
            savedBitmap = null;
        }

        // The button runs in indeterminate mode (set in initViews), so 50 only marks it as in
        // progress.
        measureButton.setProgress(50);

        hideResult();
    }

    @Override
    protected void releaseProbe() {
        probe.stopProbe();
    }

    @Override
    public void onProbeStateChanged(boolean animated) {
        // Acts only on a mismatch: a result without the HELD progress hides the result, and HELD
        // progress without a result clears it; matching combinations leave the view alone.
        if (probe.hasResult() && measureButton.getProgress() != CircularProgressButton.HELD_STATE_PROGRESS) {
            applyHiddenState(animated);
        } else if (!probe.hasResult() && measureButton.getProgress() == CircularProgressButton.HELD_STATE_PROGRESS)
            clearAppliedState();
    }

    void showSavedResult(final MeasurementResult result) {
        // The current drawable must be captured before loadHistoryPhoto can replace it, and it
        // must be a BitmapDrawable for the cast below.
        Bitmap oldResultBitmap = null;
        if (savedBitmap == null)
            oldResultBitmap = ((BitmapDrawable) productImage.getDrawable()).getBitmap();
        boolean hasImage = GreentestApplication.storage.loadHistoryPhoto(productImage, result.id, -1, -1);

        // Without a history photo the original product image is restored; with one, the previous
        // image is kept in savedBitmap unless an earlier one is already kept there.
        if (!hasImage) {
            if (savedBitmap != null) {
                crossfadeImage(productImage, savedBitmap);
                savedBitmap = null;
            }
        } else if (savedBitmap == null) {
            savedBitmap = oldResultBitmap;
        }

        GreentestApplication.storage.updateProductDevice(result.productId, result.deviceId);

        final long resultValue = result.resultValue;
        final State newState;
        // With productNorm 100: 99 is normal, 150 is caution and 200 or more is danger.
        if (resultValue < productNorm)
            newState = State.MEASURED_NORMAL;
        else if (resultValue < productNorm * 2)
            newState = State.MEASURED_CAUTION;
        else
            newState = State.MEASURED_DANGER;

        // Compared before updateState below resets currentState; an unchanged state only needs the
        // button text updated, without fading the result views.
        if (newState == currentState) {
            updateState(State.UNMEASURED);
            // Controls stay disabled until updateState(newState) below re-enables them.
            setControlsEnabled(false);

            lastResult = result;
            long rawValue = result.rawValue;
            String valueText = result.getNitratesText();

            String resultText = valueText;
            if (GreentestApplication.showInternalValues)
                resultText += " : " + String.valueOf(rawValue) ;
            measureButton.setCompleteText(resultText);
            measureButton.setProgress(CircularProgressButton.SUCCESS_STATE_PROGRESS);

            updateState(newState);

        } else {
            updateState(State.UNMEASURED);
            setControlsEnabled(false);

            lastResult = result;

            // For a new state, the old result fades out first and showResult redraws colours and
            // texts only when the fade ends, which also re-enables the controls through
            // updateState.
            fadeOutResult(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}
                @Override
                public void onAnimationRepeat(Animator animation) {}
                @Override
                public void onAnimationEnd(Animator animation) {
                    showResult(result);
                    measureButton.setProgress(CircularProgressButton.SUCCESS_STATE_PROGRESS);
                }
                @Override
                public void onAnimationCancel(Animator animation) {}
            });
        }
    }

    public void openCamera() {
        // Check camera permission and open camera
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Passes itself as the continuation, so the permission is checked again once the
            // request returns.
            requestCameraThen(this::openCamera);
        } else {
            if (getParentFragment() instanceof DetailPagerFragment) {
                ((DetailPagerFragment)getParentFragment()).start(buildCameraPage());
            } else
                start(buildCameraPage());
        }
    }

    @Override
    public void onConnectionChanged(boolean connecting) {
        if (connecting) {
            // The formula is reloaded from storage on each connect, replacing the one from the
            // arguments.
            formula = GreentestApplication.storage.getFunctionFormulaForEngine(productId);
        }
        // The measure button is usable only while the probe is connected.
        measureButton.setEnabled(connecting);
    }

    /** Hides the result views and restores the saved product image, keeping the result values. */
    public void applyHiddenState(boolean animated) {
        Logger.log("lifecycle");
        updateState(State.UNMEASURED);
        // Disabled after updateState, which had just enabled it.
        setButtonEnabled(historyButton, false);
        if (animated) {
            if (savedBitmap != null) {
                crossfadeImage(productImage, savedBitmap);
                savedBitmap = null;
            }
            // Skips the fade when the tip is already fully transparent.
            if (probeTip.getAlpha() != 0)
                ViewAnimations.fadeOut(probeTip, resultOverlay);
            measureButton.setProgress(CircularProgressButton.HELD_STATE_PROGRESS);
        } else {
            if (savedBitmap != null) {
                productImage.setImageBitmap(savedBitmap);
                savedBitmap = null;
            }
            probeTip.setAlpha(0);
            resultOverlay.setAlpha(0);
            measureButton.setProgressInstant(CircularProgressButton.HELD_STATE_PROGRESS);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        probeTip.setText(FontLoader.getString(R.string.insert_probe_message));
        // The result overlay starts invisible and is shown by fadeInResultViews once a result
        // exists.
        resultOverlay.setAlpha(0);
        GreentestApplication.productCatalog.loadProductImage(productImage, groupId, productId);
    }

    protected void setButtonEnabled(ImageView imageView, boolean enabled) {
        // Disabled buttons stay visible but dimmed to 30 % opacity.
        imageView.setAlpha(enabled ? 1f : 0.3f);
        imageView.setClickable(enabled);
        imageView.setEnabled(enabled);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void setControlsEnabled(boolean enabled) {
        // The measure button follows the flag directly; the others become clickable only if they
        // are also enabled, so re-enabling controls never makes a disabled button clickable.
        measureButton.setClickable(enabled);
        shareButton.setClickable(enabled && shareButton.isEnabled());
        cameraButton.setClickable(enabled && cameraButton.isEnabled());
        historyButton.setClickable(enabled && historyButton.isEnabled());
        placesButton.setClickable(enabled && placesButton.isEnabled());
        componentsButton.setClickable(enabled && componentsButton.isEnabled());
    }

    public long currentResultId() {
        // Returns -1 when there is no result or it is not valid, for example before the first
        // measurement; this value is handed to the history page and the photo saving.
        return lastResult == null || !lastResult.isValid ? -1 : lastResult.id;
    }

    @Override
    public void onClick(View v) {
        if (v == measureButton) {
            // A button at HELD progress ends the held measurement and shows its result; any other
            // progress starts a new measurement.
            if (measureButton.getProgress() == CircularProgressButton.HELD_STATE_PROGRESS) {
                probeTip.setText(FontLoader.getString(R.string.again_to_measure_message));
                MeasurementResult result = probe.stopMeasurement(this);
                handleResult(result);
                measureButton.setProgress(CircularProgressButton.SUCCESS_STATE_PROGRESS);
            } else {
                // Made unclickable before starting so a second tap cannot start another
                // measurement; onMeasurementAborted and updateState make it clickable again.
                measureButton.setClickable(false);
                startMeasure();
            }
        } else if (v == cameraButton) {
            openCamera();
        } else if (v == shareButton) {
            // Controls stay disabled while the exporter saves and shares; they become usable again
            // on the next updateState call.
            setControlsEnabled(false);
            resultExporter.saveAndShare();
        } else if (v == historyButton) {
            if (getParentFragment() instanceof DetailPagerFragment) {
                ((DetailPagerFragment)getParentFragment()).hideSoftInput();
            } else
                hideSoftInput();
            openHistoryPage();
        } else if (v == placesButton) {
            openPlacesPage();
        } else if (v == componentsButton) {
            openComponentsPage();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        // Without arguments the ids and norm stay 0 and the name and formula stay null.
        if (data != null) {
            productName = data.getString(PrefKeys.PRODUCT_NAME);
            productNorm = data.getInt(PrefKeys.PRODUCT_NORM);
            groupId = data.getInt("com.greentest.greentesteco.DETECTION_GROUP_ID");
            productId = data.getInt("com.greentest.greentesteco.DETECTION_PRODUCT_ID");
            formula = data.getString("com.greentest.greentesteco.DETECTION_FORMULA");
        }

        // Created after the ids are read, because the exporter is built from them.
        resultExporter = new ResultExporter(this, groupId, productId);
        // May be null for products without components, which leaves the components button as
        // bindButtons found it.
        components = new ProductComponentsRepository(GreentestApplication.storage)
                .getProduct(productId, FontLoader.getLocale());
    }

    @Override
    public void onPause() {
        // Pairs with the acquire in onResume, so the data source is held only while the fragment
        // is resumed.
        GreentestApplication.dataSource.release();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        GreentestApplication.dataSource.acquire();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    protected void initViews(View view) {
        final View rootView = view;
        ScrollView scrollContainer = view.findViewById(R.id.scroll);

        // Adds a bounce effect when the scroll view is dragged past its ends.
        new VerticalOverScrollBounceEffectDecorator(new ScrollViewOverScrollDecorAdapter(scrollContainer), 1f, 1f, -2);

        bindButtons(view);

        // The listener key is productId * 10 (product 7 gives 70); onDestroyView removes it with
        // the same key.
        final View balloon = view.findViewById(R.id.balloon);
        ((MainActivity)getActivity()).addMessageHeightListener(productId * 10, height -> setViewHeight(balloon, height));

        final RelativeLayout measureRoot = view.findViewById(R.id.measure_root);

        productNameView = view.findViewById(R.id.product_name);
        productNormView = view.findViewById(R.id.product_norm);
        productNameView.setText(productName);
        productNormView.setText(FontLoader.formatNorm(String.valueOf(productNorm)));
        measureButton = view.findViewById(R.id.measure_button);
        productImage = view.findViewById(R.id.product_image);
        probeTip = view.findViewById(R.id.probe_tip);
        final RelativeLayout imageContainer = view.findViewById(R.id.product_image_container);
        final View bottomBar = view.findViewById(R.id.bottom_bar);
        // Example for a scroll container 1000 px tall: button top margin 600, button 100 tall and
        // 300 wide, bottom bar 180, and image container height 600 minus its own top offset.
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Size the layout from the scroll container height once it is known
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // This listener is removed on its first run, so these sizes are computed
                        // once per view.
                        int height = scrollContainer.getBottom() - scrollContainer.getTop();
                        measureRoot.getLayoutParams().height = height;

                        int buttonTopMargin = height * 60 / 100;
                        int imageHeight = buttonTopMargin - imageContainer.getTop();

                        setTopMargin(measureButton, buttonTopMargin);
                        measureButton.setHeight(height / 10);
                        measureButton.setWidth(height / 10 * 3);
                        imageContainer.getLayoutParams().height = imageHeight;
                        bottomBar.getLayoutParams().height = height * 18 / 100;
                        measureRoot.requestLayout();

                    }
                }
        );


        ViewStub resultOverlayStub = view.findViewById(R.id.result_overlay);
        // The overlay is inflated here, so resultText and resultDetail exist only after initViews
        // has run.
        resultOverlay = resultOverlayStub.inflate();
        resultText = resultOverlay.findViewById(R.id.result_text);
        resultDetail = resultOverlay.findViewById(R.id.result_detail);

        measureButton.setOnClickListener(this);

        measureButton.setIndeterminateProgressMode(true);

        // Reattaches to a measurement that is already running when the view is created.
        if (probe.isProbing()) {
            setupView(view);
            probe.bindProbe(this);
        }


        // The controller is told about every new view, whether or not a measurement is running.
        probe.onViewAttached(this);
        probe.setupView(this);
    }

    @Override
    public void onDestroyView() {
        ((MainActivity)getActivity()).removeMessageHeightListener(productId * 10);
        probe.unbindProbe(this);
        probe.onViewDetached(this);
        super.onDestroyView();
    }


    @Override
    public void onMeasurementResult(MeasurementResult result) {
        handleResult(result);
        // The error progress is chosen only from hasError, after handleResult has already shown
        // the result.
        measureButton.setProgress(result.hasError() ? CircularProgressButton.ERROR_STATE_PROGRESS : CircularProgressButton.SUCCESS_STATE_PROGRESS);
    }


    public void saveResultImage(String uri, Bitmap imageData) {
        if (imageData != null) {
            // The photo is saved against currentResultId, which is -1 when there is no valid
            // result.
            GreentestApplication.storage.savePhotoAsync(currentResultId(), imageData);
            // Keeps the first product image only, so later photos do not overwrite the image to
            // restore.
            if (savedBitmap == null)
                savedBitmap = ((BitmapDrawable)productImage.getDrawable()).getBitmap();
            crossfadeImage(productImage, imageData);
        }
    }

    @Override
    public void clearAppliedState() {
        Logger.log("Clear apply state!");
        // Returns the button, tip and buttons to the idle state without animation.
        measureButton.setProgressInstant(CircularProgressButton.IDLE_STATE_PROGRESS);
        probeTip.setText(FontLoader.getString(R.string.insert_probe_message));
        probeTip.setAlpha(1);
        setButtonEnabled(shareButton, false);
        setButtonEnabled(cameraButton, false);
        setButtonEnabled(historyButton, true);
        setButtonEnabled(placesButton, false);
    }

    public void openHistoryPage() {
        // Passes the current result id to the history page and a reference back to this fragment.
        HistoryFragment fragment = HistoryFragment.newInstance(
                productId,
                productNorm,
                formula,
                currentResultId()
        );
        fragment.setDetectionFragment(this);
        pushFragment(fragment);
    }

    /**
     * UNMEASURED and ERROR mean there is no result to act on; the three MEASURED states follow the
     * productNorm bands used in showResult and showSavedResult.
     */
    public enum State {
        UNMEASURED,
        ERROR,
        MEASURED_NORMAL,
        MEASURED_CAUTION,
        MEASURED_DANGER
    }

}
