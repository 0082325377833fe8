/*
 * Checks where each entry of the Account tab leads, first as a guest and then with a stored user.
 * Each check follows the same path: open Landing, tap the account tab, then tap a preference row,
 * and read the intent the app started from Robolectric's queue. A started web page is also
 * launched to read the URL its WebView loaded. The signed-in part stores a backend user with
 * AppRun.signIn and opens a fresh Landing. Every tap consumes its intent, so each later tap sees
 * only what it started itself.
 */
package my.com.selverex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import my.com.selverex.Fragment.Account;
import my.com.selverex.util.Utils;
import my.com.selverex.view.Landing;
import my.com.selverex.view.LiveChat;
import my.com.selverex.view.Login;
import my.com.selverex.view.MyOrder;
import my.com.selverex.view.WebViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Account tab as a guest and signed in, and where each entry leads. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends WithBackend {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Landing is built directly, not through the launcher. The click swaps the Account fragment
     * into frame_layout, and settle runs that transaction before the lookup, so the fragment found
     * is the one just shown.
     */
    private Account openAccountTab() {
        Landing landing = AppRun.launch(new Intent(app, Landing.class));
        landing.findViewById(R.id.action_account).performClick();
        AppRun.settle();
        return (Account) landing.getFragmentManager().findFragmentById(R.id.frame_layout);
    }

    /**
     * nextStarted pops one intent from the shadow application's queue. It returns null when the
     * tap started nothing, and the getComponent calls in the test then fail.
     */
    private static Intent tap(Account account, String key) {
        AppRun.tapPreference(account, key);
        AppRun.settle();
        return AppRun.nextStarted();
    }

    /** Picks an entry of the "Contact us by" dialog and returns the intent the app started. */
    private static Intent contactBy(Account account, int item) {
        tap(account, "prefContactUs");
        // The contact-us tap shows a dialog, and the latest dialog is the one just shown; its list
        // row is clicked with a view rendered from its adapter, and the position doubles as the
        // id.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        AppRun.settle();
        return AppRun.nextStarted();
    }

    /** The URL the web view of a started page loaded; back then closes the page. */
    private static String loadedUrl(Intent intent) {
        Activity page = AppRun.launch(intent);
        View v = page.findViewById(android.R.id.content);
        // Descending through the last child at each level reaches the WebView because
        // WebViewActivity adds it after the toolbar in its LinearLayout; any other layout would
        // fail the cast.
        while (!(v instanceof WebView)) {
            ViewGroup g = (ViewGroup) v;
            v = g.getChildAt(g.getChildCount() - 1);
        }
        // With one page loaded the web view has no history, so back takes the finish branch of
        // WebViewActivity.onBackPressed, which the next assert checks.
        page.onBackPressed();
        assertTrue(page.isFinishing());
        return shadowOf((WebView) v).getLastLoadedUrl();
    }

    @Test
    public void guestAndUserEntriesLeadToTheirPages() {
        Account account = openAccountTab();
        assertNull(account.findPreference("prefMyOrder"));
        assertEquals(Login.class.getName(), tap(account, "prefSignIn").getComponent().getClassName());
        assertEquals("2.35", account.findPreference("prefVersion").getSummary().toString());

        Intent share = tap(account, "prefTellFriend");
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=my.com.selverex", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(backend.base + "/testimonial.html", tap(account, "prefTestimonial").getDataString());
        assertEquals(backend.base + "/terms-of-service.html", tap(account, "prefService").getDataString());

        Intent privacy = tap(account, "prefPolicy");
        assertEquals(WebViewActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals(backend.base + "/privacy-policy.html", loadedUrl(privacy));

        // Item 0 starts a chooser whose EXTRA_INTENT is the mail intent; its body must carry the
        // app version and the total memory Utils reports.
        Intent mail = contactBy(account, 0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support@selverex.example", mail.getData().getSchemeSpecificPart());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Version : 2.35") && body.contains("Memory : " + Utils.getTotalMemory()));
        Intent chat = contactBy(account, 1);
        assertEquals(LiveChat.class.getName(), chat.getComponent().getClassName());
        assertEquals(backend.base + "/livechat.html", loadedUrl(chat));

        // The user is stored only after every guest check, and the tab is opened again on a new
        // Landing so that it is built with that user.
        AppRun.signIn(backend, 1);
        account = openAccountTab();
        assertNull(account.findPreference("prefSignIn"));
        assertEquals("alice@example.com", account.findPreference("prefLogout").getSummary().toString());
        assertEquals(MyOrder.class.getName(), tap(account, "prefMyOrder").getComponent().getClassName());
    }
}
