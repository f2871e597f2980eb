package app.usage;

import java.util.ArrayList;

public final class AppUsageInfo {
    public final boolean hidden;
    public final String key;
    public final String label;
    public final int priority;
    public final int score;
    public final boolean selected;
    public final ArrayList tags;

    /**
     * The tags list is stored by reference, so later changes the caller makes to it show here.
     */
    public AppUsageInfo(boolean hidden, String packageName, String key, String label, ArrayList tags, boolean selected, int priority, int score) {
        this.hidden = hidden;
        this.label = label;
        this.key = key;
        this.tags = tags;
        this.selected = selected;
        this.priority = priority;
        this.score = score;
    }
}
