package app.usage

import android.content.Context
import app.restriction.db.AppEntry
import app.restriction.db.RestrictedFolder
import app.restriction.db.RestrictionDbHelper
import app.restriction.db.RestrictionEntry

/** Restriction rows with reminder_after_open = 1 of every restricted app and every restricted folder. */
fun RestrictedAppsAfterOpen(context: Context): ArrayList<RestrictionEntry> =
    restrictedRows(context, RestrictionDbHelper::getAfterOpenRemindersByPackage, RestrictionDbHelper::getAfterOpenRemindersByFolder)

/** Restriction rows with reminder_short_break = 1 of every restricted app and every restricted folder. */
fun RestrictedAppsShortBreak(context: Context): ArrayList<RestrictionEntry> =
    restrictedRows(context, RestrictionDbHelper::getShortBreakRemindersByPackage, RestrictionDbHelper::getShortBreakRemindersByFolder)

private fun restrictedRows(
    context: Context,
    byPackage: RestrictionDbHelper.(String) -> ArrayList<*>,
    byFolder: RestrictionDbHelper.(Int) -> ArrayList<*>,
): ArrayList<RestrictionEntry> {
    val db = RestrictionDbHelper.provider.getInstance(context)
    val rows = ArrayList<RestrictionEntry>()
    for (app in db.restrictedAppsList.filterIsInstance<AppEntry>()) {
        rows.addAll(db.byPackage(app.packageName).filterIsInstance<RestrictionEntry>())
    }
    for (folder in db.restrictedFolders.filterIsInstance<RestrictedFolder>()) {
        rows.addAll(db.byFolder(folder.id).filterIsInstance<RestrictionEntry>())
    }
    return rows
}
