/*
 * Maps a touch point to the selection details of the appointments row under it, for the
 * RecyclerView selection library.
 */
package net.selvovex.appointmentsplanner.reports.tabs.appointments

import android.view.MotionEvent
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView

class AppointmentsDetailsLookup(private val recyclerView: RecyclerView) :
            ItemDetailsLookup<Long>() {


    override fun getItemDetails(event: MotionEvent): ItemDetailsLookup.ItemDetails<Long>? {
        val view = recyclerView.findChildViewUnder(event.x, event.y)
        // Returns null when no row is under the touch, and the cast requires every child holder to
        // be an AppointmentsHolder.
        return view?.let { return (recyclerView.getChildViewHolder(it) as TabAppointmentsAdapter.AppointmentsHolder).itemDetails }
    }
}
