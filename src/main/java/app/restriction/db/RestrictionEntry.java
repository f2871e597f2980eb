package app.restriction.db;

public final class RestrictionEntry {
    public final int id;
    public final boolean isFolder;
    public final String packageName;
    public final int folderId;
    public final boolean reminderAfterOpen;
    public final int minAfterOpen;
    public final long timeInserted;
    public final boolean reminderShortBreak;
    public final int minShortBreak;
    /** The row's time_inserted, by which ItemComparator puts the newest first. */
    public final long sortKey;

    public RestrictionEntry(int id, boolean isFolder, String packageName, int folderId, boolean reminderAfterOpen, int minAfterOpen, long timeInserted, boolean reminderShortBreak, int minShortBreak) {
        this.id = id;
        this.isFolder = isFolder;
        this.packageName = packageName;
        this.folderId = folderId;
        this.reminderAfterOpen = reminderAfterOpen;
        this.minAfterOpen = minAfterOpen;
        this.timeInserted = timeInserted;
        this.reminderShortBreak = reminderShortBreak;
        this.minShortBreak = minShortBreak;
        this.sortKey = timeInserted;
    }
}
