/*
 * Drives MainActivity's app.usage method channel as the Dart side does and checks the numbers it
 * answers. These are foreground milliseconds over the last day, week or 30 days, -1 when a package
 * has no usage in the span or none is given, and -10 without usage access. A method the channel
 * does not handle gets notImplemented. Usage is seeded through the UsageStatsManager shadow
 * relative to one fixed now.
 */
package com.oreolabs.productivitylauncher.productivity_launcher

import android.Manifest
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Process
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UsageChannelTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Taken once, so every seed in a test is placed against the same instant.
     */
    private val now = System.currentTimeMillis()
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
    }

    /**
     * Packs the named arguments into the map the channel call carries.
     */
    private fun call(method: String, vararg arguments: Pair<String, Any?>) = callChannel(activity, method, mapOf(*arguments))

    @Test
    fun dailyUsageAnswersForegroundTimeOfTheLastDay() {
        seedUsage(context, "com.example.chat", 5 * MINUTE, now - 30 * MINUTE)
        // Three days back is outside the last day, so news answers -1 rather than 0.
        seedUsage(context, "com.example.news", 7 * MINUTE, now - 3 * 24 * 60 * MINUTE)
        assertEquals(300_000, call("getDailyUsage", "app_package_name" to "com.example.chat"))
        assertEquals(-1, call("getDailyUsage", "app_package_name" to "com.example.news"))
    }

    @Test
    fun weeklyUsageAnswersForegroundTimeOfTheLastWeek() {
        seedUsage(context, "com.example.news", 7 * MINUTE, now - 3 * 24 * 60 * MINUTE)
        // Ten days back is outside the week, while news gives 7 × 60,000 = 420,000.
        seedUsage(context, "com.example.mail", 9 * MINUTE, now - 10 * 24 * 60 * MINUTE)
        assertEquals(420_000, call("getWeeklyUsage", "app_package_name" to "com.example.news"))
        assertEquals(-1, call("getWeeklyUsage", "app_package_name" to "com.example.mail"))
    }

    @Test
    fun monthlyUsageAnswersForegroundTimeOfTheLast30Days() {
        seedUsage(context, "com.example.mail", 9 * MINUTE, now - 20 * 24 * 60 * MINUTE)
        // Forty days back is outside the 30-day span, while mail gives 9 × 60,000 = 540,000.
        seedUsage(context, "com.example.old", 4 * MINUTE, now - 40 * 24 * 60 * MINUTE)
        assertEquals(540_000, call("getMonthlyUsage", "app_package_name" to "com.example.mail"))
        assertEquals(-1, call("getMonthlyUsage", "app_package_name" to "com.example.old"))
    }

    @Test
    fun launcherUsageTotalsTheListLeavingOutHomeAppsAndThisApp() {
        // Registers another home-screen activity so its package counts as a home app.
        val otherHome = ComponentName("com.other.home", "com.other.home.Home")
        shadowOf(context.packageManager).addActivityIfNotPresent(otherHome)
        shadowOf(context.packageManager).addIntentFilterForActivity(
            otherHome, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) })
        for (pkg in listOf("com.example.chat", "com.example.news", "com.other.home", context.packageName)) {
            seedUsage(context, pkg, 2 * MINUTE, now - 60 * MINUTE)
        }
        val packages = listOf("com.example.chat", "com.example.news", "com.other.home", context.packageName, "com.unused")
        // Only chat and news count, giving 2 × 120,000 = 240,000. The other home app and this app
        // are left out, and com.unused adds nothing because it has no stats.
        assertEquals(240_000L, call("getLauncherUsage", "app_package_names" to packages))
    }

    @Test
    fun withoutUsageAccessEveryCheckAnswersMinus10() {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // An ignored usage-stats app-op makes every method answer -10, the launcher total
        // included.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_IGNORED)
        for (method in listOf("getDailyUsage", "getWeeklyUsage", "getMonthlyUsage")) {
            assertEquals(method, -10, call(method, "app_package_name" to "com.example.chat"))
        }
        assertEquals(-10, call("getLauncherUsage", "app_package_names" to listOf("com.example.chat")))

        // With the app-op at its default, the permission decides.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_DEFAULT)
        // In default mode without PACKAGE_USAGE_STATS the answer is still -10; once the permission
        // is granted, the seeded 5 minutes read back as 300,000.
        assertEquals(-10, call("getDailyUsage", "app_package_name" to "com.example.chat"))
        shadowOf(activity.application).grantPermissions(Manifest.permission.PACKAGE_USAGE_STATS)
        seedUsage(context, "com.example.chat", 5 * MINUTE, now - 30 * MINUTE)
        assertEquals(300_000, call("getDailyUsage", "app_package_name" to "com.example.chat"))
    }

    @Test
    fun withoutPackageNameEveryCheckAnswersMinus1() {
        for (method in listOf("getDailyUsage", "getWeeklyUsage", "getMonthlyUsage", "getLauncherUsage")) {
            // Without app_package_name or app_package_names, each method answers -1.
            assertEquals(method, -1, call(method))
        }
        // A method the channel does not handle replies notImplemented.
        assertEquals("notImplemented", call("getYearlyUsage"))
    }
}
