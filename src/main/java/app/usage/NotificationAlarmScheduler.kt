/*
 * Schedules the broadcast to AlarmReceiverForNotification, first cancelling the PendingIntent that
 * matches the same receiver intent and request code 0, then building a new one. Settings come from
 * the Flutter shared-preferences file: whether an exact alarm is wanted and, when no interval is
 * passed, the interval. An exact request becomes a one-shot alarm clock; otherwise an inexact
 * repeating RTC_WAKEUP alarm is set.
 */
package app.usage

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.oreolabs.productivitylauncher.productivity_launcher.AlarmReceiverForNotification

object NotificationAlarmScheduler {
    /**
     * Holds the most recently built PendingIntent; it is null only between the cancel and the
     * rebuild inside scheduleAlarm.
     */
    var alarmIntent: PendingIntent? = null

    @Suppress("DEPRECATION")
    @SuppressLint("ShortAlarm")
    @JvmStatic
    fun scheduleAlarm(context: Context, intervalMillis: Long?) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val notificationIntentAlarm = Intent(context, AlarmReceiverForNotification::class.java)

        // Build pending intent for broadcast to cancel any running alarm.
        val cancelIntent =
            PendingIntent.getBroadcast(
                context,
                0,
                notificationIntentAlarm,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        alarmIntent = cancelIntent
        // If alarm PendingIntent is not null, cancel it.
        if (cancelIntent != null) {
            alarmManager.cancel(cancelIntent)
            // Cancelling the PendingIntent itself, not only the alarm, makes the next getBroadcast
            // call with the same intent and request code 0 create a fresh one.
            cancelIntent.cancel()
            alarmIntent = null
        }

        val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Build pending intent for broadcasting
        val broadcastIntent =
            PendingIntent.getBroadcast(
                context,
                0,
                notificationIntentAlarm,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        alarmIntent = broadcastIntent

        if (broadcastIntent != null) {
            val sharedPreferences =
                context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val isExact = sharedPreferences.getBoolean("flutter.alarm_type_exact", true)
            // A null argument falls back to the stored interval, default 60_000 ms, so the first
            // trigger is one minute after now.
            val intervalTime =
                intervalMillis ?: sharedPreferences.getLong("flutter.alarm_repeat_time", 60_000)

            val canScheduleExactAlarms: Boolean =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    alarmManager.canScheduleExactAlarms()
                } else {
                    // SCHEDULE_EXACT_ALARM permission is granted by default for apps under Android 12
                    true
                }
            if (canScheduleExactAlarms && isExact) {
                // An alarm clock fires once at now plus intervalTime and does not repeat;
                // alarmIntent here is the same broadcast intent, passed as the show intent.
                alarm.setAlarmClock(
                    AlarmManager.AlarmClockInfo(
                        System.currentTimeMillis() + intervalTime,
                        alarmIntent,
                    ),
                    broadcastIntent,
                )
            } else {
                // Android may batch inexact alarms, so the first trigger and each repeat every
                // intervalTime milliseconds are approximate.
                alarm.setInexactRepeating(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + intervalTime,
                    intervalTime,
                    broadcastIntent,
                )
            }
        }
    }
}
