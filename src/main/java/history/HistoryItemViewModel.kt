package history

import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import com.cyvetec.greentest.server.model.Place
import app.measure.MeasureFormatter
import java.io.IOException
import json.JsonMapper
import measure.Measure2 as Measure
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import util.Logger

/**
 * History list item VM
 */
class HistoryItemViewModel(private val measure: Measure, private val isSelected: Boolean, private val style: MeasureFormatter) : BaseObservable() {

    /**
     * Null until the place lookup succeeds; stays null when the measure has no place or the
     * request fails.
     */
    private var mainText: String? = null
    /**
     * Label and color are computed once at construction and returned as cached.
     */
    private val label: String = style.formatValue(measure)
    private val color: Int = style.getColor(measure)

    @Bindable
    fun getMainText() = mainText

    fun getColor() = color

    /**
     * Formatted text label
     */
    fun getLabel(): String {
        return label
    }

    fun getMeasure(): Measure {
        return measure
    }

    fun setMainText(mainText: String?) {
        this.mainText = mainText
        // data-binding field id
        notifyPropertyChanged(8)
    }

    fun isSelected(): Boolean {
        return isSelected
    }

    /**
     * Every instance made with a place starts its own request, and the adapter creates one per
     * bind.
     */
    init {
        measure.place?.let {
            HttpClientHolder.getClient().fetchPlaces(it, object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Logger.log("Unable to GET place! IO Error!")
                    e.printStackTrace()
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        try {
                            val place = JsonMapper()
                                    .fromJson(response.body!!.charStream(), Place::class.java)
                            // A null place sets the text back to null.
                            setMainText(place?.mainText)
                        } catch (e: NullPointerException) {
                            Logger.log("GET place - empty result?")
                        }
                    } else {
                        Logger.log("Unable to GET place")
                        Logger.log("Request:  " + response.request + " " + response.request.body)
                        Logger.log("Response: $response")
                    }
                    response.close()
                }
            })
        }
    }

    override fun toString(): String {
        return "HistoryItemVM(measure=$measure, selected=$isSelected, style=$style)"
    }

    /**
     * Compares measure, isSelected and style only; mainText is ignored, so a loaded place does not
     * change equality.
     */
    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else {
            if (other is HistoryItemViewModel){
                measure == other.measure && isSelected == other.isSelected && style == other.style
            } else {
                false
            }
        }
    }

    override fun hashCode(): Int {
        // Example: measure hash 2, selected, style hash 5 gives 31 * (31 * 2 + 1) + 5 = 1958.
        return 31 * (31 * measure.hashCode() + (if (isSelected) 1 else 0)) + style.hashCode()
    }
}
