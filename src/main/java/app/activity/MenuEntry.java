package app.activity;

/**
 * One navigation entry (drawer and overflow menu of every screen): its NavMenu id (100..107), icon
 * and title. A disabled entry is listed but cannot be chosen (the screen that is already open).
 */
public class MenuEntry {
    public final int id;
    public final int iconRes;
    public final String title;
    public final boolean enabled;

    public MenuEntry(int id, int iconRes, String title, boolean enabled) {
        this.id = id;
        this.iconRes = iconRes;
        this.title = title;
        this.enabled = enabled;
    }
}
