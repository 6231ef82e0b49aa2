/*
 * Keeps premium access alive for a limited time after the billing library reports an empty
 * purchases list, storing all progress in ApplicationPreferences so it survives restarts.
 * onEmptyPurchasesList is the entry point. It ignores calls less than two seconds apart, then
 * checks for a server-confirmed expiry, the expired flag and the deadline, starts the grace period
 * if needed, grants premium, and picks either a server-driven path (when savePurchaseToken stored
 * a token) or a timer-only path. Server checks run on GlobalScope through the Firebase callable
 * "verifySubscription", and their results are applied back on the main dispatcher by updating
 * error counts, silent windows and inactive flags that the next evaluation reads. The in-memory
 * flags dialogShown and verificationInProgress limit dialogs to one per cycle and prevent
 * overlapping server calls. clearGraceState and revokePremium reset the stored state at two
 * depths.
 */
package net.selvovex.appointmentsplanner.utils.billing

import android.content.Context
import com.google.firebase.functions.FirebaseFunctions
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import net.selvovex.appointmentsplanner.MainApplication
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.BillingUtils
import net.selvovex.appointmentsplanner.utils.RLogger
import net.selvovex.appointmentsplanner.utils.Utils

/**
 * Singleton. Persistent state lives only in preferences; the three volatile fields below are in
 * memory and start over at their defaults whenever the process restarts.
 */
object GracePeriodManager {

    // ===== Константы =====
    private const val KEY_IS_IN_GRACE_PERIOD = "IS_IN_GRACE_PERIOD"
    /**
     * Written once by initializeGracePeriod. The token-less path and the first-error path measure
     * elapsed time from this value.
     */
    private const val KEY_GRACE_PERIOD_START_TIME = "GRACE_PERIOD_START_TIME"
    /**
     * A value of 0 means no deadline yet. deadlineAhead fixes it lazily, and isDeadlinePassed
     * ignores 0. It is reset only when clearGraceState runs with clearExpiredFlag.
     */
    private const val KEY_GRACE_PERIOD_DEADLINE_TIME = "GRACE_PERIOD_DEADLINE_TIME"
    /**
     * Highest wall-clock time seen by an evaluation. A current time below it is treated as a clock
     * rollback by checkAndHandleTampering.
     */
    private const val KEY_GRACE_PERIOD_LAST_CHECK_TIME = "GRACE_PERIOD_LAST_CHECK_TIME"
    /**
     * Counts tamper dialogs shown, checked against MAX_USES. getStateSummary reports it as "used".
     */
    private const val KEY_GRACE_PERIOD_COUNTER = "GRACE_PERIOD_COUNTER"
    /**
     * Once set, this flag stays set until the server answers ACTIVE or clearGraceState runs with
     * clearExpiredFlag.
     */
    private const val KEY_GRACE_PERIOD_TIME_TAMPERED = "GRACE_PERIOD_TIME_TAMPERED"
    private const val KEY_GRACE_PERIOD_TIME_EXPIRED = "GRACE_PERIOD_TIME_EXPIRED"
    /**
     * The token and product id are sent to the server as-is. clearGraceState never clears them, so
     * they survive every reset.
     */
    private const val KEY_SAVED_PURCHASE_TOKEN = "SAVED_PURCHASE_TOKEN"
    private const val KEY_SAVED_PURCHASE_SKU = "SAVED_PURCHASE_SKU"
    /**
     * Time of the last successful server answer. It is the base for the 3-day inactive deadline
     * and for the re-verify interval during the ACTIVE silent window.
     */
    private const val KEY_LAST_SERVER_VERIFICATION_TIME = "LAST_SERVER_VERIFICATION_TIME"
    /**
     * Incremented only by handleServerError and reset to 0 on any successful answer.
     * getServerState maps 1 to ERROR_FIRST and 2 or more to ERROR_SECOND.
     */
    private const val KEY_SERVER_VERIFICATION_ERROR_COUNT = "SERVER_VERIFICATION_ERROR_COUNT"
    /**
     * End of the quiet window set after an ACTIVE answer. 0 means no window is active.
     */
    private const val KEY_SERVER_SILENT_GRACE_UNTIL = "SERVER_SILENT_GRACE_UNTIL"
    /**
     * Treated as final by onEmptyPurchasesList, which returns early while this is set. Only a full
     * clear (onPurchaseRestored, an ACTIVE answer, or onPostExpirySubscriptionActive) unsets it.
     */
    private const val KEY_SERVER_CONFIRMED_EXPIRED = "SERVER_CONFIRMED_EXPIRED"
    /**
     * Timestamp of the last post-expiry server check. handleExpiration uses it to allow at most
     * one check per POST_EXPIRY_RETRY_MS.
     */
    private const val KEY_LAST_POST_EXPIRY_CHECK_TIME = "LAST_POST_EXPIRY_CHECK_TIME"
    /**
     * Checked first by getServerState, so once an INACTIVE answer arrives every later evaluation
     * goes to handleConfirmedInactive.
     */
    private const val KEY_SERVER_RETURNED_INACTIVE = "SERVER_RETURNED_INACTIVE"
    /**
     * Both premium keys are written directly here. Every revoke also nulls the active SKU and
     * calls BillingUtils.notifyBillingUpdates.
     */
    private const val KEY_IS_FULL_PREMIUM = "IS_FULL_PREMIUM"
    private const val KEY_ACTIVE_SKU = "ACTIVE_SKU"

