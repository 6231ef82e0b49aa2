/*
 * Keeps the app's premium state in step with Play Billing subscriptions and one-time purchases,
 * and turns billing results into queued user dialogs. One shared instance builds the client and
 * connects. When setup succeeds, it fetches subscription purchases, product details and in-app
 * purchases. Each purchase list goes through onPurchasesUpdated into handlePurchase, which
 * acknowledges new purchases, records pending ones and activates premium. The premium flag and
 * active SKU are persisted in ApplicationPreferences, and an empty subscription query asks
 * GracePeriodManager before premium is revoked. Dialog messages wait in a FIFO queue that
 * showNextDialog drains one message per call.
 */
package net.selvovex.appointmentsplanner.utils.billing

import android.app.Activity
import android.view.View

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.selvovex.appointmentsplanner.MainApplication
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.dialogs.InfoDialog
import net.selvovex.appointmentsplanner.dialogs.ShoppingDialog
import net.selvovex.appointmentsplanner.firebase.AnalyticsManager
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.BillingUtils
import net.selvovex.appointmentsplanner.utils.Constants
import net.selvovex.appointmentsplanner.utils.RLogger
import net.selvovex.appointmentsplanner.utils.Utils
import net.selvovex.appointmentsplanner.utils.firstProductId

/**
 * Manages all billing interactions with the Google Play Billing Library.
 *
 * Key concepts:
 * - Pending purchases: purchases whose payment is still being processed.
 *   They block plan changes but do NOT revoke existing premium.
 * - Premium is only considered for removal when the subscription query returns no purchases.
 */
class BillingManager : PurchasesUpdatedListener {

    /**
     * Assigned in init before startConnection runs, so the connection callbacks always use a built
     * client.
     */
    private val billingClient: BillingClient

    /**
     * Cache of subscription products. Once it holds any entry, queryProductDetails returns early,
     * so the product details are loaded at most once per instance after a successful query.
     */
    private var productDetailsList: List<ProductDetails>? = null
    /**
     * Null until a subscription query returns OK, then true. Only toDebugString reads it.
     */
    private var subsFetched: Boolean? = null
    /**
     * Wall-clock time of the last OK subscription query, reported only in the debug string.
     */
    private var lastFetchMillis: Long? = null
    /**
     * Stops startConnection from starting a second connect while one is running. It is cleared
     * when setup finishes or when retryConnection runs.
     */
    private var connectionInProgress = false
    /**
     * -1 means no retry has happened yet, so the first connection is never throttled. A value of 0
     * or higher switches on the five-minute wait in startConnection.
     */
    private var lastReconnectAttemptMillis = -1L
    /**
     * Starts from the persisted flag and is what isFullPremium reports. activatePremium sets it,
     * deactivatePremium clears it, and a running grace period reloads it from preferences.
     */
    private var fullPremium = false
    /**
     * Persisted SKU that getActiveSkus falls back to when no successful purchase has been seen in
     * this process.
     */
    private var activeSku: String? = null

    /**
     * Purchases whose payment is still processing. While this set is non-empty, startPurchaseFlow
     * refuses to start another purchase.
     */
    private val pendingPurchases: MutableSet<Purchase> = mutableSetOf()
    /**
     * PURCHASED purchases seen since the last OK subscription query. Each such query clears the
     * set and handlePurchase rebuilds it.
     */
    val successPurchases: MutableSet<Purchase> = mutableSetOf()
    /**
     * Raw result of the latest subscription query, used only for debugging.
     */
    private val currentPurchases: MutableSet<Purchase> = mutableSetOf()
    /**
     * FIFO queue. Entries stay here while no usable activity exists and are shown on a later
     * showNextDialog call.
     */
    private val dialogQueue = ArrayList<QueuedDialogMessage>()

    /**
     * The last response code and debug message of each query kind and of onPurchasesUpdated, kept
     * only for toDebugString.
     */
    private var subsResponseCode: Int? = null
    private var subsResponseMessage: String? = null
    private var inAppResponseCode: Int? = null
    private var inAppResponseMessage: String? = null
    private var updateResponseCode: Int? = null
    private var updateResponseMessage: String? = null

