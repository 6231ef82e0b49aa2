/*
 * Gives a ViewPager one ShareWorkTutorialFragment per ShareWorkTutorialData entry; the page count
 * is the list size, and page n shows data[n].
 */
package net.selvovex.appointmentsplanner.sharingEmails.tutorial

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class ShareWorkTutorialAdapter(
    fm: FragmentManager,
    private val data: List<ShareWorkTutorialData>
) : FragmentPagerAdapter(fm) {

    override fun getCount(): Int {
        return data.size
    }

    override fun getItem(position: Int): Fragment {
        return ShareWorkTutorialFragment.newInstance(data[position])
    }
}
