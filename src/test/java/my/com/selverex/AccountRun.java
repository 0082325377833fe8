package my.com.selverex;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import my.com.selverex.classes.application.UserInfo;
import my.com.selverex.view.Landing;

import static org.junit.Assert.assertEquals;

/** Steps the account tests share: the start to Landing, a tab or preference tap, typing, the stored user. */
final class AccountRun {
    private AccountRun() {
    }

    /** The launcher run to Landing, as LaunchTest does (SplashScreen caches countries and currencies). */
    static Landing landing() {
        return AppRun.startApp();
    }

    /** Waits for the app to start an activity of the class and runs it. */
    static <T extends Activity> T started(Class<T> cls, long timeoutMs) {
        Intent next = AppRun.awaitStarted(timeoutMs);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return AppRun.launch(next);
    }

    static void tab(Landing landing, int id) {
        landing.findViewById(id).performClick();
        AppRun.settle();
    }

    /** Taps the row of the preference in the Account tab's list. */
    static void tapPreference(Activity activity, String key) {
        AppRun.tapPreference((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.frame_layout), key);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Waits for a toast with the text. */
    static void toast(final String text) {
        AppRun.until(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    static UserInfo storedUser() {
        UserInfo user = new UserInfo(RuntimeEnvironment.getApplication());
        user.get();
        return user;
    }
}
