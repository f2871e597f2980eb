/*
 * Schedules a single broadcast to AlarmReceiver some time from now, replacing any earlier one. It
 * first rebuilds and cancels the matching broadcast PendingIntent, then creates a fresh one and
 * stores it in the shared pendingIntent field. It reads the alarm type and delay from preferences
 * and chooses an alarm-clock alarm or an inexact wakeup alarm.
 */
package unnamed

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.oreolabs.productivitylauncher.productivity_launcher.AlarmReceiver

object AlarmScheduler {
    @JvmField
    var pendingIntent: PendingIntent? = null

    @JvmStatic
    fun scheduleAlarm(context: Context, alarmRepeatTime: Long? = null) {
        // Cancel previous alarm if it exists
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Request code 0 and the same receiver intent match any earlier alarm's PendingIntent, so
        // cancelling this one clears the previous schedule.
        pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, AlarmReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent!!)
            // Cancelling the token voids it, so a new PendingIntent must be created below before
            // scheduling.
            pendingIntent!!.cancel()
            pendingIntent = null
        }

        val alarmManager2 = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, AlarmReceiver::class.java)
        // The alarm fires once, not repeatedly. With the default delay of 60000 ms it fires one
        // minute after this call.
        pendingIntent = PendingIntent.getBroadcast(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Only schedule if pendingIntent was created successfully
        if (pendingIntent != null) {
            val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            // An absent key counts as exact, and a missing delay falls back to 60000 ms.
            val alarmTypeExact = prefs.getBoolean("flutter.alarm_type_exact", true)

            // Берём alarmRepeatTime, а если его нет — значение из SharedPreferences
            val repeatTime = alarmRepeatTime ?: prefs.getLong("flutter.alarm_repeat_time", 60000L)

            // Check if we can use exact alarms
            val canUseExactAlarms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                alarmManager.canScheduleExactAlarms()
            } else {
                // The exact-alarm permission check exists only from Android 12.
                true // No restrictions before Android 12
            }

            // Set to either exact or inexact alarm
            if (canUseExactAlarms && alarmTypeExact) {
                // For exact use setAlarmClock
                alarmManager2.setAlarmClock(
                    AlarmManager.AlarmClockInfo(System.currentTimeMillis() + repeatTime, pendingIntent!!),
                    pendingIntent!!
                )
            } else {
                // For inexact use set
                alarmManager2.set(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + repeatTime,
                    pendingIntent!!
                )
            }
        }
    }
}
