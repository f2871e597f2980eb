package com.oreolabs.productivitylauncher.productivity_launcher

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import app.restriction.db.RestrictionDbHelper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager
import storage.DbHelperProvider

const val MINUTE = 60_000L

/** Plays the Dart side: creates the restriction tables from the shipped schema and fills them. */
fun restrictionDb(context: Context, vararg inserts: String): SQLiteDatabase {
    RestrictionDbHelper.instance = null
    val path = context.getDatabasePath(DbHelperProvider.DATABASE_NAME)
    path.parentFile!!.mkdirs()
    val db = SQLiteDatabase.openOrCreateDatabase(path, null)
    val schema = RestrictionDbHelper::class.java.getResource("schema.sql")!!.readText()
    for (statement in schema.lines().filterNot { it.startsWith("--") }.joinToString("\n").split(";") + inserts) {
        if (statement.isNotBlank()) db.execSQL(statement)
    }
    return db
}

/** Runs the main looper until the condition holds: the app's coroutines hop to Main to finish. */
fun idleUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Runs a suspending block on the test (main) thread, running the main looper while it waits. */
fun <T> onMain(block: suspend CoroutineScope.() -> T): T = runBlocking {
    val result = async(block = block)
    while (!result.isCompleted) {
        shadowOf(Looper.getMainLooper()).idle()
        yield()
    }
    result.await()
}

/** Sends a call on the app.usage channel as the Dart side does, and waits for the reply. */
fun callChannel(activity: MainActivity, method: String, arguments: Map<String, Any?>? = null): Any? {
    val replies = ArrayList<Any?>()
    activity.flutterEngine.dartExecutor.binaryMessenger.send("app.usage", MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) {
            replies.add(result)
        }

        override fun notImplemented() {
            replies.add("notImplemented")
        }
    })
    idleUntil { replies.isNotEmpty() }
    return replies.single()
}

/** Seeds foreground time of a package, counted between start and end. */
fun seedUsage(context: Context, packageName: String, foregroundMs: Long, start: Long, end: Long = start + foregroundMs) {
    val stats = ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
        .setFirstTimeStamp(start).setLastTimeStamp(end).setTotalTimeInForeground(foregroundMs).build()
    shadowOf(usageStatsManager(context)).addUsageStats(UsageStatsManager.INTERVAL_BEST, stats)
}

/** Seeds a move-to-foreground event of a package. */
@Suppress("DEPRECATION")
fun seedForeground(context: Context, packageName: String, at: Long = System.currentTimeMillis()) {
    shadowOf(usageStatsManager(context)).addEvent(
        ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(packageName).setTimeStamp(at)
            .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build()
    )
}

private fun usageStatsManager(context: Context) = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager

fun flutterPreferences(context: Context) = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
