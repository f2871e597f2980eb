/*
 * Runs as a foreground service whose coroutine loop first takes the blocking overlay down once the
 * user has left the apps it covers, then runs one UsageRefreshLoop round, pausing one second
 * between rounds. The three refresh methods each fill a blocking list from the restriction
 * database and the usage stats. When flag is true, each hands its list, the list's Temp partner
 * and the current foreground app to blockOrRearm, which runs a Notify or Cancel job on the main
 * thread. showOverlay and removeOverlay share overlayView, overlayPackages and overlayShown, and
 * the loop reads these between rounds.
 */
package com.oreolabs.productivitylauncher.productivity_launcher

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import app.restriction.db.AppEntry
import app.restriction.db.RestrictedFolder
import app.restriction.db.RestrictionDbHelper
import app.restriction.db.RestrictionEntry
import app.restriction.db.UsageHistoryEntry
import app.usage.AppUsageInfo
import app.usage.DailyLimitCancelJob
import app.usage.DailyLimitNotifyJob
import app.usage.FullFocusCancelJob
import app.usage.FullFocusNotifyJob
import app.usage.ItemComparator
import app.usage.OverlayClickListener
import app.usage.RestrictedAppsAfterOpen
import app.usage.RestrictedAppsShortBreak
import app.usage.ShortBreakCancelJob
import app.usage.ShortBreakOverNotifyJob
import app.usage.UsageRefreshLoop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Foreground service that checks the restriction rules round after round and lays the blocking
 * overlay over an app that broke one.
 */
