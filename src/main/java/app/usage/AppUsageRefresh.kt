/*
 * Checks whether this app may read usage stats and then runs one of three jobs on the main
 * dispatcher, each given the repository: one for no access, one for no stored package, or one
 * carrying the stored package's foreground time over the last 30 days. Access comes from the
 * app-op mode, and the PACKAGE_USAGE_STATS permission decides only when that mode is MODE_DEFAULT.
 */
package app.usage

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import com.oreolabs.productivitylauncher.productivity_launcher.MainActivity
import repository.UsageRepository
import preferences.PreferenceReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppUsageRefresh (
    private val repository: UsageRepository,
    private val preferences: PreferenceReader,
    private val activity: MainActivity,
) {
    suspend operator fun invoke() {
        val appOps = activity.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            android.os.Process.myUid(),
            activity.packageName
        )
        // True when access is missing: under MODE_DEFAULT the runtime permission decides, and any
        // other mode except MODE_ALLOWED, such as MODE_IGNORED or MODE_ERRORED, counts as denied.
        if (if (mode == AppOpsManager.MODE_DEFAULT)
                (activity.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) != PackageManager.PERMISSION_GRANTED)
            else mode != AppOpsManager.MODE_ALLOWED
        ) {
            withContext(Dispatchers.Main) {
                MonthlyNoAccessJob(repository, null).invokeSuspend(Unit)
            }
        }else{
            val strApp : String? = preferences.read("app_package_name")
            if(strApp != null){
                // The L suffix keeps 30 * 86400000 in Long: the product is 2,592,000,000, which is
                // more than an Int can hold.
                val end = System.currentTimeMillis()
                // Usage over the last 30 days.
                val start = System.currentTimeMillis() - 30 * 86400000L
                // The result is looked up by the same package name, and whatever that lookup
                // yields, null included, goes to the job unchanged.
                val iTotalTimeInForeground = MainActivity.getUsageTimes(activity, strApp, start, end)[strApp]
                withContext(Dispatchers.Main) {
                    MonthlyUsageTimeJob(iTotalTimeInForeground, repository, null).invokeSuspend(Unit)
                }
            }else{
                withContext(Dispatchers.Main) {
                    MonthlyNoPackageJob(repository, null).invokeSuspend(Unit)
                }
            }
        }
    }
}
