/*
 * Shows live radiation readings on a circular scale with an animated text readout, and opens the
 * result, history, camera and share actions from the bound view model. The fragment owns a
 * RadiationMeasurer created in onCreate. Between onStart and onStop the fragment is that
 * measurer's listener, and each reading goes through MeasureController and then showValue, which
 * divides the raw value by 100. Pausing, or picking a history entry, suspends the measurer so live
 * readings stop replacing the shown value. onCreateView has to run before any reading arrives,
 * because it creates the view model, controller, scale view and switcher that the listener
 * callback uses.
 */
package app.radiation;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.databinding.DataBindingUtil;

import base.BaseFragment;
import app.measure.MeasureController;
import app.measure.MeasureViewModel;
import app.measure.RadiationFormatter;
import kotlin.Unit;
import app.screens.DetailPagerFragment;
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.ScrollViewOverScrollDecorAdapter;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.MeasurementResult;
import com.cyvetec.greentest.R;
import com.cyvetec.greentest.activity.MainActivity;
import com.cyvetec.greentest.ui.view.RadiationCircularScaleView;
import com.cyvetec.greentest.ui3.camera.CameraFragment;
import com.cyvetec.greentest.ui3.history.HistoryDialog;
import com.cyvetec.greentest.ui3.share.ShareHelper;
import com.cyvetec.greentest.utils.PermissionRequester;

import measure.Measure2;
import places.PlacesSearchFragment;

import ui.binding.FragmentRadiationBinding;

import java.util.EnumSet;
import java.util.HashMap;

