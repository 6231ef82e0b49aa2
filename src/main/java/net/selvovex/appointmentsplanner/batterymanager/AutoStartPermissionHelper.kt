package net.selvovex.appointmentsplanner.batterymanager

import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import net.selvovex.appointmentsplanner.utils.RLogger

/**
 * Tells whether the system lets the app start by itself (after a reboot, or from an alarm while it
 * is not running). Stock Android has no such switch, so only ROMs that keep an auto-start flag in
 * their app-ops (MIUI) can answer "no"; everywhere else the app counts as permitted.
 */
class AutoStartPermissionHelper private constructor()
{
    companion object
    {
        // MIUI keeps its auto-start switch as this app-op.
        private const val MIUI_OP_AUTO_START = 10008

        private val instance = AutoStartPermissionHelper()

        @JvmStatic
        fun getInstance(): AutoStartPermissionHelper = instance
    }

    /**
     * needsDangerousPermitted: when true, only an explicit "allowed" counts; when false, only an
     * explicit refusal counts against the app (an "ask"/default state passes).
     * showDialogIfNotPermitted: when the answer is no, the vendor's auto-start screen is opened.
     */
    fun isAutoStartPermitted(context: Context, needsDangerousPermitted: Boolean, showDialogIfNotPermitted: Boolean): Boolean
    {
        val mode = readMiuiAutoStartMode(context) ?: return true
        val permitted = if (needsDangerousPermitted) mode == AppOpsManager.MODE_ALLOWED else mode != AppOpsManager.MODE_IGNORED
        if (!permitted && showDialogIfNotPermitted)
        {
            openMiuiAutoStartManager(context)
        }
        return permitted
    }

    private fun isXiaomi(): Boolean
    {
        val manufacturer = Build.MANUFACTURER ?: return false
        return manufacturer.equals("xiaomi", ignoreCase = true) || manufacturer.equals("redmi", ignoreCase = true) || manufacturer.equals("poco", ignoreCase = true)
    }

    // Null when the ROM keeps no auto-start app-op or it cannot be read.
    private fun readMiuiAutoStartMode(context: Context): Int?
    {
        if (!isXiaomi()) return null
        return try
        {
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val method = AppOpsManager::class.java.getMethod("checkOpNoThrow", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java)
            method.invoke(appOps, MIUI_OP_AUTO_START, Process.myUid(), context.packageName) as Int
        }
        catch (t: Throwable)
        {
            RLogger.logVerbose("auto start state not readable: $t")
            null
        }
    }

    private fun openMiuiAutoStartManager(context: Context)
    {
        try
        {
            val intent = Intent()
            intent.component = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
        catch (t: Throwable)
        {
            //no activity
        }
    }
}
