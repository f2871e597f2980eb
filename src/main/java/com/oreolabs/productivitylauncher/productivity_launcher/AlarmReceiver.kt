package com.oreolabs.productivitylauncher.productivity_launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import unnamed.AlarmScheduler

/** Watchdog alarm: restarts UsageService for subscribers when it isn't running. */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!UsageService.running && isSubscribed(context)) {
            startForegroundServiceOrLog(context, Intent(context, UsageService::class.java).putExtra("b_is_from_alarm", true))
            AlarmScheduler.scheduleAlarm(context, null)
        }
    }
}

/** The subscription flags the Dart side stores; a lifetime purchase counts as subscribed. */
internal fun isSubscribed(context: Context): Boolean {
    val sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    val bSubscr = sharedPreferences.getBoolean("flutter.isSubscribedYay", false)
    val bLifeTime = sharedPreferences.getBoolean("flutter.isLifeTimeSubscription", false)
    return bLifeTime || bSubscr
}

internal fun startForegroundServiceOrLog(context: Context, intent: Intent) {
    try {
        context.startForegroundService(intent)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
