/*
 * Shows one onboarding page built from an OnBoardingData passed in the fragment's arguments.
 * newInstance stores the data under "data", and onCreate reads it back. onCreateView picks a
 * layout by the page position. onViewCreated fills the title, content and image views, then adds
 * the behaviour for that page. Fragments must be created through newInstance, because onCreate
 * calls requireArguments, which throws when there are no arguments.
 */
package net.selvovex.appointmentsplanner.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import java.text.SimpleDateFormat
import java.util.Calendar
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.firebase.RFirebaseAuth
import net.selvovex.appointmentsplanner.utils.BillingUtils

class OnBoardingFragment : Fragment() {

    private var data: OnBoardingData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        data = requireArguments().getSerializable("data") as OnBoardingData?
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Positions 1 and 3 share one layout, and missing data or any other position falls back to
        // the general layout.
        val layoutId = when (data?.position) {
            1, 3 -> R.layout.fragment_on_boarding_binary
            2 -> R.layout.fragment_on_boarding_alarms
            4 -> R.layout.fragment_on_boarding_premium
            5 -> R.layout.fragment_on_boarding_permissions
            else -> R.layout.fragment_on_boarding

        }

        return requireActivity().layoutInflater.inflate(layoutId, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.title).text = data?.title

        view.findViewById<TextView>(R.id.content).text = data?.content

        // The safe call skips the image when the inflated layout has no view with this id, and
        // missing data passes resource id 0.
        view.findViewById<ImageView?>(R.id.image)?.setImageResource(
            data?.image ?: 0
        )

        // Position 2 shows today's date and the date seven days later as day and month name.
        // Calendar.add rolls across month ends, so the 28th of a 31-day month ends on the 4th.
        if (data?.position == 2) {
            val sdf = SimpleDateFormat("dd MMMM")
            val calendar = Calendar.getInstance()

            view.findViewById<TextView>(R.id.time_start).text = sdf.format(calendar.time)
            calendar.add(Calendar.DAY_OF_MONTH, 7)
            view.findViewById<TextView>(R.id.time_end).text = sdf.format(calendar.time)
        }
        else if (data?.position == 4) {
            BillingUtils.setPriceTexts(view)
        }
        else if (data?.position == 5) {
            // Sign-in starts only when no user is signed in, and the cast requires the host
            // activity to be an AppCompatActivity.
            view.findViewById<View>(R.id.sign_in_button).setOnClickListener { view ->
                if (!RFirebaseAuth.getInstance().isSignedIn()){
                    RFirebaseAuth.getInstance().signInWithGoogle(activity as AppCompatActivity)
                }
            }
        }
    }

    companion object {
        fun newInstance(data: OnBoardingData): OnBoardingFragment {
            val instance = OnBoardingFragment()

            val args = Bundle()
            args.putSerializable("data", data)

            instance.arguments = args
            return instance
        }
    }
}
