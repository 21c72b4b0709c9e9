/*
 * Turns a collection of measures into history rows. Each row is inflated with data binding and
 * bound to a new HistoryItemViewModel. A row shows as selected when its measure id equals
 * `selected`, and tapping it passes that measure to onSelect.
 */
package history

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import ui.binding.ItemTextBinding
import com.cyvetec.greentest.R
import app.measure.MeasureFormatter
import measure.Measure2 as Measure

/**
 * History RecyclerView adapter
 */
class HistoryAdapter(private val data: Collection<Measure>,
                     private val selected: Long,
                     val onSelect: (Measure) -> Unit,
                     private val measureStyle: MeasureFormatter) : RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>() {

    /**
     * Keeps the binding, so a rebind only swaps the view model.
     */
    class HistoryViewHolder(private val binding: ItemTextBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bindItem(historyItemVM: HistoryItemViewModel) {
            binding.setViewModel(historyItemVM)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        val binding: ItemTextBinding = DataBindingUtil
                .inflate(LayoutInflater.from(parent.context), R.layout.list_item_history_ui3, parent, false)
        return HistoryViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    public override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        // For a Collection that is not a List, elementAt walks the elements up to position on each
        // bind.
        val measure = data.elementAt(position)
        // Replaced on every bind, so a recycled holder reports the measure now at its position.
        holder.itemView.setOnClickListener {
            onSelect.invoke(measure)
        }

        // A fresh view model is built on each bind, and its init may start a place request.
        holder.bindItem(HistoryItemViewModel(measure, measure.id == selected, measureStyle))
    }
}
