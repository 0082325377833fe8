package my.com.selverex;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import my.com.selverex.classes.application.PageInfo;
import my.com.selverex.util.Asset;
import my.com.selverex.util.EditorBase;
import my.com.selverex.view.FragmentGalleryMaster;
import my.com.selverex.view.ThemeCategory;

import static my.com.selverex.BrowseTest.names;
import static my.com.selverex.BrowseTest.tiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The catalog through the menus: every product the lists reach, its theme tabs, and each theme
 * opened in its product's editor, with the pages and boxes the editor built from the theme files.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest extends WithBackend {
    private final List<String> seen = new ArrayList<>();

    /** A photo on the device: one of the catalog's backgrounds that the app copied out. */
    static String photo() {
        return new Asset(RuntimeEnvironment.getApplication()).getPath("background/bg_scs0808_t01_p1.jpg");
    }

    /** Picks a photo for the picker that an activity started, and returns what it starts next. */
    static Intent pick(Activity a, Intent picker) {
        assertEquals(FragmentGalleryMaster.class.getName(), picker.getComponent().getClassName());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("data", photo()));
        AppRun.settle();
        return AppRun.nextStarted();
    }

    /** Taps a theme tile, then the menu's "Start Project", and picks a photo: the editor's intent. */
    static Intent startProject(ThemeCategory a, TextView tile) {
        ((View) tile.getParent()).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Start Project", popup.getMenu().getItem(0).getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        return pick(a, AppRun.nextStarted());
    }

    /** Starts the editor; it must stay open. */
    static EditorBase open(Intent editor) {
        EditorBase e = AppRun.launch(editor);
        AppRun.settle();
        assertFalse(e.isFinishing());
        return e;
    }

    /** "Editor theme: boxes per page". */
    private static String editorLine(Intent intent) {
        EditorBase e = open(intent);
        StringBuilder s = new StringBuilder(e.getClass().getSimpleName() + " " + e.ThemeCode + ":");
        for (PageInfo p : e._projectInfo.page) {
            s.append(" ").append(p.Box.size());
        }
        return s.toString();
    }

    /** Taps every row of the list, following size, category and product lists down to the themes. */
    private void walk(Activity a) {
        ListView list = BrowseTest.list(a);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Intent next = BrowseTest.tap(list, i);
            if (next == null) {
                continue;
            }
            String to = next.getComponent().getShortClassName();
            if (to.endsWith("ThemeCategory")) {
                themes(next);
            } else if (to.endsWith("FragmentGalleryMaster")) {
                seen.add(next.getStringExtra("themeCode") + " (no templates)");
                seen.add("  " + editorLine(pick(a, next)));
            } else {
                walk(AppRun.launch(next));
            }
        }
    }

    private void themes(Intent intent) {
        ThemeCategory a = AppRun.launch(intent);
        seen.add(intent.getStringExtra("ProductCode") + "/" + intent.getIntExtra("photoQuantity", 0)
                + " " + BrowseTest.tabs(a));
        for (int t = 0; t < BrowseTest.tabs(a).size(); t++) {
            seen.add("  " + names(tiles(a, t)));
        }
        List<TextView> all = tiles(a, 0);
        for (int i = 1; i < all.size(); i++) {
            seen.add("  " + editorLine(startProject(a, tiles(a, 0).get(i))));
        }
    }

    @Test
    public void everyProductShowsItsThemesAndEachOpensInItsEditor() {
        walk((Activity) BrowseTest.home().getContext());
        assertEquals(String.join("\n",
                "SCS0808/4 [All, Classic, Modern]",
                "  [Download, Classic Blue]",
                "  [Classic Blue]",
                "  []",
                "  PhotobookEditor SCS0808_T01: 1 1 1 1 1",
                "LHS0808/2 [All, Travel]",
                "  [Download, Travel Journal]",
                "  [Travel Journal]",
                "  LayflatEditor LHS0808_T01: 1 1 2 0",
                "PTT0305_04_01 (no templates)",
                "  PhotoPrintsEditor PTT0305_04_01: 1 1 1 1",
                "PTT0406/4 [All, Plain]",
                "  [Download, Plain 4R||4 prints]",
                "  [Plain 4R||4 prints]",
                "  CardEditor PTT0406_T04: 1 1 1 1",
                "PTT0406/8 [All, Plain]",
                "  [Download, Plain 4R||8 prints]",
                "  [Plain 4R||8 prints]",
                "  CardEditor PTT0406_T08: 1 1 1 1 1 1 1 1",
                "CRD0507/2 [All, Birthday]",
                "  [Download, Happy Birthday]",
                "  [Happy Birthday]",
                "  CardEditor CRD0507_T01: 1 2"), String.join("\n", seen));
    }
}