    init {
        // Restore persisted premium state.
        val prefs = ApplicationPreferences.getInstance()
        // Persisted state is read before the client is built, so isFullPremium answers right away,
        // before any billing result arrives.
        fullPremium = prefs.getBoolean("IS_FULL_PREMIUM", false)
        activeSku = prefs.getString("ACTIVE_SKU", null)

        // Pending purchases are enabled for one-time products, so such payments can arrive in
        // PENDING state and land in pendingPurchases.
        billingClient = BillingClient.newBuilder(MainApplication.applicationContext)
            .setListener(this)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .build()

        // Connecting at construction means the first getInstance call also leads to the first
        // fetch once setup succeeds.
        startConnection()
    }

    companion object {
        private var instance: BillingManager? = null

        /**
         * Creates the instance on the first call. Because the constructor starts connecting, that
         * first call also opens the billing connection.
         */
        fun getInstance(): BillingManager {
            if (instance == null) {
                instance = BillingManager()
            }
            return instance!!
        }

        /** Resets the grace period. */
        @JvmStatic
        fun resetGracePeriod() {
            // Only delegates to GracePeriodManager; no billing state in this class changes.
            GracePeriodManager.resetDialogShown()
        }
    }

    /** Queue a billing error for user display */
    private fun queueBillingError(result: BillingResult, activity: Activity?) {
        // Maps a failed result to a queued message. USER_CANCELED adds nothing. An unlisted code
        // adds a message only when the library supplied a non-empty debug message, which then
        // becomes the dialog body.
        when (result.responseCode) {
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                val title = MainApplication.applicationContext.getString(R.string.something_went_wrong)
                val msg = MainApplication.applicationContext.getString(R.string.already_purchased)
                dialogQueue.add(QueuedDialogMessage(title, msg))
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                // The user closed the purchase flow; nothing to report.
            }
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                val title = MainApplication.applicationContext.getString(R.string.something_went_wrong)
                val msg = MainApplication.applicationContext.getString(R.string.billing_cant_get_purchases)
                dialogQueue.add(QueuedDialogMessage(title, msg))
            }
            else -> {
                val debugMsg = result.debugMessage
                if (debugMsg != null && debugMsg.isNotEmpty()) {
                    val title = MainApplication.applicationContext.getString(R.string.something_went_wrong)
                    dialogQueue.add(QueuedDialogMessage(title, debugMsg))
                }
            }
        }
        // Runs even when nothing was queued, so an older waiting message may be shown now.
        showNextDialog()
    }

    /**
     * Runs after a new purchase is acknowledged. It picks a confirmation message by SKU group,
     * then activates premium and notifies the rest of the app.
     */
    private fun handleNewSubscription(purchase: Purchase) {
        RLogger.logVerboseWithTag("BillingManager", "onNewSubscription=${purchase.purchaseState},${purchase.isAcknowledged},${purchase.firstProductId}")
        val productID = purchase.firstProductId
        // The SKU lists are checked in order and the first match wins. "full_premium" and any SKU
        // in none of the lists add no message, but every step after the when still runs.
        when {
            Constants.oneMonthSkus.contains(productID) -> {
                val title = MainApplication.applicationContext.getString(R.string.premium_activated)
                val msg = MainApplication.applicationContext.getString(R.string.for_one_month)
                dialogQueue.add(QueuedDialogMessage(title, msg))
            }
            Constants.threeMonthsSkus.contains(productID) -> {
                val title = MainApplication.applicationContext.getString(R.string.premium_activated)
                val msg = MainApplication.applicationContext.getString(R.string.for_three_month)
                dialogQueue.add(QueuedDialogMessage(title, msg))
            }
            Constants.sixMonthsSkus.contains(productID) -> {
                val title = MainApplication.applicationContext.getString(R.string.premium_activated)
                val msg = MainApplication.applicationContext.getString(R.string.for_six_month)
                dialogQueue.add(QueuedDialogMessage(title, msg))
            }
            Constants.oneYearSkus.contains(productID) -> {
                val title = MainApplication.applicationContext.getString(R.string.premium_activated)
                val msg = MainApplication.applicationContext.getString(R.string.for_one_year)
                dialogQueue.add(QueuedDialogMessage(title, msg))
            }
            productID == "full_premium" -> {
                // no-op
            }
        }
        // ShoppingDialog.source is logged as the origin of the purchase, together with its product
        // ID.
        AnalyticsManager.logPurchased(ShoppingDialog.source, productID)
        ApplicationPreferences.getInstance().reselectCurrentGroup()
        // Premium is activated before the queued dialog is shown and before billing updates are
        // announced, so listeners already see the new state.
        activatePremium(purchase)
        showNextDialog()
        BillingUtils.notifyBillingUpdates()
        BillingUtils.startBillingSetup()
        ShoppingDialog.currentDialog?.dismiss()
    }

    /**
     * Queries in-app (non-subscription) purchases.
     * An empty result here does not revoke premium.
     */
    private suspend fun queryInAppPurchases() {
        RLogger.logVerboseWithTag("BillingManager", "queryInAppPurchases")
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
        // Only OK results reach onPurchasesUpdated. Unlike the subscription query, this one does
        // not clear the pending or success sets, so in-app purchases are added to whatever the
        // subscription query left.
        billingClient.queryPurchasesAsync(params.build()) { billingResult, purchasesList ->
            RLogger.logVerboseWithTag("BillingManager", "queryInAppPurchases purchasesResult=${billingResult.responseCode}")
            inAppResponseCode = billingResult.responseCode
            inAppResponseMessage = billingResult.debugMessage
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                onPurchasesUpdated(billingResult, purchasesList)
            }
        }
    }

    private suspend fun queryProductDetails() {
        // Kotlin's elvis operator binds tighter than >, so this reads (size ?: 0) > 0. Null and
        // empty are treated alike, which means an earlier failed query is tried again on the next
        // fetch.
        if (productDetailsList?.size ?: 0 > 0) {
            return
        }

        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("subscribe_one_month_cheaper")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("subscribe_three_months_cheaper")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("subscribe_six_months_cheaper")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("subscribe_one_year_cheaper")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("subscribe_one_month_new")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("subscribe_three_months_new")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("subscribe_six_months_new")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("subscribe_one_year_new")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("net.selvovex.appointments.one.month")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("net.selvovex.appointments.three.months")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("net.selvovex.appointments.siz.months")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("net.selvovex.appointments.one.year")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                )
            )

        // The cache is replaced only on OK. On failure it keeps its previous value, so the next
        // fetch tries again.
        withContext(Dispatchers.IO) {
            billingClient.queryProductDetailsAsync(queryProductDetailsParams.build()) { billingResult, productDetailsResult ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    productDetailsList = productDetailsResult
                }
            }
        }
    }

    /**
     * Queries current subscription purchases and processes the results.
     * If the query succeeds with no purchases, premium may be removed (see removePremium).
     */
    private suspend fun querySubscriptionPurchases() {
        RLogger.logVerboseWithTag("BillingManager", "queryPurchases")
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
        // The query only starts here; the callback below applies the result later.
        billingClient.queryPurchasesAsync(params.build()) { billingResult, purchasesList ->
            RLogger.logVerboseWithTag("BillingManager", "queryPurchases purchasesResult=${billingResult.responseCode}")
            subsResponseCode = billingResult.responseCode
            subsResponseMessage = billingResult.debugMessage
            // The snapshot is replaced before the response code is checked, so it mirrors even a
            // failed query.
            currentPurchases.clear()
            currentPurchases.addAll(purchasesList)
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                subsFetched = true
                lastFetchMillis = System.currentTimeMillis()
                // Both sets are cleared before the list is processed again, so purchases that have
                // left the account drop out. onPurchasesUpdated then rebuilds them through
                // handlePurchase.
                pendingPurchases.clear()
                successPurchases.clear()
                // Only an OK result with no subscriptions can lead to revocation. A failed query
                // keeps the current premium state.
                if (purchasesList.isEmpty()) {
                    removePremium()
                }
                onPurchasesUpdated(billingResult, purchasesList)
            }
        }
    }

    /**
     * Revokes premium only if the grace period is not active.
     * Otherwise the stored premium flag is reloaded and kept until the grace period ends.
     */
    private fun removePremium() {
        RLogger.logVerboseWithTag("BillingManager", "removePremium")
        val prefs = ApplicationPreferences.getInstance()

        // Only a premium state granted by an earlier purchase, or one whose grace period already
        // ran out, goes through the grace period evaluation; a user who never paid gets none.
        if (prefs.getBoolean("IS_FULL_PREMIUM", false) || GracePeriodManager.isGracePeriodExpired()) {
            // This class does not decide how the grace period starts or runs; it only asks
            // GracePeriodManager afterwards whether the period is active.
            GracePeriodManager.onEmptyPurchasesList()
        }

        // While the grace period runs, the flag is re-read instead of cleared. For example, with a
        // stored true and an active grace period, fullPremium stays true and deactivatePremium is
        // skipped.
        if (GracePeriodManager.isInGracePeriod()) {
            fullPremium = prefs.getBoolean("IS_FULL_PREMIUM", false)
            return
        }

        deactivatePremium()
    }

    private fun startConnection() {
        RLogger.logVerboseWithTag("BillingManager", "startConnection")
        // Throttle: on the first call lastReconnectAttemptMillis is -1, so it connects at once.
        // After retryConnection sets it to 0, now minus 0 exceeds 300000 ms, so the time is
        // recorded and it connects. A further retry within the next 300000 ms returns without
        // connecting, and this class schedules no later attempt.
        if (connectionInProgress) {
            RLogger.logVerboseWithTag("BillingManager", "startConnection - is already a conenction in progress, returning")
            return
        }
        if (lastReconnectAttemptMillis >= 0) {
            RLogger.logVerboseWithTag("BillingManager", "startConnection - lastTryReconnectMilliseconds > 0")
            // wait at least 5 minutes before trying again
            if (System.currentTimeMillis() - lastReconnectAttemptMillis <= 1000 * 60 * 5) {
                RLogger.logVerboseWithTag("BillingManager", "startConnection - we have to wait more to retry")
                return
            } else {
                lastReconnectAttemptMillis = System.currentTimeMillis()
                RLogger.logVerboseWithTag("BillingManager", "startConnection - last try was more than 5 minutes, let's try again")
            }
        }
        // Set before the client call, so a second call made while setup runs returns early.
        connectionInProgress = true
        RLogger.logVerboseWithTag("BillingManager", "startConnection - startingConnection")

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                RLogger.logVerboseWithTag("BillingManager", "startConnection - onBillingSetupFinished ${billingResult.responseCode}")
                // Cleared before handling the result, so retryConnection or a later ensureFetched
                // can connect again.
                connectionInProgress = false
                when (billingResult.responseCode) {
                    BillingClient.BillingResponseCode.OK -> startFetch()
                    else -> retryConnection()
                }
            }

            // A disconnect takes the same throttled retry path as a failed setup.
            override fun onBillingServiceDisconnected() {
                retryConnection()
            }
        })
    }

    private fun startFetch() {
        RLogger.logVerboseWithTag("BillingManager", "startFetch")
        // The three queries start one after another in a background coroutine. Each suspend
        // function returns once its query has started, and the results are applied in the library
        // callbacks.
        GlobalScope.launch {
            RLogger.logVerboseWithTag("BillingManager", "startFetch launching coroutine")
            querySubscriptionPurchases()
            queryProductDetails()
            queryInAppPurchases()
        }
    }

    /**
     * Reports the restored purchase to GracePeriodManager first. It then moves the purchase from
     * pending to successful and persists the premium flag and the purchase's SKU.
     */
    private fun activatePremium(purchase: Purchase) {
        GracePeriodManager.onPurchaseRestored()

        fullPremium = true
        pendingPurchases.remove(purchase)
        successPurchases.add(purchase)
        ApplicationPreferences.getInstance().apply {
            putBoolean("IS_FULL_PREMIUM", true)
            putString("ACTIVE_SKU", purchase.firstProductId)
        }

        // Save the purchase token for server verification
        val purchaseToken = purchase.purchaseToken
        // The token is handed to GracePeriodManager together with the SKU for storage.
        GracePeriodManager.savePurchaseToken(purchaseToken, purchase.firstProductId)
        RLogger.logVerboseWithTag("BillingManager", "activatePremium: saved purchaseToken for server verification")
    }

    /**
     * Clears the in-memory and the persisted premium state, then notifies billing listeners.
     */
    private fun deactivatePremium() {
        fullPremium = false
        activeSku = null
        ApplicationPreferences.getInstance().apply {
            putBoolean("IS_FULL_PREMIUM", false)
            putString("ACTIVE_SKU", null)
        }
        BillingUtils.notifyBillingUpdates()
    }

    private fun handlePurchase(purchase: Purchase) {
        RLogger.logVerboseWithTag("BillingManager", "handlePurchase purchase, state=${purchase.purchaseState},${purchase.isAcknowledged},${purchase.firstProductId}")
        // A PURCHASED and acknowledged purchase activates premium directly. An unacknowledged one
        // is acknowledged first. A PENDING one is only recorded, and any other state is ignored.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            RLogger.logVerboseWithTag("BillingManager", "handlePurchase isPurchased")
            if (purchase.isAcknowledged) {
                RLogger.logVerboseWithTag("BillingManager", "handlePurchase isAcknowledged")
                activatePremium(purchase)
            } else {
                RLogger.logVerboseWithTag("BillingManager", "handlePurchase NOT Acknowledged")
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                // When the client is not ready, this call neither acknowledges nor activates the
                // purchase.
                if (billingClient.isReady) {
                    RLogger.logVerboseWithTag("BillingManager", "handlePurchase billing is ready to acknowledge")
                    kotlinx.coroutines.GlobalScope.launch {
                        kotlinx.coroutines.withContext(Dispatchers.IO) {
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams.build()) { billingResult ->
                                RLogger.logVerboseWithTag("BillingManager", "handlePurchase acknowledge result=${billingResult.responseCode}")
                                // A purchase counts as new only after a successful
                                // acknowledgement, and then handleNewSubscription confirms it and
                                // activates premium. A purchase with no products is skipped.
                                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchase.products.isNotEmpty()) {
                                    handleNewSubscription(purchase)
                                }
                            }
                        }
                    }
                }
            }
        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            // Pending: payment is still being processed; premium is not revoked here.
            pendingPurchases.add(purchase)
        }
    }

    fun isFullPremium(): Boolean {
        // Can reflect the stored preference before any billing result arrives.
        return fullPremium
    }

    fun isGracePeriodActive(): Boolean {
        return GracePeriodManager.isInGracePeriod()
    }

    /**
     * Shows at most one queued message per call. Without a live, unfinished activity, the queue is
     * left untouched for a later call.
     */
    fun showNextDialog() {
        if (dialogQueue.isEmpty()) {
            return
        }
        val activity = MainApplication.currentActivity
        if (activity == null || activity.isDestroyed || activity.isFinishing) {
            return
        }
        activity.runOnUiThread {
            // The message is removed inside the UI-thread block, so it leaves the queue only when
            // it is about to be shown.
            val queuedMessage = dialogQueue.removeAt(0)
            val positiveText = queuedMessage.positiveText
            val positiveListener = queuedMessage.onPositive
            val clickListener = if (positiveListener != null) {
                View.OnClickListener { positiveListener.invoke() }
            } else {
                null
            }
            // A message with no button text and no action gets the plain titled dialog. Otherwise
            // the dialog gets an OK button plus the optional positive button.
            if (positiveText == null && clickListener == null) {
                InfoDialog.showTitledMessage(activity, queuedMessage.title, queuedMessage.message)
            } else {
                InfoDialog.showCustomMessage(activity, queuedMessage.title, queuedMessage.message, activity.getString(R.string.ok), positiveText, clickListener)
            }
        }
    }

    /**
     * Retry billing connection.
     * Called when billing setup fails, when the service disconnects, or when a fetch is requested while not ready.
     */
    fun retryConnection() {
        // Clears the in-progress guard and turns a -1 timestamp into 0. Now minus 0 is far above
        // 300000 ms, so the first retry passes the five-minute check at once, while later retries
        // are throttled.
        connectionInProgress = false
        if (lastReconnectAttemptMillis < 0) {
            lastReconnectAttemptMillis = 0
        }
        startConnection()
    }

    fun enqueueDialog(title: String, message: String, positiveText: String?, positiveListener: (() -> Unit)?) {
        // Appended behind any waiting messages, then an immediate attempt is made to show the next
        // one.
        dialogQueue.add(QueuedDialogMessage(title, message, positiveText, positiveListener))
        showNextDialog()
    }

    fun launchPurchaseFlow(activity: Activity, product: ProductDetails) {
        RLogger.logVerboseWithTag("BillingManager", "startPurchaseFlow product: $product")
        // Uses the first subscription offer's token. The product must have at least one offer,
        // otherwise get(0) or !! throws.
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(product)
                .setOfferToken(product.subscriptionOfferDetails?.get(0)?.offerToken!!)
                .build()
        )

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)
        RLogger.logVerboseWithTag("BillingManager", "startPurchaseFlow billingResult=${billingResult.responseCode}")
        // Only a failed launch is handled here. The outcome of a launched flow arrives later in
        // onPurchasesUpdated.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            queueBillingError(billingResult, activity)
        }
    }

    fun startPurchaseFlow(activity: Activity, sku: String) {
        // Blocks any plan change while a payment is pending and offers to open the subscription
        // settings instead.
        if (pendingPurchases.isNotEmpty()) {
            InfoDialog.showFullDialog(
                activity,
                activity.getString(R.string.cant_change_plan_title),
                activity.getString(R.string.cant_change_plan),
                activity.getString(R.string.go_back),
                activity.getString(R.string.ok),
                {},
                {
                    Utils.openSubscriptionSettings(activity)
                }
            )
            return
        }

        RLogger.logVerboseWithTag("BillingManager", "startPurchaseFlow_$sku")
        // An SKU missing from the cached details, which includes every SKU before details have
        // loaded, makes this a silent no-op.
        val product = productDetailsList?.find { it.productId == sku }

        RLogger.logVerboseWithTag("BillingManager", "startPurchaseFlow found product: $product")
        if (product != null) {
            launchPurchaseFlow(activity, product)
        }
    }

    /**
     * Handles purchase updates: on success every purchase is processed,
     * otherwise the error is queued for display.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, list: MutableList<Purchase>?) {
        // Receives both the library's purchase-flow results and the lists forwarded by the two
        // purchase queries. An OK result with a null list does nothing.
        RLogger.logVerboseWithTag("BillingManager", "onPurchasesUpdated billingResult=${billingResult.responseCode}")
        updateResponseCode = billingResult.responseCode
        updateResponseMessage = billingResult.debugMessage
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            list?.forEach { purchase ->
                handlePurchase(purchase)
            }
        } else {
            // Queued without an activity; showNextDialog looks up the current one itself.
            queueBillingError(billingResult, null)
        }
    }

    /**
     * Ensure billing data is fresh.
     * If the billing client is ready, re-query purchases and products.
     * If not ready and no connection is in progress, retry connection.
     */
    fun ensureFetched() {
        // If a connection is already in progress, nothing happens here; its setup callback starts
        // the fetch on success.
        when {
            billingClient.isReady -> startFetch()
            !connectionInProgress -> retryConnection()
        }
    }

    /** Returns the set of SKUs the user is actively subscribed to. */
    fun getActiveSkus(): Set<String> {
        // Prefers SKUs of purchases confirmed in this process and falls back to the persisted SKU.
        // Right after a restart, before any query completes, the set holds the stored SKU, or
        // nothing if none was stored.
        val result = mutableSetOf<String>()
        if (successPurchases.isNotEmpty()) {
            successPurchases.forEach { purchase ->
                result.add(purchase.firstProductId)
            }
        } else {
            activeSku?.let { result.add(it) }
        }
        return result
    }

    /** Returns the set of SKUs with pending (unresolved) purchases. */
    fun getPendingSkus(): Set<String> {
        val result = mutableSetOf<String>()
        // Several pending purchases of the same SKU collapse into one entry.
        pendingPurchases.forEach { purchase ->
            result.add(purchase.firstProductId)
        }
        return result
    }

    fun getPriceMap(): HashMap<String, String> {
        val result = HashMap<String, String>()
        productDetailsList?.forEach { details ->
            val productId = details.productId
            // Takes the formatted price of the first offer's first pricing phase, or an empty
            // string when that is missing. The map stays empty until product details load.
            val price = details.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)?.formattedPrice ?: ""
            result[productId] = price
        }
        return result
    }

    /**
     * Builds one comma-separated status line. Commas inside library messages become semicolons so
     * the fields stay separable, e.g.
     * BReady,Fetched,ncon,full=1,active=none,subsRc=0,inAppRc=0,updateRc=0 and so on.
     */
    fun toDebugString() = buildString {
        append(if (billingClient.isReady) "BReady" else "BnReady")
        append(",")
        append(if (subsFetched == true) "Fetched" else "Not fetched")
        append(",")
        append(if (connectionInProgress) "con" else "ncon")
        append(",")
        append("full=").append(if (fullPremium == true) "1" else "0")
        append(",")
        append("active=").append(activeSku ?: "none")
        append(",")
        append("subsRc=").append(subsResponseCode?.toString() ?: "null")
        if (subsResponseMessage?.isNotBlank() == true) append(",subsMsg=").append(subsResponseMessage!!.replace(",", ";"))
        append(",")
        append("inAppRc=").append(inAppResponseCode?.toString() ?: "null")
        if (inAppResponseMessage?.isNotBlank() == true) append(",inAppMsg=").append(inAppResponseMessage!!.replace(",", ";"))
        append(",")
        append("updateRc=").append(updateResponseCode?.toString() ?: "null")
        if (updateResponseMessage?.isNotBlank() == true) append(",updateMsg=").append(updateResponseMessage!!.replace(",", ";"))
        lastFetchMillis?.let { append(",lastFetchTs=").append(it) }
        // Each purchase set is written as a marker, with a trailing E when empty, followed by one
        // field per purchase. Each field gives state, acknowledgement, renewal, time and only the
        // last six characters of the token.
        if (pendingPurchases.isEmpty()) {
            append(",").append("PendingE")
        } else {
            append(",").append("P")
            pendingPurchases.forEachIndexed { index, purchase ->
                append(",").append("P_$index.sku=").append(purchase.firstProductId)
                append("|state=").append(purchase.purchaseState)
                append("|ack=").append(purchase.isAcknowledged)
                append("|auto=").append(purchase.isAutoRenewing)
                append("|time=").append(purchase.purchaseTime)
                append("|tokenTail=").append(purchase.purchaseToken.takeLast(6))
                purchase.accountIdentifiers?.obfuscatedAccountId?.let {
                    append("|acct=").append(it)
                }
            }
        }
        if (currentPurchases.isEmpty()) {
            append(",").append("CurrentE")
        } else {
            append(",").append("C")
            currentPurchases.forEachIndexed { index, purchase ->
                append(",").append("C_$index.sku=").append(purchase.firstProductId)
                append("|state=").append(purchase.purchaseState)
                append("|ack=").append(purchase.isAcknowledged)
                append("|auto=").append(purchase.isAutoRenewing)
                append("|time=").append(purchase.purchaseTime)
                append("|tokenTail=").append(purchase.purchaseToken.takeLast(6))
                purchase.accountIdentifiers?.obfuscatedAccountId?.let {
                    append("|acct=").append(it)
                }
            }
        }
        if (successPurchases.isEmpty()) {
            append(",").append("SuccessE")
        } else {
            append(",").append("S")
            successPurchases.forEachIndexed { index, purchase ->
                append(",").append("S_$index.sku=").append(purchase.firstProductId)
                append("|state=").append(purchase.purchaseState)
                append("|ack=").append(purchase.isAcknowledged)
                append("|auto=").append(purchase.isAutoRenewing)
                append("|time=").append(purchase.purchaseTime)
                append("|tokenTail=").append(purchase.purchaseToken.takeLast(6))
                purchase.accountIdentifiers?.obfuscatedAccountId?.let {
                    append("|acct=").append(it)
                }
            }
        }
        // The grace period summary closes the line.
        append(",").append(GracePeriodManager.getStateSummary())
    }

    /** A dialog waiting to be shown, with an optional positive button. */
    private data class QueuedDialogMessage(
        val title: String,
        val message: String,
        val positiveText: String? = null,
        val onPositive: (() -> Unit)? = null
    )
}
