/*
 * Signs in through the Login screen by password, by the Facebook button and from a view link. It
 * then checks what the sign-in leaves behind: the stored user, branding, messaging topics and the
 * sign-up gift. Each result is read back through the app's own info classes and the backend's
 * store, so a sign-in is judged by stored state and not by the screen alone.
 */
package my.com.selverex;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import my.com.selverex.classes.application.BrandingInfo;
import my.com.selverex.classes.application.GiftInfo;
import my.com.selverex.view.Landing;
import my.com.selverex.view.Login;
import my.com.selverex.view.SplashScreen;
import my.com.selverex.view.signup;

import static my.com.selverex.AccountRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends WithBackend {

    @Before
    public void setUp() throws Exception {
        // Clears the group topic before each test, so any later subscription to it can only come
        // from that test's sign-in.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("SELVEREX");
    }

    /**
     * Fills in the user and password fields, taps login, and returns the next started intent,
     * waiting up to ten seconds for it.
     */
    private Intent logIn(Login login, String name, String password) {
        type(login, R.id.txtLoginUser, name);
        type(login, R.id.txtLoginPassword, password);
        click(login, R.id.btnLogin);
        return AppRun.awaitStarted(10000);
    }

    @Test
    public void accountTabLogsInWithPassword() {
        Landing landing = landing();
        // A guest is subscribed to the general topic once Landing is shown.
        assertTrue(FirebaseMessaging.getTopics().contains("generalv2"));
        tab(landing, R.id.action_account);
        tapPreference(landing, "prefSignIn");
        ActivityController<Login> screen = Robolectric.buildActivity(Login.class, AppRun.awaitStarted(10000)).setup();
        Login login = screen.get();
        Intent next = logIn(login, "alice", "alice123");
        assertEquals(Landing.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // the system ends the finished screen, here before the sign-up gift's answer arrives
        screen.pause().stop().destroy();

        // The stored user is the backend's record for user id 1, with its email address and last
        // name.
        assertEquals("1 alice@example.com Tan", storedUser().id + " " + storedUser().emailaddress + " " + storedUser().contactlastname);
        BrandingInfo b = new BrandingInfo(login);
        b.get();
        assertEquals("SELVEREX MY Malaysia RM MYR", b.groupcode + " " + b.countrycode + " " + b.countryname
                + " " + b.currencysymbol + " " + b.currencycode);
        // Signing in replaces the general topic with the user's group topic.
        assertTrue(FirebaseMessaging.getTopics().contains("SELVEREX"));
        assertFalse(FirebaseMessaging.getTopics().contains("generalv2"));
        GiftInfo gift = new GiftInfo(login);
        gift.get();
        // The gift is re-read until its voucher code appears, because it arrives after the login
        // screen is gone.
        AppRun.until(() -> { gift.get(); return "WELCOME20".equals(gift.vouchercode); }, 10000);
    }

    @Test
    public void facebookUnknownIdOpensFilledSignupKnownIdLogsIn() {
        Login login = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), Login.class));
        // When no user holds the Facebook id, the button leads to sign-up with that id, the
        // profile's name and email filled in, and the email field locked.
        click(login, R.id.login_button);
        Intent next = AppRun.awaitStarted(10000);
        assertEquals(signup.class.getName(), next.getComponent().getClassName());
        assertEquals("10001", next.getStringExtra("fbid"));
        signup s = AppRun.launch(next);
        assertEquals("Fb Tester", ((TextView) s.findViewById(R.id.txtSignupName)).getText().toString());
        TextView email = (TextView) s.findViewById(R.id.txtSignupEmail);
        assertEquals("fb.tester@example.com", email.getText().toString());
        assertFalse(email.isEnabled());

        // Once user 2 holds the Facebook id, the same tap signs in as that user.
        backend.store.user(2).fbid = "10001";
        click(login, R.id.login_button);
        assertEquals(Landing.class.getName(), AppRun.awaitStarted(10000).getComponent().getClassName());
        assertEquals("bob@example.com", storedUser().emailaddress);
        assertTrue(FirebaseMessaging.getTopics().contains("SELVEREX"));
    }

    @Test
    public void linkOpensLoginWithItsExtras() {
        // A view link whose query carries u and s reaches Login with them as the userid and sign
        // extras. The longer wait covers the path from the launcher intent to Login.
        Intent link = AppRun.launcherIntent().setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://127.0.0.1/app?u=1&s=9f3c"));
        AppRun.launch(link);
        Login login = started(Login.class, 60000);
        assertEquals("1", login.getIntent().getStringExtra("userid"));
        assertEquals("9f3c", login.getIntent().getStringExtra("sign"));
        Intent next = logIn(login, "alice@example.com", "alice123");
        assertEquals(Landing.class.getName(), next.getComponent().getClassName());
        // Signing in removes the sign extra from Login's intent.
        assertNull(login.getIntent().getStringExtra("sign"));
        assertEquals(1, (int) storedUser().id);
    }

    @Test
    public void wrongPasswordAndEmptyFieldShowMessages() {
        Login login = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), Login.class));
        type(login, R.id.txtLoginUser, "alice");
        type(login, R.id.txtLoginPassword, "wrong");
        // A wrong password and then a blank one each show their own toast. Login stays open and no
        // user is stored (id 0).
        click(login, R.id.btnLogin);
        toast("Invalid user name or password.");
        type(login, R.id.txtLoginPassword, " ");
        click(login, R.id.btnLogin);
        toast("Username and password cannot be empty.");
        assertEquals(0, (int) storedUser().id);
        assertFalse(login.isFinishing());
    }
}
