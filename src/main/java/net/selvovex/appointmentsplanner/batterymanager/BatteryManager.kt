/*
 * Prompts the user about battery limits that can stop the app in the background. Each probe builds
 * an explicit Intent for one vendor power or security screen and asks the PackageManager, through
 * hasActivityFor, whether it resolves. showBatteryManager picks the first probe that matches and
 * shows a checkbox dialog via showDialog. The dialog's callbacks may turn off future prompts in
 * ApplicationPreferences, open the vendor screen and notify the listener. shouldShowBatteryDialog
 * and showDefaultBatteryDialog are a separate pair for the system battery optimization setting,
 * tracked by a different preference. checkAutoStartPermission reuses the probes to decide whether
 * the manager dialog is still enabled.
 */
package net.selvovex.appointmentsplanner.batterymanager

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import net.selvovex.appointmentsplanner.MainApplication
import net.selvovex.appointmentsplanner.R
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences
import net.selvovex.appointmentsplanner.utils.RLogger

object BatteryManager
{
    // Shared dialog for vendor screens. The positive button calls listener before runnable, so the
    // listener fires before the screen opens. The negative button only notifies. A ticked checkbox
    // disables the manager dialog on either button.
    private fun showDefaultThirdPartyManagerDetectedDialog(context: Context, runnable: Runnable, listener: View.OnClickListener?)
    {
        showDialog(context, R.string.battery_manager_dialog_title, R.string.battery_manager_dialog_description, R.string.battery_manager_dialog_positive_button, object : OnPositiveButtonCallback
        {
            override fun onPositiveClick(checked: Boolean)
            {
                if (checked)
                {
                    ApplicationPreferences.getInstance().disableBatteryManagerDialog()
                }
                listener?.onClick(null)
                runnable.run()
            }

            override fun onNegativeClick(checked: Boolean)
            {
                if (checked)
                {
                    ApplicationPreferences.getInstance().disableBatteryManagerDialog()
                }
                listener?.onClick(null)
            }
        })
    }

    // The launch is wrapped because the component may be missing or not launchable. Any failure is
    // swallowed, so the click flow carries on as if the screen had opened.
    private fun openHuaweiProtectActivity(context: Context)
    {
        try
        {
            val intent = Intent()
            intent.component = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
            context.startActivity(intent)
        }
        catch (t: Throwable)
        {
            //no activity
        }
    }

    // Unlike the shared dialog, this one has its own texts and opens the protect screen before
    // calling listener.
    private fun showHuaweiDetectedDialog(context: Context, listener: View.OnClickListener?)
    {
        showDialog(context, R.string.battery_manager_dialog_huawei_title, R.string.battery_manager_dialog_huawei_description, R.string.battery_manager_dialog_huawei_positive_button, object : OnPositiveButtonCallback
        {
            override fun onPositiveClick(checked: Boolean)
            {
                if (checked)
                {
                    ApplicationPreferences.getInstance().disableBatteryManagerDialog()
                }
                openHuaweiProtectActivity(context)
                listener?.onClick(null)
            }

            override fun onNegativeClick(checked: Boolean)
            {
                if (checked)
                {
                    ApplicationPreferences.getInstance().disableBatteryManagerDialog()
                }
                listener?.onClick(null)
            }
        })
    }

    // Each open method pairs with an availability probe that names the same component. Change both
    // together, or the dialog may be offered for a screen that cannot open.
    private fun openMeizuSecurityActivity(context: Context)
    {
        try
        {
            val intent = Intent()
            intent.component = ComponentName("com.meizu.safe", "com.meizu.safe.security.AppSecActivity")
            context.startActivity(intent)
        }
        catch (t: Throwable)
        {
            //no activity
        }
    }

    // This screen is probed before the security screen of the same package, so it wins when both
    // exist.
    private fun openMeizuPowerPermissionActivity(context: Context) {
        try
        {
            val intent = Intent()
            intent.component = ComponentName("com.meizu.safe", "com.meizu.safe.powerui.PowerAppPermissionActivity")
            context.startActivity(intent)
        }
        catch (t: Throwable)
        {
            //no activity
        }
    }

    private fun openOppoPowerUsageActivity(context: Context)
    {
        try
        {
            val intent = Intent()
            intent.component = ComponentName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity")
            context.startActivity(intent)
        }
        catch (t: Throwable)
        {
            //no activity
        }
    }

    private fun openMiuiHiddenAppsManagementActivity(context: Context)
    {
        try
        {
            val intent = Intent()
            intent.component = ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsContainerManagementActivity")
            context.startActivity(intent)
        }
        catch (t: Throwable)
        {
            //no activity
        }
    }