public class RadiationFragment extends BaseFragment
        implements MeasurementListener, View.OnClickListener {

    /**
     * Created once in onCreate. The fragment attaches itself as its listener only between onStart
     * and onStop.
     */
    private RadiationMeasurer measurer;
    /**
     * Rebuilt on each onCreateView together with measureController, which pushes results into it;
     * the layout binds to it.
     */
    private MeasureViewModel viewModel;
    private MeasureController measureController;

    private RadiationCircularScaleView scaleView;
    private ScrollView scrollView;
    private ShareHelper shareHelper;
    private TextSwitcher valueSwitcher;

    public static RadiationFragment newInstance() {
        RadiationFragment fragment = new RadiationFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Sets the height in place and requests a layout so the change is applied; used for the
     * balloon each time the activity reports a new message height.
     */
    private static void setViewHeight(View view, int value) {
        view.getLayoutParams().height = value;
        view.requestLayout();
    }

    /**
     * Unlike setViewHeight, this does not request a layout; it relies on the requestLayout at the
     * end of the global layout callback.
     */
    private void setTopMargin(View view, int value) {
        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin = value;
    }

    /**
     * Factory for the switcher's TextViews, so each view the switcher creates has the same
     * centered, single-line style and font; the text size is read from a dimension resource in
     * pixels.
     */
    private View createStatusView() {
        TextView textView = new TextView(getContext());

        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.product_name_text_size));
        textView.setTypeface(ResourcesCompat.getFont(getContext(), R.font.helvetica_medium));
        textView.setLines(1);

        return textView;
    }

    /**
     * Updates the scale first, because for nonzero values the readout text and color are then read
     * back from the scale. The switch animates only when the text differs from what is shown, so
     * repeated equal readings don't restart the fade. The color goes on the next view before
     * setText because setText swaps that view in.
     */
    private void showValue(float value) {
        scaleView.setValue(value);

        String scaleText;
        int scaleColor;

        // A value of exactly 0 shows the measuring text in white.
        if (value == 0.0f) {
            scaleText = getContext().getResources().getString(R.string.bg_radiation_measuring);
            scaleColor = Color.WHITE;
        } else {
            scaleText = scaleView.getCurResultText();
            scaleColor = scaleView.getScaleColor();
        }

        if (!((TextView) valueSwitcher.getCurrentView()).getText().equals(scaleText)) {
            TextView textView = (TextView) valueSwitcher.getNextView();

            textView.setTextColor(scaleColor);
            valueSwitcher.setText(scaleText);
        }
    }

    /**
     * Flip the controller's pause state first, then mirror it into the measurer so both agree.
     */
    private void onPauseClick(View v) {
        measureController.togglePause(null);
        measurer.setSuspended(measureController.isPaused());
    }

    /**
     * Checks only the first result, which matches the single camera permission queued in
     * requestCameraPermission; on denial nothing runs.
     */
    private static void runIfGranted(Runnable action, int[] grantResults) {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            action.run();
        }
    }

    /**
     * Shows a reading picked from history. The measurer is suspended and the controller forced
     * into pause so later live readings don't replace it; then the value goes through the
     * controller and onto the scale, e.g. a stored value of 57 displays as 0.57. Returns null
     * because the history callback expects Unit.
     */
    private Unit showMeasurement(Measure2 measurement) {
        measurer.setSuspended(true);
        measureController.togglePause(true);
        measureController.handleMeasure(measurement);
        showValue(measurement.getValue() / 100.0f);

        return null;
    }

    /**
     * Built fresh for each navigation with the current measure and the fragment's ShareHelper.
     */
    private CameraFragment createCameraFragment() {
        return CameraFragment.Companion.newInstance(viewModel.getMeasure(), shareHelper);
    }

    private void shareResult() {
        shareHelper.share(viewModel.getMeasure());
    }

    /**
     * Opens the page inside the parent pager when there is one; otherwise the fragment's own
     * showFragment is used.
     */
    private void openResultPage() {
        PlacesSearchFragment fragment = PlacesSearchFragment.Companion.newInstance(viewModel.getMeasure());

        if (getParentFragment() instanceof DetailPagerFragment) {
            ((DetailPagerFragment) getParentFragment()).showFragment(fragment);
        } else {
            showFragment(fragment);
        }
    }

    private void openCameraPage() {
        // Without camera permission it requests it, and once the permission is granted it calls
        // itself again, which re-checks it before opening the camera page.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission(() -> openCameraPage());
        } else if (getParentFragment() instanceof DetailPagerFragment) {
            ((DetailPagerFragment) getParentFragment()).showFragment(createCameraFragment());
        } else {
            showFragment(createCameraFragment());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // setListener replays the measurer's latest result at once unless paused, and
        // sendInitialReading may then add its one-time start-up readings.
        measurer.setListener(this);
        measurer.sendInitialReading();
    }

    @Override
    public void onMeasurement(MeasurementResult measurement) {
        // Raw readings are in hundredths: 330 becomes 3.30.
        float radiation = measurement.resultValue / 100.0f;
        measureController.handleResult(measurement);
        showValue(radiation);
    }

    @Override
    public void onStop() {
        super.onStop();
        // After this the measurer neither records incoming readings nor keeps them as its latest,
        // since its receiver checks for a listener first.
        measurer.clearListener();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than with the view, so one measurer and its broadcast registration
        // last for the whole fragment instance across view recreation.
        measurer = new RadiationMeasurer(getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pairs with acquire in onResume, so each resume is matched by one release.
        GreentestApplication.dataSource.release();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        GreentestApplication.dataSource.acquire();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Every transition, entering or leaving, loads the same animation resource whatever the
        // arguments.
        return AnimationUtils.loadAnimation(getContext(), R.anim.void_animation);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same ShareHelper is also handed to each CameraFragment.
        shareHelper = new ShareHelper(
                getContext(),
                new RadiationFormatter(getContext()));

        // The four lambdas route the view model's result, history, camera and share actions
        // through the Unit-returning wrappers below.
        viewModel = new MeasureViewModel(ContextCompat.getColor(
                inflater.getContext(), android.R.color.white),
                null,
                () -> onOpenResult(), () -> onOpenHistory(), () -> onOpenCamera(),
                () -> onShare());
        measureController = new MeasureController(viewModel);

        FragmentRadiationBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_radiation, container, false);
        // The binding observes with this fragment's lifecycle, so any LiveData the layout reads
        // updates while the fragment is active.
        binding.setLifecycleOwner(this);
        View rootView = binding.getRoot();
        binding.setViewModel(viewModel);

        scaleView = rootView.findViewById(R.id.scale);
        String unit = getString(R.string.radiation_unit);
        scaleView.setConfig(3, "%.2f", unit, 0.01f, 9.99f);

        // Each addZone call gets its own map of normal, scale and circle colors plus a label, and
        // the zones are added with rising first arguments 0.49, 1.29 and 3.0.
        HashMap<String, Integer> colors = new HashMap<>();
        colors.put("normal", 0xffcbdf98);
        colors.put("scale", 0xff3fab3c);
        colors.put("circle", 0xff242c24);
        scaleView.addZone(0.49f, colors,
                getString(R.string.normal).toUpperCase());
        colors = new HashMap<>();
        colors.put("normal", 0xfffde4b2);
        colors.put("scale", 0xfff6ab00);
        colors.put("circle", 0xff3f2d24);
        scaleView.addZone(1.29f, colors,
                getString(R.string.elevated).toUpperCase());
        colors = new HashMap<>();
        colors.put("normal", 0xfff6c1b8);
        colors.put("scale", 0xfffe3c00);
        colors.put("circle", 0xff3c1c1e);
        scaleView.addZone(3.0f, colors,
                getString(R.string.radiation_danger));

        scrollView = rootView.findViewById(R.id.scroll);
        new VerticalOverScrollBounceEffectDecorator(new ScrollViewOverScrollDecorAdapter(scrollView),
                1.0f, 1.0f, -2.0f);

        // The host must be MainActivity; the balloon's height follows each message height the
        // activity reports.
        View balloon = rootView.findViewById(R.id.balloon);
        ((MainActivity) getActivity()).addMessageHeightListener(0,
                (height) -> setViewHeight(balloon, height));

        valueSwitcher = rootView.findViewById(R.id.start);
        // The factory must be set before getNextView or setText, because both use the child views
        // it creates.
        valueSwitcher.setFactory(RadiationFragment.this::createStatusView);
        valueSwitcher.setOnClickListener(this);

        // The starting readout is the upper-cased measuring string in white.
        TextView status = (TextView) valueSwitcher.getNextView();
        status.setTextColor(Color.WHITE);
        String text = getContext().getResources().getString(R.string.bg_radiation_measuring);
        valueSwitcher.setText(text.toUpperCase());

        Animation inAnim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        // The fade in lasts 600 ms and the fade out 300 ms, so the old text is gone halfway
        // through the new text's fade.
        inAnim.setDuration(600);

        Animation outAnim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        outAnim.setDuration(300);

        valueSwitcher.setInAnimation(inAnim);
        valueSwitcher.setOutAnimation(outAnim);

        RelativeLayout toolbar = rootView.findViewById(R.id.toolbar_root);
        toolbar.setBackground(null);

        setupToolbar(rootView, false);

        RelativeLayout spaceForPointer = rootView.findViewById(R.id.measure_root);
        View bottomBar = rootView.findViewById(R.id.bottom_bar);

        // Sizes the measuring area from the scroll view once the first layout pass is done
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed first so the callback runs only once; the size changes below
                        // trigger further layout passes that would otherwise call it again.
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        int height = scrollView.getBottom() - scrollView.getTop();
                        spaceForPointer.getLayoutParams().height = height;

                        // Sizes are taken as shares of the scroll view's height. For a height of
                        // 1000, the pointer row sits 600 down and is 100 tall, and the bottom bar
                        // is 180 tall. The scale becomes a square running from its own top down to
                        // the 600 mark, e.g. 480 if its top is at 120.
                        int topMargin = 60 * height / 100;
                        int scaleViewSquare = topMargin - scaleView.getTop();

                        RelativeLayout pointerRoot = rootView.findViewById(R.id.container);

                        setTopMargin(pointerRoot, topMargin);
                        pointerRoot.getLayoutParams().height = height / 10;
                        scaleView.getLayoutParams().width = scaleViewSquare;
                        scaleView.getLayoutParams().height = scaleViewSquare;
                        bottomBar.getLayoutParams().height = 18 * height / 100;
                        // One requestLayout on the measuring root applies all the changed params
                        // together.
                        spaceForPointer.requestLayout();
                    }
                });

        ImageView pause = rootView.findViewById(R.id.pause);
        // Pause toggling goes through onPauseClick, which keeps the controller and measurer in
        // step.
        pause.setOnClickListener(view -> onPauseClick(view));

        return rootView;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * These wrappers return null because the view model's callbacks must return Unit.
     */
    private Unit onOpenResult() {
        openResultPage();
        return null;
    }

    private Unit onOpenHistory() {
        openHistory();
        return null;
    }

    private Unit onOpenCamera() {
        openCameraPage();
        return null;
    }

    private Unit onShare() {
        shareResult();
        return null;
    }

    public void requestCameraPermission(Runnable action) {
        // Queues the camera permission, with its explanation string and the USER_ACTION flag, on
        // the activity's requester and then starts it; action runs only if the first result is
        // granted.
        PermissionRequester requester = ((MainActivity) getActivity()).getPermissionRequester();

        requester.addWithFlags(
                Manifest.permission.CAMERA,
                R.string.permission_request_explanation_camera,
                EnumSet.of(PermissionRequester.Flag.USER_ACTION));
        requester.start((grantResults) -> runIfGranted(action, grantResults));
    }

    public void openHistory() {
        // An empty measure passes -1 as the product id. Each entry picked in the dialog is shown
        // through showMeasurement.
        long productId = viewModel.getMeasure().isEmpty()
                ? -1 : viewModel.getMeasure().getId();
        HistoryDialog historyDialog = new HistoryDialog(getContext(), 0L, productId,
                (r) -> showMeasurement(r),
                new RadiationFormatter(getContext()));
        historyDialog.show();
    }
}
