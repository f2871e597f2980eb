package com.oreolabs.productivitylauncher.productivity_launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.usage.NotificationAlarmScheduler

/** Watchdog alarm: restarts NotificationListener for subscribers when it isn't running. */
class AlarmReceiverForNotification : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!NotificationListener.isRunning && isSubscribed(context)) {
            startForegroundServiceOrLog(context, Intent(context, NotificationListener::class.java))
            NotificationAlarmScheduler.scheduleAlarm(context, null)
        }
    }
}