    private const val GRACE_DURATION_SHORT_MS = 24L * 60 * 60 * 1000       // 1 день (1-я ошибка / нет токена)
    private const val GRACE_DURATION_7_DAYS_MS = 7L * 24 * 60 * 60 * 1000  // 7 дней (2-я ошибка / нет токена)
    private const val SILENT_VERIFICATION_MS = 5L * 24 * 60 * 60 * 1000    // 5 дней (тишина после ответа ACTIVE)
    /**
     * Besides the inactive deadline, handleConfirmedActiveInSilent reuses this value as its
     * re-verify interval. An ACTIVE answer therefore triggers a new check after 3 days, even
     * though the silent window lasts 5.
     */
    private const val SERVER_GRACE_3_DAYS_MS = 3L * 24 * 60 * 60 * 1000    // 3 дня (после ответа INACTIVE; интервал повторной проверки)
    private const val POST_EXPIRY_RETRY_MS = 24L * 60 * 60 * 1000          // 1 день (повтор проверки после истечения)
    /**
     * Each tamper dialog adds 1 to the counter. At counter 4 the warning shows 6 remaining uses;
     * when the counter reaches 10, remaining becomes 0 and premium is revoked.
     */
    private const val MAX_USES = 10

    /**
     * Returns the stored deadline if one exists; otherwise it stores startMs + durationMs and
     * returns that, so the first caller fixes the deadline for all later paths. Example: grace
     * starts at T with no token, and the first call after T+1d passes start = T+1d with 7 days,
     * giving T+8d. If the second-error path had stored now+7d earlier, that earlier value wins.
     */
    private fun deadlineAhead(prefs: ApplicationPreferences, now: Long, durationMs: Long, startMs: Long = now): Long {
        var deadline = prefs.getLong(KEY_GRACE_PERIOD_DEADLINE_TIME, 0L)
        if (deadline == 0L) {
            deadline = startMs + durationMs
            prefs.putLong(KEY_GRACE_PERIOD_DEADLINE_TIME, deadline)
        }
        return deadline
    }

    /**
     * A null or empty stored token both count as missing. This choice decides between the server
     * path and the token-less path.
     */
    private fun hasToken(prefs: ApplicationPreferences): Boolean =
        !prefs.getString(KEY_SAVED_PURCHASE_TOKEN, null).isNullOrEmpty()

    /**
     * Limits dialogs to one per cycle. clearGraceState, resetDialogShown, a second server error
     * and an INACTIVE answer reset it. Because it is not persisted, a process restart lets a
     * dialog appear again.
     */
    @Volatile
    private var dialogShown: Boolean = false
    /**
     * Set just before a server coroutine launches and cleared on the main dispatcher when the
     * result is handled. While it is set, every retry branch is skipped.
     */
    @Volatile
    private var verificationInProgress: Boolean = false
    /**
     * Updated only when an evaluation actually proceeds. The first call after process start always
     * passes because this starts at 0.
     */
    @Volatile
    private var lastEvaluationTime: Long = 0L
    private const val EVALUATION_DEBOUNCE_MS = 2000L

    /**
     * Builds a one-line key=value string for logs, with booleans written as 1 or 0. Grace details
     * appear only while in grace; otherwise expiry details appear only when the expired flag is
     * set, e.g. "grace=0|expired=1|srvConfirmedExp=0|lastPostExpChk=..." or just "grace=0".
     */
    fun getStateSummary(): String {
        val prefs = ApplicationPreferences.getInstance()
        return buildString {
            append("grace=")
            if (isInGracePeriod()) {
                val used = prefs.getInt(KEY_GRACE_PERIOD_COUNTER, 0)
                // rem is clamped so a counter above MAX_USES reports 0 instead of a negative
                // number.
                append("1|used=$used|rem=${(MAX_USES - used).coerceAtLeast(0)}")
                append("|start=${prefs.getLong(KEY_GRACE_PERIOD_START_TIME, 0L)}")
                append("|deadline=${prefs.getLong(KEY_GRACE_PERIOD_DEADLINE_TIME, 0L)}")
                append("|tampered=${if (isTampered()) 1 else 0}")
                append("|srvVerif=${prefs.getLong(KEY_LAST_SERVER_VERIFICATION_TIME, 0L)}")
                append("|srvSilent=${prefs.getLong(KEY_SERVER_SILENT_GRACE_UNTIL, 0L)}")
                append("|srvErrCnt=${prefs.getInt(KEY_SERVER_VERIFICATION_ERROR_COUNT, 0)}")
                append("|srvInactive=${if (prefs.getBoolean(KEY_SERVER_RETURNED_INACTIVE, false)) 1 else 0}")
                append("|hasToken=${if (hasToken(prefs)) 1 else 0}")
            } else {
                append("0")
                if (isGracePeriodExpired()) {
                    append("|expired=1")
                    append("|srvConfirmedExp=${if (isServerConfirmedExpired()) 1 else 0}")
                    append("|lastPostExpChk=${prefs.getLong(KEY_LAST_POST_EXPIRY_CHECK_TIME, 0L)}")
                }
            }
        }
    }

    /**
     * These public readers query preferences on every call, so they reflect writes made by
     * coroutine results without any caching.
     */
    fun isGracePeriodExpired(): Boolean =
        ApplicationPreferences.getInstance().getBoolean(KEY_GRACE_PERIOD_TIME_EXPIRED, false)

    fun isInGracePeriod(): Boolean =
        ApplicationPreferences.getInstance().getBoolean(KEY_IS_IN_GRACE_PERIOD, false)

    fun isServerConfirmedExpired(): Boolean =
        ApplicationPreferences.getInstance().getBoolean(KEY_SERVER_CONFIRMED_EXPIRED, false)

    fun isTampered(): Boolean =
        ApplicationPreferences.getInstance().getBoolean(KEY_GRACE_PERIOD_TIME_TAMPERED, false)

