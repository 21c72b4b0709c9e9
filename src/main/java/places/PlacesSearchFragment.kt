/*
 * Lets the user choose a place for a stored measure by searching a place list. The measure travels
 * in the fragment arguments. Typed text is delayed through a Handler, then runSearch sends either
 * a text query or a nearby query to ServerApi. The listener pushes the results into the
 * PlaceAdapter on the UI thread. Tapping a row passes the measure id and that row's placeId to
 * storage.updateHistoryPlace and then calls pop().
 */
package places

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.server.PlacesListener
import app.server.ServerApi
import app.ui.list.PlaceAdapter
import base.BaseFragment
import com.cyvetec.greentest.GreentestApplication
import com.cyvetec.greentest.R
import com.cyvetec.greentest.server.model.Place
import listener.OnItemClickListener
import measure.Measure2
import util.Logger
import java.util.ArrayList
import java.util.HashMap

class PlacesSearchFragment() : BaseFragment() {

    companion object {
        /**
         * The measure goes into the arguments, which the page keeps when the system builds it anew
         * after a turn of the screen or a restart of the process.
         */
        fun newInstance(measure: Measure2): PlacesSearchFragment {
            val fragment = PlacesSearchFragment()
            fragment.arguments = Bundle().apply { putSerializable("measure", measure) }
            return fragment
        }
    }

    /**
     * Read again from the arguments on every access, so the fragment must come from newInstance;
     * requireArguments throws when no arguments are set.
     */
    private val measure: Measure2 get() = requireArguments().getSerializable("measure") as Measure2
    private var cache: HashMap<*, *>? = null
    /**
     * Bound to the looper of the thread that constructs the fragment; it holds the pending search
     * runnable.
     */
    private val handler = Handler()
    /**
     * Assigned in onCreateView before the first runSearch call, so the listener and the click
     * handler find it set.
     */
    private lateinit var placesSearchAdapter: PlaceAdapter
    private val placesSearcher: ServerApi = ServerApi()


    fun clearCache() {
        if (cache != null) {
            cache!!.clear()
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val root: View = inflater.inflate(R.layout.fragment_places_search, null)


        val searchField = root.findViewById<EditText>(R.id.search)
        searchField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Debounce: only search once typing has paused for 500 ms
                handler.removeCallbacksAndMessages(null)

                // Typing three letters within 500 ms leaves only the last runnable, which searches
                // the full text of the field.
                handler.postDelayed(Runnable { runSearch(s.toString()) }, 500)
            }
        })

        val recyclerView = root.findViewById<RecyclerView>(R.id.recycler)
        val dividerItemDecoration = DividerItemDecoration(
            root.context,
            LinearLayoutManager.VERTICAL
        )
        // The !! throws if the divider drawable cannot be loaded.
        dividerItemDecoration.setDrawable(
            ContextCompat.getDrawable(
                root.context,
                R.drawable.list_divider
            )!!
        )
        placesSearchAdapter = PlaceAdapter(
            getActivity()
        )
        placesSearchAdapter.setListener(object : OnItemClickListener {
            override fun onItemClick(
                position: Int,
                v: View?,
                holder: RecyclerView.ViewHolder)
            {
                run {
                    // The cast assumes every row holder is a PlaceHolder; the place id comes from
                    // the tapped holder, not from position.
                    GreentestApplication.storage!!.updateHistoryPlace(
                        measure.id,
                        (holder as PlaceAdapter.PlaceHolder).placeId
                    )
                    pop()
                }
            }
        })

        recyclerView.addItemDecoration(dividerItemDecoration)
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(recyclerView.getContext()))
        recyclerView.setAdapter(placesSearchAdapter)

        // An empty query lists nearby places when the measure has a location; with no location it
        // sends nothing and the list stays empty.
        runSearch("")

        return root
    }


    /**
     * The view is gone but the fragment may live on, so the cache is emptied here; clearCache does
     * nothing while no map is set.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }


    private fun runSearch(query: String) {
        Logger.log("Search string: " + query)

        // Both are null together, because Location2 always carries both coordinates.
        val latitude = measure.location?.latitude
        val longitude = measure.location?.longitude

        // Text queries go out even for a measure without a location, with Double.NaN passed for
        // each missing coordinate.
        if (query.isNotEmpty()) {
            placesSearcher.searchPlaces(query, latitude ?: Double.NaN, longitude ?: Double.NaN, listener)
        } else if (latitude != null && longitude != null){
            placesSearcher.searchNearby(latitude, longitude, listener)
        }
    }


    /**
     * Both search paths report here, so nearby and text results replace the list the same way.
     */
    private var listener: PlacesListener = object : PlacesListener {
        // Results are applied on the UI thread; when getActivity() returns null they are dropped.
        override fun onPlacesLoaded(places: ArrayList<Place>) {
            val activity = getActivity()
            activity?.runOnUiThread { placesSearchAdapter.setPlaces(places) }
        }
    }
}
