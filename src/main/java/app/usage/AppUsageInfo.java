/*
 * Immutable record for one app entry: whether it is hidden or selected, its key and label, a tag
 * list, and two integer ids. The tag list is stored as the same object the caller passes in.
 */
package app.usage;

import java.util.ArrayList;

public final class AppUsageInfo {
    public final boolean hidden;
    public final String key;
    public final String label;
    public final int restrictionId;
    public final int blockingUsage;
    /**
     * This is the only field the ItemFilter variants read; they keep entries where it is false.
     */
    public final boolean selected;
    public final ArrayList tags;

    public AppUsageInfo(boolean hidden, String packageName, String key, String label, ArrayList tags, boolean selected, int restrictionId, int blockingUsage) {
        this.hidden = hidden;
        this.label = label;
        this.key = key;
        this.tags = tags;
        this.selected = selected;
        this.restrictionId = restrictionId;
        this.blockingUsage = blockingUsage;
    }
}