    /**
     * Overwrites any earlier token and SKU. Without a stored token, evaluations take the
     * token-less path and post-expiry checks cannot run.
     */
    fun savePurchaseToken(token: String, sku: String) {
        val prefs = ApplicationPreferences.getInstance()
        prefs.putString(KEY_SAVED_PURCHASE_TOKEN, token)
        prefs.putString(KEY_SAVED_PURCHASE_SKU, sku)
        RLogger.logVerboseWithTag("GracePeriodManager", "savePurchaseToken: saved for server verification")
    }

    /**
     * Performs the deepest reset, including the deadline, tamper flag, expired flag and server
     * confirmation. It does not write KEY_IS_FULL_PREMIUM or call notifyBillingUpdates.
     */
    fun onPurchaseRestored() {
        RLogger.logVerboseWithTag("GracePeriodManager", "onPurchaseRestored: clearing all grace period state")
        clearGraceState(clearServerConfirmation = true, clearExpiredFlag = true)
    }

    /**
     * Exposed as a static method for Java callers. It lets the next evaluation show its dialog
     * again without clearing any stored state.
     */
    @JvmStatic
    fun resetDialogShown() {
        dialogShown = false
    }

    /**
     * Order matters: a server-confirmed expiry is checked first, then the expired flag, then the
     * deadline, and only then is the grace period started. Premium is granted before dispatch, so
     * the async results and handlers can later revoke it.
     */
    fun onEmptyPurchasesList() {
        val context = MainApplication.applicationContext
        val prefs = ApplicationPreferences.getInstance()
        val curTime = System.currentTimeMillis()

        // Example: calls at 10000 ms and 11500 ms differ by 1500, so the second returns.
        // lastEvaluationTime is not updated by skipped calls, so a third call at 12100 ms
        // proceeds.
        if (curTime - lastEvaluationTime < EVALUATION_DEBOUNCE_MS) {
            RLogger.logVerboseWithTag("GracePeriodManager", "onEmptyPurchasesList: debounced (called too soon)")
            return
        }
        lastEvaluationTime = curTime

        RLogger.logVerboseWithTag("GracePeriodManager", "onEmptyPurchasesList: starting grace period evaluation")

        // Revokes and notifies only if premium is still set, which avoids repeated notifications
        // on every later call. The grace state is not cleared here.
        if (prefs.getBoolean(KEY_SERVER_CONFIRMED_EXPIRED, false)) {
            RLogger.logVerboseWithTag("GracePeriodManager", "onEmptyPurchasesList: server confirmed expired, skipping")
            if (prefs.getBoolean(KEY_IS_FULL_PREMIUM, false)) {
                prefs.putBoolean(KEY_IS_FULL_PREMIUM, false)
                prefs.putString(KEY_ACTIVE_SKU, null)
                BillingUtils.notifyBillingUpdates()
            }
            return
        }

        // Once the expired flag is set, handleExpiration handles every evaluation, including the
        // once-per-24h server retry.
        if (isTimeExpiredFlag(prefs)) {
            handleExpiration(context!!, prefs, curTime)
            return
        }

        // The flag is set before handling, so later calls take the branch above even if the
        // deadline is later cleared.
        if (isDeadlinePassed(prefs, curTime)) {
            RLogger.logVerboseWithTag("GracePeriodManager", "deadline passed. marking as expired")
            markGraceExpired(prefs)
            handleExpiration(context!!, prefs, curTime)
            return
        }

        // Starts the grace period only once; later evaluations keep the original start time.
        if (isNotInGracePeriod(prefs)) {
            initializeGracePeriod(prefs, curTime)
        }

        // This runs before dispatch, and it only ever moves the stored time forward. After a clock
        // rollback the stored value therefore stays ahead of curTime, which
        // checkAndHandleTampering then detects.
        updateLastCheckTime(prefs, curTime)
        // Sets the flag without calling notifyBillingUpdates.
        grantFullPremium(prefs)
        dispatchEvaluation(context!!, prefs, curTime)
    }

    /**
     * A deadline of 0 means none has been set, so the result is false.
     */
    private fun isDeadlinePassed(prefs: ApplicationPreferences, now: Long): Boolean {
        val deadlineTime = prefs.getLong(KEY_GRACE_PERIOD_DEADLINE_TIME, 0)
        return deadlineTime > 0 && now > deadlineTime
    }

    private fun isTimeExpiredFlag(prefs: ApplicationPreferences): Boolean =
        prefs.getBoolean(KEY_GRACE_PERIOD_TIME_EXPIRED, false)

    private fun isNotInGracePeriod(prefs: ApplicationPreferences): Boolean =
        !prefs.getBoolean(KEY_IS_IN_GRACE_PERIOD, false)

    private fun grantFullPremium(prefs: ApplicationPreferences) {
        prefs.putBoolean(KEY_IS_FULL_PREMIUM, true)
    }

    private fun markGraceExpired(prefs: ApplicationPreferences) {
        prefs.putBoolean(KEY_GRACE_PERIOD_TIME_EXPIRED, true)
    }

    private fun dispatchEvaluation(context: Context, prefs: ApplicationPreferences, curTime: Long) {
        if (hasToken(prefs)) {
            dispatchServerState(context, prefs, curTime)
        } else {
            handleWithoutPurchaseToken(context, prefs, curTime)
        }
    }

