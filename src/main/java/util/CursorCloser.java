package util;

import android.database.Cursor;

/**
 * Closes a reader's cursor. When the reader is already failing, a failure while closing is added
 * to that cause as suppressed instead of replacing it.
 */
public final class CursorCloser {
    private CursorCloser() {
    }

    public static void closeFinally(Cursor cursor, Throwable cause) {
        if (cause == null) {
            cursor.close();
        } else {
            try {
                cursor.close();
            } catch (Throwable closeFailure) {
                cause.addSuppressed(closeFailure);
            }
        }
    }
}
