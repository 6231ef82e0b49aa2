/*
 * Drives the my-account view from the Firebase sign-in state, stored preferences and billing data.
 * refreshAccountState chooses the account controls and the plan display, and refreshView runs it
 * before reporting a restored purchase. The other methods forward to the view or sign out.
 * onDestroy clears the nullable activity and view, so every later view call does nothing.
 */
package net.selvovex.appointmentsplanner.myaccount.presenter

import android.app.Activity
import net.selvovex.appointmentsplanner.firebase.RFirebaseAuth
import net.selvovex.appointmentsplanner.myaccount.MyAccountMVP
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.BillingUtils

class MyAccountPresenter(private var activity: Activity?, private var view: MyAccountMVP.ViewOps?) : MyAccountMVP.PresenterOps {

    override fun refreshAccountState() {

        // Both a signed-in session and a stored email are needed, so a signed-in user with no
        // stored email gets the signed-out layout.
        if (RFirebaseAuth.getInstance().isSignedIn() && ApplicationPreferences.getInstance().userEmail != null) {

            view?.showUserName(ApplicationPreferences.getInstance().userEmail)
            view?.showLogoutButton()
            view?.showAccountInfo()
        } else {
            view?.hideLoginButton()
            view?.showSignUpButton()
            view?.hideAccountInfo()
        }

        if (BillingUtils.isPremium()) {

            view?.showBillingProgress()

            // The !! throws if premium is set but no SKU list is returned. Null entries are
            // skipped and SKUs matching no branch show nothing, while each known SKU shows its
            // plan, so several purchases can show several plans.
            for (s in BillingUtils.getPurchasedSkus()!!) {
                if (s != null) {
                    when (s) {
                        "subscribe_one_month_cheaper", "net.selvovex.appointments.one.month", "subscribe_one_month_new" -> view?.showOneMonthPlan()
                        "subscribe_one_year_cheaper", "net.selvovex.appointments.one.year", "subscribe_one_year_new" -> view?.showOneYearPlan()
                        "subscribe_six_months_new", "subscribe_six_months_cheaper", "net.selvovex.appointments.siz.months" -> view?.showSixMonthPlan()
                        "subscribe_three_months_new", "net.selvovex.appointments.three.months", "subscribe_three_months_cheaper" -> view?.showThreeMonthPlan()
                    }
                }
            }
        } else {
            view?.showNoSubscription()
        }
    }

    override fun refreshView() {
        refreshAccountState()
        // Runs after the refresh, so the restored message appears over the updated plan display.
        view?.showPurchaseRestored()
    }

    override fun signOut() {
        RFirebaseAuth.getInstance().signOut()
    }

    override fun openSubscriptions() {
        view?.showSubscriptionScreen()
    }

    override fun showLoginScreen() {
        view?.showLoginButton()
    }

    override fun showLogoutScreen() {
        view?.showLogoutScreen()
    }

    override fun onDestroy() {
        // With both references cleared, any later presenter call reaches no view.
        activity = null
        view = null

    }
}