    /**
     * Every branch ends in revokePremium with the expired flag and confirmation kept. The stored
     * expired flag therefore brings each later evaluation back here, while the in-grace flag and
     * counters are reset.
     */
    private fun handleExpiration(context: Context, prefs: ApplicationPreferences, curTime: Long) {
        RLogger.logVerboseWithTag("GracePeriodManager", "handleExpiration: grace period expired")

        // A server-confirmed expiry shows the removal dialog once per dialogShown cycle.
        if (prefs.getBoolean(KEY_SERVER_CONFIRMED_EXPIRED, false)) {
            RLogger.logVerboseWithTag("GracePeriodManager", "handleExpiration: server confirmed expired, no retry needed")
            if (!dialogShown) {
                dialogShown = true
                showRemovePremiumDialog(context)
            }
            revokePremium(clearServerConfirmation = false, clearExpiredFlag = false)
            return
        }

        // Without a token there is no way to check with the server, so premium is revoked without
        // a dialog.
        if (!hasToken(prefs)) {
            RLogger.logVerboseWithTag("GracePeriodManager", "handleExpiration: no purchase token, cannot verify with server")
            revokePremium(clearServerConfirmation = false, clearExpiredFlag = false)
            return
        }

        val lastCheckTime = prefs.getLong(KEY_LAST_POST_EXPIRY_CHECK_TIME, 0L)
        // Examples: a stamp of 0 retries; a stamp 30h old retries; a stamp 10h old waits.
        val shouldRetry = lastCheckTime == 0L || curTime - lastCheckTime >= POST_EXPIRY_RETRY_MS

        if (!verificationInProgress && shouldRetry) {
            RLogger.logVerboseWithTag("GracePeriodManager", "handleExpiration: no server confirmation, retrying verification (once per 24h)")
            // The stamp is written before the launch, so a failed or unanswered call still waits
            // the full 24h before the next attempt.
            prefs.putLong(KEY_LAST_POST_EXPIRY_CHECK_TIME, curTime)
            verifyPostExpiry(context, prefs)
        } else {
            // For a stamp 10h old this logs 14. When a call is in flight and the window has
            // already passed, the difference is negative and is clamped to 0.
            val hoursLeft = TimeUnit.MILLISECONDS.toHours(POST_EXPIRY_RETRY_MS - (curTime - lastCheckTime)).coerceAtLeast(0)
            RLogger.logVerboseWithTag("GracePeriodManager", "handleExpiration: waiting for retry, hours remaining: $hoursLeft")
        }
        // Premium is revoked even while a retry is pending. Only onPostExpirySubscriptionActive
        // restores it.
        revokePremium(clearServerConfirmation = false, clearExpiredFlag = false)
    }

    /**
     * The first 24h after the grace start pass silently; after that, a 7-day deadline counted from
     * start+24h is shown. Example: start T, now T+30h gives deadline T+8d and one dialog. A later
     * onEmptyPurchasesList catches the passing of that deadline through isDeadlinePassed.
     */
    private fun handleWithoutPurchaseToken(context: Context, prefs: ApplicationPreferences, curTime: Long) {
        RLogger.logVerboseWithTag("GracePeriodManager", "handleWithoutPurchaseToken")

        if (checkAndHandleTampering(context, prefs, curTime)) return

        // If no start time is stored, the default curTime makes timeSinceStart 0, which takes the
        // silent branch.
        val graceStartTime = prefs.getLong(KEY_GRACE_PERIOD_START_TIME, curTime)
        val timeSinceStart = curTime - graceStartTime

        if (timeSinceStart < GRACE_DURATION_SHORT_MS) {
            val hoursLeft = TimeUnit.MILLISECONDS.toHours(GRACE_DURATION_SHORT_MS - timeSinceStart)
            RLogger.logVerboseWithTag("GracePeriodManager", "handleWithoutPurchaseToken: silent. Hours remaining: $hoursLeft")
        } else {
            val deadline = deadlineAhead(prefs, curTime, GRACE_DURATION_7_DAYS_MS, graceStartTime + GRACE_DURATION_SHORT_MS)
            if (!dialogShown) {
                dialogShown = true
                showRemainingTimeDialog(context, deadline)
            }
        }
    }

    /**
     * The wait is measured from the grace start, not from the error. Example: start T, error at
     * T+2h, now T+20h logs 4h left; at T+25h the server is retried, and the answer either resets
     * the count or raises it to 2.
     */
    private fun handleFirstServerError(context: Context, prefs: ApplicationPreferences, curTime: Long) {
        val graceStartTime = prefs.getLong(KEY_GRACE_PERIOD_START_TIME, curTime)
        val remaining = GRACE_DURATION_SHORT_MS - (curTime - graceStartTime)
        if (remaining > 0) {
            val hoursLeft = TimeUnit.MILLISECONDS.toHours(remaining)
            RLogger.logVerboseWithTag("GracePeriodManager", "handleFirstServerError: waiting. Hours remaining: $hoursLeft")
        } else if (!verificationInProgress) {
            RLogger.logVerboseWithTag("GracePeriodManager", "handleFirstServerError: 1 day passed, retrying server")
            verifyWithServer(context, prefs)
        }
    }

    /**
     * The deadline is fixed to now+7d on the first call unless one already exists. Once it has
     * passed, this path marks the grace as expired and hands off to handleExpiration.
     */
    private fun handleSecondServerError(context: Context, prefs: ApplicationPreferences, curTime: Long) {
        RLogger.logVerboseWithTag("GracePeriodManager", "handleSecondServerError: entering 7-day grace period")

        if (checkAndHandleTampering(context, prefs, curTime)) return

        val deadline = deadlineAhead(prefs, curTime, GRACE_DURATION_7_DAYS_MS)
        if (curTime > deadline) {
            markGraceExpired(prefs)
            handleExpiration(context, prefs, curTime)
        } else if (!dialogShown) {
            dialogShown = true
            showRemainingTimeDialog(context, deadline)
        }
    }

