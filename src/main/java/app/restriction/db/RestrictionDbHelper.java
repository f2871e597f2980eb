/*
 * Turns rows from the folders, app, restrict_app_usage, usage_history and goals tables into
 * RestrictedFolder, AppEntry, RestrictionEntry, UsageHistoryEntry and Integer objects, and writes
 * usage_history rows from AppUsageInfo values. Every read method follows one pattern: it builds a
 * SELECT, looks up each column's position once by name, walks the cursor to build one object per
 * row, and uses a fixed default whenever a column is absent from the result. Cursors are passed to
 * CursorCloser.closeFinally on both the normal and the throwing path. No query result is cached
 * between calls, so each call sees the current table contents. The methods share only the
 * SQLiteDatabase that SQLiteOpenHelper hands out, and no call needs another to run first.
 */
package app.restriction.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.util.ArrayList;

import storage.DbHelperProvider;
import app.usage.AppUsageInfo;
import util.CursorCloser;

/**
 * Read and write access to the restriction tables folders, app, restrict_app_usage,
 * usage_history and goals. The helper never creates or migrates them, so they must already exist in the
 * database file it opens. Each method opens the database, reads or writes, and closes it again
 * before returning.
 */
public final class RestrictionDbHelper extends SQLiteOpenHelper {

    /**
     * Static, so one DbHelperProvider is shared by every RestrictionDbHelper and is built when the
     * class is first initialised.
     */
    public static final DbHelperProvider provider = new DbHelperProvider();
    /**
     * Static slot for one shared helper. Because it is volatile, a value written by one thread is
     * visible to reads on any other thread without extra locking.
     */
    public static volatile RestrictionDbHelper instance;

