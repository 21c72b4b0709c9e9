/*
 * Shows a fullscreen dialog listing the stored measurements of one product and hands the one the
 * user taps back to the caller. onCreate sets the layout first and then calls initView, which
 * wires the close button and fills the list. The adapter gets every stored record turned into a
 * Measure, the id to mark as selected, the formatter, and a callback that passes the chosen
 * measurement to onSelect and then closes the dialog.
 */
package com.cyvetec.greentest.ui3.history

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.measure.MeasureFormatter
import com.cyvetec.greentest.GreentestApplication
import com.cyvetec.greentest.R
import history.HistoryAdapter
import measure.Measure2 as Measure

class HistoryDialog(context: Context, private val productId: Long, private val selected: Long, private val onSelect: (Measure) -> Unit, private val measureStyle: MeasureFormatter) : Dialog(context, R.style.FullscreenDialogTheme) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_history)
        // Must follow setContentView, because initView looks up views inside that layout.
        initView()
    }

    fun initView() {
        findViewById<Button>(R.id.close).setOnClickListener { dismiss() }
        val view = findViewById<RecyclerView>(R.id.recycler)
        val divider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        divider.setDrawable(ContextCompat.getDrawable(context, R.drawable.list_divider)!!)
        view.addItemDecoration(divider)
        view.setHasFixedSize(true)
        view.layoutManager = LinearLayoutManager(view.context)
        // productId is narrowed to Int for this storage query. The whole list is loaded and mapped
        // on the calling thread while the dialog is being created.
        view.adapter = HistoryAdapter(GreentestApplication.storage.getMeasurementsForProduct(productId.toInt()).map({
            Measure.FACTORY.create(it)
        }), selected, { m: Measure ->
            onSelect(m)
            // Runs after onSelect, so the caller's handler gets the choice while the dialog is
            // still showing.
            dismiss()
        }, measureStyle)
    }
}
