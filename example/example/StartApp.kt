package example

import com.oreolabs.productivitylauncher.productivity_launcher.MINUTE
import com.oreolabs.productivitylauncher.productivity_launcher.MainActivity
import com.oreolabs.productivitylauncher.productivity_launcher.callChannel
import com.oreolabs.productivitylauncher.productivity_launcher.restrictionDb
import com.oreolabs.productivitylauncher.productivity_launcher.seedUsage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start command (README: mvn -q test -Dtest=StartApp): starts MainActivity under Robolectric
 * as Android would, plays the Dart side on channel app.usage and prints each reply.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The Dart side owns the restriction database: it exists before the app resumes.
        restrictionDb(app).close()
        // Usage the device recorded: chat 5 minutes half an hour ago, news 20 minutes 3 days ago.
        val now = System.currentTimeMillis()
        seedUsage(app, "com.example.chat", 5 * MINUTE, now - 30 * MINUTE)
        seedUsage(app, "com.example.news", 20 * MINUTE, now - 3 * 24 * 60 * MINUTE)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for ((method, arguments) in listOf(
            "getDailyUsage" to mapOf("app_package_name" to "com.example.chat"),
            "getDailyUsage" to mapOf("app_package_name" to "com.example.news"),
            "getWeeklyUsage" to mapOf("app_package_name" to "com.example.news"),
            "getMonthlyUsage" to mapOf("app_package_name" to "com.example.chat"),
            "getLauncherUsage" to mapOf("app_package_names" to listOf("com.example.chat", "com.example.news", app.packageName)),
            "getDailyUsage" to emptyMap(),
        )) {
            println("$method $arguments -> ${callChannel(activity, method, arguments)}")
        }
    }
}
