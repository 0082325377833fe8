/*
 * Tests, under Robolectric and against the backend from WithBackend, the three ways a notification
 * can reach the user: a boot broadcast schedules an hourly alarm whose runs start
 * NotificationService, a push data message goes through TokenService, and the push switch in
 * Account turns both off. setUp signs in and stores branding before each test, then keeps the
 * shadow notification and alarm managers that every test reads. Starting a service only queues its
 * intent, so each boot or alarm fire has to be followed by settle and then runStartedService. The
 * scheduled check always posts under id 1, so the tests read id 1 and expect a newer notification
 * to replace the older one there.
 */
package my.com.selverex;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import my.com.selverex.Fragment.Account;
import my.com.selverex.classes.application.BrandingInfo;
import my.com.selverex.classes.application.TokenService;
import my.com.selverex.util.NotificationService;
import my.com.selverex.view.Landing;
import my.com.selverex.view.SplashScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scheduled notification check, boot, push messages, and the push switch. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends WithBackend {
    private Application app;
    private ShadowNotificationManager shown;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppRun.signIn(backend, 1);
        new BrandingInfo(app).store("SELVEREX", "MY", "Malaysia", "RM", "MYR");
        shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Runs the service that the app asked the system to start, as the system would. */
    private void runStartedService() {
        // getNextStartedService returns null when nothing was started, so this line fails with an
        // exception rather than an assertion if the check was never started.
        Intent intent = shadowOf(app).getNextStartedService();
        // The component is checked before the intent is handled, so an intent for some other
        // service makes the test fail instead of being run as NotificationService.
        assertEquals(NotificationService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(NotificationService.class, intent).create().handleIntent();
    }

    private String shownTitle() {
        // Null when the scheduled check has posted nothing yet, so AppRun.until can poll this
        // helper from the start.
        Notification n = shown.getNotification(1);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    private static RemoteMessage push(String title, String body) {
        // The title and body go in the message's data map, which is what TokenService reads.
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("body", body);
        return new RemoteMessage(data);
    }

    @Test
    public void bootSchedulesTheCheckAndEachRunShowsOneNewNotification() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppRun.settle();
        // The alarm must repeat each hour; only the interval is checked, not the first trigger
        // time.
        assertEquals(AlarmManager.INTERVAL_HOUR, alarms.peekNextScheduledAlarm().interval);

        runStartedService();
        AppRun.until(() -> "New themes are here".equals(shownTitle()), 10000);
        Notification first = shown.getNotification(1);
        assertEquals("20 new photobook themes to try.", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent behind the tap on this first notification opens a page of the backend
        // in a browser view, not an activity of the app.
        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(backend.base + "/testimonial.html", tap.getDataString());
        // After the first notification is shown, the default shared preferences are expected to
        // hold "notf-11" set to "true".
        assertEquals("true", PreferenceManager.getDefaultSharedPreferences(app).getString("notf-11", ""));

        // Firing the alarm only sends its broadcast; settle lets the receiver ask for the service,
        // which runStartedService then runs.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        AppRun.settle();
        runStartedService();
        AppRun.until(() -> "Your memories, printed".equals(shownTitle()), 10000);
        Notification second = shown.getNotification(1);
        assertNotNull(second.getLargeIcon());
        // The second notification has a large icon, and a tap opens SplashScreen rather than a
        // link.
        assertEquals(SplashScreen.class.getName(),
                shadowOf(second.contentIntent).getSavedIntent().getComponent().getClassName());

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        AppRun.settle();
        runStartedService();
        // Nothing new is expected on the third run, so there is no condition to wait on; four
        // settles give it time instead.
        for (int i = 0; i < 4; i++) {
            AppRun.settle();
        }
        // Still the same object at id 1 and only one notification: the third run neither added nor
        // replaced anything.
        assertSame(second, shown.getNotification(1));
        assertEquals(1, shown.size());
    }

    @Test
    public void pushDataMessageShowsItsTitleAndBody() {
        TokenService service = Robolectric.buildService(TokenService.class).create().get();
        service.onMessageReceived(push("Weekend sale", "All cards 20% off."));
        assertEquals(1, shown.size());
        Notification n = shown.getAllNotifications().get(0);
        assertEquals("Weekend sale", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("All cards 20% off.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A message with an empty data map shows nothing and leaves the earlier notification in
        // place.
        service.onMessageReceived(new RemoteMessage(Collections.<String, String>emptyMap(), "No data"));
        assertEquals(1, shown.size());
        assertSame(n, shown.getAllNotifications().get(0));
    }

    @Test
    public void pushSwitchTurnedOffInAccountStopsTheScheduledCheckAndPushes() {
        Landing landing = AppRun.launch(new Intent(app, Landing.class));
        landing.findViewById(R.id.action_account).performClick();
        AppRun.settle();
        Account account = (Account) landing.getFragmentManager().findFragmentById(R.id.frame_layout);
        AppRun.tapPreference(account, "prefPushNotification");
        assertFalse(((CheckBoxPreference) account.findPreference("prefPushNotification")).isChecked());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppRun.settle();
        // With the switch off, the boot schedules no alarm and starts no service, and a push posts
        // nothing.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
        Robolectric.buildService(TokenService.class).create().get().onMessageReceived(push("Weekend sale", "All cards 20% off."));
        assertEquals(0, shown.size());
    }
}
