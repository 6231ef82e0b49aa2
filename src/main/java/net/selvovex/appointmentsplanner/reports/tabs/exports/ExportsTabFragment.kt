/*
 * Hosts the exports tab. When its view is created it builds the ExportsAdapter and list and loads
 * the files at once, and it drops both when the view is destroyed. A floating button switches the
 * hosting ReportsActivity to its first tab. The button hides while the list scrolls and returns
 * once scrolling stops near the top.
 */
package net.selvovex.appointmentsplanner.reports.tabs.exports

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.reports.ReportsActivity
import net.selvovex.appointmentsplanner.utils.RLogger

class ExportsTabFragment: Fragment() {

    private var recyclerView: RecyclerView? = null
    private var adapter: ExportsAdapter? = null
    private var fab: FloatingActionButton? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_tab_exports, container, false).apply {
            setupViews(this)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releaseAdapter()
    }

    private fun setupViews(view: View) {
        // The adapter itself toggles the nothing_here view whenever its file list changes, and
        // activity!! requires the fragment to be attached.
        adapter = ExportsAdapter(activity!!, view.findViewById(R.id.nothing_here))

        recyclerView = (view.findViewById<View>(R.id.tab_exports) as RecyclerView).apply {
            layoutManager = LinearLayoutManager(this@ExportsTabFragment.context)
            adapter = this@ExportsTabFragment.adapter
        }

        hideSoftKeyboard()
        loadExports()

        view.findViewById<View?>(R.id.export)?.setOnClickListener { onFabClick(this, it) }

        fab = view.findViewById<FloatingActionButton>(R.id.export)


        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var lastDy = 0

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    RLogger.logVerbose("ScrollY: ${recyclerView.computeVerticalScrollOffset()}")
                    // The button returns only when the list comes to rest within 10 pixels of its
                    // top, so stopping further down leaves it hidden.
                    if (recyclerView.computeVerticalScrollOffset() < 10) {
                        fab?.show()
                    }
                }

                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // A downward scroll always hides the button, and an upward scroll hides it while
                // it is shown, so it stays hidden during scrolling in either direction.
                val shouldHide = dy > 0 || (dy < 0 && fab?.isShown == true)

                if (shouldHide) {
                    fab?.hide()
                }

                lastDy = dy
            }
        })
    }

    fun hideSoftKeyboard() {
        try {
            // Acts only when some view in the activity has focus, and errors are logged rather
            // than thrown.
            activity!!.currentFocus?.let {
                val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE)
                        as InputMethodManager
                imm.hideSoftInputFromWindow(it.windowToken, 0)
            }
        } catch (e: Throwable) {
            RLogger.logExceptionWithMessage(e, "hideSoftKeyboard")
        }
    }

    fun loadExports() {
        adapter?.refreshFiles()
    }

    /**
     * Clearing the RecyclerView's adapter and layout manager and nulling both fields detaches them
     * from the destroyed view, and a later onCreateView builds new ones.
     */
    fun releaseAdapter() {
        adapter?.release()
        adapter = null
        recyclerView?.apply {
            this.layoutManager = null
            this.adapter = null
            recyclerView = null
        }

    }

    companion object {
        /**
         * The cast requires the hosting activity to be a ReportsActivity.
         */
        private fun onFabClick(exportsTabFragment: ExportsTabFragment, it: View) {
            (exportsTabFragment.activity as ReportsActivity).selectTab(0)
        }
    }

}
