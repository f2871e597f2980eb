package app.restriction.db;

public final class UsageHistoryEntry {
    public final int id;
    public final int restrictionId;
    public final long timeInserted;
    public final int blockingUsage;
    /** The row's time_inserted, by which ItemComparator puts the newest first. */
    public final long sortKey;

    public UsageHistoryEntry(int id, int restrictionId, long timeInserted, int blockingUsage) {
        this.id = id;
        this.restrictionId = restrictionId;
        this.timeInserted = timeInserted;
        this.blockingUsage = blockingUsage;
        this.sortKey = timeInserted;
    }
}
