/*
 * Decides whether this app may read usage stats from the app-op mode, and falls back to the
 * PACKAGE_USAGE_STATS permission only when that mode is MODE_DEFAULT. On denial it sends -10 to
 * the repository before returning false, so callers need only stop.
 */
package app.usage

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import com.oreolabs.productivitylauncher.productivity_launcher.MainActivity
import repository.UsageRepository

class UsageAccessProbe (
    private val activity: MainActivity,
    private val repository: UsageRepository,
) {
    suspend operator fun invoke(): Boolean {
        val appOps = activity.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            android.os.Process.myUid(),
            activity.packageName
        )
        val granted = if (mode == AppOpsManager.MODE_DEFAULT) {
            activity.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            mode == AppOpsManager.MODE_ALLOWED
        }
        if (!granted) {
            // -10 is sent only on the denied path, and a grant sends nothing.
            repository.send(-10)
            return false
        }
        return true
    }
}
