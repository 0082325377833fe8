/*
 * Drives the forgotten-login screens against the test backend that WithBackend supplies, starting
 * each time from Login's forgot link, passing ForgetLogin's choice and opening ForgetUsername or
 * ForgetPassword. One test sends an address the backend accepts for both forms. The other covers
 * empty fields, an unknown address and a user name that does not fit its address. It ends by
 * feeding both screens' task listeners answers that are not the service's JSON.
 */
package my.com.selverex;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import my.com.selverex.view.ForgetLogin;
import my.com.selverex.view.ForgetPassword;
import my.com.selverex.view.ForgetUsername;
import my.com.selverex.view.Login;

import static my.com.selverex.AccountRun.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ForgetTest extends WithBackend {

    /** Login's forgot link, then the choice (0 user name, 1 password) and Next. */
    private <T extends Activity> T choose(int choice, Class<T> cls) {
        // Each call opens a fresh Login, so the second half of each test runs through a new
        // ForgetLogin rather than going back through the first one.
        Login login = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), Login.class));
        click(login, R.id.btnForgetLogin);
        ForgetLogin forget = started(ForgetLogin.class, 10000);
        ((RadioButton) ((RadioGroup) forget.findViewById(R.id.rgForgetLogin)).getChildAt(choice)).setChecked(true);
        click(forget, R.id.actionNext);
        return started(cls, 10000);
    }

    @Test
    public void knownEmailGetsUserNameAndPassword() {
        ForgetUsername name = choose(0, ForgetUsername.class);
        type(name, R.id.txtEmail, "alice@example.com");
        click(name, R.id.btnSubmit);
        toast("Your user name has been sent to alice@example.com");

        ForgetPassword password = choose(1, ForgetPassword.class);
        type(password, R.id.txtUsername, "alice");
        type(password, R.id.txtEmail, "alice@example.com");
        click(password, R.id.btnSubmit);
        toast("Your password has been sent to alice@example.com");
    }

    @Test
    public void unknownEmailAndEmptyFieldShowMessages() {
        ForgetUsername name = choose(0, ForgetUsername.class);
        // Submitting first with nothing typed, then with an address no account uses, gives two
        // different messages from the same button.
        click(name, R.id.btnSubmit);
        toast("Please enter your email address.");
        type(name, R.id.txtEmail, "nobody@example.com");
        click(name, R.id.btnSubmit);
        toast("No account uses this e-mail address.");

        ForgetPassword password = choose(1, ForgetPassword.class);
        // Only the e-mail is filled in, yet the message asks for both fields; adding "bob" then
        // gives a pair that matches no account.
        type(password, R.id.txtEmail, "alice@example.com");
        click(password, R.id.btnSubmit);
        toast("Please enter your email address and user name.");
        type(password, R.id.txtUsername, "bob");
        click(password, R.id.btnSubmit);
        toast("The user name and e-mail address do not match any account.");

        // an answer that is not the service's JSON (an error page, an empty body) shows nothing
        name.new ForgetUsernameTaskListener().onFinished("<html><body>Service Unavailable</body></html>");
        password.new ForgetPasswordTaskListener().onFinished("");
        // The latest toast is still the mismatch message from the last submit, so neither listener
        // showed a toast of its own for the bad answers.
        assertEquals("The user name and e-mail address do not match any account.", ShadowToast.getTextOfLatestToast());
    }
}
