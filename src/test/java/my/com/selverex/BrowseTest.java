/*
 * Walks the Home list through the size, product and theme screens and checks what each screen
 * shows and passes on. home stores a user before the launcher run, so Landing starts signed in.
 * Each step taps a row, reads the intent the app queued, checks its extras, then launches it with
 * AppRun to reach the next list. Rows are rendered straight from the adapters. Theme tiles are
 * read from the ViewPager fragment of the chosen tab.
 */
package my.com.selverex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import my.com.selverex.classes.application.UserInfo;
import my.com.selverex.view.FragmentGalleryMaster;
import my.com.selverex.view.PhotoPrintsEditor;
import my.com.selverex.view.ProductList;
import my.com.selverex.view.ProductSizeList;
import my.com.selverex.view.ThemeCategory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home -> ProductSizeList -> ProductList -> ThemeCategory. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends WithBackend {

    /** alice as her log-in stores her, then the app from its icon to Landing's Home list. */
    static ListView home() {
        // The user is written before startApp, so the launcher run and Landing find it stored;
        // store is called on the instance with itself as the value.
        UserInfo u = new UserInfo(RuntimeEnvironment.getApplication());
        u.id = 1;
        u.login = "alice";
        u.emailaddress = "alice@example.com";
        u.groupcode = "SELVEREX";
        u.countrycode = "MY";
        u.store(u);
        return (ListView) AppRun.startApp().findViewById(R.id.list);
    }

    /**
     * A null convertView makes the adapter inflate a fresh row, so nothing from a row drawn
     * earlier carries over.
     */
    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps row i and returns the intent it started (null if none). */
    static Intent tap(ListView list, int i) {
        // Position i is also passed as the row id. The returned intent is only what this tap
        // started, provided earlier intents were already consumed.
        list.performItemClick(row(list, i), i, i);
        AppRun.settle();
        return AppRun.nextStarted();
    }

    static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.list);
    }

    static List<String> tabs(ThemeCategory a) {
        TabLayout tabs = (TabLayout) a.findViewById(R.id.tab_layout);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            l.add(tabs.getTabAt(i).getText().toString());
        }
        return l;
    }

    /** The theme tiles of tab i: their name views, in order. */
    static List<TextView> tiles(ThemeCategory a, int tab) {
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(tab);
        AppRun.settle();
        // FragmentPagerAdapter tags each page fragment android:switcher:<pager id>:<position>. The
        // setCurrentItem call and settle above ensure the page for this tab exists before the
        // lookup.
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
        ViewGroup rows = (ViewGroup) f.getView().findViewById(R.id.layoutThemeTab);
        List<TextView> l = new ArrayList<>();
        int[] ids = {R.id.txtViewTheme1, R.id.txtViewTheme2, R.id.txtViewTheme3};
        // Each child of layoutThemeTab is a row of three tile slots, and a slot with empty text is
        // left out. For example, four themes fill one row and one slot of the next, giving four
        // tiles.
        for (int r = 0; r < rows.getChildCount(); r++) {
            for (int id : ids) {
                TextView t = (TextView) rows.getChildAt(r).findViewById(id);
                if (t.getText().length() > 0) {
                    l.add(t);
                }
            }
        }
        return l;
    }

    static List<String> names(List<TextView> tiles) {
        List<String> l = new ArrayList<>();
        for (TextView t : tiles) {
            // A multi-line name becomes one line joined by "||" at each platform line separator,
            // so the list prints and compares as one string.
            l.add(t.getText().toString().replace(System.getProperty("line.separator"), "||"));
        }
        return l;
    }

    @Test
    public void homeSizesProductsThemes() {
        ListView home = home();
        // Row 2 opens ProductSizeList; the single size row shows its size, description and remark.
        Intent sizes = tap(home, 2); // CARD: HasSize
        assertEquals(ProductSizeList.class.getName(), sizes.getComponent().getClassName());
        ListView sizeList = list(AppRun.launch(sizes));
        assertEquals(1, sizeList.getAdapter().getCount());
        View size = row(sizeList, 0);
        assertEquals("5 x 7 in", text(size, R.id.textSize));
        assertEquals("Folded card, printed on both sides", text(size, R.id.textDescription));
        assertEquals("New festive designs!", text(size, R.id.textRemark));

        // The size row passes its size code as productSize, which ProductList uses for its one
        // card row.
        Intent products = tap(sizeList, 0);
        assertEquals(ProductList.class.getName(), products.getComponent().getClassName());
        assertEquals("0507", products.getStringExtra("productSize"));
        ListView productList = list(AppRun.launch(products));
        assertEquals(1, productList.getAdapter().getCount());
        View card = row(productList, 0);
        assertEquals("Greeting Card\n5 x 7 in, folded\nCards", text(card, R.id.textProductName));
        assertEquals("RM 9.90", text(card, R.id.textPrice));

        Intent themes = tap(productList, 0);
        assertEquals(ThemeCategory.class.getName(), themes.getComponent().getClassName());
        assertEquals("CRD0507", themes.getStringExtra("ProductCode"));
        ThemeCategory category = AppRun.launch(themes);
        // All comes first. Only its tile list starts with Download; the Birthday tab holds the
        // theme alone.
        assertEquals("[All, Birthday]", tabs(category).toString());
        assertEquals("[Download, Happy Birthday]", names(tiles(category, 0)).toString());
        assertEquals("[Happy Birthday]", names(tiles(category, 1)).toString());
    }

    @Test
    public void productsPricesAndDiscounts() {
        ListView home = home();
        // Row 3 starts nothing, so nextStarted gives null.
        assertNull(tap(home, 3)); // SCS0606 has no sub-product
        Intent products = tap(home, 0); // PHOTOBOOK
        assertEquals(ProductList.class.getName(), products.getComponent().getClassName());
        ListView productList = list(AppRun.launch(products));
        assertEquals(2, productList.getAdapter().getCount());

        View book = row(productList, 0); // SCS0808, 4 pages: a discount in force
        assertEquals("Photobook 8 x 8\n8 x 8 in, 4 pages\nHardcover", text(book, R.id.textProductName));
        TextView price = (TextView) book.findViewById(R.id.textPrice);
        // In the discounted row, the regular RM 59.00 is struck through and the RM 49.00 price is
        // shown, with the saving of 59.00 - 49.00 = RM10 in textValidDate.
        assertEquals("RM 59.00", price.getText().toString());
        assertTrue((price.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("RM 49.00", text(book, R.id.textSlashPrice));
        assertEquals(View.VISIBLE, book.findViewById(R.id.textSlashPrice).getVisibility());
        assertEquals("Save RM10", text(book, R.id.textValidDate));

        // LHS0808, whose discount has ended, in the discounted row's view as the list recycles it
        View layflat = productList.getAdapter().getView(1, book, productList);
        // Row 1 is drawn into row 0's view, so the adapter must clear the strike-through flag and
        // hide textSlashPrice when no discount holds; state left over from the discounted row
        // would fail these asserts.
        price = (TextView) layflat.findViewById(R.id.textPrice);
        assertEquals("RM 89.00", price.getText().toString());
        assertEquals(0, price.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals(View.GONE, layflat.findViewById(R.id.textSlashPrice).getVisibility());

        Intent themes = tap(productList, 0);
        // photoQuantity 4 matches the 4 pages of the tapped photobook row.
        assertEquals(4, themes.getIntExtra("photoQuantity", 0));
        ThemeCategory category = AppRun.launch(themes);
        assertEquals("[All, Classic, Modern]", tabs(category).toString());
        assertEquals("[Download, Classic Blue]", names(tiles(category, 0)).toString());
        assertEquals("[Classic Blue]", names(tiles(category, 1)).toString());
        // The Modern tab shows no tile, not even Download.
        assertEquals("[]", names(tiles(category, 2)).toString());
    }

    @Test
    public void photoPrintsOpenThePickerForPhotoPrintsEditor() {
        Intent sizes = tap(home(), 1); // PHOTOPRINT: main categories
        // The photo-prints row opens the size list in its main-category mode, listing two
        // categories rather than sizes.
        assertTrue(sizes.getBooleanExtra("IsMainCategory", false));
        ListView categories = list(AppRun.launch(sizes));
        assertEquals(2, categories.getAdapter().getCount());
        Intent products = tap(categories, 0);
        assertEquals("PHOTOPRINT_3R", products.getStringExtra("productCategoryCode"));
        assertEquals("3R Photo Prints", products.getStringExtra("productName"));
        ProductList productList = AppRun.launch(products);
        assertEquals("RM 2.00", text(row(list(productList), 0), R.id.textPrice));

        // Tapping this product opens the photo picker directly, with the theme code and photo
        // count in its extras.
        Intent picker = tap(list(productList), 0); // PTT0305 has no templates
        assertEquals(FragmentGalleryMaster.class.getName(), picker.getComponent().getClassName());
        assertEquals("PTT0305_04_01", picker.getStringExtra("themeCode"));
        assertEquals(4, picker.getIntExtra("photoQuantity", 0));
        // Robolectric delivers this RESULT_OK to ProductList against the request code of the
        // picker start, as if the picker had returned one photo path.
        shadowOf(productList).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("data", "/sdcard/a.jpg"));
        Intent editor = AppRun.nextStarted();
        assertEquals(PhotoPrintsEditor.class.getName(), editor.getComponent().getClassName());
        assertEquals("PTT0305", editor.getStringExtra("ProductCode"));
        assertEquals("PTT0305_04_01", editor.getStringExtra("ThemeCode"));
        assertEquals(4, editor.getIntExtra("PageCount", 0));
        assertEquals("/sdcard/a.jpg", editor.getStringExtra("PhotoList"));
        // After starting PhotoPrintsEditor with the product, theme, page count and photo path,
        // ProductList finishes itself.
        assertTrue(productList.isFinishing());
    }
}
