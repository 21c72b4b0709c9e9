/*
 * Runs a camera preview, takes a picture, crops it to the square marked by a placeholder view,
 * scales it and shows it with an overlay until the user accepts or retakes. onCreate turns off
 * MainActivity messages and reads the screen size, and onCreateView uses that size for the crop
 * square and overlay and builds the preview controller. The camera is opened in onResume and
 * released in onPause. setPreviewSize must be called before showCapturedResult, whose crop divides
 * by the preview size. Accept passes the unmodified copy to the detection fragment and closes the
 * screen, and onDestroy restores messages and the window flags.
 */
package app.ui.fragment;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

import app.camera.CameraController;
import app.camera.CameraPreviewController;
import app.result.ResultExporter;
import app.ui.base.CameraBaseFragment;

import com.cyvetec.greentest.R;
import com.cyvetec.greentest.activity.MainActivity;
import com.cyvetec.greentest.ui.fragment.home.NitratesDetectionFragment;

/**
 * Fragment used to display the camera preview, take a picture and preview
 * the cropped result before accepting it.
 */
public class NitratesCaptureFragment extends CameraBaseFragment implements View.OnClickListener {

  /**
   * There are no arguments; the processor and detection fragment live only in fields and must be
   * non-null, since onCreateView and onClick use them.
   */
  public static NitratesCaptureFragment createInstance(ResultExporter imageProcessor,
                                                    NitratesDetectionFragment detectionFragment) {

    NitratesCaptureFragment fragment = new NitratesCaptureFragment();
    fragment.setImageProcessor(imageProcessor);
    fragment.setDetectionFragment(detectionFragment);
    return fragment;
  }

  /**
   * Copy of the captured, cropped and scaled image.
   */
  private Bitmap capturedBitmap;
  private SurfaceView surfaceView;
  private ImageButton takePictureButton;
  private ImageButton cancelButton;
  private ImageButton acceptButton;
  private ProgressBar progressBar;
  private ImageView resultPreview;
  private Point screenSize = new Point();
  private NitratesDetectionFragment detectionFragment;
  /**
   * Placeholder whose position and width within the preview mark the square area cut out of the
   * photo.
   */
  private View dummyView;
  /**
   * The preview size stays 0 until setPreviewSize runs; showCapturedResult uses it to map view
   * coordinates to bitmap pixels.
   */
  private int previewWidth;
  private int previewHeight;
  private ResultExporter imageProcessor;

  private CameraController cameraHelper;

  private void setImageProcessor(ResultExporter imageProcessor) {
    this.imageProcessor = imageProcessor;
  }

  public void setDetectionFragment(NitratesDetectionFragment detectionFragment) {
    this.detectionFragment = detectionFragment;
  }

  /**
   * Tints the button's image with the {@code id} color resource.
   */
  public static void tintButton(@NonNull final ImageButton imageButton, @ColorRes final int id) {
    final ColorStateList colors = imageButton.getResources().getColorStateList(id);
    // Newer versions tint with the full state list. Older versions wrap a mutated drawable so
    // other users of the same drawable stay untinted, and they apply only the default color.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      imageButton.setImageTintList(colors);
    } else {
      Drawable wrappedDrawable = DrawableCompat.wrap(imageButton.getDrawable().mutate());
      DrawableCompat.setTint(wrappedDrawable, colors.getDefaultColor());
      imageButton.setImageDrawable(wrappedDrawable);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
    // The flags are ORed into the existing ones and are cleared again in onDestroy.
    layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    getActivity().getWindow().setAttributes(layoutParams);
  }

  public void showCapturedResult(Bitmap bitmap) {
    // View coordinates are scaled to bitmap pixels. With a dummy top of 200 in a preview 1600 high
    // and a bitmap 3200 high, top is 400. With a dummy width of 1080, a preview width of 1080 and
    // a bitmap width of 2160, the square is 2160 pixels, cut from x 0.
    final int top = (int) ( ((float) dummyView.getTop() / previewHeight) * bitmap.getHeight());
    final int size = (int) ( ((float) dummyView.getWidth() / previewWidth) * bitmap.getWidth());

    final Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, top, size, size);
    // createBitmap can return the source itself when the area covers it, so the source is recycled
    // only when a new bitmap came back.
    if (bitmap != croppedBitmap) {
      bitmap.recycle();
    }

