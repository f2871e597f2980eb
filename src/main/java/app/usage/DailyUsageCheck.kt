package app.usage

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Process
import com.oreolabs.productivitylauncher.productivity_launcher.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import preferences.PreferenceReader
import repository.UsageRepository

/** Checks usage-stats access and looks up the requested app's usage over the last day. */
class DailyUsageCheck(
    private val repository: UsageRepository,
    private val preferences: PreferenceReader,
    private val activity: MainActivity,
) {
    suspend fun run() {
        val appOpsManager = activity.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = appOpsManager.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(), activity.packageName,
        )
        // MODE_DEFAULT means the app-op is unset, so the manifest permission decides. Any other
        // mode counts only if it is MODE_ALLOWED.
        val granted: Boolean = if (mode == AppOpsManager.MODE_DEFAULT) {
            activity.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED
        } else {
            mode == AppOpsManager.MODE_ALLOWED
        }

        // Without usage access, no usage is read and only the no-access job is applied.
        if (!granted) {
            withContext(Dispatchers.Main) {
                DailyNoAccessJob(repository, null).invokeSuspend(Unit)
            }
            return
        }

        // With no stored package name, the no-package job is applied.
        val packageName = preferences.read("app_package_name") as String?
        if (packageName != null) {
            val endTime = System.currentTimeMillis()
            // Look back one day
            val startTime = System.currentTimeMillis() - (1 * 60 * 60 * 1000) * 24
            val usageTimes = MainActivity.getUsageTimes(activity, packageName, startTime, endTime)

            withContext(Dispatchers.Main) {
                // The value may be null when the package has no entry in the result.
                DailyUsageTimeJob(
                    usageTimes[packageName],
                    repository,
                    null,
                ).invokeSuspend(Unit)
            }
        } else {
            withContext(Dispatchers.Main) {
                DailyNoPackageJob(repository, null).invokeSuspend(Unit)
            }
        }
    }
}
