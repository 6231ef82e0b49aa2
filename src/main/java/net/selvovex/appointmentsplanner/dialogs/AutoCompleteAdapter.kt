/*
 * Suggests stored persons in an autocomplete dropdown and fills related fields when one is picked.
 * The person list is loaded in the background at construction and cached in clients. The Filter
 * matches typed text against each masked name on a worker thread, then replaces the adapter's
 * items on the UI thread. getView renders each match and wires a click that copies the person into
 * the supplied fields, closes the dropdown and shows imageView. Until the background load
 * finishes, every filter run returns nothing.
 */
package net.selvovex.appointmentsplanner.dialogs

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import androidx.appcompat.widget.AppCompatAutoCompleteTextView

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager
import net.selvovex.appointmentsplanner.datastore.PersonsDBHelper
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.RLogger
import net.selvovex.appointmentsplanner.utils.Utils

class AutoCompleteAdapter(private val mContext: Activity, private val autoCompleteTextView: AppCompatAutoCompleteTextView, private val numberEditText: EditText, private val addressEditText: EditText, private val imageView: View) : ArrayAdapter<PersonsDBHelper.Person>(mContext, -1), Filterable {

    private val inflater = LayoutInflater.from(mContext)
    private var clients: List<PersonsDBHelper.Person>? = null
    /**
     * Group labels and current-group-first sorting apply only when the user has several groups and
     * all clients are shown; this is read once, at construction.
     */
    private var showGroupLabel = ApplicationPreferences.getInstance().hasMultipleGroups() && ApplicationPreferences.getInstance().isShowAllClients

    init {
        fetchClients()
    }

    /**
     * Reloads the cache on an IO thread without blocking the caller; a filter that runs before
     * this finishes sees the previous list, or null on the first load.
     */
    fun fetchClients() {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                clients = NewAppointmentsManager.getOrCreateInstance().filterPersons(null)
            }
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {

            // Invoked in a worker thread to filter the data according to the constraint.
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                var filterResults: MutableList<PersonsDBHelper.Person?> = mutableListOf()

                try {
                    // A null constraint or a list that has not loaded yet gives an empty result
                    // rather than every person.
                    if(constraint != null) {
                        if (clients != null) {
                            val currentGroup: MyGroupItem? = ApplicationPreferences.getInstance().currentGroup
                            val groupId = currentGroup?.groupId
                            val constraintLow = constraint.toString().lowercase(Locale.getDefault())
                            clients?.forEach {
                                // This is a case-insensitive substring match, not a prefix match:
                                // "an" matches both "Anna" and "Joan".
                                if (it?.maskedName?.lowercase(Locale.getDefault())?.contains(constraintLow) == true) {
                                    filterResults.add(it)
                                }
                            }

                            if (showGroupLabel) {
                                // sortedByDescending is stable, so the second sort groups persons
                                // while keeping the name order inside each block. Persons in the
                                // current group get a non-null key, and others get null, which
                                // sorts last when descending. For example, Ann and Cid in the
                                // current group and Bob elsewhere become Cid, Bob, Ann after the
                                // first sort and Cid, Ann, Bob after the second.
                                filterResults = filterResults.sortedByDescending { it?.name?.lowercase() }.sortedByDescending {
                                    when (it?.group == groupId) {
                                        true -> it?.group
                                        false -> null
                                    }
                                }.toMutableList()
                            }
                        }
                    }
                } catch (t: Throwable) {
                    // Any failure is logged, and whatever matched before it is still published.
                    RLogger.logException(t)
                }

                return FilterResults().apply {
                    values = filterResults
                    count = filterResults.size
                }
            }

            override fun convertResultToString(resultValue: Any?): CharSequence? {
                // The widget uses this text for a result when it converts a chosen item to the
                // field's contents.
                return if (resultValue == null) "" else (resultValue as PersonsDBHelper.Person).maskedName

            }

            // Invoked in the UI thread to publish the filtering results in the user interface.
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Replaces the items wholesale with the filter output. An empty result invalidates
                // the data set instead of reporting a change.
                clear()
                (results?.values as List<PersonsDBHelper.Person?>).forEach {
                    add(it)
                }

                if (results!!.count > 0) {
                    notifyDataSetChanged()
                } else {
                    notifyDataSetInvalidated()
                }
            }
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses the recycled row when one is given, so every field below must be set on each
        // bind.
        val convertView = if (convertView == null) inflater.inflate(R.layout.item_autocomplete_with_number, parent, false) else convertView
        val txtName = convertView.findViewById<TextView>(R.id.txtName)
        val txtNumber = convertView.findViewById<TextView>(R.id.txtNumber)
        val txtGroup = convertView.findViewById<TextView>(R.id.txtGroup)

        val item = getItem(position)
        item?.let {
            txtName.text = it.maskedName
            // A blank number hides the number line, so no stale text is left on a reused row.
            if(Utils.isBlank(it.number)) {
                txtNumber.visibility = View.GONE
            } else {
                txtNumber.visibility = View.VISIBLE
                txtNumber.text = it.maskedNumber
            }

            if(showGroupLabel) {
                txtGroup.visibility = View.VISIBLE
                txtGroup.text = ApplicationPreferences.getInstance().getGroupName(it.group)
            } else {
                txtGroup.visibility = View.GONE
            }
        }

        // The click listener sits on the row itself, so selection goes through
        // onSuggestionSelected. The position is captured per bind, so a recycled row gets the new
        // position.
        convertView.setOnClickListener {
            onSuggestionSelected(position, it)
        }

        return convertView
    }

    private fun onSuggestionSelected(pos: Int, it: View) {
        val item = getItem(pos)!!
        autoCompleteTextView.setText(item.maskedName)
        numberEditText.setText(item.maskedNumber)
        // The address field is overwritten only when the person has a non-empty address, so a
        // typed address stays otherwise.
        if(item.address?.isNotEmpty() == true) {
            addressEditText.setText(item.maskedAddress)
        }
        autoCompleteTextView.dismissDropDown()
        imageView.visibility = View.VISIBLE
    }
}
