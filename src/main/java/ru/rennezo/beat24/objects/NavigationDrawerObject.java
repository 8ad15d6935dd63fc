package ru.rennezo.beat24.objects;

/**
 * Entry of the navigation drawer: its type (what the entry opens), title, icon and badge text.
 */
public class NavigationDrawerObject {

    public int type;

    public String title;

    public int iconRes;

    /**
     * Counter shown beside the title; "0" or empty shows none.
     */
    public String badge;

    public NavigationDrawerObject(int type, String title, int iconRes, String badge) {
        this.type = type;
        this.title = title;
        this.iconRes = iconRes;
        this.badge = badge;
    }
}
