package my.com.selverex.component;

/**
 * One entry of a QuickActionMenu: the id and title given to add.
 */
public class MenuItem {
    private int itemId;
    private String title;

    public MenuItem(int itemId, String title) {
        this.itemId = itemId;
        this.title = title;
    }

    public int getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }
}
