/*
 * Full-screen back-camera screen that shows a preview and captures through a CameraWorker, with an
 * overlay filled in by ShareHelper. Instances must come from newInstance, which sets measure,
 * shareHelper and cameraWorker before onCreateView and onViewCreated read them. onCreate disables
 * messages on MainActivity, onActivityCreated adds fullscreen and keep-screen-on flags, and
 * onDestroy undoes both. onCreateView fills displayMetrics and previewView. onViewCreated then
 * builds the ImageCapture and, once the camera provider future completes on the main executor,
 * binds preview and capture to this fragment's lifecycle. The worker's callback pops the fragment
 * on the UI thread after a picture has been saved.
 */
package com.cyvetec.greentest.ui3.camera

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import com.cyvetec.greentest.R
import com.cyvetec.greentest.activity.MainActivity
import com.cyvetec.greentest.ui3.share.ShareHelper
import com.google.common.util.concurrent.ListenableFuture
import ui.binding.FragmentCameraUi3Binding
import measure.Measure2
import base.BaseFragment

class CameraFragment : BaseFragment() {

    /**
     * Set only by newInstance; a fragment created any other way throws on first access.
     */
    private lateinit var cameraWorker: CameraWorker

    /**
     * Filled in onCreateView; aspectRatio reads it, so the ratio is meaningful only after that.
     */
    private val displayMetrics = DisplayMetrics()

    private lateinit var previewView: PreviewView

    private lateinit var measure: Measure2
    private lateinit var shareHelper: ShareHelper

    /**
     * Binds capture and preview to this fragment's lifecycle, so CameraX starts and stops them
     * with it; cameraWorker.imageCapture must already be set, which onViewCreated does before
     * registering the listener.
     */
    private fun bindCamera(cameraProvider: ProcessCameraProvider) {
        val preview: Preview = Preview.Builder()
            .setTargetAspectRatio(aspectRatio())
            .build()

        val cameraSelector: CameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()


        preview.setSurfaceProvider(previewView.surfaceProvider)

        cameraProvider.bindToLifecycle(
            this, cameraSelector, cameraWorker.imageCapture, preview
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val cameraProviderFuture: ListenableFuture<ProcessCameraProvider> =
            ProcessCameraProvider.getInstance(context!!)

        // Built before the provider listener is registered, so bindCamera finds it set; the target
        // rotation taken from the current display is what later shows up as the image's
        // rotationDegrees.
        cameraWorker.imageCapture = ImageCapture.Builder()
            .setTargetAspectRatio(aspectRatio())
            .setTargetRotation(getActivity()!!.windowManager.defaultDisplay.rotation)
            .build()

        // Runs on the main thread once the provider is ready, so get() returns the completed
        // result without waiting.
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            bindCamera(cameraProvider)
        }, ContextCompat.getMainExecutor(context!!))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = getActivity()!!
        val win = activity.window
        val winParams = win.attributes
        // The flags are ORed onto the existing ones, and assigning attributes back applies the
        // change to the window.
        winParams.flags = winParams.flags or
                WindowManager.LayoutParams.FLAG_FULLSCREEN or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        getActivity()!!.window.attributes = winParams

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (getActivity() as MainActivity).setMessageEnabled(false)

    }

    override fun onDestroy() {
        // Reset message flag
        (getActivity() as MainActivity).setMessageEnabled(true)

        // Reset window flags
        var win = getActivity()!!.window
        // Clears the same two flags that were added in onActivityCreated.
        win.clearFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val binding = DataBindingUtil.inflate<FragmentCameraUi3Binding>(
            inflater,
            R.layout.fragment_camera_ui3,
            container,
            false
        )
        binding.setLifecycleOwner(this)
        val view = binding.root
        // The layout binds to the worker's CameraState, whose two lambdas call the worker's
        // takePicture and applyPicture.
        binding.setCameraState(cameraWorker.cameraVM)

        val activity = getActivity()!!
        val wm = activity.windowManager
        // Fills displayMetrics before onViewCreated calls aspectRatio, which depends on it.
        wm.defaultDisplay.getMetrics(displayMetrics)
        val scrHeight = displayMetrics.heightPixels.toFloat()

        view.findViewById<ConstraintLayout>(R.id.overlay).let {
            // The overlay is laid out against the full screen height.
            shareHelper.bindOverlayData(
                measure,
                it,
                scrHeight
            )
        }

        previewView = view.findViewById(R.id.previewView)

        // Cancel calls pop directly, without applyPicture and its save.
        view.findViewById<ImageButton>(R.id.cancel_button).setOnClickListener {
            this.pop()
        }

        return wrapContentView(view)
    }

    /** The CameraX ratio constant nearest to the screen's shape. */
    private fun aspectRatio(): Int {
        // Long side over short side, so orientation does not matter; for example 2340x1080 gives
        // about 2.17, nearer 1.78 than 1.33, so RATIO_16_9, and an exact tie picks RATIO_4_3.
        val ratio = maxOf(displayMetrics.heightPixels, displayMetrics.widthPixels).toDouble() /
                minOf(displayMetrics.heightPixels, displayMetrics.widthPixels)
        return if (Math.abs(ratio - 4.0 / 3.0) <= Math.abs(ratio - 16.0 / 9.0)) AspectRatio.RATIO_4_3
        else AspectRatio.RATIO_16_9
    }

    companion object {
        fun newInstance(
            measure: Measure2,
            shareHelper: ShareHelper
        ) = CameraFragment().also { cf ->
            cf.measure = measure
            cf.shareHelper = shareHelper
            // runOnUiThread makes pop run on the UI thread whatever thread the worker calls back
            // on.
            cf.cameraWorker = CameraWorker(
                shareHelper, measure
            ) {
                // If getActivity() returns null, nothing is run.
                cf.getActivity()?.let {
                    it.runOnUiThread {
                        cf.pop()
                    }
                }
            }
        }
    }

}