    /**
     * Runs on the main dispatcher after verifyWithServer fails. A first error only records the
     * count, and the next evaluation routes through ERROR_FIRST. Any later error resets
     * dialogShown so the 7-day dialog can appear right away.
     */
    private fun handleServerError(context: Context, prefs: ApplicationPreferences, message: String) {
        verificationInProgress = false
        val curTime = System.currentTimeMillis()
        RLogger.logVerboseWithTag("GracePeriodManager", "onServerError: $message")

        val errorCount = prefs.getInt(KEY_SERVER_VERIFICATION_ERROR_COUNT, 0) + 1
        prefs.putInt(KEY_SERVER_VERIFICATION_ERROR_COUNT, errorCount)

        if (errorCount == 1) {
            RLogger.logVerboseWithTag("GracePeriodManager", "onServerError: first error - 1 day silent, will retry")
        } else {
            RLogger.logVerboseWithTag("GracePeriodManager", "onServerError: second error - entering 7-day grace period")
            dialogShown = false
            handleSecondServerError(context, prefs, curTime)
        }
    }

    /**
     * Any answer resets the error count and stamps the verification time. ACTIVE opens a 5-day
     * silent window, clears the tamper state and counter, and unsets the server confirmation.
     * INACTIVE sets the flag that getServerState checks first and starts the 3-day deadline from
     * this timestamp.
     */
    private fun handleServerSuccess(context: Context, prefs: ApplicationPreferences, isActive: Boolean) {
        verificationInProgress = false
        val curTime = System.currentTimeMillis()

        prefs.putInt(KEY_SERVER_VERIFICATION_ERROR_COUNT, 0)
        prefs.putLong(KEY_LAST_SERVER_VERIFICATION_TIME, curTime)

        if (isActive) {
            RLogger.logVerboseWithTag("GracePeriodManager", "onServerSuccess: ACTIVE - extending silent grace by 5 days")
            prefs.putBoolean(KEY_SERVER_RETURNED_INACTIVE, false)
            prefs.putLong(KEY_SERVER_SILENT_GRACE_UNTIL, curTime + SILENT_VERIFICATION_MS)
            if (prefs.getBoolean(KEY_GRACE_PERIOD_TIME_TAMPERED, false)) {
                prefs.putBoolean(KEY_GRACE_PERIOD_TIME_TAMPERED, false)
                prefs.putInt(KEY_GRACE_PERIOD_COUNTER, 0)
                RLogger.logVerboseWithTag("GracePeriodManager", "Server confirmed ACTIVE - cleared tampering flag")
            }
            prefs.putBoolean(KEY_SERVER_CONFIRMED_EXPIRED, false)
        } else {
            RLogger.logVerboseWithTag("GracePeriodManager", "onServerSuccess: INACTIVE - starting 3-day grace period")
            prefs.putBoolean(KEY_SERVER_RETURNED_INACTIVE, true)
            prefs.putLong(KEY_SERVER_SILENT_GRACE_UNTIL, 0L)
            dialogShown = false
            handleConfirmedInactive(context, prefs, curTime)
        }
    }

    /**
     * The deadline is the last verification time plus 3 days. Example: verified at V, now V+2d
     * shows a dialog with V+3d; now V+4d sets the server confirmation and revokes.
     * clearExpiredFlag=true then unsets the expired flag just written, so later calls stop at the
     * confirmation check in onEmptyPurchasesList.
     */
    private fun handleConfirmedInactive(context: Context, prefs: ApplicationPreferences, curTime: Long) {
        RLogger.logVerboseWithTag("GracePeriodManager", "handleConfirmedInactive")

        if (checkAndHandleTampering(context, prefs, curTime)) return

        val deadline = getServerGraceDeadline(prefs)
        if (curTime > deadline) {
            RLogger.logVerboseWithTag("GracePeriodManager", "Server INACTIVE: 3 days passed, removing premium")
            prefs.putBoolean(KEY_SERVER_CONFIRMED_EXPIRED, true)
            markGraceExpired(prefs)
            revokePremium(clearServerConfirmation = false, clearExpiredFlag = true)
        } else if (!dialogShown) {
            dialogShown = true
            showGraceDeadlineDialog(context, deadline)
        }
    }

    /**
     * Example: verified at V, now V+1d logs 96 hours left (silentUntil V+5d minus V+1d). From V+3d
     * on, it re-verifies unless a call is already running. A verification time of 0 never counts
     * as passed.
     */
    private fun handleConfirmedActiveInSilent(context: Context, prefs: ApplicationPreferences, curTime: Long) {
        val lastVerification = prefs.getLong(KEY_LAST_SERVER_VERIFICATION_TIME, 0L)
        val silentPeriodPassed = lastVerification > 0 &&
            curTime - lastVerification >= SERVER_GRACE_3_DAYS_MS
        if (silentPeriodPassed && !verificationInProgress) {
            RLogger.logVerboseWithTag("GracePeriodManager", "handleConfirmedActiveInSilent: 3 days passed, re-verifying")
            verifyWithServer(context, prefs)
        } else {
            val silentUntil = prefs.getLong(KEY_SERVER_SILENT_GRACE_UNTIL, 0L)
            val hoursLeft = TimeUnit.MILLISECONDS.toHours(silentUntil - curTime)
            RLogger.logVerboseWithTag("GracePeriodManager", "handleConfirmedActiveInSilent: silent. Hours remaining: $hoursLeft")
        }
    }

