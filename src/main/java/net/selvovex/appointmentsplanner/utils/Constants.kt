package net.selvovex.appointmentsplanner.utils

/**
 * Subscription product ids grouped by plan length. Each plan has an old id and two newer ones; the
 * same groups appear in ShoppingDialog and MyAccountPresenter.
 */
object Constants {
    val oneMonthSkus = setOf("subscribe_one_month_cheaper", "net.selvovex.appointments.one.month", "subscribe_one_month_new")
    val threeMonthsSkus = setOf("subscribe_three_months_cheaper", "net.selvovex.appointments.three.months", "subscribe_three_months_new")
    val sixMonthsSkus = setOf("subscribe_six_months_cheaper", "net.selvovex.appointments.siz.months", "subscribe_six_months_new")
    val oneYearSkus = setOf("subscribe_one_year_cheaper", "net.selvovex.appointments.one.year", "subscribe_one_year_new")
}
