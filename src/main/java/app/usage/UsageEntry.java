package app.usage;

/**
 * Mutable pair of a name and a count, with only the default constructor; count starts at 0 and
 * name at null.
 */
public final class UsageEntry {
    public int count;
    public String name;
}