    /**
     * Returns without any call if the token or product id is missing. A response with an "error"
     * string goes to handleServerError; otherwise isActive is read, and a missing or non-boolean
     * value counts as false, i.e. INACTIVE. Any exception is reported as a server error using its
     * class name and message. All handling runs on the main dispatcher.
     */
    private fun verifyWithServer(context: Context, prefs: ApplicationPreferences) {
        val token = prefs.getString(KEY_SAVED_PURCHASE_TOKEN, null)
        val productId = prefs.getString(KEY_SAVED_PURCHASE_SKU, null)

        if (token.isNullOrEmpty() || productId.isNullOrEmpty()) {
            RLogger.logVerboseWithTag("GracePeriodManager", "verifyWithServer: missing token or productId")
            return
        }

        // Set before the launch, so evaluations arriving during the call skip their retry
        // branches.
        verificationInProgress = true
        RLogger.logVerboseWithTag("GracePeriodManager", "verifyWithServer: calling Firebase Functions")

        @OptIn(DelicateCoroutinesApi::class)
        GlobalScope.launch {
            try {
                val functions = FirebaseFunctions.getInstance()
                val data = hashMapOf(
                    "packageName" to context.packageName,
                    "purchaseToken" to token,
                    "productId" to productId
                )
                val result = functions
                    .getHttpsCallable("verifySubscription")
                    .call(data)
                    .await()

                // If the data is not a Map, responseData is null, which gives isActive false with
                // no error and is therefore handled as INACTIVE.
                val responseData = result.data as? Map<String, Any>
                val isActive = responseData?.get("isActive") as? Boolean ?: false
                val error = responseData?.get("error") as? String

                withContext(Dispatchers.Main) {
                    if (error != null) {
                        handleServerError(context, prefs, error)
                    } else {
                        handleServerSuccess(context, prefs, isActive)
                    }
                }
            } catch (e: Exception) {
                val details = "verifyWithServer failed: ${e.javaClass.simpleName}: ${e.message}"
                RLogger.logErrorWithTag("GracePeriodManager", details)
                RLogger.logExceptionWithMessage(e, "verifyWithServer failed")
                withContext(Dispatchers.Main) {
                    handleServerError(context, prefs, details)
                }
            }
        }
    }

    /**
     * Sends the same request but never touches the error count or server state. An error or
     * exception only logs and waits for the 24h stamp; ACTIVE restores premium; INACTIVE sets the
     * server confirmation, which ends all later evaluations early.
     */
    private fun verifyPostExpiry(context: Context, prefs: ApplicationPreferences) {
        val token = prefs.getString(KEY_SAVED_PURCHASE_TOKEN, null)
        val productId = prefs.getString(KEY_SAVED_PURCHASE_SKU, null)

        if (token.isNullOrEmpty() || productId.isNullOrEmpty()) {
            RLogger.logVerboseWithTag("GracePeriodManager", "verifyPostExpiry: missing token or productId")
            return
        }

        verificationInProgress = true
        RLogger.logVerboseWithTag("GracePeriodManager", "verifyPostExpiry: calling Firebase Functions for post-expiry check")

        @OptIn(DelicateCoroutinesApi::class)
        GlobalScope.launch {
            try {
                val functions = FirebaseFunctions.getInstance()
                val data = hashMapOf(
                    "packageName" to context.packageName,
                    "purchaseToken" to token,
                    "productId" to productId
                )
                val result = functions
                    .getHttpsCallable("verifySubscription")
                    .call(data)
                    .await()

                val responseData = result.data as? Map<String, Any>
                val isActive = responseData?.get("isActive") as? Boolean ?: false
                val error = responseData?.get("error") as? String

                withContext(Dispatchers.Main) {
                    verificationInProgress = false

                    if (error != null) {
                        RLogger.logVerboseWithTag("GracePeriodManager", "verifyPostExpiry: server error - $error, will retry in 24h")
                    } else if (isActive) {
                        RLogger.logVerboseWithTag("GracePeriodManager", "verifyPostExpiry: subscription is ACTIVE! Restoring premium")
                        onPostExpirySubscriptionActive(prefs)
                    } else {
                        RLogger.logVerboseWithTag("GracePeriodManager", "verifyPostExpiry: server confirmed subscription is INACTIVE")
                        prefs.putBoolean(KEY_SERVER_CONFIRMED_EXPIRED, true)
                    }
                }
            } catch (e: Exception) {
                RLogger.logExceptionWithMessage(e, "verifyPostExpiry failed")
                withContext(Dispatchers.Main) {
                    verificationInProgress = false
                    RLogger.logVerboseWithTag("GracePeriodManager", "verifyPostExpiry: exception - will retry in 24h")
                }
            }
        }
    }

    /**
     * Clears everything first, including the expired flag and confirmation, then sets premium and
     * notifies. KEY_ACTIVE_SKU is not restored here.
     */
    private fun onPostExpirySubscriptionActive(prefs: ApplicationPreferences) {
        clearGraceState(clearServerConfirmation = true, clearExpiredFlag = true)
        prefs.putBoolean(KEY_IS_FULL_PREMIUM, true)
        BillingUtils.notifyBillingUpdates()
        RLogger.logVerboseWithTag("GracePeriodManager", "onPostExpirySubscriptionActive: premium restored!")
    }

