/*
 * Adds up the last 24 hours of foreground time for the stored restricted packages and hands the
 * total to ApplyTimeJob on the main dispatcher. UsageAccessProbe runs first, and when it reports
 * no access the method returns at once, because the probe has already sent -10. The packages that
 * answer a HOME intent are collected into a set so that the filter can exclude them.
 */
package app.usage

import android.content.Intent
import com.oreolabs.productivitylauncher.productivity_launcher.MainActivity
import repository.UsageRepository
import preferences.PreferenceReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

class LauncherUsageCollector constructor(
    private val repository: UsageRepository,
    private val preferences: PreferenceReader,
    private val activity: MainActivity,
) {
    suspend operator fun invoke() {
        // The probe is awaited before anything else, so no preference read or usage query happens
        // without access.
        val hasUsagePermission = withContext(Dispatchers.Main) {
            UsageAccessProbe(activity, repository).invoke()
        }
        if (!hasUsagePermission) return

        val restrictedPackages: List<String>? =
            preferences.read("app_package_names")
        // When no list is stored, the no-packages job runs instead. An empty list still reaches
        // ApplyTimeJob with 0.
        if (restrictedPackages == null) {
            withContext(Dispatchers.Main) {
                LauncherNoPackagesJob(repository, null).invokeSuspend(Unit)
            }
            return
        }

        val pm = activity.packageManager
        val homeIntent = Intent(Intent.ACTION_MAIN, null).apply {
            addCategory(Intent.CATEGORY_HOME)
        }
        // A set makes each membership test in the filter below a hash lookup, and duplicate
        // package names collapse into one entry.
        val launcherPkgs =
            pm.queryIntentActivities(homeIntent, 0).map { it.activityInfo.packageName }.toSet()

        // Home-screen apps and this launcher itself are not counted.
        val trackedPackages = restrictedPackages.filter {
            it !in launcherPkgs && it != "com.oreolabs.productivitylauncher.productivity_launcher"
        }

        val end = System.currentTimeMillis()
        // 86400000 ms is one day, so the window covers the past 24 hours up to end.
        val start = System.currentTimeMillis() - 86400000L

        // A mutable box whose element holds the running sum; the box itself is passed to
        // ApplyTimeJob.
        val totalMs = Ref.LongRef()
        for (pkg in trackedPackages) {
            val usageTimeStruct = MainActivity.getUsageTimes(activity, pkg, start, end)
            // A package with no entry adds 0, so for example 120000 ms and 300000 ms plus one
            // missing package give 420000.
            totalMs.element += usageTimeStruct[pkg]?.toInt() ?: 0
        }

        withContext(Dispatchers.Main) {
            ApplyTimeJob(repository, totalMs, null).invokeSuspend(Unit)
        }
    }
}
