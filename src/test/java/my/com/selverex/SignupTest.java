/*
 * Signs up new users through the signup screen and checks what the backend stores and what the app
 * keeps afterwards. AccountRun's helpers launch, type, click and read the stored user. form fills
 * every field once the country and state spinners are loaded, and answer waits for the result
 * dialog. The three paths are: the sign-up banner with a country that has states, Login with a
 * country that has none, and refusals that store nothing.
 */
package my.com.selverex;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Store;
import my.com.selverex.classes.application.BrandingInfo;
import my.com.selverex.classes.application.PromotionBannerInfo;
import my.com.selverex.classes.application.UserInfo;
import my.com.selverex.view.Landing;
import my.com.selverex.view.Login;
import my.com.selverex.view.ThemeCategory;
import my.com.selverex.view.signup;

import static my.com.selverex.AccountRun.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SignupTest extends WithBackend {

    /** Waits for the countries (and the first country's states) and fills the form. */
    private signup form(signup s, String name, String email) {
        final Spinner country = (Spinner) s.findViewById(R.id.spinnerCountry);
        final Spinner state = (Spinner) s.findViewById(R.id.spinnerState);
        // Waits for the state spinner to be loaded and visible, so the form is filled only after
        // the default country's states are in.
        AppRun.until(() -> country.getAdapter() != null && state.getAdapter() != null
                && state.getVisibility() == View.VISIBLE, 10000);
        type(s, R.id.txtSignupName, name);
        type(s, R.id.txtSignupEmail, email);
        type(s, R.id.txtSignupPassword, "secret1");
        type(s, R.id.txtSignupConfirmPassword, "secret1");
        type(s, R.id.txtSignupHP, "0161234567");
        ((CheckBox) s.findViewById(R.id.chkAgree)).setChecked(true);
        return s;
    }

    /** Waits for the sign-up answer's dialog (not a progress dialog). */
    private Dialog answer() {
        // A progress dialog may be the latest dialog while the request runs. Only the answer
        // dialog has btnStart, so btnStart marks the answer.
        AppRun.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnStart) != null, 10000);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void promotionBannerSignsUpUserOfCountryWithStates() {
        Landing landing = landing();
        tab(landing, R.id.action_promotion);
        ListView list = (ListView) landing.findViewById(R.id.list);
        int row = 0;
        // Finds the sign-up banner by its url, in whatever position the tab puts it.
        while (!"4||SIGN UP".equals(((PromotionBannerInfo) list.getAdapter().getItem(row)).url))
            row++;
        // getView builds the row afresh, so the click works even if that row has no child view on
        // screen.
        list.getAdapter().getView(row, null, list).findViewById(R.id.imageProduct).performClick();
        signup s = form(started(signup.class, 10000), "Carol Lim", "carol@example.com");

        Spinner state = (Spinner) s.findViewById(R.id.spinnerState);
        assertEquals("Malaysia", ((Spinner) s.findViewById(R.id.spinnerCountry)).getSelectedItem());
        assertEquals(6, state.getCount());
        // Index 3 of the six states is stored by the backend as state Selangor with region code
        // SGR.
        state.setSelection(3);
        click(s, R.id.btnConfirmSignup);
        Dialog d = answer();
        assertEquals("WELCOME20", ((TextView) d.findViewById(R.id.txtVoucher)).getText().toString());

        Store.User u = backend.store.userByEmail("carol@example.com");
        assertEquals("SGR", u.regioncode);
        assertEquals("Selangor", u.state);
        assertEquals("SELVEREX", u.groupcode);
        assertEquals("secret1", u.password);

        d.findViewById(R.id.btnStart).performClick();
        // Waits until the stored user has a nonzero id before checking it and its payment
        // settings.
        AppRun.until(() -> storedUser().id != 0, 10000);
        assertEquals(ThemeCategory.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        UserInfo stored = storedUser();
        assertEquals(u.id, stored.id);
        assertEquals("carol@example.com", stored.emailaddress);
        // Payment methods and channel list are joined with a space, so one comparison covers both.
        assertEquals("IPAY88^Online payment (iPay88),CREDIT^Selverex credit 2^Credit Card,6^Maybank2u",
                stored.paymentmethods + " " + stored.IPayChannel);
        BrandingInfo b = new BrandingInfo(RuntimeEnvironment.getApplication());
        b.get();
        assertEquals("SELVEREX MY RM", b.groupcode + " " + b.countrycode + " " + b.currencysymbol);
    }

    @Test
    public void loginLinkSignsUpUserOfCountryWithoutStates() {
        Landing landing = landing();
        tab(landing, R.id.action_account);
        tapPreference(landing, "prefSignIn");
        Login login = started(Login.class, 10000);
        click(login, R.id.btnSignup);
        signup s = form(started(signup.class, 10000), "Dan Ng", "dan@example.com");
        ((Spinner) s.findViewById(R.id.spinnerCountry)).setSelection(1);
        final View state = s.findViewById(R.id.spinnerState);
        // Choosing the second country hides the state spinner, as that country has no states.
        AppRun.until(() -> state.getVisibility() == View.INVISIBLE, 10000);
        click(s, R.id.btnConfirmSignup);
        Dialog d = answer();
        assertEquals(View.GONE, d.findViewById(R.id.SecVoucher).getVisibility());

        Store.User u = backend.store.userByEmail("dan@example.com");
        // State and region code are empty, which leaves two trailing spaces: "SG" + " " + group +
        // " " + "" + " " + "".
        assertEquals("SG SNAPMORA  ", u.countrycode + " " + u.groupcode + " " + u.state + " " + u.regioncode);
        d.findViewById(R.id.btnStart).performClick();
        // From this path the app goes on to Landing rather than ThemeCategory.
        Landing next = started(Landing.class, 10000);
        AppRun.until(() -> storedUser().id != 0, 10000);
        assertEquals("dan@example.com", storedUser().emailaddress);
        BrandingInfo b = new BrandingInfo(next);
        b.get();
        assertEquals("SNAPMORA SG S$", b.groupcode + " " + b.countrycode + " " + b.currencysymbol);
    }

    @Test
    public void emptyFieldAndTakenEmailShowMessagesAndStoreNothing() {
        // Opened directly with an empty name and an email the backend already has, so each confirm
        // is refused in turn.
        signup s = form(AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), signup.class)),
                "", "alice@example.com");
        click(s, R.id.btnConfirmSignup);
        toast("Name cannot be empty");
        type(s, R.id.txtSignupName, "Alice Again");
        click(s, R.id.btnConfirmSignup);
        toast("Email already exists");
        // The backend still holds only the users it started with, and no user is stored in the app
        // (id 0).
        assertEquals(2, backend.store.users.size());
        assertEquals(0, (int) storedUser().id);
    }
}