    /**
     * Reports tampering if the flag is already set or the stored last-check time is ahead of now;
     * e.g. stored 1000 with now 900. On the call that first sets the flag, dialogShown is set to
     * true, so handleTampering returns at once and neither the counter nor a dialog changes in
     * that call. The flag stays set, so later calls keep returning true.
     */
    private fun checkAndHandleTampering(context: Context, prefs: ApplicationPreferences, curTime: Long): Boolean {
        val lastCheckTime = prefs.getLong(KEY_GRACE_PERIOD_LAST_CHECK_TIME, 0L)
        val tampered = prefs.getBoolean(KEY_GRACE_PERIOD_TIME_TAMPERED, false)

        if (tampered || (lastCheckTime > 0L && lastCheckTime > curTime)) {
            if (!tampered) {
                prefs.putBoolean(KEY_GRACE_PERIOD_TIME_TAMPERED, true)
                dialogShown = true
                RLogger.logVerboseWithTag("GracePeriodManager", "checkAndHandleTampering: clock manipulation detected!")
            }
            handleTampering(context, prefs)
            return true
        }
        return false
    }

    /**
     * Adds one to the counter per dialog shown, and only when no dialog has been shown in this
     * cycle. Example: counter 9 becomes 10, remaining 0, premium removed; counter 3 becomes 4, six
     * uses shown.
     */
    private fun handleTampering(context: Context, prefs: ApplicationPreferences) {
        if (dialogShown) return
        dialogShown = true

        val counter = prefs.getInt(KEY_GRACE_PERIOD_COUNTER, 0) + 1
        prefs.putInt(KEY_GRACE_PERIOD_COUNTER, counter)
        val remainingUses = (MAX_USES - counter).coerceAtLeast(0)

        if (remainingUses <= 0) {
            RLogger.logVerboseWithTag("GracePeriodManager", "handleTampering: no uses remaining, removing premium")
            showRemovePremiumDialog(context)
            revokePremium(clearServerConfirmation = false, clearExpiredFlag = false)
        } else {
            RLogger.logVerboseWithTag("GracePeriodManager", "handleTampering: $remainingUses uses remaining")
            showTamperWarningDialog(context, remainingUses)
        }
    }

    /**
     * If no verification time is stored, the default is the current time, giving a deadline 3 days
     * from now.
     */
    private fun getServerGraceDeadline(prefs: ApplicationPreferences): Long {
        val lastVerification = prefs.getLong(KEY_LAST_SERVER_VERIFICATION_TIME, System.currentTimeMillis())
        return lastVerification + SERVER_GRACE_3_DAYS_MS
    }

    /**
     * Moves the stored time only forward, so a clock set backwards leaves the older, later value
     * in place for the tamper check.
     */
    private fun updateLastCheckTime(prefs: ApplicationPreferences, curTime: Long) {
        val lastCheckTime = prefs.getLong(KEY_GRACE_PERIOD_LAST_CHECK_TIME, 0L)
        if (curTime > lastCheckTime) {
            prefs.putLong(KEY_GRACE_PERIOD_LAST_CHECK_TIME, curTime)
        }
    }

    /**
     * Resets the server-side fields but leaves the deadline, tamper flag and tamper counter as
     * they are.
     */
    private fun initializeGracePeriod(prefs: ApplicationPreferences, curTime: Long) {
        RLogger.logVerboseWithTag("GracePeriodManager", "initializeGracePeriod: first time entering")
        prefs.putBoolean(KEY_IS_IN_GRACE_PERIOD, true)
        prefs.putLong(KEY_GRACE_PERIOD_START_TIME, curTime)
        prefs.putLong(KEY_LAST_SERVER_VERIFICATION_TIME, 0L)
        prefs.putLong(KEY_SERVER_SILENT_GRACE_UNTIL, 0L)
        prefs.putInt(KEY_SERVER_VERIFICATION_ERROR_COUNT, 0)
        prefs.putBoolean(KEY_SERVER_RETURNED_INACTIVE, false)
    }

    /**
     * Always resets the in-grace flag, counter, start time, last-check time, server fields and
     * dialogShown. clearExpiredFlag also resets the deadline, tamper flag, expired flag and
     * post-expiry stamp. clearServerConfirmation alone decides whether the final-expiry flag
     * survives.
     */
    private fun clearGraceState(clearServerConfirmation: Boolean, clearExpiredFlag: Boolean) {
        val prefs = ApplicationPreferences.getInstance()
        prefs.putBoolean(KEY_IS_IN_GRACE_PERIOD, false)
        prefs.putInt(KEY_GRACE_PERIOD_COUNTER, 0)
        prefs.putLong(KEY_GRACE_PERIOD_START_TIME, 0L)
        prefs.putLong(KEY_GRACE_PERIOD_LAST_CHECK_TIME, 0L)
        prefs.putLong(KEY_LAST_SERVER_VERIFICATION_TIME, 0L)
        prefs.putLong(KEY_SERVER_SILENT_GRACE_UNTIL, 0L)
        prefs.putInt(KEY_SERVER_VERIFICATION_ERROR_COUNT, 0)
        prefs.putBoolean(KEY_SERVER_RETURNED_INACTIVE, false)
        if (clearExpiredFlag) {
            prefs.putLong(KEY_GRACE_PERIOD_DEADLINE_TIME, 0L)
            prefs.putBoolean(KEY_GRACE_PERIOD_TIME_TAMPERED, false)
            prefs.putBoolean(KEY_GRACE_PERIOD_TIME_EXPIRED, false)
            prefs.putLong(KEY_LAST_POST_EXPIRY_CHECK_TIME, 0L)
        }
        if (clearServerConfirmation) {
            prefs.putBoolean(KEY_SERVER_CONFIRMED_EXPIRED, false)
        }
        dialogShown = false
    }

    /**
     * The grace state is cleared first, then premium and the active SKU are dropped and listeners
     * are notified.
     */
    private fun revokePremium(clearServerConfirmation: Boolean, clearExpiredFlag: Boolean) {
        clearGraceState(clearServerConfirmation, clearExpiredFlag)
        val prefs = ApplicationPreferences.getInstance()
        prefs.putBoolean(KEY_IS_FULL_PREMIUM, false)
        prefs.putString(KEY_ACTIVE_SKU, null)
        BillingUtils.notifyBillingUpdates()
    }

