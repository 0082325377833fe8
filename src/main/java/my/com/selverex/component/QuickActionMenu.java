package my.com.selverex.component;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup of the added items anchored on a view. A tap closes it and hands the listener the item
 * with the tapped id. The listener is looked up at the tap, so it may be set after show.
 */
public class QuickActionMenu {
    private Context context;
    private List<MenuItem> items = new ArrayList<MenuItem>();
    private OnItemSelectedListener onItemSelectedListener;

    public QuickActionMenu(Context context) {
        this.context = context;
    }

    public void add(int itemId, String title) {
        items.add(new MenuItem(itemId, title));
    }

    public void show(View anchor) {
        final PopupMenu popup = new PopupMenu(context, anchor);
        for (MenuItem item : items) {
            popup.getMenu().add(Menu.NONE, item.getItemId(), Menu.NONE, item.getTitle());
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem menuItem) {
                popup.dismiss();
                if (onItemSelectedListener != null) {
                    for (MenuItem item : items) {
                        if (item.getItemId() == menuItem.getItemId()) {
                            onItemSelectedListener.onItemSelected(item);
                            break;
                        }
                    }
                }
                return true;
            }
        });
        popup.show();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(MenuItem item);
    }
}
