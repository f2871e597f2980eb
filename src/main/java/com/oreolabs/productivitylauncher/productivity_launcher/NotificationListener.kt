package com.oreolabs.productivitylauncher.productivity_launcher

import android.content.Intent
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import app.restriction.db.AppEntry
import app.restriction.db.RestrictionDbHelper

/** Cancels each posted notification of an app whose notifications the user filters. */
class NotificationListener : NotificationListenerService() {
    override fun onCreate() {
        super.onCreate()
        isRunning = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundNotice(NOTIFICATION_ID, CHANNEL_ID, R.string.notification_listener_running)
        return START_STICKY
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val filtered = RestrictionDbHelper.provider.getInstance(this).notificationFilteredApps
        if (filtered.filterIsInstance<AppEntry>().any { it.packageName == sbn.packageName }) {
            cancelNotification(sbn.key)
        }
    }

    override fun onDestroy() {
        isRunning = false
        super.onDestroy()
    }

    companion object {
        @JvmField
        var isRunning = false

        private const val NOTIFICATION_ID = 2
        private const val CHANNEL_ID = "notification_listener"
    }
}