    /**
     * Not stored anywhere. getServerState derives it from preferences on each dispatch.
     */
    private enum class ServerState {
        NEEDS_VERIFICATION,
        CONFIRMED_ACTIVE_IN_SILENT,
        CONFIRMED_INACTIVE,
        ERROR_FIRST,
        ERROR_SECOND
    }

    /**
     * Precedence is inactive, then silent, then errors. Examples: inactive false, silentUntil in
     * the past, error count 0 gives NEEDS_VERIFICATION; an error count of 3 gives ERROR_SECOND.
     */
    private fun getServerState(prefs: ApplicationPreferences): ServerState {
        val returnedInactive = prefs.getBoolean(KEY_SERVER_RETURNED_INACTIVE, false)
        val silentUntil = prefs.getLong(KEY_SERVER_SILENT_GRACE_UNTIL, 0L)
        val errorCount = prefs.getInt(KEY_SERVER_VERIFICATION_ERROR_COUNT, 0)
        val curTime = System.currentTimeMillis()
        return when {
            returnedInactive -> ServerState.CONFIRMED_INACTIVE
            silentUntil > 0 && curTime < silentUntil -> ServerState.CONFIRMED_ACTIVE_IN_SILENT
            errorCount >= 2 -> ServerState.ERROR_SECOND
            errorCount == 1 -> ServerState.ERROR_FIRST
            else -> ServerState.NEEDS_VERIFICATION
        }
    }

    /**
     * Only NEEDS_VERIFICATION calls the server unconditionally; the other handlers decide from
     * elapsed time whether to retry, wait, or show a dialog.
     */
    private fun dispatchServerState(context: Context, prefs: ApplicationPreferences, curTime: Long) {
        when (getServerState(prefs)) {
            ServerState.CONFIRMED_INACTIVE -> handleConfirmedInactive(context, prefs, curTime)
            ServerState.CONFIRMED_ACTIVE_IN_SILENT -> handleConfirmedActiveInSilent(context, prefs, curTime)
            ServerState.ERROR_FIRST -> handleFirstServerError(context, prefs, curTime)
            ServerState.ERROR_SECOND -> handleSecondServerError(context, prefs, curTime)
            ServerState.NEEDS_VERIFICATION -> verifyWithServer(context, prefs)
        }
    }

    /**
     * Dialogs are queued through BillingManager rather than shown directly. The message joins two
     * string resources, the first filled with the formatted deadline.
     */
    private fun showRemainingTimeDialog(context: Context, deadlineTime: Long) {
        val message = context.getString(R.string.billing_in_app_grace_period, Utils.formatDate(deadlineTime)) +
            context.getString(R.string.billing_in_app_grace_period_2)
        BillingManager.getInstance().enqueueDialog(
            context.getString(R.string.billing_in_app_grace_period_title),
            message,
            context.getString(R.string.ok)
        ) { onRemainingTimeConfirmed() }
    }

    /**
     * Opens subscription settings only if an activity is current at confirm time; otherwise the
     * confirmation does nothing.
     */
    private fun onRemainingTimeConfirmed() {
        val activity = MainApplication.currentActivity
        if (activity != null) Utils.openSubscriptionSettings(activity)
    }

    /**
     * The remaining use count is passed as text into the format string, followed by the shared
     * second line.
     */
    private fun showTamperWarningDialog(context: Context, uses: Int) {
        val message = context.getString(R.string.billing_in_app_grace_period_time_change, uses.toString()) +
            context.getString(R.string.billing_in_app_grace_period_2)
        BillingManager.getInstance().enqueueDialog(
            context.getString(R.string.billing_in_app_grace_period_title),
            message,
            context.getString(R.string.ok)
        ) { onTamperWarningConfirmed() }
    }

    private fun onTamperWarningConfirmed() {
        val activity = MainApplication.currentActivity
        if (activity != null) Utils.openSubscriptionSettings(activity)
    }

    /**
     * Shows only the server-based deadline string, without the shared second line used by the
     * other dialogs.
     */
    private fun showGraceDeadlineDialog(context: Context, deadlineTime: Long) {
        val message = context.getString(R.string.billing_server_grace_deadline, Utils.formatDate(deadlineTime))
        BillingManager.getInstance().enqueueDialog(
            context.getString(R.string.billing_in_app_grace_period_title),
            message,
            context.getString(R.string.ok)
        ) { onGraceDeadlineConfirmed() }
    }

    private fun onGraceDeadlineConfirmed() {
        val activity = MainApplication.currentActivity
        if (activity != null) Utils.openSubscriptionSettings(activity)
    }

    /**
     * Uses the "past" title and message. It is reached from a server-confirmed expiry and from
     * running out of tamper uses.
     */
    private fun showRemovePremiumDialog(context: Context) {
        val message = context.getString(R.string.billing_in_app_grace_period_past) +
            context.getString(R.string.billing_in_app_grace_period_2)
        BillingManager.getInstance().enqueueDialog(
            context.getString(R.string.billing_in_app_grace_period_past_title),
            message,
            context.getString(R.string.ok)
        ) { onPremiumRemovedConfirmed() }
    }

    /**
     * Like the other confirm callbacks, this opens subscription settings only when an activity is
     * available.
     */
    private fun onPremiumRemovedConfirmed() {
        val activity = MainApplication.currentActivity
        if (activity != null) Utils.openSubscriptionSettings(activity)
    }
}
