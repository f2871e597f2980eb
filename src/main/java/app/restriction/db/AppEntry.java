package app.restriction.db;

public final class AppEntry {
    public final int id;
    public final String title;
    public final String pseudoTitle;
    public final String packageName;
    public final int folderId;
    public final long timeFolderAdded;

    public AppEntry(int id, String title, String pseudoTitle, String packageName, int folderId, long timeFolderAdded) {
        this.id = id;
        this.title = title;
        this.pseudoTitle = pseudoTitle;
        this.packageName = packageName;
        this.folderId = folderId;
        this.timeFolderAdded = timeFolderAdded;
    }
}
