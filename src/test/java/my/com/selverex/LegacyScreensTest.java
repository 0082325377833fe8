/*
 * Runs screens that no in-app path opens (Settings, ProjectList, AboutUs, PaymentGateway, and
 * ShakeActivity with ShakeResult) under Robolectric, checking what each one shows, starts and
 * stores. Small helpers do the common steps: they build the launch intent, read view text, unwrap
 * chooser intents, pick popup-menu actions and confirm dialogs. Tests that need a signed-in user
 * call login() first, which writes user 1 to the app's stored user. Results are judged by the
 * intents the app starts, by toasts and dialogs, and by the backend's store, so each test relies
 * on that store's seeded records.
 */
package my.com.selverex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import backend.Store;
import my.com.selverex.classes.application.SavedProjectInfo;
import my.com.selverex.classes.application.SavedProjectList;
import my.com.selverex.view.AboutUs;
import my.com.selverex.view.PaymentGateway;
import my.com.selverex.view.ProjectList;
import my.com.selverex.view.Settings;
import my.com.selverex.view.ShakeActivity;
import my.com.selverex.view.ShakeResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens kept from other versions, each started by an explicit intent as nothing here opens them. */
@RunWith(RobolectricTestRunner.class)
public class LegacyScreensTest extends WithBackend {
    /**
     * Application context used to build launch intents and to read the string resources that the
     * assertions compare against.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Stores alice as the log-in does: the backend's user record read into UserInfo. */
    private void login() {
        AppRun.signIn(backend, 1);
    }

    /**
     * Builds an explicit intent for cls and adds the string extra "param" only when param is
     * non-null; the shake tests pass the event's activity id this way. AppRun.launch then returns
     * the started activity, typed as T.
     */
    private <T extends Activity> T start(Class<T> cls, String param) {
        Intent intent = new Intent(app, cls);
        if (param != null) {
            intent.putExtra("param", param);
        }
        return AppRun.launch(intent);
    }

