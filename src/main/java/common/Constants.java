package common;

import storage.DbHelperProvider;

/**
 * The provider of the shared RestrictionDbHelper, under the name RestrictionDbHelper.sentinel is
 * declared with.
 */
public final class Constants extends DbHelperProvider {
    public Constants(int unused) {
    }
}
