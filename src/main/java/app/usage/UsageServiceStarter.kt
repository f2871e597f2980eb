/*
 * Starts UsageService and schedules an alarm only when every gate passes: usage-stats access, the
 * notification and overlay permissions, an active or lifetime subscription, at least one reason to
 * watch, and the service not already running. A reason to watch is restricted apps, short-break
 * entries, an active schedule or productive mode. Flags come from the FlutterSharedPreferences
 * file, whose keys carry the flutter. prefix. When any gate fails, the call does nothing.
 */
package app.usage

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.oreolabs.productivitylauncher.productivity_launcher.MainActivity
import com.oreolabs.productivitylauncher.productivity_launcher.UsageService
import app.restriction.db.RestrictionEntry
import unnamed.AlarmScheduler

class UsageServiceStarter (private val activity: MainActivity){
    suspend operator fun invoke(){
        val appOps = activity.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            android.os.Process.myUid(),
            activity.packageName
        )
        val usageAccessOk: Boolean = if (mode == AppOpsManager.MODE_DEFAULT) {
            activity.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            mode == AppOpsManager.MODE_ALLOWED
        }

        // Notification permission (Android 13+).
        val notificationOk: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            // Below Android 13 no runtime grant is needed, so this gate always passes there.
            true
        }

        // Draw-over-windows / overlay permission.
        val overlayOk: Boolean = try {
            Settings.canDrawOverlays(activity)
        } catch (_: Exception) {
            // Any exception from the overlay check counts as no permission.
            false
        }

        val bUsage = RestrictedAppsAfterOpen(activity.applicationContext)
        val bUsageShortBreak: ArrayList<RestrictionEntry> = RestrictedAppsShortBreak(activity.applicationContext)

        val sharedPreferences = activity.getSharedPreferences(
            "FlutterSharedPreferences", Context.MODE_PRIVATE
        )
        val bSubscr = sharedPreferences.getBoolean("flutter.isSubscribedYay", false)
        val bLifeTime = sharedPreferences.getBoolean("flutter.isLifeTimeSubscription", false)
        // A lifetime subscription counts as subscribed even when the regular flag is false.
        val valSubscr = if(!bLifeTime){
            bSubscr
        }else{
            true
        }
        val bIsScheduledIsActive = sharedPreferences.getBoolean("flutter.bIsScheduledIsActive", false)
        val bIsProductiveModeOn = sharedPreferences.getBoolean("flutter.isProductiveModeOn", false)

        if (usageAccessOk && notificationOk && overlayOk && valSubscr &&
            (bUsage.size > 0 || bUsageShortBreak.size > 0 || bIsScheduledIsActive || bIsProductiveModeOn) &&
            !UsageService.running) {
            val intentService = Intent(activity, UsageService::class.java)
            intentService.putExtra("b_is_from_alarm", false)
            try {
                // From Android O on, the foreground variant is used, and older versions use
                // startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startForegroundService(intentService)
                } else {
                    activity.startService(intentService)
                }
            }catch (e : java.lang.Exception){
                e.printStackTrace()
            }
            AlarmScheduler.scheduleAlarm(activity, null)
        }
    }
}
