package storage;

import android.content.Context;

import app.restriction.db.RestrictionDbHelper;

/**
 * Gives the one RestrictionDbHelper shared by the whole app, created on first use on the
 * application context.
 */
public class DbHelperProvider {
    public static final String DATABASE_NAME = "restriction.db";
    public static final int DATABASE_VERSION = 1;

    public final RestrictionDbHelper getInstance(Context context) {
        RestrictionDbHelper helper = RestrictionDbHelper.instance;
        if (helper == null) {
            synchronized (DbHelperProvider.class) {
                helper = RestrictionDbHelper.instance;
                if (helper == null) {
                    helper = new RestrictionDbHelper(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
                    RestrictionDbHelper.instance = helper;
                }
            }
        }
        return helper;
    }
}
