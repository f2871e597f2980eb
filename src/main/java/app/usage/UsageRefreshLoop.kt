/*
 * Runs one refresh round for three kinds of app blocks unless the service's overlay is showing.
 * Each kind is refreshed with false, then after 2002 ms with true. Full-focus blocks are refreshed
 * only when the scheduled or productive-mode flag is set in Flutter shared preferences, both
 * defaulting to false.
 */
package app.usage

import android.content.Context
import com.oreolabs.productivitylauncher.productivity_launcher.UsageService
import kotlinx.coroutines.delay

/** Refreshes the daily, short-break and full-focus app blocks, each in two passes. */
class UsageRefreshLoop(private val service: UsageService) {
    suspend fun run() {
        if (service.overlayShown) {
            return
        }

        service.refreshDailyBlocks(false)
        delay(2002L)
        service.refreshDailyBlocks(true)

        service.listAppsBlockedShortBreak.clear()
        service.listAppsBlockedShortBreakTemp.clear()
        service.refreshShortBreakBlocks(false)
        // The first pass's results move into the Temp list, so the second pass starts with an
        // empty main list while Temp keeps the earlier results.
        service.listAppsBlockedShortBreakTemp.addAll(service.listAppsBlockedShortBreak)
        service.listAppsBlockedShortBreak.clear()
        delay(2002L)

        service.refreshShortBreakBlocks(true)

        val sharedPreferences =
            service.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val isScheduledActive = sharedPreferences.getBoolean("flutter.bIsScheduledIsActive", false)
        val isProductiveModeOn = sharedPreferences.getBoolean("flutter.isProductiveModeOn", false)

        if (isScheduledActive || isProductiveModeOn) {
            service.listAppsBlockedFullFocus.clear()
            service.listAppsBlockedFullFocusTemp.clear()
            service.refreshFullFocusBlocks(false)
            service.listAppsBlockedFullFocusTemp.addAll(service.listAppsBlockedFullFocus)
            service.listAppsBlockedFullFocus.clear()
            delay(2002L)

            service.refreshFullFocusBlocks(true)
        }
    }
}
