/*
 * Checks the Promotion tab's banners against the backend, as a guest and then signed in, and which
 * screen each banner tap starts. openPromotionTab must run before tap. It launches Landing, opens
 * the tab, waits until the answer is saved and every row is laid out, keeps the ListView in list,
 * and returns each banner's url string. tap then clicks the image in one of those rows and returns
 * the intent that was started.
 */
package my.com.selverex;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.Store;
import my.com.selverex.classes.application.PromotionBannerInfo;
import my.com.selverex.view.Landing;
import my.com.selverex.view.LiveChat;
import my.com.selverex.view.Login;
import my.com.selverex.view.ProductList;
import my.com.selverex.view.ProductSizeList;
import my.com.selverex.view.ThemeCategory;
import my.com.selverex.view.WebViewActivity;
import my.com.selverex.view.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Promotion tab's banners, as a guest and signed in, and where a tap on each leads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PromotionTest extends WithBackend {
    /**
     * Both a guest and a signed-in user see this banner: the guest's tap leads to Login, while the
     * signed-in tap opens ProductList with category PHOTOPRINT_3R.
     */
    private static final String BUILT_IN_3R = "1||PHOTOPRINT_3R||||3R Photo Prints||true";
    private Application app;
    /**
     * Set by openPromotionTab and read by tap, so tap only works once a tab has been opened.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    /** Opens Landing's Promotion tab and waits for the banners the backend sends; returns their urls. */
    private List<String> openPromotionTab() {
        // the tab stores the backend's answer in this file: its return tells that the answer is in
        app.deleteFile("PromotionBanner.info");
        Landing landing = AppRun.launch(new Intent(app, Landing.class));
        AppRun.settle();
        landing.findViewById(R.id.action_promotion).performClick();
        AppRun.settle();
        list = (ListView) landing.getFragmentManager().findFragmentById(R.id.frame_layout).getView().findViewById(R.id.list);
        // Both conditions matter. The file shows the answer arrived, and equal child and item
        // counts mean every row has a view for tap's getChildAt. The h2000dp screen height keeps
        // all rows on screen, so the ListView creates a view for each of them.
        AppRun.until(() -> app.getFileStreamPath("PromotionBanner.info").exists()
                && list.getChildCount() == list.getAdapter().getCount(), 10000);
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            urls.add(((PromotionBannerInfo) list.getAdapter().getItem(i)).url);
        }
        return urls;
    }

    /** Taps the banner image in row i and returns the intent the app started. */
    private Intent tap(int i) {
        list.getChildAt(i).findViewById(R.id.imageProduct).performClick();
        return AppRun.awaitStarted(5000);
    }

    @Test
    public void guestAndUserSeeTheirBannersAndEachTapOpensItsPage() {
        assertEquals("[" + BUILT_IN_3R + ", 4||SIGN UP]", openPromotionTab().toString());
        assertEquals(Login.class.getName(), tap(0).getComponent().getClassName());
        Intent signUp = tap(1);
        assertEquals(signup.class.getName(), signUp.getComponent().getClassName());
        assertTrue((signUp.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        ((android.view.View) list.getParent()).findViewById(R.id.fab_btn).performClick();
        assertEquals(LiveChat.class.getName(), AppRun.nextStarted().getComponent().getClassName());

        // Signing in changes the answer: user 1 gets the backend's three banners followed by the
        // built-in one, so the same tab now lists four.
        AppRun.signIn(backend, 1);
        assertEquals("[3||SCS0606||4, " + backend.base + "/testimonial.html, " + backend.base + "/terms-of-service.html, "
                + BUILT_IN_3R + "]", openPromotionTab().toString());
        ImageView image = (ImageView) list.getChildAt(0).findViewById(R.id.imageProduct);
        AppRun.until(() -> image.getDrawable() != null, 10000);

        Intent theme = tap(0);
        assertEquals(ThemeCategory.class.getName(), theme.getComponent().getClassName());
        assertEquals("SCS0606", theme.getStringExtra("ProductCode"));
        assertEquals(4, theme.getIntExtra("photoQuantity", 0));
        // The in-app page gets IsReturn 0 and the signed-in user's id, 1, as extras. The terms
        // page instead goes out through an ACTION_VIEW intent on its url.
        Intent web = tap(1);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(backend.base + "/testimonial.html", web.getStringExtra("Url"));
        assertEquals(0, web.getIntExtra("IsReturn", -1));
        assertEquals(1, web.getIntExtra("UserId", 0));
        Intent browser = tap(2);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(backend.base + "/terms-of-service.html", browser.getDataString());
        Intent prints = tap(3);
        assertEquals(ProductList.class.getName(), prints.getComponent().getClassName());
        assertEquals("PHOTOPRINT_3R", prints.getStringExtra("productCategoryCode"));
        assertTrue(prints.getBooleanExtra("isSubProduct", false));
    }

    @Test
    public void answerAfterLeavingTheTabIsDroppedAndAnEmptyLastPartStillOpensItsPage() {
        AppRun.signIn(backend, 1);
        Landing landing = AppRun.launch(new Intent(app, Landing.class));
        AppRun.settle();
        landing.findViewById(R.id.action_promotion).performClick();
        // Running the pending transaction makes the tab start its request now, so the dialog taken
        // next is its loading dialog.
        landing.getFragmentManager().executePendingTransactions();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The test switches to Home before the answer comes. The wait below ends when the loading
        // dialog closes, once the late answer has been handled without the tab.
        landing.findViewById(R.id.action_home).performClick();
        landing.getFragmentManager().executePendingTransactions();
        AppRun.until(() -> !loading.isShowing(), 10000);

        // Makes the backend's third banner current and gives it a url ending in an empty part.
        // openPromotionTab deletes the saved answer, so the tab fetches again and shows the
        // changed url.
        Store.Banner sizes = backend.store.banners.get(2);
        sizes.enddate = "2099-12-31 23:59:59";
        sizes.url = "2||PHOTOPRINT||true||";
        assertEquals("2||PHOTOPRINT||true||", openPromotionTab().get(2));
        Intent page = tap(2);
        assertEquals(ProductSizeList.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getBooleanExtra("IsMainCategory", false));
        assertFalse(page.getBooleanExtra("isSubProduct", true));
    }
}
