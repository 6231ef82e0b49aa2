package net.selvovex.appointmentsplanner

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import net.selvovex.appointmentsplanner.drawer.view.options.LoginViewModel
import net.selvovex.appointmentsplanner.firebase.RFirebaseAuth
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.appointments.model.Appointment
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowServiceManager
import java.util.Calendar

/** Offline sign-in: FCM answers from its token cache, the account comes from "googleid.account". */
fun offlineFirebase() {
    val app = FirebaseApp.getInstance()
    val context = app.applicationContext
    val version = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit().putString("|T|${app.options.gcmSenderId}|*",
        JSONObject().put("token", "fcm").put("appVersion", "$version").put("timestamp", System.currentTimeMillis()).toString()).commit()
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
}

fun awaitSignedIn(email: String, signIn: () -> Unit) {
    System.setProperty("googleid.account", email)
    signIn()
    awaitUntil("signed in") { RFirebaseAuth.getInstance().isSignedIn() && ApplicationPreferences.getInstance().userEmail == email }
    System.clearProperty("googleid.account")
}

/** The drawer's Login entry; the privacy policy is accepted when asked. */
fun signInFromDrawer(email: String) = awaitSignedIn(email) {
    val asked = !ApplicationPreferences.getInstance().isAcceptedPrivacyPolicy()
    LoginViewModel(Robolectric.buildActivity(AboutActivity::class.java).setup().get()).execute()
    if (asked) clickYes()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun awaitUntil(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!idle().let { condition() }) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting: $what" }
        Thread.sleep(10)
    }
}

fun latestDialog() = ShadowDialog.getLatestDialog()

fun clickYes() = latestDialog().findViewById<View>(R.id.btnYes).performClick()

/** Types into the input dialog on top and presses OK. */
fun enterText(text: String) {
    idle()
    val dialog = latestDialog() as AlertDialog
    dialog.findViewById<EditText>(R.id.inputName)!!.setText(text)
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idle()
}

fun cloudGroup(email: String, groupId: String): MyGroupItem? = FirebaseFirestore.getInstance().collection("accounts")
    .document(email).collection("groups").document(groupId).get().result.toObject(MyGroupItem::class.java)

/** An appointment with a title, a number and a start, no reminders and half an hour long. */
fun appointment(title: String, start: Long): Appointment = Appointment.Builder()
    .withTitle(title)
    .withNumber("0700 000")
    .withStartTime(start)
    .withNotificationBefore(0)
    .withSMSReminderBefore(0)
    .withSMSReminderBefore2(0)
    .withDuration(1_800L)
    .build()

/** Local midnight, [days] days from today. */
fun midnight(days: Int): Long = Calendar.getInstance().apply {
    add(Calendar.DAY_OF_YEAR, days)
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}.timeInMillis
