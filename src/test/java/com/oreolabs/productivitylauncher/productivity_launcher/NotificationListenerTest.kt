/*
 * Checks the notification-blocking chain. StartNotificationListenerJob and
 * AlarmReceiverForNotification start NotificationListener only when their conditions hold, and
 * NotificationAlarmScheduler picks an alarm clock or a repeating alarm. The running listener
 * removes notifications of filtered apps only. Robolectric shadows provide the listener setting,
 * permissions, alarm manager and started services. NotificationListener.isRunning is static, so
 * setUp resets it before each test.
 */
package com.oreolabs.productivitylauncher.productivity_launcher

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.content.Intent
import android.provider.Settings
import app.restriction.db.RestrictionDbHelper
import app.usage.NotificationAlarmScheduler
import app.usage.StartNotificationListenerJob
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
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class NotificationListenerTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each read fetches the manager from the current application.
     */
    private val alarmManager get() = context.getSystemService(AlarmManager::class.java)

    @Before
    fun setUp() {
        NotificationListener.isRunning = false
        // Chat carries 1 in the last app column and Mail carries 0; the listener test expects only
        // Chat's notifications to be removed.
        restrictionDb(context, "INSERT INTO app VALUES (1, 'Chat', '', 'com.chat', -1, 0, 0, 1), (2, 'Mail', '', 'com.mail', -1, 0, 1, 0)").close()
    }

    @Test
    fun jobStartsTheListenerAndItsAlarmOnlyWhenEveryGateHolds() {
        val preferences = flutterPreferences(context)
        val listener = "${context.packageName}/${NotificationListener::class.java.name}"
        // Each gate turns one condition on or off: the listener enabled in system settings, the
        // notification permission, an active goal row, and the subscription preference.
        val gates = listOf<(Boolean) -> Unit>(
            { on -> Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners", if (on) listener else "") },
            { on -> if (on) shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) else shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS) },
            { on -> RestrictionDbHelper.provider.getInstance(context).writableDatabase.execSQL(if (on) "INSERT INTO goals VALUES (1, 1)" else "DELETE FROM goals") },
            { on -> preferences.edit().putBoolean("flutter.isSubscribedYay", on).commit() },
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        // Runs the job, then returns the next service start it caused, or null.
        val start = { StartNotificationListenerJob(activity, null).invokeSuspend(Unit); shadowOf(context).nextStartedService }
        gates.forEach { it(true) }
        // With the other three gates on, turning any single one off must keep the listener from
        // starting.
        for (gate in gates) {
            gate(false)
            assertNull(start())
            gate(true)
        }
        // A listener that is already running is not started again, and no alarm is set.
        NotificationListener.isRunning = true
        assertNull(start())
        assertEquals(0, shadowOf(alarmManager).scheduledAlarms.size)
        NotificationListener.isRunning = false

        // As the app runs it: on resume, off the main thread.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // setup() takes the activity through resume, and the test waits for the alarm instead of
        // asserting at once.
        idleUntil { shadowOf(alarmManager).scheduledAlarms.isNotEmpty() }
        assertEquals(NotificationListener::class.java.name, shadowOf(context).nextStartedService.component!!.className)
    }

    @Test
    fun alarmIsExactOrInexactRepeatingAsTheSchedulerDecides() {
        // With exact alarms allowed and no alarm_type_exact preference set, the scheduler sets an
        // alarm clock.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        NotificationAlarmScheduler.scheduleAlarm(context, null)
        assertNotNull(alarmManager.nextAlarmClock)

        flutterPreferences(context).edit().putBoolean("flutter.alarm_type_exact", false).commit()
        NotificationAlarmScheduler.scheduleAlarm(context, 90_000)
        assertNull(alarmManager.nextAlarmClock)
        // With alarm_type_exact false there is no alarm clock, only a repeating alarm at the
        // passed 90,000 ms interval.
        assertEquals(90_000, shadowOf(alarmManager).peekNextScheduledAlarm()!!.intervalMs)
    }

    @Test
    fun listenerCancelsPostedNotificationsOfFilteredAppsOnly() {
        // startCommand runs onStartCommand, which must mark the listener as running and post its
        // foreground notification.
        val controller = Robolectric.buildService(NotificationListener::class.java).create().startCommand(0, 1)
        val listener = controller.get()
        assertTrue(NotificationListener.isRunning)
        assertNotNull(shadowOf(listener).lastForegroundNotification)

        val notification = Notification.Builder(context, "messages").setSmallIcon(android.R.drawable.ic_dialog_email).build()
        shadowOf(listener).addActiveNotification("com.chat", 1, notification)
        shadowOf(listener).addActiveNotification("com.mail", 2, notification)
        // Each active notification is fed back as newly posted; only com.chat's is then cancelled.
        for (posted in listener.activeNotifications) listener.onNotificationPosted(posted)
        assertEquals(listOf("com.mail"), listener.activeNotifications.map { it.packageName })
        controller.destroy()
        assertFalse(NotificationListener.isRunning)
    }

    @Test
    fun receiverRestartsTheListenerOnlyForSubscribersWhenItIsNotRunning() {
        // Returns the service start triggered by one broadcast, or null.
        val receive = { AlarmReceiverForNotification().onReceive(context, Intent()); shadowOf(context).nextStartedService }
        // With no subscription preference, nothing starts.
        assertNull(receive())
        flutterPreferences(context).edit().putBoolean("flutter.isLifeTimeSubscription", true).commit()
        // A subscribed user whose listener is already running still gets no start.
        NotificationListener.isRunning = true
        assertNull(receive())

        NotificationListener.isRunning = false
        assertEquals(NotificationListener::class.java.name, receive().component!!.className)
        // Restarting the listener also schedules one alarm.
        assertEquals(1, shadowOf(alarmManager).scheduledAlarms.size)
    }
}
