/*
 * Shows one page of the sharing tutorial from a serializable data object passed in the fragment
 * arguments. onCreate reads the data, onCreateView picks a layout by page position, and
 * onViewCreated fills in the title, body text and image. Only on page 3 does it start a repeating
 * text loop: fadeOutText fades the text out in 300 ms, fadeInNextText swaps in the next string and
 * fades it in over 400 ms, and scheduleAdvance waits 1500 ms before restartCycle calls fadeOutText
 * again. The textStep field is the shared state that picks which string comes next.
 */
package net.selvovex.appointmentsplanner.sharingEmails.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import net.selvovex.appointmentsplanner.R

class ShareWorkTutorialFragment : Fragment() {

    companion object {
        /**
         * Create pages only through this method, since onCreate force-unwraps arguments and a
         * fragment built without them would throw there.
         */
        fun newInstance(data: ShareWorkTutorialData): ShareWorkTutorialFragment {
            val fragment = ShareWorkTutorialFragment()
            val args = Bundle()
            args.putSerializable("data", data)
            fragment.arguments = args
            return fragment
        }

        /**
         * Advances the text shown in the animated step and records the step in textStep,
         * then fades it back in.
         */
        private fun fadeInNextText(fragment: ShareWorkTutorialFragment, tvText: TextView?) {
            // textStep starts at 0, so the first swap shows 3_d; after 3_f the next swap shows
            // 3_c, which gives a loop of four strings.
            if (fragment.textStep == 0) {
                fragment.textStep = 1
                tvText?.setText(R.string.tutorial_txtx_3_d)
            }
            else if (fragment.textStep == 1) {
                fragment.textStep = 2
                tvText?.setText(R.string.tutorial_txtx_3_e)
            }
            else if (fragment.textStep == 2) {
                fragment.textStep = 3
                tvText?.setText(R.string.tutorial_txtx_3_f)
            }
            else {
                fragment.textStep = 0
                tvText?.setText(R.string.tutorial_txtx_3_c)
            }

            // Starts from the alpha of 0 that fadeOutText left, so the new text appears gradually.
            tvText?.animate()
                ?.alpha(1f)
                ?.setDuration(400)
                ?.withEndAction {
                    scheduleAdvance(tvText, fragment)
                }
        }

        private fun scheduleAdvance(tvText: TextView?, fragment: ShareWorkTutorialFragment) {
            // The delay runs on the view's handler and keeps the text fully visible for 1500 ms
            // before the next fade-out.
            tvText?.postDelayed({
                restartCycle(fragment)
            }, 1500)
        }

        /**
         * fadeOutText checks again whether the fragment is still added, so the loop stops on its
         * own once the page is removed.
         */
        private fun restartCycle(fragment: ShareWorkTutorialFragment) {
            fragment.apply {
                fadeOutText()
            }
        }
    }

    private var tutorialData: ShareWorkTutorialData? = null

    /**
     * Companion functions read and write this field through the fragment they are given.
     */
    private var textStep = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast yields null when the key is missing, which leaves every later tutorialData
        // access null.
        tutorialData = arguments!!.getSerializable("data") as ShareWorkTutorialData?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A null position, from missing data, falls through to the else branch.
        val resLayout = when (tutorialData?.position) {
            0 -> R.layout.tutorial_0
            1 -> R.layout.tutorial_1
            2 -> R.layout.tutorial_2
            3 -> R.layout.tutorial_3
            else -> 2131558598
        }

         return activity!!.layoutInflater.inflate(resLayout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = tutorialData?.title

        val tvContent = view.findViewById<TextView>(R.id.txt1)
        tvContent.text = tutorialData?.content

        val imgImage = view.findViewById<ImageView>(R.id.imgBackground1)
        // When there is no image, 0 is passed as the resource id.
        imgImage?.setImageResource(tutorialData?.image ?: 0)

        // Starts the loop only once, when the view is created; the cycle then continues on its
        // own.
        if (tutorialData?.position == 3) {
            fadeOutText()
        }
    }

    private fun fadeOutText() {
        // Starts a fade-out only on page 3 and only while the fragment is attached and added.
        if (tutorialData != null && tutorialData?.position == 3 && !isDetached && isAdded) {
            val tvText = view?.findViewById<TextView>(2131362249)

            tvText?.animate()
                ?.alpha(0f)
                ?.setDuration(300)
                ?.withEndAction {
                    fadeInNextText(this, tvText)
                }
        }
    }
}