    // The crop is scaled to a TARGET_SIZE square without filtering.
    final Bitmap resizedBitmap = Bitmap.createScaledBitmap(croppedBitmap, CameraController.TARGET_SIZE, CameraController.TARGET_SIZE, false);
    if (croppedBitmap != resizedBitmap) {
      croppedBitmap.recycle();
    }

    // A mutable copy is taken before addOverlay receives resizedBitmap, so the image saved on
    // accept does not depend on what the overlay step does with it.
    capturedBitmap = resizedBitmap.copy(resizedBitmap.getConfig(), true);

    Bitmap resultBitmap = imageProcessor.addOverlay(resizedBitmap);
    resultPreview.setImageBitmap(resultBitmap);
    resultPreview.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.GONE);

    // The back arrow becomes a close icon while a result is shown, and it is tinted again because
    // the drawable was replaced.
    cancelButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_close_black_36dp));
    tintButton(cancelButton, R.color.text_color_selector_connect_device);
    acceptButton.setVisibility(View.VISIBLE);
  }

  @Override
  public void onClick(View view) {
    // Cancel with no preview showing, and accept, close the screen; every other path clears this
    // flag.
    boolean mustClose = true;
    if (view == cancelButton) {
      // Cancelling while a result is shown throws it away and goes back to live capture instead of
      // closing.
      if (resultPreview.getVisibility() == View.VISIBLE) {
        cameraHelper.restartPreview();
        resultPreview.setVisibility(View.GONE);
        acceptButton.setVisibility(View.GONE);
        takePictureButton.setVisibility(View.VISIBLE);
        cancelButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_back_black_36dp));
        tintButton(cancelButton, R.color.text_color_selector_connect_device);
        mustClose = false;
      }
    } else if (view == takePictureButton) {
      // The button stays hidden and the progress bar shows until showCapturedResult swaps in the
      // preview.
      takePictureButton.setVisibility(View.GONE);
      progressBar.setVisibility(View.VISIBLE);
      cameraHelper.takePicture();
      mustClose = false;
    } else if (view == acceptButton) {
      // capturedBitmap is set by showCapturedResult, which is also what makes the accept button
      // visible.
      detectionFragment.saveResultImage(null, capturedBitmap);
    } else {
      mustClose = false;
    }
    if (mustClose) {
      closeFragment();
    }
  }

  /**
   * Messages stay off for the fragment's lifetime, and the screen size is read here so
   * onCreateView can size views from it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ((MainActivity) getActivity()).setMessageEnabled(false);
    getActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);
  }

  @Override
  public void onDestroy() {
    ((MainActivity) getActivity()).setMessageEnabled(true);
    // Removes the two flags that onActivityCreated added.
    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    super.onDestroy();
  }

  @Override
  public void onPause() {
    // The camera is released on every pause and opened again in onResume.
    cameraHelper.release();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    cameraHelper.open();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_camera, null);

    dummyView = view.findViewById(R.id.dummy);
    // The height is set to the screen width, the same length showCapturedResult uses for the
    // square's side when the placeholder spans the width.
    dummyView.getLayoutParams().height = screenSize.x;

    surfaceView = view.findViewById(R.id.surfaceView);
    // The controller needs the surface view, so it is built here, before onResume opens the
    // camera.
    cameraHelper = new CameraPreviewController(surfaceView, getActivity().getWindowManager().getDefaultDisplay(), this);

    RelativeLayout overlay = view.findViewById(R.id.overlay);

    ViewGroup.LayoutParams params = overlay.getLayoutParams();
    // The overlay is sized to half the screen width before the processor fills it.
    params.width = screenSize.x / 2;

    imageProcessor.fillOverlay(overlay, screenSize.x);

    cancelButton = view.findViewById(R.id.cancel_button);
    tintButton(cancelButton, R.color.text_color_selector_connect_device);
    cancelButton.setOnClickListener(this);

    takePictureButton = view.findViewById(R.id.take_picture_button);
    tintButton(takePictureButton, R.color.text_color_selector_connect_device);
    takePictureButton.setOnClickListener(this);

    acceptButton = view.findViewById(R.id.accept_picture_button);
    acceptButton.setOnClickListener(this);

    progressBar = view.findViewById(R.id.progress);
    resultPreview =  view.findViewById(R.id.result_preview);

    return wrapContentView(view);
  }

  /**
   * These values are the denominators of the crop mapping in showCapturedResult.
   */
  public void setPreviewSize(int width, int height) {
    previewWidth = width;
    previewHeight = height;
  }
}