    // This is the last probe in the chain, reached only when every earlier screen is missing.
    private fun openMiuiHiddenAppsConfigActivity(context: Context) {
        try
        {
            val intent = Intent()
            intent.component = ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
            context.startActivity(intent)
        }
        catch (t: Throwable)
        {
            //no activity
        }
    }

    private fun openSamsungBatteryActivity(context: Context)
    {
        try
        {
            val intent = Intent()
            intent.component = ComponentName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity")
            context.startActivity(intent)
        }
        catch (t: Throwable)
        {
            //no activity
        }
    }
    // Entry point that tests the probes in a fixed order and shows at most one dialog. On every
    // dialog path the listener is called only after a button press.
    @JvmStatic
    fun showBatteryManager(context: Context, listener: View.OnClickListener?)
    {
        // Order matters: when several probes match, for example two screens from one vendor, only
        // the first in this chain is offered.
        try
        {
            //Huawei
            if (BatteryManager.isHuaweiManagerAvailable())
            {
                showHuaweiDetectedDialog(context, listener)
            }
            else if (isSamsungBatteryAvailable()) {
                //in Samsung put default third party battery manager
                showDefaultThirdPartyManagerDetectedDialog(context, Runnable { openSamsungBatteryActivity(context) }, listener)
            }
            else if (isMeizuPowerAvailable())
            {
                //For Meizu put default third party battery manager
                showDefaultThirdPartyManagerDetectedDialog(context, Runnable { openMeizuPowerPermissionActivity(context) }, listener)
            }
            else if (isMeizuSecurityAvailable())
            {
                //For Meizu put default third party battery manager
                showDefaultThirdPartyManagerDetectedDialog(context, Runnable { openMeizuSecurityActivity(context) }, listener)
            }
            else if (isOppoPowerAvailable())
            {
                //For Oppo
                showDefaultThirdPartyManagerDetectedDialog(context, Runnable { openOppoPowerUsageActivity(context) }, listener)
            }
            else if (isMiuiHiddenContainerAvailable())
            {
                //For Xiaomi
                showDefaultThirdPartyManagerDetectedDialog(context, Runnable { openMiuiHiddenAppsManagementActivity(context) }, listener)
            }
            else if (isMiuiHiddenConfigAvailable())
            {
                showDefaultThirdPartyManagerDetectedDialog(context, Runnable { openMiuiHiddenAppsConfigActivity(context) }, listener)
            }
            else
            {
                // No vendor screen exists, so the prompt is turned off for good and listener is
                // notified at once, letting the caller go on without a dialog.
                ApplicationPreferences.getInstance().disableBatteryManagerDialog()
                listener?.onClick(null)
            }
        }
        catch (t: Throwable)
        {
            // Failures are logged and swallowed, and listener is not called here, so callers must
            // not depend on getting a callback.
            RLogger.logOrReportException(t, "showBatteryManager", true)
        }

    }

    // Builds a dialog that cannot be cancelled, so the only ways out are the two buttons. Each
    // button passes the checkbox state to callback at click time.
    private fun showDialog(context: Context, titleId: Int, messageId: Int, positiveId: Int, callback: OnPositiveButtonCallback)
    {
        val builder = AlertDialog.Builder(context, R.style.AppTheme_Dialog)
        builder.setCancelable(false)

        val contentView = LayoutInflater.from(context).inflate(R.layout.custom_dialog_checkbox, null)
        builder.setView(contentView)

        // The cast expects the layout's checkbox to be an AppCompatCheckBox; any other widget type
        // would throw ClassCastException.
        val checkBox = contentView.findViewById<View>(R.id.checkbox) as AppCompatCheckBox
        builder.setPositiveButton(positiveId) { _, _ -> callback.onPositiveClick(checkBox.isChecked) }
        builder.setNegativeButton(R.string.battery_manager_dialog_negative_button) { _, _ -> callback.onNegativeClick(checkBox.isChecked) }
        contentView.findViewById<TextView>(R.id.dialog_title).setText(titleId)
        contentView.findViewById<TextView>(R.id.dialog_message).setText(messageId)
        val dialog = builder.create()
        // The title is drawn inside the custom layout, so the window's own title is turned off
        // after create() and before show().
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawableResource(R.drawable.rect_rounded_corners_white)

        dialog.show()
    }

    // Uses the application context, so probes need no caller context. A non-empty result makes the
    // probe true and an empty list makes it false.
    private fun hasActivityFor(intent: Intent): Boolean {
        val appContext = MainApplication.applicationContext
        val packageManager = appContext.packageManager
        val result = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        return result.size > 0
    }

    private fun isHuaweiManagerAvailable(): Boolean {
        val intent = Intent()
        intent.component = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
        return hasActivityFor(intent)
    }

    private fun isMeizuSecurityAvailable(): Boolean
    {
        val intent = Intent()
        intent.component = ComponentName("com.meizu.safe", "com.meizu.safe.security.AppSecActivity")
        return hasActivityFor(intent)
    }

