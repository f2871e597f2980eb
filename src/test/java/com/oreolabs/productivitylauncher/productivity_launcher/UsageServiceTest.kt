/*
 * Robolectric tests for the usage service, its refresh loop, its starter and its alarm receiver.
 * Each test seeds rows in the restriction database and usage or foreground data, builds a
 * UsageService, drives it directly or through UsageRefreshLoop, then reads the overlay back from
 * the shadow window manager and the alarms from the shadow AlarmManager. State shared across tests
 * includes the static UsageService.running flag, which setUp resets, the restriction database
 * instance, and the Flutter preferences that switch modes and alarm settings.
 */
package com.oreolabs.productivitylauncher.productivity_launcher

import android.Manifest
import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.Application
import android.content.Context
import android.os.Process
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import app.restriction.db.RestrictionDbHelper
import app.usage.UsageRefreshLoop
import app.usage.UsageServiceStarter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class UsageServiceTest {
    /**
     * The one application that every service, activity and receiver in these tests runs in, so
     * shadowOf(context) sees the services and activities any of them start.
     */
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * Captured once per test; inserted times and seeded usage are set relative to it, and the
     * alarm checks allow 5 000 ms around it.
     */
    private val now = System.currentTimeMillis()
    private val alarmManager get() = context.getSystemService(AlarmManager::class.java)

    @Before
    fun setUp() {
        // The flag is static, so a value set by one test, such as the true at the starter or
        // receiver checks, would carry into the next.
        UsageService.running = false
        // Seeds com.chat as app 1 with folder -1 and com.game as app 2 in folder 7, plus folder
        // row 7, which the folder rule in the first test targets.
        restrictionDb(
            context,
            "INSERT INTO app VALUES (1, 'Chat', '', 'com.chat', -1, 0, 1, 0), (2, 'Game', '', 'com.game', 7, 0, 0, 0)",
            "INSERT INTO folders VALUES (7, 'Games', 1)",
        ).close()
    }

    /**
     * The row text is spliced into VALUES in the listed column order; "1, '', 7, 1, 3, now, 0, 0"
     * is b_folder 1, no package, folder 7, reminder after open on, 3 minutes, no short break.
     */
    private fun restrict(row: String) = RestrictionDbHelper.provider.getInstance(context).writableDatabase
        .execSQL("INSERT INTO restrict_app_usage (b_folder, package, folder_id, reminder_after_open, time_min_after_open, time_inserted, reminder_short_break, time_min_short_break) VALUES ($row)")

    /**
     * The overlay is the last view added to the service's window manager; null when none was added
     * or the last was removed.
     */
    private fun overlay(service: UsageService): View? =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views.lastOrNull()

    private fun overlayTitle(service: UsageService) = overlay(service)?.findViewById<TextView>(R.id.overlay_title)?.text?.toString()

    @Test
    fun serviceShowsTheDailyLimitOverlayOverTheForegroundAppAndTakesItDownWhenItLeaves() {
        // The folder's row applies to each app in it.
        restrict("1, '', 7, 1, 3, $now, 0, 0")
        // Five minutes of use against the rule's 3-minute limit, so the limit is exceeded.
        seedUsage(context, "com.game", 5 * MINUTE, now - 30 * MINUTE)
        seedForeground(context, "com.game", now - 1000)
        // startCommand with flags 0 and start id 1 must put the service in the foreground with a
        // notification and set the static running flag.
        val controller = Robolectric.buildService(UsageService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(UsageService.running)

        // The overlay is awaited rather than asserted at once.
        idleUntil { service.overlayShown }
        assertEquals("Daily Usage Limit Exceeded", overlayTitle(service))

        // Moving the foreground to another package must remove the overlay.
        seedForeground(context, "com.other", System.currentTimeMillis())
        idleUntil { !service.overlayShown }
        assertNull(overlay(service))
        controller.destroy()
        assertFalse(UsageService.running)
    }

    @Test
    fun dailyRuleUnderItsMinutesShowsNothingAndRearmsTheAlarmAsSet() {
        // The newest of the app's rows applies.
        restrict("0, 'com.chat', -1, 1, 3, ${now - 1000}, 0, 0")
        // The newer row allows 10 minutes, so 5 used shows nothing; had the older 3-minute row
        // applied, the app would be blocked.
        restrict("0, 'com.chat', -1, 1, 10, $now, 0, 0")
        seedUsage(context, "com.chat", 5 * MINUTE, now - 30 * MINUTE)
        seedForeground(context, "com.chat", now - 1000)
        val service = Robolectric.buildService(UsageService::class.java).create().get()
        val dailyRound = { onMain { service.refreshDailyBlocks(false); service.refreshDailyBlocks(true) } }

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        dailyRound()
        assertFalse(service.overlayShown)
        // With exact alarms permitted, the re-arm is an alarm clock about one minute ahead, within
        // 5 000 ms.
        assertEquals((now + 60_000).toDouble(), alarmManager.nextAlarmClock.triggerTime.toDouble(), 5_000.0)

        // Exact off with a 120 000 ms repeat: no alarm clock, but a plain alarm about two minutes
        // ahead.
        flutterPreferences(context).edit().putBoolean("flutter.alarm_type_exact", false).putLong("flutter.alarm_repeat_time", 120_000).commit()
        dailyRound()
        assertNull(alarmManager.nextAlarmClock)
        assertEquals((now + 120_000).toDouble(), shadowOf(alarmManager).peekNextScheduledAlarm()!!.triggerAtMs.toDouble(), 5_000.0)

        flutterPreferences(context).edit().putBoolean("flutter.alarm_type_exact", true).commit()
        // Exact requested but not permitted: no alarm clock is set and exactly one alarm stays
        // scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        dailyRound()
        assertNull(alarmManager.nextAlarmClock)
        assertEquals(1, shadowOf(alarmManager).scheduledAlarms.size)
    }

    @Test
    fun shortBreakRuleShowsItsOverlayAndCountsTheNextBreakFromTheRecordedOne() {
        // Reminder after open off, short break on with 2 minutes; the 5 seeded minutes exceed it.
        restrict("0, 'com.chat', -1, 0, 0, $now, 1, 2")
        seedUsage(context, "com.chat", 5 * MINUTE, now - 30 * MINUTE)
        seedForeground(context, "com.chat", now - 1000)
        val service = Robolectric.buildService(UsageService::class.java).create().get()
        onMain { UsageRefreshLoop(service).run() }
        assertEquals("Short Break Over", overlayTitle(service))

        // One history row is expected: restriction id 1 with 300 000 ms, the 5 seeded minutes.
        val recorded = RestrictionDbHelper.provider.getInstance(context).getUsageHistorySince(now - 1, 1)
        assertEquals(listOf(1 to 300_000), recorded.map { (it as app.restriction.db.UsageHistoryEntry).let { row -> row.restrictionId to row.blockingUsage } })
        // After clearing, a refresh counts from the recorded break, so com.chat is not blocked
        // again.
        service.listAppsBlockedShortBreak.clear()
        onMain { service.refreshShortBreakBlocks(false) }
        assertEquals(emptyList<String>(), service.listAppsBlockedShortBreak)
    }

    @Test
    fun fullFocusBlocksRestrictedAppsOnlyWhileAScheduleOrProductiveModeIsOn() {
        // No restriction rows here; only the mode decides whether the foreground app is blocked.
        seedForeground(context, "com.game", now - 1000)
        val service = Robolectric.buildService(UsageService::class.java).create().get()
        onMain { UsageRefreshLoop(service).run() }
        assertFalse(service.overlayShown)

        flutterPreferences(context).edit().putBoolean("flutter.isProductiveModeOn", true).commit()
        onMain { UsageRefreshLoop(service).run() }
        assertEquals("Usage while Full Focus", overlayTitle(service))
        // Both seeded apps are listed, com.chat before com.game.
        assertEquals(listOf("com.chat", "com.game"), service.listAppsBlockedFullFocus)
    }

    @Test
    fun overlayButtonShowsTheHintsAndStartsMainActivity() {
        for (manufacturer in listOf("Google", "Xiaomi")) {
            ShadowBuild.setManufacturer(manufacturer)
            val service = Robolectric.buildService(UsageService::class.java).create().get()
            // The overlay is shown directly, without any rule.
            service.showOverlay(arrayListOf("com.chat"), arrayListOf("com.chat"), "Daily Usage Limit Exceeded")
            val view = overlay(service)!!
            view.findViewById<View>(R.id.overlay_button).performClick()
            assertEquals(View.VISIBLE, view.findViewById<View>(R.id.overlay_primary_hint).visibility)
            // The secondary hint is shown only on Xiaomi and is gone otherwise.
            val secondary = if (manufacturer == "Xiaomi") View.VISIBLE else View.GONE
            assertEquals(secondary, view.findViewById<View>(R.id.overlay_secondary_hint).visibility)
            assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun starterStartsTheServiceAndItsAlarmOnlyWhenEveryGateHolds() {
        val appOps = context.getSystemService(AppOpsManager::class.java)
        val preferences = flutterPreferences(context)
        // Each gate switches one precondition on or off: usage stats app op, notification
        // permission, overlay permission, lifetime subscription preference, and at least one
        // restriction row.
        val gates = listOf<(Boolean) -> Unit>(
            { on -> shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, if (on) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED) },
            { on -> if (on) shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) else shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS) },
            { on -> ShadowSettings.setCanDrawOverlays(on) },
            { on -> preferences.edit().putBoolean("flutter.isLifeTimeSubscription", on).commit() },
            { on -> if (on) restrict("0, 'com.chat', -1, 1, 10, $now, 0, 0") else RestrictionDbHelper.provider.getInstance(context).writableDatabase.execSQL("DELETE FROM restrict_app_usage") },
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val start = { onMain { UsageServiceStarter(activity)() }; shadowOf(context).nextStartedService }
        gates.forEach { it(true) }
        // Only one gate is off at a time, so each null start proves that gate alone blocks the
        // service.
        for (gate in gates) {
            gate(false)
            assertNull(start())
            gate(true)
        }
        assertNull(alarmManager.nextAlarmClock)
        // With every gate on, a service already marked running is not started again.
        UsageService.running = true
        assertNull(start())
        UsageService.running = false

        // As the app runs it: on resume, off the main thread.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // setup runs the activity through resume; the wait ends once an alarm clock is set.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil { alarmManager.nextAlarmClock != null }
        val started = shadowOf(context).nextStartedService
        assertEquals(UsageService::class.java.name, started.component!!.className)
        // The default of true means a false result shows the extra was set to false.
        assertFalse(started.getBooleanExtra("b_is_from_alarm", true))
    }

    @Test
    fun alarmReceiverRestartsTheServiceOnlyForSubscribersWhenItIsNotRunning() {
        // Delivers an empty intent and returns the next started service, null if none.
        val receive = { AlarmReceiver().onReceive(context, android.content.Intent()); shadowOf(context).nextStartedService }
        // Without the subscription preference nothing starts.
        assertNull(receive())
        flutterPreferences(context).edit().putBoolean("flutter.isSubscribedYay", true).commit()
        UsageService.running = true
        assertNull(receive())
        // While the service runs, no alarm is scheduled either.
        assertEquals(0, shadowOf(alarmManager).scheduledAlarms.size)

        UsageService.running = false
        val started = receive()
        assertEquals(UsageService::class.java.name, started.component!!.className)
        // The default of false means a true result shows the extra was set, and one alarm is
        // re-armed.
        assertTrue(started.getBooleanExtra("b_is_from_alarm", false))
        assertEquals(1, shadowOf(alarmManager).scheduledAlarms.size)
    }
}
