package app.usage;

/**
 * Immutable settings for one named item: an enabled flag, an active flag and an integer limit. The
 * constructor takes them in the order name, enabled, limit, active.
 */
public final class UsageSettings {
    public final boolean active;
    public final boolean enabled;
    public final int limit;
    public final String name;

    public UsageSettings(String name, boolean enabled, int limit, boolean active) {
        this.name = name;
        this.enabled = enabled;
        this.limit = limit;
        this.active = active;
    }
}
