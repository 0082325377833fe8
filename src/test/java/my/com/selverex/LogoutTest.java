/*
 * Signs in from Landing's Account tab and signs out again. The checks confirm that logout clears
 * the stored user, the branding and the Facebook token, and moves the messaging subscription back
 * to the general topic. account() selects the tab and returns the preference fragment it shows; it
 * is called again after each change because the rows differ for a signed-in user and a guest.
 */
package my.com.selverex;

import android.preference.PreferenceFragment;

import com.facebook.AccessToken;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import my.com.selverex.classes.application.BrandingInfo;
import my.com.selverex.view.Landing;
import my.com.selverex.view.Login;

import static my.com.selverex.AccountRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest extends WithBackend {

    private PreferenceFragment account(Landing landing) {
        tab(landing, R.id.action_account);
        return (PreferenceFragment) landing.getFragmentManager().findFragmentById(R.id.frame_layout);
    }

    @Test
    public void accountTabLogsOutFacebookUser() {
        // User 1 gets a Facebook id, so the Facebook button signs in as that user.
        backend.store.user(1).fbid = "10001";
        Landing landing = landing();
        account(landing);
        tapPreference(landing, "prefSignIn");
        Login login = started(Login.class, 10000);
        click(login, R.id.login_button);
        landing = started(Landing.class, 10000);
        assertNotNull(AccessToken.getCurrentAccessToken());
        assertEquals("alice@example.com", account(landing).findPreference("prefLogout").getSummary());

        tapPreference(landing, "prefLogout");
        // The Facebook token is cleared only some time after the tap, so the test waits for it
        // before checking the rest.
        AppRun.until(() -> AccessToken.getCurrentAccessToken() == null, 10000);
        assertEquals("You have logged out.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, (int) storedUser().id);
        assertEquals("", storedUser().emailaddress);
        BrandingInfo b = new BrandingInfo(landing);
        b.get();
        assertEquals("", b.groupcode);
        assertFalse(FirebaseMessaging.getTopics().contains("SELVEREX"));
        assertTrue(FirebaseMessaging.getTopics().contains("generalv2"));
        PreferenceFragment tab = account(landing);
        assertNotNull(tab.findPreference("prefSignIn"));
        assertNull(tab.findPreference("prefLogout"));
    }

    @Test
    public void userWithoutGroupCodeLogsInAndOut() {
        // An empty group code must not stop the sign-in, and logout still restores the general
        // topic.
        backend.store.user(1).groupcode = "";
        Landing landing = landing();
        account(landing);
        tapPreference(landing, "prefSignIn");
        Login login = started(Login.class, 10000);
        type(login, R.id.txtLoginUser, "alice");
        type(login, R.id.txtLoginPassword, "alice123");
        click(login, R.id.btnLogin);
        landing = started(Landing.class, 10000);
        assertEquals(1, (int) storedUser().id);

        account(landing);
        tapPreference(landing, "prefLogout");
        assertEquals(0, (int) storedUser().id);
        assertTrue(FirebaseMessaging.getTopics().contains("generalv2"));
    }
}