class UsageService : Service() {
    /**
     * True when Build.MANUFACTURER is Xiaomi in any letter case; it is read once per service
     * instance.
     */
    @JvmField
    val isXiaomi = Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true)
    /**
     * showOverlay sets this and removeOverlay clears it. The loop reads it on the Default
     * dispatcher each round, and showOverlay returns at once while it is true.
     */
    var overlayShown = false

    /**
     * Blocking lists come in pairs, and blockOrRearm blocks a foreground app only when it is in
     * both the plain list and its Temp list; refreshDailyBlocks fills its Temp list on a
     * flag-false pass.
     */
    val listAppsBlockedShortBreak = ArrayList<String>()
    val listAppsBlockedShortBreakTemp = ArrayList<String>()
    val listAppsBlockedFullFocus = ArrayList<String>()
    val listAppsBlockedFullFocusTemp = ArrayList<String>()
    private val listAppsBlockedDaily = ArrayList<String>()
    private val listAppsBlockedDailyTemp = ArrayList<String>()

    /**
     * Rounds run off the main thread, so overlay removal and the Notify and Cancel jobs switch to
     * Dispatchers.Main.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * This is non-null once the loop is launched, so a repeated start command does not launch a
     * second loop.
     */
    private var loop: Job? = null
    private var overlayView: View? = null
    /**
     * These are the packages the current overlay covers; while one of them is the newest
     * foreground app, the loop leaves the overlay up.
     */
    private var overlayPackages: List<String> = emptyList()

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Runs for every start request: the notice goes up each time, but the loop is launched only on
     * the first call. START_STICKY asks the system to recreate the service after it has been
     * killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundNotice(NOTIFICATION_ID, CHANNEL_ID, R.string.usage_service_running)
        running = true
        if (loop == null) {
            loop = scope.launch {
                while (isActive) {
                    // A null foreground app, meaning no move-to-foreground event in the last five
                    // minutes, leaves the overlay in place.
                    if (overlayShown) {
                        val foreground = foregroundApp()
                        if (foreground != null && foreground !in overlayPackages) withContext(Dispatchers.Main) { removeOverlay() }
                    }
                    UsageRefreshLoop(this@UsageService).run()
                    // delay is also a cancellation point, so scope.cancel in onDestroy ends the
                    // loop here or at the next isActive check.
                    delay(ROUND_PAUSE_MS)
                }
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        // Cancelling the scope stops the loop; the overlay is then removed on the thread onDestroy
        // runs on.
        scope.cancel()
        removeOverlay()
        super.onDestroy()
    }

    /** Daily rule: foreground time over the last 24 h reached the row's minAfterOpen minutes. */
    suspend fun refreshDailyBlocks(flag: Boolean) {
        // On a flag-false pass both lists start empty, so the pass records only what is over the
        // limit right now. On a flag-true pass the main list is not cleared first.
        if (!flag) {
            listAppsBlockedDaily.clear()
            listAppsBlockedDailyTemp.clear()
        }
        val end = System.currentTimeMillis()
        for ((packageName, row) in newestRows(RestrictedAppsAfterOpen(this))) {
            // Usage is in milliseconds and minAfterOpen is in minutes. A row with minAfterOpen 30
            // needs 30 × 60,000 = 1,800,000 ms of foreground time in the 24 h before end, and
            // exactly that amount already counts.
            if (usage(packageName, end - DAY_MS, end) >= row.minAfterOpen * MINUTE_MS) {
                listAppsBlockedDaily.add(packageName)
            }
        }
        // The flag-false result moves into Temp and the main list is emptied. A later flag-true
        // pass therefore blocks a foreground app only if it was over the limit on both passes.
        if (!flag) {
            listAppsBlockedDailyTemp.addAll(listAppsBlockedDaily)
            listAppsBlockedDaily.clear()
        } else {
            blockOrRearm(
                listAppsBlockedDaily, listAppsBlockedDailyTemp,
                { DailyLimitNotifyJob(this, listAppsBlockedDaily, listAppsBlockedDailyTemp, null).invokeSuspend(Unit) },
                { DailyLimitCancelJob(this, null).invokeSuspend(Unit) },
            )
        }
    }

    /**
     * Short break rule: foreground time since the restriction's last break of the last 24 h (or
     * since the window start) reached the row's minShortBreak minutes.
     */
    suspend fun refreshShortBreakBlocks(flag: Boolean) {
        val db = RestrictionDbHelper.provider.getInstance(this)
        val end = System.currentTimeMillis()
        val start = end - DAY_MS
        val breaks = HashMap<String, AppUsageInfo>()
        for ((packageName, row) in newestRows(RestrictedAppsShortBreak(this))) {
            // This is the newest history row of this restriction inserted after start;
            // ItemComparator(3) puts the largest timeInserted first.
            val lastBreak = db.getUsageHistorySince(start, row.id).filterIsInstance<UsageHistoryEntry>()
                .sortedWith(ItemComparator(3)).firstOrNull()
            // Example: with minShortBreak 10 and a break recorded at T, 10 minutes of use since T
            // blocks the app. With no break in the last 24 h, counting starts 24 h back.
            val used = usage(packageName, lastBreak?.timeInserted ?: start, end)
            if (used >= row.minShortBreak * MINUTE_MS) {
                listAppsBlockedShortBreak.add(packageName)
                // The usage figure is kept with the restriction id so that, if this app ends up
                // blocked, its row can go into usage history.
                breaks[packageName] = AppUsageInfo(false, packageName, packageName, packageName, null, false, row.id, used)
            }
        }
        // A flag-false pass only adds to listAppsBlockedShortBreak and decides nothing.
        if (flag) {
            val blocked = blockOrRearm(
                listAppsBlockedShortBreak, listAppsBlockedShortBreakTemp,
                { ShortBreakOverNotifyJob(this, listAppsBlockedShortBreak, listAppsBlockedShortBreakTemp, null).invokeSuspend(Unit) },
                { ShortBreakCancelJob(this, null).invokeSuspend(Unit) },
            )
            // The break ends now: the next one counts from here.
            breaks[blocked]?.let { db.insertUsageHistory(it) }
        }
    }

    /** Full focus rule: every restricted app and every app of a restricted folder. */
    suspend fun refreshFullFocusBlocks(flag: Boolean) {
        val db = RestrictionDbHelper.provider.getInstance(this)
        // There is no usage threshold: restricted apps plus the apps of each restricted folder are
        // added on every call, and a package that is both appears twice.
        val apps = db.restrictedAppsList.filterIsInstance<AppEntry>() +
            db.restrictedFolders.filterIsInstance<RestrictedFolder>().flatMap { db.getAppsInFolder(it).filterIsInstance<AppEntry>() }
        listAppsBlockedFullFocus.addAll(apps.map { it.packageName })
        if (flag) {
            blockOrRearm(
                listAppsBlockedFullFocus, listAppsBlockedFullFocusTemp,
                { FullFocusNotifyJob(this, listAppsBlockedFullFocus, listAppsBlockedFullFocusTemp, null).invokeSuspend(Unit) },
                { FullFocusCancelJob(this, null).invokeSuspend(Unit) },
            )
        }
    }

    /**
     * Only one overlay is shown at a time: while one is up, later calls change nothing, including
     * the covered packages.
     */
    fun showOverlay(packages: ArrayList<String>, excluded: ArrayList<String>, title: String) {
        if (overlayShown) return
        val view = LayoutInflater.from(this).inflate(R.layout.overlay, null)
        view.findViewById<TextView>(R.id.overlay_title).text = title
        view.findViewById<Button>(R.id.overlay_button).setOnClickListener(
            OverlayClickListener(view.findViewById(R.id.overlay_primary_hint), this, view.findViewById(R.id.overlay_secondary_hint))
        )
        // The window is full-screen and opaque. TYPE_APPLICATION_OVERLAY needs the
        // draw-over-other-apps permission, and with flags 0 the window takes focus and touches.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, PixelFormat.OPAQUE,
        )
        (getSystemService(WINDOW_SERVICE) as WindowManager).addView(view, params)
        overlayView = view
        // The packages are copied, so later changes to the caller's list do not move the loop's
        // exit condition.
        overlayPackages = ArrayList(packages)
        overlayShown = true
    }

    /**
     * This works with no overlay shown, in which case it only resets the fields, so onDestroy and
     * the loop may both call it.
     */
    private fun removeOverlay() {
        overlayView?.let { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it) }
        overlayView = null
        overlayShown = false
    }

    /**
     * On the second pass: the Notify job when the foreground app is blocked on both passes, else
     * the Cancel job. Gives the blocked foreground app, or null.
     */
    private suspend fun blockOrRearm(list: List<String>, temp: List<String>, notify: () -> Any?, cancel: () -> Any?): String? {
        val foreground = foregroundApp()
        // Example: with Daily [com.chat], Temp [com.chat] and com.chat in front, notify runs and
        // com.chat is returned. With com.news in front, cancel runs and null is returned.
        val blocked = foreground != null && foreground in list && foreground in temp
        withContext(Dispatchers.Main) { if (blocked) notify() else cancel() }
        return foreground.takeIf { blocked }
    }

    /** The newest row (ItemComparator) of each package; a folder row applies to each app in it. */
    private fun newestRows(rows: List<RestrictionEntry>): Map<String, RestrictionEntry> {
        val db = RestrictionDbHelper.provider.getInstance(this)
        val newest = LinkedHashMap<String, RestrictionEntry>()
        // Rows are sorted newest first and putIfAbsent keeps the first one, so the newest row wins
        // per package. For com.chat rows with timeInserted 100 and 200, the 200 row is kept, and a
        // folder row newer than an app's own row overrides it for that app.
        for (row in rows.sortedWith(ItemComparator(0))) {
            // A folder row expands to its apps' package names, and an empty folder adds nothing.
            val packages = if (row.isFolder) {
                db.getAppsInFolder(RestrictedFolder(row.folderId, 1, "")).filterIsInstance<AppEntry>().map { it.packageName }
            } else {
                listOf(row.packageName)
            }
            // LinkedHashMap keeps packages in the newest-first order of their winning rows.
            for (packageName in packages) newest.putIfAbsent(packageName, row)
        }
        return newest
    }

    /**
     * Foreground milliseconds for the span come from MainActivity.getUsageTimes, and a package
     * missing from its map counts as 0.
     */
    private fun usage(packageName: String, start: Long, end: Long): Int =
        MainActivity.getUsageTimes(this, packageName, start, end)[packageName] ?: 0

    /** The package of the newest move-to-foreground event of the last few minutes. */
    @Suppress("DEPRECATION")
    private fun foregroundApp(): String? {
        val end = System.currentTimeMillis()
        val events = (getSystemService(USAGE_STATS_SERVICE) as UsageStatsManager).queryEvents(end - FOREGROUND_WINDOW_MS, end)
        val event = UsageEvents.Event()
        // Starting from Long.MIN_VALUE with >= means the first matching event always takes the
        // slot, and for equal timestamps the one read last wins.
        var newest = Long.MIN_VALUE
        var packageName: String? = null
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND && event.timeStamp >= newest) {
                newest = event.timeStamp
                packageName = event.packageName
            }
        }
        return packageName
    }

    companion object {
        @JvmField
        var running = false

        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "usage_service"
        private const val ROUND_PAUSE_MS = 1000L
        /**
         * 5 × 60,000 = 300,000 ms is the window searched for the foreground app.
         */
        private const val FOREGROUND_WINDOW_MS = 5 * 60_000L
        private const val MINUTE_MS = 60_000L
        /**
         * 24 × 60 × 60,000 = 86,400,000 ms.
         */
        private const val DAY_MS = 24 * 60 * 60_000L
    }
}

/** Calls startForeground at once with a notification on the service's own channel. */
internal fun Service.startForegroundNotice(id: Int, channelId: String, text: Int) {
    // The channel is created on every call; creating an existing channel id again does not make a
    // duplicate. IMPORTANCE_LOW keeps the notice silent.
    getSystemService(NotificationManager::class.java)
        .createNotificationChannel(NotificationChannel(channelId, getString(text), NotificationManager.IMPORTANCE_LOW))
    // startForeground turns the service into a foreground service, showing this notification under
    // the given id.
    startForeground(
        id,
        Notification.Builder(this, channelId).setSmallIcon(android.R.drawable.ic_lock_idle_alarm).setContentTitle(getString(text)).build(),
    )
}
