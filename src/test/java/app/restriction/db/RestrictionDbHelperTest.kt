/*
 * Seeds the restriction database the way the Dart side does, then checks RestrictionDbHelper's
 * readers and writers, ItemComparator, and the RestrictedAppsAfterOpen and
 * RestrictedAppsShortBreak gatherers. The seed rows use flag values 0, 1 and 2 so each check can
 * show that only 1 counts as set. restrictionDb clears RestrictionDbHelper.instance, so setUp gets
 * a helper built on the seeded file.
 */
package app.restriction.db

import android.content.Context
import app.usage.AppUsageInfo
import app.usage.ItemComparator
import app.usage.RestrictedAppsAfterOpen
import app.usage.RestrictedAppsShortBreak
import com.oreolabs.productivitylauncher.productivity_launcher.restrictionDb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RestrictionDbHelperTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var helper: RestrictionDbHelper

    @Before
    fun setUp() {
        // Only folder 1 has flag 1. Only Chat has 1 in both trailing app columns, while News and
        // Mail carry 2 in one and 0 in the other. Restriction rows are (id, is folder, package,
        // folder id, after-open flag, its minutes, time inserted, short-break flag, its minutes),
        // as the folderRow check reads back.
        restrictionDb(
            context,
            "INSERT INTO folders VALUES (1, 'Social', 1), (2, 'Work', 0), (3, 'Games', 2)",
            "INSERT INTO app VALUES (1, 'Chat', 'C', 'com.chat', 1, 10, 1, 1), (2, 'News', 'N', 'com.news', -1, 0, 2, 0), " +
                "(3, 'Mail', 'M', 'com.mail', 2, 0, 0, 2)",
            "INSERT INTO restrict_app_usage VALUES (1, 0, 'com.chat', -1, 1, 30, 100, 0, 0), (2, 0, 'com.chat', -1, 2, 30, 200, 1, 5), " +
                "(3, 1, '', 1, 1, 45, 300, 1, 10), (4, 0, 'com.news', -1, 1, 20, 400, 1, 15), (5, 1, '', 2, 1, 60, 500, 1, 20)",
            "INSERT INTO usage_history (restriction_id, time_inserted, time_Usage_inserted_when_blocking) VALUES (4, 1000, 1), (4, 1001, 2), (5, 1002, 3)",
            "INSERT INTO goals VALUES (1, 1), (2, 0), (3, 1)",
        ).close()
        helper = RestrictionDbHelper.provider.getInstance(context)
    }

    private fun packages(apps: List<*>) = apps.map { (it as AppEntry).packageName }
    private fun ids(rows: List<*>) = rows.map { (it as RestrictionEntry).id }

    @Test
    fun appAndFolderReadersTakeFlagsOfExactly1() {
        // The provider hands back the same instance on a second call.
        assertSame(helper, RestrictionDbHelper.provider.getInstance(context))
        assertEquals(listOf(1), helper.restrictedFolders.map { (it as RestrictedFolder).id })
        // All three restricted-app readers agree that News and Mail are left out.
        for (restricted in listOf(helper.restrictedAppsList, helper.restrictedAppEntries, helper.restrictedAppsAll)) {
            assertEquals(listOf("com.chat"), packages(restricted))
        }
        assertEquals(listOf("com.chat"), packages(helper.notificationFilteredApps))
        val chat = helper.getAppsInFolder(RestrictedFolder(1, 1, "Social")).single() as AppEntry
        // timeFolderAdded reads back as a Long (10L).
        assertEquals(listOf(1, "Chat", "C", "com.chat", 1, 10L), listOf(chat.id, chat.title, chat.pseudoTitle, chat.packageName, chat.folderId, chat.timeFolderAdded))
        assertEquals(listOf(1, 3), helper.activeGoals)
    }

    @Test
    fun restrictionReadersTakeReminderFlagsOfExactly1AndNothingForNoFolderOrPackage() {
        // Row 2 of com.chat has after-open flag 2, which does not count; only row 2 has
        // short-break flag 1.
        assertEquals(listOf(1), ids(helper.getAfterOpenRemindersByPackage("com.chat")))
        assertEquals(listOf(2), ids(helper.getShortBreakRemindersByPackage("com.chat")))
        // The unfiltered reader returns both com.chat rows in id order.
        assertEquals(listOf(1, 2), ids(helper.getRestrictionsByPackage("com.chat")))
        for (folderRows in listOf(
            helper.getAfterOpenRemindersByFolder(1), helper.getShortBreakRemindersByFolder(1),
            helper.getRestrictionsByFolder(1), helper.getRestrictionsForFolder(1),
        )) {
            assertEquals(listOf(3), ids(folderRows))
        }
        val folderRow = helper.getRestrictionsByFolder(1).single() as RestrictionEntry
        assertEquals(
            listOf(true, 1, true, 45, 300L, true, 10),
            listOf(folderRow.isFolder, folderRow.folderId, folderRow.reminderAfterOpen, folderRow.minAfterOpen, folderRow.timeInserted, folderRow.reminderShortBreak, folderRow.minShortBreak),
        )
        // Row 2's after-open flag of 2 reads back as false.
        assertEquals(false, (helper.getRestrictionsByPackage("com.chat")[1] as RestrictionEntry).reminderAfterOpen)

        // Folder id -1 and an empty package match nothing, even though package rows store folder
        // -1 and folder rows store an empty package.
        for (none in listOf(
            helper.getAfterOpenRemindersByFolder(-1), helper.getShortBreakRemindersByFolder(-1),
            helper.getRestrictionsByFolder(-1), helper.getRestrictionsForFolder(-1),
            helper.getAfterOpenRemindersByPackage(""), helper.getShortBreakRemindersByPackage(""), helper.getRestrictionsByPackage(""),
        )) {
            assertEquals(emptyList<Any>(), none)
        }
    }

    @Test
    fun usageHistoryIsReadStrictlyAfterSinceAndWrittenPerRestriction() {
        val history = helper.getUsageHistorySince(1000, 4).map { it as UsageHistoryEntry }
        // Only rows strictly after since are read: 1000 is left out, 1001 is kept, and restriction
        // 5's row never shows.
        assertEquals(listOf(1001L to 2), history.map { it.timeInserted to it.blockingUsage })

        val before = System.currentTimeMillis()
        helper.insertUsageHistory(AppUsageInfo(false, "com.chat", "com.chat", "Chat", null, false, 7, 1234))
        // The insert stamps the row with the current time, so reading after before - 1 finds it
        // under restriction 7.
        val inserted = helper.getUsageHistorySince(before - 1, 7).single() as UsageHistoryEntry
        assertEquals(7 to 1234, inserted.restrictionId to inserted.blockingUsage)

        helper.updateBlockingUsage(4, 99)
        // updateBlockingUsage rewrites every row of restriction 4 and leaves restriction 5's row
        // at 3.
        assertEquals(listOf(99, 99), helper.getUsageHistorySince(0, 4).map { (it as UsageHistoryEntry).blockingUsage })
        assertEquals(listOf(3), helper.getUsageHistorySince(0, 5).map { (it as UsageHistoryEntry).blockingUsage })
    }

    @Test
    fun itemComparatorPutsTheNewestFirst() {
        // Newest first: row 2 (time 200) comes before row 1 (time 100), and with 3 history rows
        // are ordered by timeInserted.
        assertEquals(listOf(2, 1), ids(helper.getRestrictionsByPackage("com.chat").sortedWith(ItemComparator(0))))
        assertEquals(listOf(1001L, 1000L), helper.getUsageHistorySince(0, 4).sortedWith(ItemComparator(3)).map { (it as UsageHistoryEntry).timeInserted })
    }

    @Test
    fun restrictedAppsGatherRowsOfRestrictedAppsAndRestrictedFoldersOnly() {
        // Row 4 (News) and row 5 (folder 2) drop out because neither is restricted. Row 2 is
        // missing from after-open because of its flag 2, and row 1 is missing from short break
        // because of its flag 0.
        assertEquals(listOf(1, 3), ids(RestrictedAppsAfterOpen(context)))
        assertEquals(listOf(2, 3), ids(RestrictedAppsShortBreak(context)))
    }
}