    /**
     * Passes every argument straight to SQLiteOpenHelper, which does not open the file until the
     * first getReadableDatabase or getWritableDatabase call. If version is higher than the version
     * stored in the file, SQLiteOpenHelper calls onUpgrade and then stores the new number. If it
     * is lower, the inherited onDowngrade throws, so the number passed here must not fall below
     * the file's stored version. A null factory selects the default cursor factory.
     */
    public RestrictionDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * SQLiteOpenHelper calls this when the file's stored version is 0 and then records the
     * constructor's version, so an empty file is marked as current without gaining any tables.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Intentionally empty.
    }

    /**
     * SQLiteOpenHelper still stores the new version after this returns, so raising the version
     * number changes nothing but that stored number.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Intentionally empty.
    }

    /**
     * Loads each folders row whose restrict_usage equals 1 as a RestrictedFolder. The constructor
     * takes id, then restrict_usage, then name, which is not the order the columns are read below.
     * An empty table yields an empty list rather than null.
     */
    public final ArrayList getRestrictedFolders() throws IOException {
        ArrayList folders = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM folders WHERE restrict_usage = 1", null);
        if (cursor != null) {
            try {
                // Positions are resolved once, before the loop. getColumnIndex returns -1 for a
                // column absent from the result, and each read below tests for that.
                int idIndex = cursor.getColumnIndex("id");
                int nameIndex = cursor.getColumnIndex("name");
                int restrictIndex = cursor.getColumnIndex("restrict_usage");

                while (cursor.moveToNext()) {
                    // A missing id gives -1, a missing name gives the empty string and a missing
                    // restrict_usage gives 0. The WHERE clause filters on restrict_usage, so
                    // whenever rows come back that column is present and restrictUsage reads as 1.
                    int id = idIndex != -1 ? cursor.getInt(idIndex) : -1;
                    String name = nameIndex != -1 ? cursor.getString(nameIndex) : "";
                    int restrictUsage = restrictIndex != -1 ? cursor.getInt(restrictIndex) : 0;
                    folders.add(new RestrictedFolder(id, restrictUsage, name));
                }
            } catch (Throwable e) {
                // Rethrowing inside a try with a finally lets CursorCloser.closeFinally see the
                // throwable first. The same throwable then propagates to the caller unless
                // closeFinally itself throws.
                try {
                    throw e;
                } finally {
                    CursorCloser.closeFinally(cursor, e);
                }
            }
            // Reached only when the loop finished without throwing, because the catch block always
            // rethrows. The throwable passed is therefore null.
            CursorCloser.closeFinally(cursor, null);
        }

        if (cursor != null) {
            cursor.close();
        }

        // The database is closed after the cursor on this path. The next call to any method
        // reopens it, because getReadableDatabase opens a fresh connection once the previous one
        // is closed.
        db.close();
        return folders;
    }

    /**
     * Lists the app rows whose folder_id equals folder.id as AppEntry objects, in the order SQLite
     * returns them. A null folder throws NullPointerException when folder.id is read.
     */
    public final ArrayList getAppsInFolder(RestrictedFolder folder) throws IOException {
        ArrayList apps = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        // A capacity of 100 covers the 36-character prefix plus any int, so the builder does not
        // need to grow. For folder.id 7 the query is SELECT * FROM app WHERE folder_id = 7.
        // Because the id is an int, only digits and an optional minus sign are appended.
        StringBuilder query = (new StringBuilder(100)).append("SELECT * FROM app WHERE folder_id = ");
        int folderId = folder.id;
        Cursor cursor = db.rawQuery(query.append(folderId).toString(), null);
        if (cursor != null) {
            try {
                int idIndex = cursor.getColumnIndex("id");
                int titleIndex = cursor.getColumnIndex("title");
                int pseudoTitleIndex = cursor.getColumnIndex("pseudo_title");
                int packageIndex = cursor.getColumnIndex("package");
                int folderIdIndex = cursor.getColumnIndex("folder_id");
                int timeAddedIndex = cursor.getColumnIndex("time_folder_added");

                while (cursor.moveToNext()) {
                    // Defaults for a missing column are id 0, empty strings for the text fields,
                    // folder_id -1 and time_folder_added 0. getString returns null for an SQL
                    // NULL, so the empty-string default applies only to an absent column, not to a
                    // NULL value.
                    int id = idIndex != -1 ? cursor.getInt(idIndex) : 0;
                    String title = titleIndex != -1 ? cursor.getString(titleIndex) : "";
                    String pseudoTitle = pseudoTitleIndex != -1 ? cursor.getString(pseudoTitleIndex) : "";
                    String packageName = packageIndex != -1 ? cursor.getString(packageIndex) : "";
                    int appFolderId = folderIdIndex != -1 ? cursor.getInt(folderIdIndex) : -1;
                    // getLong keeps the full 64-bit value. Reading time_folder_added with getInt
                    // would cut off values above 2147483647.
                    long timeAdded = timeAddedIndex != -1 ? cursor.getLong(timeAddedIndex) : 0;
                    apps.add(new AppEntry(id, title, pseudoTitle, packageName, appFolderId, timeAdded));
                }
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    CursorCloser.closeFinally(cursor, e);
                }
            }
            CursorCloser.closeFinally(cursor, null);
        }

        if (cursor != null) {
            cursor.close();
        }

        db.close();
        return apps;
    }

    /**
     * Lists app rows whose filter_notification is 1, using the same column defaults as
     * getAppsInFolder. Unlike that method, it catches any Exception from the query or the row
     * loop, prints it and still closes the database. The caller therefore gets the rows collected
     * before the failure, or an empty list, instead of an exception.
     */
    public final ArrayList getNotificationFilteredApps() {
        ArrayList apps = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();

        try {
            // The doubled and trailing spaces are ignored by SQLite. filter_notification is
            // compared to the integer 1, so 0, NULL or any other value excludes the row.
            Cursor cursor = db.rawQuery("SELECT * FROM app WHERE  filter_notification = 1 ", null);
            if (cursor != null) {
                try {
                    int idIndex = cursor.getColumnIndex("id");
                    int titleIndex = cursor.getColumnIndex("title");
                    int pseudoTitleIndex = cursor.getColumnIndex("pseudo_title");
                    int packageIndex = cursor.getColumnIndex("package");
                    int folderIdIndex = cursor.getColumnIndex("folder_id");
                    int timeAddedIndex = cursor.getColumnIndex("time_folder_added");

                    while (cursor.moveToNext()) {
                        int id = idIndex != -1 ? cursor.getInt(idIndex) : 0;
                        String title = titleIndex != -1 ? cursor.getString(titleIndex) : "";
                        String pseudoTitle = pseudoTitleIndex != -1 ? cursor.getString(pseudoTitleIndex) : "";
                        String packageName = packageIndex != -1 ? cursor.getString(packageIndex) : "";
                        int folderId = folderIdIndex != -1 ? cursor.getInt(folderIdIndex) : -1;
                        long timeAdded = timeAddedIndex != -1 ? cursor.getLong(timeAddedIndex) : 0;
                        apps.add(new AppEntry(id, title, pseudoTitle, packageName, folderId, timeAdded));
                    }
                } catch (Throwable e) {
                    try {
                        throw e;
                    } finally {
                        CursorCloser.closeFinally(cursor, e);
                    }
                }
                CursorCloser.closeFinally(cursor, null);
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            // Only the exception's toString reaches standard output. No stack trace is printed and
            // nothing is rethrown; an Error is not caught here and still propagates.
            System.out.println(e);
        }

        db.close();
        return apps;
    }

    /**
     * Lists app rows whose restrict_usage is 1 as AppEntry objects. Absent columns give id 0,
     * empty strings, folder_id -1 and time 0. A failure in rawQuery or in the row loop propagates
     * to the caller.
     */
    public final ArrayList getRestrictedAppsList() throws IOException {
        ArrayList apps = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        // Only rows whose restrict_usage is exactly 1 come back. NULL fails the comparison and is
        // left out.
        Cursor cursor = db.rawQuery("SELECT * FROM app WHERE  restrict_usage = 1 ", null);
        if (cursor != null) {
            try {
                int idIndex = cursor.getColumnIndex("id");
                int titleIndex = cursor.getColumnIndex("title");
                int pseudoTitleIndex = cursor.getColumnIndex("pseudo_title");
                int packageIndex = cursor.getColumnIndex("package");
                int folderIdIndex = cursor.getColumnIndex("folder_id");
                int timeAddedIndex = cursor.getColumnIndex("time_folder_added");

                while (cursor.moveToNext()) {
                    int id = idIndex != -1 ? cursor.getInt(idIndex) : 0;
                    String title = titleIndex != -1 ? cursor.getString(titleIndex) : "";
                    String pseudoTitle = pseudoTitleIndex != -1 ? cursor.getString(pseudoTitleIndex) : "";
                    String packageName = packageIndex != -1 ? cursor.getString(packageIndex) : "";
                    int folderId = folderIdIndex != -1 ? cursor.getInt(folderIdIndex) : -1;
                    long timeAdded = timeAddedIndex != -1 ? cursor.getLong(timeAddedIndex) : 0;
                    apps.add(new AppEntry(id, title, pseudoTitle, packageName, folderId, timeAdded));
                }
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    CursorCloser.closeFinally(cursor, e);
                }
            }
            CursorCloser.closeFinally(cursor, null);
        }

        if (cursor != null) {
            cursor.close();
        }

        db.close();
        return apps;
    }

    /**
     * Runs the same query and builds the same AppEntry list as getRestrictedAppsList, so both give
     * equal results for the same table contents.
     */
    public final ArrayList getRestrictedAppEntries() throws IOException {
        ArrayList apps = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM app WHERE  restrict_usage = 1 ", null);
        if (cursor != null) {
            try {
                int idIndex = cursor.getColumnIndex("id");
                int titleIndex = cursor.getColumnIndex("title");
                int pseudoTitleIndex = cursor.getColumnIndex("pseudo_title");
                int packageIndex = cursor.getColumnIndex("package");
                int folderIdIndex = cursor.getColumnIndex("folder_id");
                int timeAddedIndex = cursor.getColumnIndex("time_folder_added");

                while (cursor.moveToNext()) {
                    int id = idIndex != -1 ? cursor.getInt(idIndex) : 0;
                    String title = titleIndex != -1 ? cursor.getString(titleIndex) : "";
                    String pseudoTitle = pseudoTitleIndex != -1 ? cursor.getString(pseudoTitleIndex) : "";
                    String packageName = packageIndex != -1 ? cursor.getString(packageIndex) : "";
                    int folderId = folderIdIndex != -1 ? cursor.getInt(folderIdIndex) : -1;
                    long timeAdded = timeAddedIndex != -1 ? cursor.getLong(timeAddedIndex) : 0;
                    apps.add(new AppEntry(id, title, pseudoTitle, packageName, folderId, timeAdded));
                }
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    CursorCloser.closeFinally(cursor, e);
                }
            }
            CursorCloser.closeFinally(cursor, null);
        }

        if (cursor != null) {
            cursor.close();
        }

        db.close();
        return apps;
    }

    /**
     * Runs the same query and builds the same AppEntry list as getRestrictedAppsList and
     * getRestrictedAppEntries, with the same defaults and the same propagation of failures.
     */
    public final ArrayList getRestrictedAppsAll() throws IOException {
        ArrayList apps = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM app WHERE  restrict_usage = 1 ", null);
        if (cursor != null) {
            try {
                int idIndex = cursor.getColumnIndex("id");
                int titleIndex = cursor.getColumnIndex("title");
                int pseudoTitleIndex = cursor.getColumnIndex("pseudo_title");
                int packageIndex = cursor.getColumnIndex("package");
                int folderIdIndex = cursor.getColumnIndex("folder_id");
                int timeAddedIndex = cursor.getColumnIndex("time_folder_added");

                while (cursor.moveToNext()) {
                    int id = idIndex != -1 ? cursor.getInt(idIndex) : 0;
                    String title = titleIndex != -1 ? cursor.getString(titleIndex) : "";
                    String pseudoTitle = pseudoTitleIndex != -1 ? cursor.getString(pseudoTitleIndex) : "";
                    String packageName = packageIndex != -1 ? cursor.getString(packageIndex) : "";
                    int folderId = folderIdIndex != -1 ? cursor.getInt(folderIdIndex) : -1;
                    long timeAdded = timeAddedIndex != -1 ? cursor.getLong(timeAddedIndex) : 0;
                    apps.add(new AppEntry(id, title, pseudoTitle, packageName, folderId, timeAdded));
                }
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    CursorCloser.closeFinally(cursor, e);
                }
            }
            CursorCloser.closeFinally(cursor, null);
        }

        if (cursor != null) {
            cursor.close();
        }

        db.close();
        return apps;
    }


    /**
     * Returns the restrict_app_usage rows for one folder whose reminder_after_open is 1, as
     * RestrictionEntry objects. folderId -1 returns an empty list before getReadableDatabase is
     * called, so -1 never reaches the query.
     */
    public final ArrayList getAfterOpenRemindersByFolder(int folderId) {
        ArrayList entries = new ArrayList();
        if (folderId == -1) {
            return entries;
        } else {
            SQLiteDatabase db = this.getReadableDatabase();

            try {
                // folderId is an int, so the concatenated text holds only a number. For folderId 4
                // the statement reads SELECT * FROM restrict_app_usage WHERE folder_id = 4 and
                // reminder_after_open = 1.
                Cursor cursor = db.rawQuery("SELECT * FROM restrict_app_usage WHERE folder_id = " + folderId + " and reminder_after_open = 1", null);
                if (cursor != null) {
                    try {
                        int idIndex = cursor.getColumnIndex("id");
                        int folderFlagIndex = cursor.getColumnIndex("b_folder");
                        int packageIndex = cursor.getColumnIndex("package");
                        int folderIdIndex = cursor.getColumnIndex("folder_id");
                        int afterOpenIndex = cursor.getColumnIndex("reminder_after_open");
                        int minAfterOpenIndex = cursor.getColumnIndex("time_min_after_open");
                        int timeInsertedIndex = cursor.getColumnIndex("time_inserted");
                        int shortBreakIndex = cursor.getColumnIndex("reminder_short_break");
                        int minShortBreakIndex = cursor.getColumnIndex("time_min_short_break");


                        while (cursor.moveToNext()) {
                            int id = idIndex != -1 ? cursor.getInt(idIndex) : 0;
                            int folderFlag = folderFlagIndex != -1 ? cursor.getInt(folderFlagIndex) : 0;
                            String packageName = packageIndex != -1 ? cursor.getString(packageIndex) : "";
                            int entryFolderId = folderIdIndex != -1 ? cursor.getInt(folderIdIndex) : -1;
                            // Both flags and both time_min values default to -1 when their column
                            // is absent. An absent flag therefore never compares equal to 1 and
                            // ends up false.
                            int afterOpen = afterOpenIndex != -1 ? cursor.getInt(afterOpenIndex) : -1;
                            int minAfterOpen = minAfterOpenIndex != -1 ? cursor.getInt(minAfterOpenIndex) : -1;
                            long timeInserted = timeInsertedIndex != -1 ? cursor.getLong(timeInsertedIndex) : 0;
                            int shortBreak = shortBreakIndex != -1 ? cursor.getInt(shortBreakIndex) : -1;
                            // Only the exact value 1 turns the short-break flag on. A stored 0 or
                            // 2, or an absent column read as -1, gives false.
                            boolean shortBreakEnabled = shortBreak == 1;
                            int minShortBreak = minShortBreakIndex != -1 ? cursor.getInt(minShortBreakIndex) : -1;

                            // b_folder follows the same rule: only 1 marks the entry as a folder,
                            // and an absent column reads as 0.
                            boolean isFolder = false;
                            if (folderFlag == 1) {
                                isFolder = true;
                            }

                            // The argument order is id, folder flag, package, folder_id,
                            // after-open flag and its time_min value, time_inserted, then
                            // short-break flag and its time_min value. The WHERE clause requires
                            // reminder_after_open = 1, so the after-open flag is true for every
                            // returned row.
                            RestrictionEntry entry = new RestrictionEntry(id, isFolder, packageName, entryFolderId, afterOpen == 1, minAfterOpen, timeInserted, shortBreakEnabled, minShortBreak);
                            entries.add(entry);
                        }

                    } catch (Throwable e) {
                        try {
                            throw e;
                        } finally {
                            CursorCloser.closeFinally(cursor, e);
                        }
                    }
                    CursorCloser.closeFinally(cursor, null);
                }

                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                // The exception is printed, and the method falls through to close the database and
                // return the entries gathered before the failure.
                System.out.println(e);
            }

            db.close();
            return entries;
        }
    }


    /**
     * Returns the reminder_after_open = 1 rows for one package. The empty string returns an empty
     * list without touching the database. A null packageName throws NullPointerException from
     * equals before anything is opened.
     */
    public final ArrayList getAfterOpenRemindersByPackage(String packageName) {
        ArrayList entries = new ArrayList();
        if (packageName.equals("")) {
            return entries;
        } else {
            SQLiteDatabase db = this.getReadableDatabase();

            // On failure the database is left open.
            try {
                // The package is bound through the ? placeholder, so the string is compared as a
                // literal value whatever characters it holds, including quotes. The match is
                // exact, since SQLite's = on text is case-sensitive under the default collation.
                Cursor cursor = db.rawQuery("SELECT * FROM restrict_app_usage WHERE package = ? and reminder_after_open = 1", new String[]{packageName});
                if (cursor != null) {
                    try {
                        int idIndex = cursor.getColumnIndex("id");
                        int folderFlagIndex = cursor.getColumnIndex("b_folder");
                        int packageIndex = cursor.getColumnIndex("package");
                        int folderIdIndex = cursor.getColumnIndex("folder_id");
                        int afterOpenIndex = cursor.getColumnIndex("reminder_after_open");
                        int minAfterOpenIndex = cursor.getColumnIndex("time_min_after_open");
                        int timeInsertedIndex = cursor.getColumnIndex("time_inserted");
                        int shortBreakIndex = cursor.getColumnIndex("reminder_short_break");
                        int minShortBreakIndex = cursor.getColumnIndex("time_min_short_break");


                        while (cursor.moveToNext()) {
                            int id = idIndex != -1 ? cursor.getInt(idIndex) : 0;
                            int folderFlag = folderFlagIndex != -1 ? cursor.getInt(folderFlagIndex) : 0;
                            String entryPackage = packageIndex != -1 ? cursor.getString(packageIndex) : "";
                            int folderId = folderIdIndex != -1 ? cursor.getInt(folderIdIndex) : -1;
                            int afterOpen = afterOpenIndex != -1 ? cursor.getInt(afterOpenIndex) : -1;
                            int minAfterOpen = minAfterOpenIndex != -1 ? cursor.getInt(minAfterOpenIndex) : -1;
                            long timeInserted = timeInsertedIndex != -1 ? cursor.getLong(timeInsertedIndex) : 0;
                            int shortBreak = shortBreakIndex != -1 ? cursor.getInt(shortBreakIndex) : -1;
                            boolean shortBreakEnabled = shortBreak == 1;
                            int minShortBreak = minShortBreakIndex != -1 ? cursor.getInt(minShortBreakIndex) : -1;


                            boolean isFolder = false;
                            if (folderFlag == 1) {
                                isFolder = true;
                            }

                            RestrictionEntry entry = new RestrictionEntry(id, isFolder, entryPackage, folderId, afterOpen == 1, minAfterOpen, timeInserted, shortBreakEnabled, minShortBreak);
                            entries.add(entry);
                        }

                    } catch (Throwable e) {
                        try {
                            throw e;
                        } finally {
                            CursorCloser.closeFinally(cursor, e);
                        }
                    }
                    CursorCloser.closeFinally(cursor, null);
                }

                if (cursor != null) {
                    cursor.close();
                }

                db.close();
            } catch (Exception e) {
                System.out.println(e);
            }

            // Entries collected before any caught failure are still returned.
            return entries;
        }
    }

    /**
     * Returns every restrict_app_usage row for one folder whatever its reminder flags, so an entry
     * can come back with both flags false. folderId -1 gives an empty list without running a
     * query.
     */
    public final ArrayList getRestrictionsByFolder(int folderId) {
        ArrayList entries = new ArrayList();
        if (folderId == -1) {
            return entries;
        } else {
            SQLiteDatabase db = this.getReadableDatabase();

            try {
                // For folderId 9 the statement reads SELECT * FROM restrict_app_usage WHERE
                // folder_id = 9.
                Cursor cursor = db.rawQuery("SELECT * FROM restrict_app_usage WHERE folder_id = " + folderId, null);
                if (cursor != null) {
                    try {
                        int idIndex = cursor.getColumnIndex("id");
                        int folderFlagIndex = cursor.getColumnIndex("b_folder");
                        int packageIndex = cursor.getColumnIndex("package");
                        int folderIdIndex = cursor.getColumnIndex("folder_id");
                        int afterOpenIndex = cursor.getColumnIndex("reminder_after_open");
                        int minAfterOpenIndex = cursor.getColumnIndex("time_min_after_open");
                        int timeInsertedIndex = cursor.getColumnIndex("time_inserted");
                        int shortBreakIndex = cursor.getColumnIndex("reminder_short_break");
                        int minShortBreakIndex = cursor.getColumnIndex("time_min_short_break");


                        while (cursor.moveToNext()) {
                            int id = idIndex != -1 ? cursor.getInt(idIndex) : 0;
                            int folderFlag = folderFlagIndex != -1 ? cursor.getInt(folderFlagIndex) : 0;
                            String packageName = packageIndex != -1 ? cursor.getString(packageIndex) : "";
                            int entryFolderId = folderIdIndex != -1 ? cursor.getInt(folderIdIndex) : -1;
                            int afterOpen = afterOpenIndex != -1 ? cursor.getInt(afterOpenIndex) : -1;
                            int minAfterOpen = minAfterOpenIndex != -1 ? cursor.getInt(minAfterOpenIndex) : -1;
                            long timeInserted = timeInsertedIndex != -1 ? cursor.getLong(timeInsertedIndex) : 0;
                            int shortBreak = shortBreakIndex != -1 ? cursor.getInt(shortBreakIndex) : -1;
                            boolean shortBreakEnabled = shortBreak == 1;
                            int minShortBreak = minShortBreakIndex != -1 ? cursor.getInt(minShortBreakIndex) : -1;

                            boolean isFolder = false;
                            if (folderFlag == 1) {
                                isFolder = true;
                            }

                            RestrictionEntry entry = new RestrictionEntry(id, isFolder, packageName, entryFolderId, afterOpen == 1, minAfterOpen, timeInserted, shortBreakEnabled, minShortBreak);
                            entries.add(entry);
                        }

                    } catch (Throwable e) {
                        try {
                            throw e;
                        } finally {
                            CursorCloser.closeFinally(cursor, e);
                        }
                    }
                    CursorCloser.closeFinally(cursor, null);
                }

                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                System.out.println(e);
            }

            db.close();
            return entries;
        }
    }


    /**
     * Returns every restrict_app_usage row whose package equals packageName exactly, regardless of
     * the reminder flags. The empty string returns an empty list before the database is opened.
     */
    public final ArrayList getRestrictionsByPackage(String packageName) {
        ArrayList entries = new ArrayList();
        if (packageName.equals("")) {
            return entries;
        } else {
            SQLiteDatabase db = this.getReadableDatabase();

            // On failure the database is left open.
            try {
                // Binding the package as an argument keeps the statement text fixed across calls;
                // only the bound value changes.
                Cursor cursor = db.rawQuery("SELECT * FROM restrict_app_usage WHERE package = ? ", new String[]{packageName});
                if (cursor != null) {
                    try {
                        int idIndex = cursor.getColumnIndex("id");
                        int folderFlagIndex = cursor.getColumnIndex("b_folder");
                        int packageIndex = cursor.getColumnIndex("package");
                        int folderIdIndex = cursor.getColumnIndex("folder_id");
                        int afterOpenIndex = cursor.getColumnIndex("reminder_after_open");
                        int minAfterOpenIndex = cursor.getColumnIndex("time_min_after_open");
                        int timeInsertedIndex = cursor.getColumnIndex("time_inserted");
                        int shortBreakIndex = cursor.getColumnIndex("reminder_short_break");
                        int minShortBreakIndex = cursor.getColumnIndex("time_min_short_break");


                        while (cursor.moveToNext()) {
                            int id = idIndex != -1 ? cursor.getInt(idIndex) : 0;
                            int folderFlag = folderFlagIndex != -1 ? cursor.getInt(folderFlagIndex) : 0;
                            String entryPackage = packageIndex != -1 ? cursor.getString(packageIndex) : "";
                            int folderId = folderIdIndex != -1 ? cursor.getInt(folderIdIndex) : -1;
                            int afterOpen = afterOpenIndex != -1 ? cursor.getInt(afterOpenIndex) : -1;
                            int minAfterOpen = minAfterOpenIndex != -1 ? cursor.getInt(minAfterOpenIndex) : -1;
                            long timeInserted = timeInsertedIndex != -1 ? cursor.getLong(timeInsertedIndex) : 0;
                            int shortBreak = shortBreakIndex != -1 ? cursor.getInt(shortBreakIndex) : -1;
                            boolean shortBreakEnabled = shortBreak == 1;
                            int minShortBreak = minShortBreakIndex != -1 ? cursor.getInt(minShortBreakIndex) : -1;


                            boolean isFolder = false;
                            if (folderFlag == 1) {
                                isFolder = true;
                            }

                            RestrictionEntry entry = new RestrictionEntry(id, isFolder, entryPackage, folderId, afterOpen == 1, minAfterOpen, timeInserted, shortBreakEnabled, minShortBreak);
                            entries.add(entry);
                        }

                    } catch (Throwable e) {
                        try {
                            throw e;
                        } finally {
                            CursorCloser.closeFinally(cursor, e);
                        }
                    }
                    CursorCloser.closeFinally(cursor, null);
                }

                if (cursor != null) {
                    cursor.close();
                }

                db.close();
            } catch (Exception e) {
                System.out.println(e);
            }

            return entries;
        }
    }

    /**
     * Builds the same list as getRestrictionsByFolder for the same folderId. The only difference
     * is a trailing space in the SQL, which SQLite ignores. Caught failures are printed, and the
     * rows read so far are returned.
     */
    public final ArrayList getRestrictionsForFolder(int folderId) {
        ArrayList entries = new ArrayList();
        if (folderId == -1) {
            return entries;
        } else {
            SQLiteDatabase db = this.getReadableDatabase();

            try {
                Cursor cursor = db.rawQuery("SELECT * FROM restrict_app_usage WHERE folder_id = " + folderId + " ", null);
                if (cursor != null) {
                    try {
                        int idIndex = cursor.getColumnIndex("id");
                        int folderFlagIndex = cursor.getColumnIndex("b_folder");
                        int packageIndex = cursor.getColumnIndex("package");
                        int folderIdIndex = cursor.getColumnIndex("folder_id");
                        int afterOpenIndex = cursor.getColumnIndex("reminder_after_open");
                        int minAfterOpenIndex = cursor.getColumnIndex("time_min_after_open");
                        int timeInsertedIndex = cursor.getColumnIndex("time_inserted");
                        int shortBreakIndex = cursor.getColumnIndex("reminder_short_break");
                        int minShortBreakIndex = cursor.getColumnIndex("time_min_short_break");


                        while (cursor.moveToNext()) {
                            int id = idIndex != -1 ? cursor.getInt(idIndex) : 0;
                            int folderFlag = folderFlagIndex != -1 ? cursor.getInt(folderFlagIndex) : 0;
                            String packageName = packageIndex != -1 ? cursor.getString(packageIndex) : "";
                            int entryFolderId = folderIdIndex != -1 ? cursor.getInt(folderIdIndex) : -1;
                            int afterOpen = afterOpenIndex != -1 ? cursor.getInt(afterOpenIndex) : -1;
                            int minAfterOpen = minAfterOpenIndex != -1 ? cursor.getInt(minAfterOpenIndex) : -1;
                            long timeInserted = timeInsertedIndex != -1 ? cursor.getLong(timeInsertedIndex) : 0;
                            int shortBreak = shortBreakIndex != -1 ? cursor.getInt(shortBreakIndex) : -1;
                            boolean shortBreakEnabled = shortBreak == 1;
                            int minShortBreak = minShortBreakIndex != -1 ? cursor.getInt(minShortBreakIndex) : -1;

                            boolean isFolder = false;
                            if (folderFlag == 1) {
                                isFolder = true;
                            }

                            RestrictionEntry entry = new RestrictionEntry(id, isFolder, packageName, entryFolderId, afterOpen == 1, minAfterOpen, timeInserted, shortBreakEnabled, minShortBreak);
                            entries.add(entry);
                        }

                    } catch (Throwable e) {
                        try {
                            throw e;
                        } finally {
                            CursorCloser.closeFinally(cursor, e);
                        }
                    }
                    CursorCloser.closeFinally(cursor, null);
                }

                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                System.out.println(e);
            }

            db.close();
            return entries;
        }
    }

    /**
     * Returns the restrict_app_usage rows for one folder whose reminder_short_break is 1. folderId
     * -1 returns an empty list without running a query.
     */
    public final ArrayList getShortBreakRemindersByFolder(int folderId) {
        ArrayList entries = new ArrayList();
        if (folderId == -1) {
            return entries;
        } else {
            SQLiteDatabase db = this.getReadableDatabase();

            try {
                // With folderId 2 the statement reads SELECT * FROM restrict_app_usage WHERE
                // folder_id = 2 and reminder_short_break = 1. As a result, shortBreakEnabled below
                // is true for every returned row, while the after-open flag keeps its stored
                // value.
                Cursor cursor = db.rawQuery("SELECT * FROM restrict_app_usage WHERE folder_id = " + folderId + " and reminder_short_break = 1", null);
                if (cursor != null) {
                    try {
                        int idIndex = cursor.getColumnIndex("id");
                        int folderFlagIndex = cursor.getColumnIndex("b_folder");
                        int packageIndex = cursor.getColumnIndex("package");
                        int folderIdIndex = cursor.getColumnIndex("folder_id");
                        int afterOpenIndex = cursor.getColumnIndex("reminder_after_open");
                        int minAfterOpenIndex = cursor.getColumnIndex("time_min_after_open");
                        int timeInsertedIndex = cursor.getColumnIndex("time_inserted");
                        int shortBreakIndex = cursor.getColumnIndex("reminder_short_break");
                        int minShortBreakIndex = cursor.getColumnIndex("time_min_short_break");


                        while (cursor.moveToNext()) {
                            int id = idIndex != -1 ? cursor.getInt(idIndex) : 0;
                            int folderFlag = folderFlagIndex != -1 ? cursor.getInt(folderFlagIndex) : 0;
                            String packageName = packageIndex != -1 ? cursor.getString(packageIndex) : "";
                            int entryFolderId = folderIdIndex != -1 ? cursor.getInt(folderIdIndex) : -1;
                            int afterOpen = afterOpenIndex != -1 ? cursor.getInt(afterOpenIndex) : -1;
                            int minAfterOpen = minAfterOpenIndex != -1 ? cursor.getInt(minAfterOpenIndex) : -1;
                            long timeInserted = timeInsertedIndex != -1 ? cursor.getLong(timeInsertedIndex) : 0;
                            int shortBreak = shortBreakIndex != -1 ? cursor.getInt(shortBreakIndex) : -1;
                            boolean shortBreakEnabled = shortBreak == 1;
                            int minShortBreak = minShortBreakIndex != -1 ? cursor.getInt(minShortBreakIndex) : -1;

                            boolean isFolder = false;
                            if (folderFlag == 1) {
                                isFolder = true;
                            }

                            RestrictionEntry entry = new RestrictionEntry(id, isFolder, packageName, entryFolderId, afterOpen == 1, minAfterOpen, timeInserted, shortBreakEnabled, minShortBreak);
                            entries.add(entry);
                        }

                    } catch (Throwable e) {
                        try {
                            throw e;
                        } finally {
                            CursorCloser.closeFinally(cursor, e);
                        }
                    }
                    CursorCloser.closeFinally(cursor, null);
                }

                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                System.out.println(e);
            }

            db.close();
            return entries;
        }
    }

    /**
     * Returns the reminder_short_break = 1 rows for one package as RestrictionEntry objects. An
     * empty packageName returns an empty list, and a null one throws NullPointerException before
     * the database is opened.
     */
    public final ArrayList getShortBreakRemindersByPackage(String packageName) {
        ArrayList entries = new ArrayList();
        if (packageName.equals("")) {
            return entries;
        } else {
            SQLiteDatabase db = this.getReadableDatabase();

            // On failure the database is left open.
            try {
                // A package whose rows all have reminder_short_break 0 yields an empty list, the
                // same result as a package with no rows at all.
                Cursor cursor = db.rawQuery("SELECT * FROM restrict_app_usage WHERE package = ? and reminder_short_break = 1", new String[]{packageName});
                if (cursor != null) {
                    try {
                        int idIndex = cursor.getColumnIndex("id");
                        int folderFlagIndex = cursor.getColumnIndex("b_folder");
                        int packageIndex = cursor.getColumnIndex("package");
                        int folderIdIndex = cursor.getColumnIndex("folder_id");
                        int afterOpenIndex = cursor.getColumnIndex("reminder_after_open");
                        int minAfterOpenIndex = cursor.getColumnIndex("time_min_after_open");
                        int timeInsertedIndex = cursor.getColumnIndex("time_inserted");
                        int shortBreakIndex = cursor.getColumnIndex("reminder_short_break");
                        int minShortBreakIndex = cursor.getColumnIndex("time_min_short_break");


                        while (cursor.moveToNext()) {
                            int id = idIndex != -1 ? cursor.getInt(idIndex) : 0;
                            int folderFlag = folderFlagIndex != -1 ? cursor.getInt(folderFlagIndex) : 0;
                            String entryPackage = packageIndex != -1 ? cursor.getString(packageIndex) : "";
                            int folderId = folderIdIndex != -1 ? cursor.getInt(folderIdIndex) : -1;
                            int afterOpen = afterOpenIndex != -1 ? cursor.getInt(afterOpenIndex) : -1;
                            int minAfterOpen = minAfterOpenIndex != -1 ? cursor.getInt(minAfterOpenIndex) : -1;
                            long timeInserted = timeInsertedIndex != -1 ? cursor.getLong(timeInsertedIndex) : 0;
                            int shortBreak = shortBreakIndex != -1 ? cursor.getInt(shortBreakIndex) : -1;
                            boolean shortBreakEnabled = shortBreak == 1;
                            int minShortBreak = minShortBreakIndex != -1 ? cursor.getInt(minShortBreakIndex) : -1;

                            boolean isFolder = false;
                            if (folderFlag == 1) {
                                isFolder = true;
                            }

                            RestrictionEntry entry = new RestrictionEntry(id, isFolder, entryPackage, folderId, afterOpen == 1, minAfterOpen, timeInserted, shortBreakEnabled, minShortBreak);
                            entries.add(entry);
                        }

                    } catch (Throwable e) {
                        try {
                            throw e;
                        } finally {
                            CursorCloser.closeFinally(cursor, e);
                        }
                    }
                    CursorCloser.closeFinally(cursor, null);
                }

                if (cursor != null) {
                    cursor.close();
                }

                db.close();
            } catch (Exception e) {
                System.out.println(e);
            }

            return entries;
        }
    }

    /**
     * Returns the usage_history rows for one restriction whose time_inserted is strictly greater
     * than since. Rows written by insertUsageHistory carry System.currentTimeMillis values, so
     * since is compared on that millisecond scale.
     */
    public final ArrayList getUsageHistorySince(long since, int restrictionId) {
        ArrayList history = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            // Both numbers are concatenated into the SQL. For since 1000 and restrictionId 3 the
            // WHERE clause is time_inserted > 1000 AND restriction_id = 3, so a row stamped
            // exactly 1000 is left out.
            Cursor cursor = db.rawQuery("SELECT * FROM usage_history WHERE time_inserted > " + since + " AND restriction_id = " + restrictionId, null);
            if (cursor != null) {
                try {
                    int idIndex = cursor.getColumnIndex("id");
                    int restrictionIdIndex = cursor.getColumnIndex("restriction_id");
                    int timeInsertedIndex = cursor.getColumnIndex("time_inserted");
                    int blockingUsageIndex = cursor.getColumnIndex("time_Usage_inserted_when_blocking");


                    while (cursor.moveToNext()) {
                        int id = idIndex != -1 ? cursor.getInt(idIndex) : 0;
                        int entryRestrictionId = restrictionIdIndex != -1 ? cursor.getInt(restrictionIdIndex) : -1;
                        long timeInserted = timeInsertedIndex != -1 ? cursor.getLong(timeInsertedIndex) : 0;
                        // time_Usage_inserted_when_blocking is read with getInt, matching the int
                        // that updateBlockingUsage stores. A missing column reads as 0, and a
                        // missing restriction_id as -1.
                        int blockingUsage = blockingUsageIndex != -1 ? cursor.getInt(blockingUsageIndex) : 0;

                        UsageHistoryEntry entry = new UsageHistoryEntry(id, entryRestrictionId, timeInserted, blockingUsage);
                        history.add(entry);
                    }
                } catch (Throwable e) {
                    try {
                        throw e;
                    } finally {
                        CursorCloser.closeFinally(cursor, e);
                    }
                }
                CursorCloser.closeFinally(cursor, null);
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            // Caught failures are printed, and the history read so far is returned. The database
            // is closed on both paths.
            System.out.println(e);
        }

        db.close();
        return history;
    }

    /**
     * Ids of the goals rows whose is_active is exactly 1, in whatever order SQLite yields.
     */
    public final ArrayList getActiveGoals() {
        ArrayList goals = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        // There is no surrounding catch here, so a query failure reaches the caller as an
        // unchecked SQLiteException.
        Cursor cursor = db.rawQuery("SELECT * FROM goals WHERE is_active = 1", null);
        if (cursor != null) {
            try {
                int idIndex = cursor.getColumnIndex("id");

                while (cursor.moveToNext()) {
                    // Each id is autoboxed to an Integer. If the result has no id column, each
                    // active goal adds 0, so the list length still equals the number of active
                    // goals.
                    goals.add(idIndex != -1 ? cursor.getInt(idIndex) : 0);
                }
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    CursorCloser.closeFinally(cursor, e);
                }
            }
            CursorCloser.closeFinally(cursor, null);
        }

        db.close();
        return goals;
    }

    /**
     * Appends one usage_history row for usage.restrictionId, with usage.blockingUsage as the usage
     * at the time of blocking.
     */
    public final void insertUsageHistory(AppUsageInfo usage) {
        // The timestamp is taken before the database is opened, so it records when the call
        // started rather than when the row was written.
        long now = System.currentTimeMillis();
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("restriction_id", usage.restrictionId);
            values.put("time_inserted", now);
            values.put("time_Usage_inserted_when_blocking", usage.blockingUsage);
            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, instead
            // of throwing. The long is narrowed to int, and -1 keeps its value through the cast,
            // so the check below can still detect a failed insert.
            int rowId = (int) db.insert("usage_history", null, values);
            // The outcome is only printed; the caller gets no return value and no exception either
            // way.
            if (rowId != -1) {
                System.out.println("Sucess");
            } else {
                System.out.println("fail");
            }
        } catch (Exception e) {
            System.out.println(e);
        }

        db.close();
    }

    /**
     * Sets time_Usage_inserted_when_blocking on every usage_history row with the given
     * restriction_id, not only the newest one. For restrictionId 5 with three history rows, all
     * three take the new value and updatedRows is 3.
     */
    public final void updateBlockingUsage(int restrictionId, int blockingUsage) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("time_Usage_inserted_when_blocking", blockingUsage);
            // The id is passed as a bound string argument, and update returns how many rows it
            // changed.
            int updatedRows = db.update("usage_history", values, "restriction_id = ?", new String[]{String.valueOf(restrictionId)});
            // Zero changed rows, for example when no history exists yet for this restriction,
            // prints Update failed. No row is inserted in that case.
            if (updatedRows > 0) {
                System.out.println("Update successful");
            } else {
                System.out.println("Update failed");
            }
        } catch (Exception e) {
            System.out.println(e);
        }

        // The database is closed after the catch, so it is closed whether or not the update threw
        // an Exception.
        db.close();
    }
}
