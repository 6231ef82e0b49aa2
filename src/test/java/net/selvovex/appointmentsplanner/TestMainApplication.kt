package net.selvovex.appointmentsplanner

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.FileProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import net.selvovex.appointmentsplanner.datastore.NewAppointmentsManager
import net.selvovex.appointmentsplanner.firebase.RCloudFirebase
import net.selvovex.appointmentsplanner.firebase.RFirebaseAuth
import net.selvovex.appointmentsplanner.home.SmsReminderBannerHelper
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.GoogleMobileAdsConsentManager
import net.selvovex.appointmentsplanner.utils.billing.BillingManager
import org.json.JSONObject
import org.robolectric.shadows.ShadowServiceManager

/**
 * Robolectric creates this in place of the manifest's MainApplication ("Test" + its name). The app's
 * singletons live in static fields that outlive one test's application, so each test starts as a new
 * process would: with none of them, and with an empty cloud and no signed-in user.
 */
class TestMainApplication : MainApplication() {

    override fun onCreate() {
        listOf(
            ApplicationPreferences::class.java to "instance", NewAppointmentsManager::class.java to "instance",
            RFirebaseAuth::class.java to "instance", RCloudFirebase::class.java to "INSTANCE",
            BillingManager::class.java to "instance", GoogleMobileAdsConsentManager::class.java to "instance",
            SmsReminderBannerHelper::class.java to "instance",
            FirebaseFirestore::class.java to "instance", FirebaseAuth::class.java to "instance"
        ).forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
        // FileProvider keeps the first test's file roots; each test has its own data directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // AppCompat remembers the activities of earlier tests, which a night-mode change would try to recreate.
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
        // On a device FirebaseInitProvider does this before the application starts; Robolectric runs no providers.
        if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(this)
        // A device with no platform credential provider signs in through Play Services (the stand-in), and FCM
        // answers from its token cache, as this machine has no network.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        val version = packageManager.getPackageInfo(packageName, 0).versionCode
        getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit().putString("|T|${FirebaseApp.getInstance().options.gcmSenderId}|*",
            JSONObject().put("token", "fcm").put("appVersion", "$version").put("timestamp", System.currentTimeMillis()).toString()).commit()
        super.onCreate()
    }
}
