/*
 * Comparator whose branch is chosen by mode: modes 0, 1 and 2 cast both items to RestrictionEntry,
 * and any other mode casts them to UsageHistoryEntry. Each branch compares sortKey with the
 * arguments swapped.
 */
package app.usage;

import java.util.Comparator;

import app.restriction.db.RestrictionEntry;
import app.restriction.db.UsageHistoryEntry;
import kotlin.comparisons.ComparisonsKt;

// Orders entries by descending sort key
public final class ItemComparator implements Comparator {
    public final int mode;

    public ItemComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.mode) {
            case 0:
                // Passing second before first reverses the order: keys 3 and 5 give
                // compareValues(5, 3) > 0, so 5 sorts ahead. compareValues puts null below any
                // value, so after this swap null keys sort last.
                return ComparisonsKt.compareValues(((RestrictionEntry) second).sortKey, ((RestrictionEntry) first).sortKey);
            case 1:
                return ComparisonsKt.compareValues(((RestrictionEntry) second).sortKey, ((RestrictionEntry) first).sortKey);
            case 2:
                return ComparisonsKt.compareValues(((RestrictionEntry) second).sortKey, ((RestrictionEntry) first).sortKey);
            default:
                // Any mode outside 0 to 2 lands here, so mixing in a RestrictionEntry under such a
                // mode throws ClassCastException.
                return ComparisonsKt.compareValues(((UsageHistoryEntry) second).sortKey, ((UsageHistoryEntry) first).sortKey);
        }
    }
}
