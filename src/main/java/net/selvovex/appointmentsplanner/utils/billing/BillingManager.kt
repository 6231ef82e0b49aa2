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

    private val billingClient: BillingClient

    private var productDetailsList: List<ProductDetails>? = null
    private var subsFetched: Boolean? = null
    private var lastFetchMillis: Long? = null
    private var connectionInProgress = false
    private var lastReconnectAttemptMillis = -1L
    private var fullPremium = false
    private var activeSku: String? = null

    private val pendingPurchases: MutableSet<Purchase> = mutableSetOf()
    val successPurchases: MutableSet<Purchase> = mutableSetOf()
    private val currentPurchases: MutableSet<Purchase> = mutableSetOf()
    private val dialogQueue = ArrayList<QueuedDialogMessage>()

    private var subsResponseCode: Int? = null
    private var subsResponseMessage: String? = null
    private var inAppResponseCode: Int? = null
    private var inAppResponseMessage: String? = null
    private var updateResponseCode: Int? = null
    private var updateResponseMessage: String? = null

    init {
        // Restore persisted premium state.
        val prefs = ApplicationPreferences.getOrCreateInstance()
        fullPremium = prefs.getBoolean("IS_FULL_PREMIUM", false)
        activeSku = prefs.getString("ACTIVE_SKU", null)

        billingClient = BillingClient.newBuilder(MainApplication.applicationContext)
            .setListener(this)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .b()
                    .build()
            )
            .build()

        startConnection()
    }

    companion object {
        private var instance: BillingManager? = null

        fun getInstance(): BillingManager {
            if (instance == null) {
                instance = BillingManager()
            }
            return instance!!
        }

        /** Resets the grace period. */
        @JvmStatic
        fun resetGracePeriod() {
            GracePeriodManager.reset()
        }
    }

    /** Queue a billing error for user display */
    private fun queueBillingError(result: BillingResult, activity: Activity?) {
        when (result.c()) {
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
        showNextDialog()
    }

    private fun handleNewSubscription(purchase: Purchase) {
        RLogger.logVerbose("BillingManager", "onNewSubscription=${purchase.d()},${purchase.h()},${purchase.firstProductId}")
        val productID = purchase.firstProductId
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
        AnalyticsManager.logPurchase(ShoppingDialog.lastScreen, productID)
        ApplicationPreferences.getOrCreateInstance().reselectCurrentGroup()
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
        RLogger.logVerbose("BillingManager", "queryInAppPurchases")
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
        billingClient.queryPurchasesAsync(params.build()) { billingResult, purchasesList ->
            RLogger.logVerbose("BillingManager", "queryInAppPurchases purchasesResult=${billingResult.c()}")
            inAppResponseCode = billingResult.c()
            inAppResponseMessage = billingResult.debugMessage
            if (billingResult.c() == BillingClient.BillingResponseCode.OK) {
                onPurchasesUpdated(billingResult, purchasesList)
            }
        }
    }

    private suspend fun queryProductDetails() {
        if (productDetailsList?.size ?: 0 > 0) {
            return
        }

        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .b("subscribe_one_month_cheaper")
                        .c(BillingClient.ProductType.SUBS)
                        .build(),
                    QueryProductDetailsParams.Product.newBuilder()
                        .b("subscribe_three_months_cheaper")
                        .c(BillingClient.ProductType.SUBS)
                        .build(),
                    QueryProductDetailsParams.Product.newBuilder()
                        .b("subscribe_six_months_cheaper")
                        .c(BillingClient.ProductType.SUBS)
                        .build(),
                    QueryProductDetailsParams.Product.newBuilder()
                        .b("subscribe_one_year_cheaper")
                        .c(BillingClient.ProductType.SUBS)
                        .build(),
                    QueryProductDetailsParams.Product.newBuilder()
                        .b("subscribe_one_month_new")
                        .c(BillingClient.ProductType.SUBS)
                        .build(),
                    QueryProductDetailsParams.Product.newBuilder()
                        .b("subscribe_three_months_new")
                        .c(BillingClient.ProductType.SUBS)
                        .build(),
                    QueryProductDetailsParams.Product.newBuilder()
                        .b("subscribe_six_months_new")
                        .c(BillingClient.ProductType.SUBS)
                        .build(),
                    QueryProductDetailsParams.Product.newBuilder()
                        .b("subscribe_one_year_new")
                        .c(BillingClient.ProductType.SUBS)
                        .build(),
                    QueryProductDetailsParams.Product.newBuilder()
                        .b("net.selvovex.appointments.one.month")
                        .c(BillingClient.ProductType.SUBS)
                        .build(),
                    QueryProductDetailsParams.Product.newBuilder()
                        .b("net.selvovex.appointments.three.months")
                        .c(BillingClient.ProductType.SUBS)
                        .build(),
                    QueryProductDetailsParams.Product.newBuilder()
                        .b("net.selvovex.appointments.siz.months")
                        .c(BillingClient.ProductType.SUBS)
                        .build(),
                    QueryProductDetailsParams.Product.newBuilder()
                        .b("net.selvovex.appointments.one.year")
                        .c(BillingClient.ProductType.SUBS)
                        .build()
                )
            )

        withContext(Dispatchers.b()) {
            billingClient.queryProductDetailsAsync(queryProductDetailsParams.build()) { billingResult, productDetailsResult ->
                if (billingResult.c() == BillingClient.BillingResponseCode.OK) {
                    productDetailsList = productDetailsResult.a()
                }
            }
        }
    }

    /**
     * Queries current subscription purchases and processes the results.
     * If the query succeeds with no purchases, premium may be removed (see removePremium).
     */
    private suspend fun querySubscriptionPurchases() {
        RLogger.logVerbose("BillingManager", "queryPurchases")
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
        billingClient.queryPurchasesAsync(params.build()) { billingResult, purchasesList ->
            RLogger.logVerbose("BillingManager", "queryPurchases purchasesResult=${billingResult.c()}")
            subsResponseCode = billingResult.c()
            subsResponseMessage = billingResult.debugMessage
            currentPurchases.clear()
            currentPurchases.addAll(purchasesList)
            if (billingResult.c() == BillingClient.BillingResponseCode.OK) {
                subsFetched = true
                lastFetchMillis = System.currentTimeMillis()
                pendingPurchases.clear()
                successPurchases.clear()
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
        RLogger.logVerbose("BillingManager", "removePremium")
        val prefs = ApplicationPreferences.getOrCreateInstance()

        if (GracePeriodManager.isActive()) {
            fullPremium = prefs.getBoolean("IS_FULL_PREMIUM", false)
            return
        }

        deactivatePremium()
    }

    private fun startConnection() {
        RLogger.logVerbose("BillingManager", "startConnection")
        if (connectionInProgress) {
            RLogger.logVerbose("BillingManager", "startConnection - is already a conenction in progress, returning")
            return
        }
        if (lastReconnectAttemptMillis >= 0) {
            RLogger.logVerbose("BillingManager", "startConnection - lastTryReconnectMilliseconds > 0")
            // wait at least 5 minutes before trying again
            if (System.currentTimeMillis() - lastReconnectAttemptMillis <= 1000 * 60 * 5) {
                RLogger.logVerbose("BillingManager", "startConnection - we have to wait more to retry")
                return
            } else {
                lastReconnectAttemptMillis = System.currentTimeMillis()
                RLogger.logVerbose("BillingManager", "startConnection - last try was more than 5 minutes, let's try again")
            }
        }
        connectionInProgress = true
        RLogger.logVerbose("BillingManager", "startConnection - startingConnection")

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                RLogger.logVerbose("BillingManager", "startConnection - onBillingSetupFinished ${billingResult.c()}")
                connectionInProgress = false
                when (billingResult.c()) {
                    BillingClient.BillingResponseCode.OK -> startFetch()
                    else -> retryConnection()
                }
            }

            override fun onBillingServiceDisconnected() {
                retryConnection()
            }
        })
    }

    private fun startFetch() {
        RLogger.logVerbose("BillingManager", "startFetch")
        GlobalScope.launch {
            RLogger.logVerbose("BillingManager", "startFetch launching coroutine")
            querySubscriptionPurchases()
            queryProductDetails()
            queryInAppPurchases()
        }
    }

    private fun activatePremium(purchase: Purchase) {
        GracePeriodManager.start()

        fullPremium = true
        pendingPurchases.remove(purchase)
        successPurchases.add(purchase)
        ApplicationPreferences.getOrCreateInstance().apply {
            putBoolean("IS_FULL_PREMIUM", true)
            putString("ACTIVE_SKU", purchase.firstProductId)
        }

        // Save the purchase token for server verification
        val purchaseToken = purchase.purchaseToken
        GracePeriodManager.saveToken(purchaseToken, purchase.firstProductId)
        RLogger.logVerbose("BillingManager", "activatePremium: saved purchaseToken for server verification")
    }

    private fun deactivatePremium() {
        fullPremium = false
        activeSku = null
        ApplicationPreferences.getOrCreateInstance().apply {
            putBoolean("IS_FULL_PREMIUM", false)
            putString("ACTIVE_SKU", null)
        }
        BillingUtils.notifyBillingUpdates()
    }

    private fun handlePurchase(purchase: Purchase) {
        RLogger.logVerbose("BillingManager", "handlePurchase purchase, state=${purchase.d()},${purchase.h()},${purchase.firstProductId}")
        if (purchase.d() == Purchase.PurchaseState.PURCHASED) {
            RLogger.logVerbose("BillingManager", "handlePurchase isPurchased")
            if (purchase.h()) {
                RLogger.logVerbose("BillingManager", "handlePurchase isAcknowledged")
                activatePremium(purchase)
            } else {
                RLogger.logVerbose("BillingManager", "handlePurchase NOT Acknowledged")
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                if (billingClient.isReady) {
                    RLogger.logVerbose("BillingManager", "handlePurchase billing is ready to acknowledge")
                    kotlinx.coroutines.GlobalScope.launch {
                        kotlinx.coroutines.withContext(Dispatchers.b()) {
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams.build()) { billingResult ->
                                RLogger.logVerbose("BillingManager", "handlePurchase acknowledge result=${billingResult.c()}")
                                if (billingResult.c() == BillingClient.BillingResponseCode.OK && purchase.products.isNotEmpty()) {
                                    handleNewSubscription(purchase)
                                }
                            }
                        }
                    }
                }
            }
        } else if (purchase.d() == Purchase.PurchaseState.PENDING) {
            // Pending: payment is still being processed; premium is not revoked here.
            pendingPurchases.add(purchase)
        }
    }

    fun isFullPremium(): Boolean {
        return fullPremium
    }

    fun isGracePeriodActive(): Boolean {
        return GracePeriodManager.isActive()
    }

    fun showNextDialog() {
        if (dialogQueue.isEmpty()) {
            return
        }
        val activity = MainApplication.currentActivity
        if (activity == null || activity.isDestroyed || activity.isFinishing) {
            return
        }
        activity.runOnUiThread {
            val queuedMessage = dialogQueue.removeAt(0)
            val positiveText = queuedMessage.positiveText
            val positiveListener = queuedMessage.onPositive
            val clickListener = if (positiveListener != null) {
                View.OnClickListener { positiveListener.invoke() }
            } else {
                null
            }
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
        connectionInProgress = false
        if (lastReconnectAttemptMillis < 0) {
            lastReconnectAttemptMillis = 0
        }
        startConnection()
    }

    fun enqueueDialog(title: String, message: String, positiveText: String?, positiveListener: (() -> Unit)?) {
        dialogQueue.add(QueuedDialogMessage(title, message, positiveText, positiveListener))
        showNextDialog()
    }

    fun launchPurchaseFlow(activity: Activity, product: ProductDetails) {
        RLogger.logVerbose("BillingManager", "startPurchaseFlow product: $product")
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(product)
                .b(product.e()?.get(0)?.a()!!)
                .build()
        )

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)
        RLogger.logVerbose("BillingManager", "startPurchaseFlow billingResult=${billingResult.c()}")
        if (billingResult.c() != BillingClient.BillingResponseCode.OK) {
            queueBillingError(billingResult, activity)
        }
    }

    fun startPurchaseFlow(activity: Activity, sku: String) {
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

        RLogger.logVerbose("BillingManager", "startPurchaseFlow_$sku")
        val product = productDetailsList?.find { it.c() == sku }

        RLogger.logVerbose("BillingManager", "startPurchaseFlow found product: $product")
        if (product != null) {
            launchPurchaseFlow(activity, product)
        }
    }

    /**
     * Handles purchase updates: on success every purchase is processed,
     * otherwise the error is queued for display.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, list: MutableList<Purchase>?) {
        RLogger.logVerbose("BillingManager", "onPurchasesUpdated billingResult=${billingResult.c()}")
        updateResponseCode = billingResult.c()
        updateResponseMessage = billingResult.debugMessage
        if (billingResult.c() == BillingClient.BillingResponseCode.OK) {
            list?.forEach { purchase ->
                handlePurchase(purchase)
            }
        } else {
            queueBillingError(billingResult, null)
        }
    }

    /**
     * Ensure billing data is fresh.
     * If the billing client is ready, re-query purchases and products.
     * If not ready and no connection is in progress, retry connection.
     */
    fun ensureFetched() {
        when {
            billingClient.isReady -> startFetch()
            !connectionInProgress -> retryConnection()
        }
    }

    /** Returns the set of SKUs the user is actively subscribed to. */
    fun getActiveSkus(): Set<String> {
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
        pendingPurchases.forEach { purchase ->
            result.add(purchase.firstProductId)
        }
        return result
    }

    fun getPriceMap(): HashMap<String, String> {
        val result = HashMap<String, String>()
        productDetailsList?.forEach { details ->
            val productId = details.c()
            val price = details.e()?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)?.a() ?: ""
            result[productId] = price
        }
        return result
    }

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
        if (pendingPurchases.isEmpty()) {
            append(",").append("PendingE")
        } else {
            append(",").append("P")
            pendingPurchases.forEachIndexed { index, purchase ->
                append(",").append("P_$index.sku=").append(purchase.firstProductId)
                append("|state=").append(purchase.d())
                append("|ack=").append(purchase.h())
                append("|auto=").append(purchase.i())
                append("|time=").append(purchase.purchaseTime)
                append("|tokenTail=").append(purchase.purchaseToken.takeLast(6))
                purchase.accountIdentifiers?.a()?.let {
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
                append("|state=").append(purchase.d())
                append("|ack=").append(purchase.h())
                append("|auto=").append(purchase.i())
                append("|time=").append(purchase.purchaseTime)
                append("|tokenTail=").append(purchase.purchaseToken.takeLast(6))
                purchase.accountIdentifiers?.a()?.let {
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
                append("|state=").append(purchase.d())
                append("|ack=").append(purchase.h())
                append("|auto=").append(purchase.i())
                append("|time=").append(purchase.purchaseTime)
                append("|tokenTail=").append(purchase.purchaseToken.takeLast(6))
                purchase.accountIdentifiers?.a()?.let {
                    append("|acct=").append(it)
                }
            }
        }
        append(",").append(GracePeriodManager.debugState())
    }

    /** A dialog waiting to be shown, with an optional positive button. */
    private data class QueuedDialogMessage(
        val title: String,
        val message: String,
        val positiveText: String? = null,
        val onPositive: (() -> Unit)? = null
    )
}