    /**
     * Reads the text of the TextView with the given id. It throws a ClassCastException if the view
     * is not a TextView, and a NullPointerException if the layout lacks the id.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Checks that the intent is a chooser and returns the intent wrapped in its EXTRA_INTENT, so a
     * test can assert on the share or mail intent the user would pick from.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void settingsLinksContactAndExit() {
        login();
        Settings settings = start(Settings.class, null);
        // Settings puts its PreferenceFragment in android.R.id.content, so the fragment is found
        // there; the email summary shows the signed-in user's address.
        PreferenceFragment f = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("alice@example.com", f.findPreference("prefEmail").getSummary());

        // Each link preference starts a view intent whose data must equal the matching URL string
        // resource. nextStarted hands back started intents one at a time, so each tap is checked
        // against its own intent.
        AppRun.tapPreference(f, "prefTestimonial");
        assertEquals(app.getString(R.string.URL_TESTIMONIAL), AppRun.nextStarted().getDataString());
        AppRun.tapPreference(f, "prefPolicy");
        assertEquals(app.getString(R.string.URL_PRIVACY_POLICY), AppRun.nextStarted().getDataString());
        AppRun.tapPreference(f, "prefService");
        assertEquals(app.getString(R.string.URL_TERMS_SERVICE), AppRun.nextStarted().getDataString());
        // Tell-a-friend goes through a chooser, and the shared text ends with the app's package as
        // an id parameter.
        AppRun.tapPreference(f, "prefTellFriend");
        Intent share = chosen(AppRun.nextStarted());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=my.com.selverex"));

        // Contact Us shows a list dialog. Item 0 leads to a mail chooser whose data's
        // scheme-specific part is the contact address and whose body carries the app version. Item
        // 1 dials the contact phone.
        AppRun.tapPreference(f, "prefContactUs");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent mail = chosen(AppRun.nextStarted());
        assertEquals(app.getString(R.string.contact_email), mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Version : 2.35"));
        // A new dialog is shown on each tap, so the latest dialog is the one for this tap.
        AppRun.tapPreference(f, "prefContactUs");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent dial = AppRun.nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + app.getString(R.string.contact_phone), dial.getDataString());

        // Exit finishes Settings and sets RESULT_OK for the activity that started it.
        AppRun.tapPreference(f, "prefExit");
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    /**
     * Taps a list row, which opens a PopupMenu, then runs every menu item whose title equals
     * action. If no title matches, nothing runs. AppRun.settle is called before returning, so
     * callers can assert right away.
     */
    private static void choose(ProjectList screen, int row, String action) {
        ListView list = screen.getListView();
        list.performItemClick(list.getChildAt(row), row, row);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (action.equals(menu.getMenu().getItem(i).getTitle().toString())) {
                menu.getMenu().performIdentifierAction(menu.getMenu().getItem(i).getItemId(), 0);
            }
        }
        AppRun.settle();
    }

    /**
     * Presses the positive button of the latest dialog, so it must come right after the step that
     * shows the confirmation.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle();
    }

    /**
     * Collects the projectName of each adapter item in adapter order; the duplicate and remove
     * assertions compare this order.
     */
    private static List<String> names(ProjectList screen) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < screen.getListAdapter().getCount(); i++) {
            names.add(((SavedProjectInfo) screen.getListAdapter().getItem(i)).projectName);
        }
        return names;
    }

    @Test
    public void projectListOpensDuplicatesRemovesAndSendsGuestsToLogin() throws Exception {
        // With no stored user, ProjectList starts Login and finishes itself.
        ProjectList guest = start(ProjectList.class, null);
        assertEquals("my.com.selverex.view.Login", AppRun.nextStarted().getComponent().getClassName());
        assertTrue(guest.isFinishing());

        login();
        // A saved photobook project as the editor keeps it, already ordered.
        CheckoutTest.saveProject(app, "20240101093000", "SCS0808", "SCS0808_T01");
        // Recording order id 5 on the project marks it as ordered, and the Open and Remove actions
        // refuse ordered projects.
        new SavedProjectList(app).updateOrderInfo("20240101093000", 5);

        ProjectList screen = start(ProjectList.class, null);
        AppRun.settle();
        assertEquals("Photobook", text(screen, R.id.textProductName));
        assertEquals("8x8", text(screen, R.id.textProductSize));

        choose(screen, 0, "Open");
        assertEquals("Ordered project cannot be modified.", ShadowToast.getTextOfLatestToast());
        // Duplicating is allowed for an ordered project: the copy gets " (copy)" added to its name
        // and is listed first.
        choose(screen, 0, "Duplicate");
        confirm();
        assertEquals("[Langkawi (copy), Langkawi]", names(screen).toString());
        choose(screen, 1, "Remove");
        assertEquals("Ordered project cannot be removed.", ShadowToast.getTextOfLatestToast());

        // Row 0 is now the copy, which carries no order, so Open starts the editor with a project
        // code that differs from the original's.
        choose(screen, 0, "Open");
        Intent editor = AppRun.awaitStarted(5000);
        assertEquals("my.com.selverex.view.PhotobookEditor", editor.getComponent().getClassName());
        assertEquals("SCS0808", editor.getStringExtra("ProductCode"));
        assertFalse("20240101093000".equals(editor.getStringExtra("ProjectCode")));
        // Removing the copy after confirmation leaves only the original project.
        choose(screen, 0, "Remove");
        confirm();
        assertEquals("[Langkawi]", names(screen).toString());
    }

    /**
     * Returns the text of the first child of the content frame, which these two layouts are
     * expected to have as a TextView.
     */
    private static String shown(Activity a) {
        return ((TextView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void aboutUsShowsItsLayout() {
        assertEquals(app.getString(R.string.app_name), shown(start(AboutUs.class, null)));
    }

    @Test
    public void paymentGatewayShowsItsLayout() {
        assertEquals("Payment", shown(start(PaymentGateway.class, null)));
    }

    /**
     * Sends one accelerometer reading with the given x, y and z values to every listener
     * registered on the shadow SensorManager.
     */
    private static void shake(SensorManager sensors, Sensor sensor, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    @Test
    public void shakeGameRunsThroughShakeResult() {
        login();
        // The device's parts: an accelerometer and the sound file's media.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // Gives the jump sound's resource URI a 300 ms duration and no preparation delay;
        // ShadowMediaPlayer needs media info for a data source before it can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://my.com.selverex/" + R.raw.jump),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        final List<MediaPlayer> players = new ArrayList<>();
        // Keeps every MediaPlayer created, so the test can later check that the first one reached
        // the END state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        final ShakeActivity game = start(ShakeActivity.class, "7");
        // Waits until the title shows the game has loaded, then checks the message of the intro
        // dialog.
        AppRun.until(() -> "Shake & Win".contentEquals(game.getTitle()), 10000);
        assertEquals("Shake your phone to win a prize!",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The first reading is at rest, with gravity on y. The second is a larger jolt on all
        // axes, and the ball's bounce animation follows it.
        shake(sensors, accelerometer, 0f, 9.8f, 0f);
        shake(sensors, accelerometer, 18f, 14f, 6f);
        final View ball = game.findViewById(R.id.ball);
        assertTrue(ball.getAnimation().getInterpolator() instanceof BounceInterpolator);
        // The game ends with a toast once the prize is drawn, so waiting for the toast means the
        // result is in place.
        AppRun.until(() -> ShadowToast.getTextOfLatestToast() != null, 10000);

        String number = text(game, R.id.txtNumber);
        // The event's resultDesc is a list split on "##" and indexed by the drawn number; for
        // example, "A##B##C" with number 2 gives the gift "C".
        String gift = backend.store.shakeEvents.get(0).resultDesc.split("##")[Integer.parseInt(number)];
        assertEquals(R.drawable.bear_labor_2, shadowOf(ball.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, game.findViewById(R.id.btnGameNext).getVisibility());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        // The win is stored against user 1, with the drawn number as the gift id.
        Store.ShakeResult stored = backend.store.shakeResults.get(0);
        assertEquals(1, (int) stored.userid);
        assertEquals(Integer.parseInt(number), (int) stored.giftid);
        assertEquals("Congratulations! You won " + gift, ShadowToast.getTextOfLatestToast());
        assertTrue(game.isFinishing());

        // A second try goes straight to the earlier result.
        start(ShakeActivity.class, "7");
        // Starting the same event again starts ShakeResult instead of the game. awaitStarted picks
        // up that intent so it can be launched here.
        ShakeResult result = AppRun.launch(AppRun.awaitStarted(10000));
        assertEquals(number, text(result, R.id.txtNumber));
        assertEquals("You won " + gift + "!", text(result, R.id.txtMsgResult));
        assertEquals("alice@example.com", text(result, R.id.txtEmail));
        ((EditText) result.findViewById(R.id.txtPassCode)).setText("1234");
        // A wrong pass code leaves the prize unredeemed. The right code disables the button, and
        // no second result is stored.
        result.findViewById(R.id.btnRedeem).performClick();
        assertEquals("Incorrect Pass Code", ShadowToast.getTextOfLatestToast());
        ((EditText) result.findViewById(R.id.txtPassCode)).setText("7788");
        result.findViewById(R.id.btnRedeem).performClick();
        assertFalse(result.findViewById(R.id.btnRedeem).isEnabled());
        assertEquals(1, backend.store.shakeResults.size());

        // An event that needs a newer app version.
        Gson gson = new Gson();
        // A round trip through Gson gives an independent copy of the event. The copy then gets id
        // 8 and a minimum version of 3.0, which the app does not meet.
        Store.ShakeEvent newer = gson.fromJson(gson.toJson(backend.store.shakeEvents.get(0)), Store.ShakeEvent.class);
        newer.activityID = 8;
        newer.minVersion = 3.0;
        backend.store.shakeEvents.add(newer);
        final ShakeActivity old = start(ShakeActivity.class, "8");
        // The game finishes itself with the update-required message instead of running.
        AppRun.until(old::isFinishing, 10000);
        assertEquals(app.getString(R.string.err_require_app_update), ShadowToast.getTextOfLatestToast());
    }
}
