/*
 * Shows a product's components in an embedded Flutter view and publishes that product to the app
 * component. The Factory stores the product id in the arguments, onCreate loads the product for
 * that id and the current locale and hands it to appComponent, and onAttach and onCreateView
 * attach the activity and then the FlutterView to one shared delegate. onCreateView also registers
 * a listener with MainActivity that resizes a balloon view to the bottom message height, and
 * onDestroy removes it under the same id.
 */
package components

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyvetec.greentest.BottomMessage
import com.cyvetec.greentest.GreentestApplication
import com.cyvetec.greentest.R
import com.cyvetec.greentest.activity.MainActivity
import com.cyvetec.greentest.db.repository.ProductComponentsRepository
import com.cyvetec.greentest.ui3.components.FlutterViewDelegate
import base.BaseFragment
import io.flutter.embedding.android.FlutterView
import model.Product
import util.FontLoader

class ComponentsFragment : BaseFragment() {

    /**
     * Built when the fragment is constructed, from the application-wide engine, so it exists
     * before onAttach uses it.
     */
    private val flutterDelegate: FlutterViewDelegate = FlutterViewDelegate(GreentestApplication.appComponent.getEngine())
    @SuppressLint("UseSparseArrays")
    private var viewCache: HashMap<Int, View>? = null
    private lateinit var product: Product

    fun clearViewCache() {
        viewCache?.clear()
    }

    companion object Factory {
        fun newInstance(productId: Int) = ComponentsFragment().apply {
            val args = Bundle()
            args.putInt("product_id", productId)
            arguments = args
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The activity is attached here, before any view exists, and onCreateView later attaches
        // the FlutterView to the same delegate.
        flutterDelegate.attachActivity(activity!!)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            val productId = args.getInt("product_id")
            // The result is forced non-null, so an id the repository cannot find throws a
            // NullPointerException here.
            product = ProductComponentsRepository(GreentestApplication.storage)
                    .getProduct(productId, FontLoader.getLocale())!!
        }
        // Requires arguments set by newInstance, because without them product is never assigned
        // and reading the lateinit property here throws.
        GreentestApplication.appComponent.setProduct(product)
    }

    override fun onDestroy() {
        (activity as MainActivity).removeMessageHeightListener(1005)
        super.onDestroy()
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflating with a null root means the XML root layout params are not applied at this
        // point.
        val view = inflater.inflate(R.layout.fragment_components, null)

        val flutterView = view.findViewById<FlutterView>(R.id.flutter_view)
        flutterDelegate.attachView(flutterView)

        //SETUP MESSAGE
        val balloon = view.findViewById<View>(R.id.balloon)
        (activity as MainActivity).addMessageHeightListener(1005, HeightListener(balloon))

        setupToolbar(view, false)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Copies each reported bottom message height onto the wrapped view, so the balloon tracks the
     * message size.
     */
    private class HeightListener(private val view: View) : BottomMessage.HeightListener {
        override fun onHeightChanged(height: Int) {
            view.layoutParams.height = height
            // Assigning layoutParams.height alone does not re-measure, and requestLayout schedules
            // the pass that applies it.
            view.requestLayout()
        }

    }
}
