/*
 * Runs the app from its launcher icon through SplashScreen to Landing against the test backend. It
 * checks the tabs and the product list, that the first launch copies the assets and stores the
 * backend's countries, currencies, discounts and size lists to files, and that a second launch
 * with the backend stopped leaves the copied file untouched while the lists still load. Separate
 * tests check that each ConnectionDB calls its own service method and where Utils.withinDateNow
 * draws its bounds.
 */
package my.com.selverex;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.view.Menu;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import my.com.selverex.classes.application.BrandingInfo;
import my.com.selverex.classes.application.CountryList;
import my.com.selverex.classes.application.CountryListInfo;
import my.com.selverex.classes.application.CurrencyInfo;
import my.com.selverex.classes.application.CurrencyList;
import my.com.selverex.classes.application.ProductDiscountInfo;
import my.com.selverex.classes.application.ProductDiscountList;
import my.com.selverex.classes.application.ProductSizeInfo;
import my.com.selverex.classes.application.ProductSizeInfoList;
import my.com.selverex.util.ConnectionDB;
import my.com.selverex.util.Utils;
import my.com.selverex.view.Landing;
import my.com.selverex.view.SplashScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher runs to Landing, storing the backend's lists; a later launch skips the copy. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends WithBackend {
    /**
     * Same layout as stored() returns; each size entry is its category code and size code written
     * together with no separator.
     */
    private static final String STORED = "MY SG BN | MYR SGD | SCS0606 SMB0606 SCS0808 | CARD0507";

    /** Taps the launcher icon and returns Landing, which the splash opens. */
    private static Landing launch() {
        Intent launcher = AppRun.launcherIntent();
        assertEquals(SplashScreen.class.getName(), launcher.getComponent().getClassName());
        AppRun.launch(launcher);
        // Waits up to 60000 for the splash to start its next activity, which must be Landing.
        Intent next = AppRun.awaitStarted(60000);
        assertEquals(Landing.class.getName(), next.getComponent().getClassName());
        Landing landing = AppRun.launch(next);
        AppRun.settle();

        Menu menu = ((BottomNavigationView) landing.findViewById(R.id.bottom_navigation)).getMenu();
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            tabs.add(menu.getItem(i).getTitle().toString());
        }
        assertEquals("[Home, Project, Promotion, Account]", tabs.toString());
        ListView list = (ListView) landing.findViewById(R.id.list);
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The list's adapter items are HashMaps, and each product is read from its ProductCode
            // key, in list order.
            codes.add(((HashMap<?, ?>) list.getAdapter().getItem(i)).get("ProductCode").toString());
        }
        assertEquals("[PHOTOBOOK, PHOTOPRINT, CARD, SCS0606]", codes.toString());
        return landing;
    }

    /** What the stored lists load back: countries | currencies | discounts | size messages. */
    private static String stored() {
        // Each list is read back through a new object's loadFromFile, so the string shows what was
        // written to the files, not what the running app holds in memory.
        Context app = RuntimeEnvironment.getApplication();
        CountryList countries = new CountryList(app);
        countries.loadFromFile();
        CurrencyList currencies = new CurrencyList(app);
        currencies.loadFromFile();
        ProductDiscountList discounts = new ProductDiscountList(app);
        discounts.loadFromFile();
        ProductSizeInfoList sizes = new ProductSizeInfoList(app);
        sizes.loadFromFile();
        StringBuilder s = new StringBuilder();
        for (CountryListInfo c : countries.item) {
            s.append(c.countrycode).append(' ');
        }
        s.append("| ");
        for (CurrencyInfo c : currencies.item) {
            s.append(c.currencycode).append(' ');
        }
        s.append("| ");
        for (ProductDiscountInfo d : discounts.item) {
            s.append(d.productcode).append(' ');
        }
        s.append("| ");
        for (ProductSizeInfo z : sizes.item) {
            s.append(z.productcategorycode).append(z.sizecode).append(' ');
        }
        // trim() drops the space left after the last size entry, so the result can equal STORED
        // exactly.
        return s.toString().trim();
    }

    @Test
    public void firstLaunchCopiesAndStoresListsLaterLaunchSkipsCopyAndRunsOffline() {
        // an empty group code read back from the preferences file is not the "" literal
        new BrandingInfo(RuntimeEnvironment.getApplication()).store(new String(""), "", "", "", "");
        Landing landing = launch();
        // Home's view made again (detached, then attached): its products are listed once
        FragmentManager fm = landing.getFragmentManager();
        // Detaching and attaching Home makes its view again; the count must still be 4, not 8, so
        // the products are not added a second time.
        Fragment home = fm.findFragmentById(R.id.frame_layout);
        fm.beginTransaction().detach(home).commit();
        fm.executePendingTransactions();
        fm.beginTransaction().attach(home).commit();
        fm.executePendingTransactions();
        assertEquals(4, ((ListView) landing.findViewById(R.id.list)).getAdapter().getCount());
        File copied = new File(RuntimeEnvironment.getApplication().getFilesDir(), "assets/Product.xml");
        assertTrue(copied.exists());
        // The font sits one directory below the asset root, so finding it shows the copy went into
        // subdirectories and not just the top level.
        assertTrue(new File(copied.getParentFile(), "font/DejaVuSansMono.ttf").exists());
        // The lists are stored some time after Landing shows, so the check polls for up to 10000.
        AppRun.until(() -> STORED.equals(stored()), 10000);

        backend.stop();
        // With the server gone, the second launch can only get its lists from the files the first
        // one wrote.
        backend = null;
        // 86400000 ms is one day after the epoch, a time the copy would not set; finding it
        // unchanged after the relaunch shows the file was not written again.
        assertTrue(copied.setLastModified(86400000L));
        launch();
        assertEquals(86400000L, copied.lastModified());
        assertEquals(STORED, stored());
    }

    @Test
    public void eachConnectionCallsItsOwnMethod() throws Exception {
        ConnectionDB countries = new ConnectionDB(backend.base + "/Service.asmx", "GetAllCountry");
        // A second connection is made with another method before the first one is called. The
        // country code in the answer shows the first still calls GetAllCountry, and the answer is
        // printed if the check fails.
        new ConnectionDB(backend.base + "/Service.asmx", "GetCurrency");
        String answer = countries.Call();
        assertTrue(answer, answer.contains("\"countrycode\":\"MY\""));
    }

    @Test
    public void withinDateNowBounds() {
        // Locale.US keeps the digits and the format the same on any host, so the bounds line up
        // with what withinDateNow reads.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String past = f.format(new Date(System.currentTimeMillis() - 60000));
        String future = f.format(new Date(System.currentTimeMillis() + 60000));
        String today = f.format(new Date()).substring(0, 10);
        assertTrue(Utils.withinDateNow(past, future));
        // A null start with an empty end counts as within, while a null start with a past end does
        // not, so a missing bound alone does not pass.
        assertTrue(Utils.withinDateNow(null, ""));
        // Date-only bounds set to today on both ends still count as within, so a day with no time
        // covers the current moment.
        assertTrue(Utils.withinDateNow(today, today));
        assertFalse(Utils.withinDateNow(future, null));
        assertFalse(Utils.withinDateNow(null, past));
        // The start is in the past, yet a day/month/year end gives false.
        assertFalse(Utils.withinDateNow("2024-01-01 00:00:00", "31/12/2099"));
    }
}
