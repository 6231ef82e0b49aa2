package net.selvovex.appointmentsplanner

import android.app.Activity
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import net.selvovex.appointmentsplanner.dialogs.SettingsActivity
import net.selvovex.appointmentsplanner.dialogs.SettingsMainActivity
import net.selvovex.appointmentsplanner.firebase.RFirebaseAuth
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.appointments.model.Appointment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

fun awaitSignedIn(email: String, signIn: () -> Unit) {
    System.setProperty("googleid.account", email)
    signIn()
    awaitUntil("signed in") { RFirebaseAuth.getInstance().isSignedIn() && ApplicationPreferences.getInstance().userEmail == email }
    System.clearProperty("googleid.account")
}

/** The app as the launcher starts it, onboarding done. */
fun openApp(): MainActivity {
    ApplicationPreferences.getInstance().putBoolean("WAS_ONBOARDING_SHOW", true)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
}

/** The drawer's rows, as the toolbar's menu button shows them. */
fun drawerRows(main: MainActivity): List<String> {
    main.findViewById<Toolbar>(R.id.toolbar).children.first { it is ImageButton }.performClick()
    idle()
    val list = main.findViewById<RecyclerView>(R.id.drawer_list).apply { measure(1000, 3000); layout(0, 0, 1000, 3000) }
    return list.children.map { it.findViewById<TextView>(R.id.navigation_drawer_title).text.toString() }.toList()
}

/** The titles on the home list, top to bottom. */
fun homeTitles(main: MainActivity): List<String> = main.findViewById<RecyclerView>(R.id.recycle_view)
    .apply { measure(1000, 2000); layout(0, 0, 1000, 2000) }.children
    .map { it.findViewById<TextView>(R.id.text_home_pending_appointment_title).text.toString() }.toList()

fun MainActivity.tapDrawerOption(title: String) {
    val row = drawerRows(this).indexOf(title)
    findViewById<RecyclerView>(R.id.drawer_list).getChildAt(row).performClick()
    idle()
}

/** The screen that a drawer option starts, opened as the system would. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> openFromDrawer(title: Int): ActivityController<T> {
    val main = openApp()
    main.tapDrawerOption(main.getString(title))
    val intent = shadowOf(main).nextStartedActivity
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().also { idle() }
}

/** A category of Settings (its row id on the Settings screen), reached from the drawer. */
fun openSettingsCategory(row: Int, settings: SettingsMainActivity = openFromDrawer<SettingsMainActivity>(R.string.main_menu_settings).get()): SettingsActivity {
    settings.findViewById<View>(row).performClick()
    val intent = shadowOf(settings).nextStartedActivityForResult.intent
    return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get().also { idle() }
}

/** The drawer's Sign in row; the privacy policy is accepted when asked. */
fun signInFromDrawer(email: String) = awaitSignedIn(email) {
    val asked = !ApplicationPreferences.getInstance().isAcceptedPrivacyPolicy()
    openApp().run { tapDrawerOption(getString(R.string.login_google)) }
    if (asked) clickYes()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets posted callbacks and background work (card layout, cloud writes) run out. */
fun settle() = repeat(30) { Thread.sleep(20); idle() }

fun awaitUntil(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!idle().let { condition() }) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting: $what" }
        Thread.sleep(10)
    }
}

fun latestDialog() = ShadowDialog.getLatestDialog()

/** Taps an item of the popup menu on top. */
fun tapPopupItem(itemId: Int) {
    fun listIn(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { listIn(g.getChildAt(it)) } }
    val list = listIn(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)!!
    val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == itemId }
    check((list.adapter.getItem(position) as MenuItem).title!!.isNotBlank()) { "the item has no title" }
    list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong()); settle()
}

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