    private fun isMeizuPowerAvailable(): Boolean
    {
        val intent = Intent()
        intent.component = ComponentName("com.meizu.safe", "com.meizu.safe.powerui.PowerAppPermissionActivity")
        return hasActivityFor(intent)
    }

    // Returns true on any failure, which makes shouldShowBatteryDialog return false, so an error
    // never brings up the optimization prompt.
    private fun isIgnoringBatteryOptimization(): Boolean
    {
        return try
        {
            val powerManager = MainApplication.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            val result = powerManager.isIgnoringBatteryOptimizations(MainApplication.applicationContext.packageName)
            result
        }
        catch (t: Throwable)
        {
            RLogger.logExceptionWithMessage(t, "isOkForBatteryOptimization Utils")
            true
        }
    }

    private fun isOppoPowerAvailable(): Boolean
    {
        val intent = Intent()
        intent.component = ComponentName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity")
        return hasActivityFor(intent)
    }

    private fun isMiuiHiddenContainerAvailable(): Boolean
    {
        val intent = Intent()
        intent.component = ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsContainerManagementActivity")
        return hasActivityFor(intent)
    }

    private fun isMiuiHiddenConfigAvailable(): Boolean {

        val intent = Intent()
        intent.component = ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
        return hasActivityFor(intent)
    }

    private fun isSamsungBatteryAvailable(): Boolean {
        val intent = Intent()
        intent.component = ComponentName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity")
        return hasActivityFor(intent)
    }

    // True only when the app is still under battery optimization and the user has not hidden this
    // prompt. For example, an exempt app gets false without the preference being read.
    @JvmStatic
    fun shouldShowBatteryDialog(): Boolean {
        if (!isIgnoringBatteryOptimization())
        {
            if (ApplicationPreferences.getInstance().shouldShowBatteryOptimizerDialog())
            {
                return true
            }
        }
        return false
    }

    // Returns true while the battery manager dialog is still enabled. It returns false once the
    // user turned it off, or when no vendor screen exists and auto-start is not permitted; in that
    // case the dialog is also disabled.
    @JvmStatic
    fun checkAutoStartPermission(): Boolean
    {
        // The probes run only while the preference is on; once it is off, the method skips
        // straight to returning false.
        if (ApplicationPreferences.getInstance().shouldShowBatteryManager())
        {
            if (!isHuaweiManagerAvailable() &&
                !isSamsungBatteryAvailable() &&
                !isMeizuPowerAvailable() &&
                !isMeizuSecurityAvailable() &&
                !isOppoPowerAvailable() &&
                !isMiuiHiddenContainerAvailable() &&
                !isMiuiHiddenConfigAvailable()) {

                //no vendor battery manager found, fall back to the auto start check
                if (!AutoStartPermissionHelper.getInstance().isAutoStartPermitted(MainApplication.applicationContext, needsDangerousPermitted = false, showDialogIfNotPermitted = false))
                {
                    ApplicationPreferences.getInstance().disableBatteryManagerDialog()
                    return false
                }
            }
        }

        // The preference is read again rather than returning true, so the result matches its
        // stored state whether or not the probes ran.
        return ApplicationPreferences.getInstance().shouldShowBatteryManager()
    }

        // Opens the system list of battery optimization exemptions; failures are swallowed like
        // the vendor launches.
        private fun openIgnoreBatteryOptimization(context: Context)
    {
        try
        {
            val intent = Intent()
            intent.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
            context.startActivity(intent)
        }
        catch (t: Throwable)
        {
            //no activity
        }
    }

    // Prompt for the system battery optimization setting. A ticked box hides it through a
    // preference separate from the manager dialog, so muting one leaves the other active. listener
    // runs before the settings screen opens.
    @JvmStatic
    fun showDefaultBatteryDialog(context: Context, listener: View.OnClickListener?)
    {
        showDialog(context, R.string.battery_manager_dialog_title, R.string.battery_manager_dialog_description, R.string.battery_manager_dialog_positive_button, object : OnPositiveButtonCallback {
            override fun onPositiveClick(checked: Boolean)
            {
                if (checked) {
                    ApplicationPreferences.getInstance().hideBatteryOptimizerDialog()
                }
                listener?.onClick(null)

                openIgnoreBatteryOptimization(context)
            }

            override fun onNegativeClick(checked: Boolean)
            {
                if (checked)
                {
                    ApplicationPreferences.getInstance().hideBatteryOptimizerDialog()
                }
                listener?.onClick(null)
            }

        })
    }

      // Button contract for showDialog. Both methods receive the checkbox state read at click
      // time, and each caller decides what a ticked box turns off.
      interface OnPositiveButtonCallback {
        fun onPositiveClick(checked: Boolean)
        fun onNegativeClick(checked: Boolean)
    }
}
