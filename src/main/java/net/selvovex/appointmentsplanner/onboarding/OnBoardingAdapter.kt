/*
 * Gives the onboarding ViewPager one OnBoardingFragment per OnBoardingData entry, in list order.
 * The page count is the list's size, so the list passed in decides how many pages exist.
 */
package net.selvovex.appointmentsplanner.onboarding

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class OnBoardingAdapter constructor(fm: FragmentManager, data: List<OnBoardingData>) : FragmentPagerAdapter(fm) {

    //region variables / constants

    private val pages: List<OnBoardingData> =  data

    //endregion

    //region overriden functions

    override fun getItem(position: Int): Fragment {
        return OnBoardingFragment.newInstance(pages[position])
    }

    override fun getCount(): Int {
        return pages.size
    }

    //endregion
}
