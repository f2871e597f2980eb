package app.restriction.db;

public final class RestrictedFolder {
    public final int id;
    public final int restrictUsage;
    public final String name;

    public RestrictedFolder(int id, int restrictUsage, String name) {
        this.id = id;
        this.restrictUsage = restrictUsage;
        this.name = name;
    }
}
