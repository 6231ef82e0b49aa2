/*
 * Defines the contract between a my-account screen and its presenter. The presenter uses ViewOps
 * to toggle the login, sign-up, logout and account-info elements and to show a subscription plan
 * or none. PresenterOps lists the requests the presenter answers.
 */
package net.selvovex.appointmentsplanner.myaccount

interface MyAccountMVP {

    interface ViewOps {

        fun showSubscriptionScreen()

        fun showLogoutScreen()

        fun showLoginButton()

        fun showThreeMonthPlan()

        fun showOneYearPlan()

        fun showSixMonthPlan()

        fun showOneMonthPlan()

        fun showNoSubscription()

        fun showBillingProgress()

        fun showAccountInfo()

        fun hideAccountInfo()

        fun hideLoginButton()

        /**
         * Takes a nullable name; the shown presenter passes the stored user email here.
         */
        fun showUserName(name: String?)

        fun showSignUpButton()

        fun showLogoutButton()

        fun showPurchaseRestored()
    }

    interface PresenterOps {

        fun refreshAccountState()

        fun refreshView()

        fun signOut()

        fun openSubscriptions()

        fun showLoginScreen()

        fun showLogoutScreen()

        fun onDestroy()
    }
}
