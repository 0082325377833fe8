/*
 * Tests Landing for a signed-in user against the test backend. setUp stores the branding and the
 * current version and marks the assets as copied, so each launch goes straight to Landing's own
 * checks. The tests cover the update question, which can be dismissed unless the backend marks the
 * version critical; a critical one can't be cancelled and opens the store. They also cover the
 * Promotion tab's badge, the sign-up gift dialog's Start button, and inputs that must not stop
 * Landing: an interrupted permission request, an empty version answer and a short page link.
 */
package my.com.selverex;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import my.com.selverex.classes.application.BrandingInfo;
import my.com.selverex.util.Utils;
import my.com.selverex.view.Landing;
import my.com.selverex.view.ProductSizeList;
import my.com.selverex.view.ThemeCategory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Landing's version check, the sign-up gift dialog and the Promotion badge, for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class LandingTest extends WithBackend {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppRun.signIn(backend, 1);
        new BrandingInfo(app).store("SELVEREX", "MY", "Malaysia", "RM", "MYR");
        // an earlier launch stored the version and copied the assets
        Utils.checkLatestAppVersion(app);
        // commit() writes the preference before it returns, so the flag is on disk before any test
        // launches the app.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("CopyAssets", true).commit();
    }

    /**
     * The gift dialog is found separately by its voucher view; this only returns the first
     * AlertDialog shown, or null when there is none.
     */
    private static AlertDialog updateDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    @Test
    public void launchShowsUpdateGiftAndPromotionBadge() {
        AppRun.launch(AppRun.launcherIntent());
        Landing landing = AppRun.launch(AppRun.awaitStarted(30000));
        // Children of the bottom menu view are the tab items in menu order (Home, Project,
        // Promotion, Account), so index 1 is Project and 2 is Promotion.
        ViewGroup menu = (BottomNavigationMenuView) landing.bottomNavigationView.getChildAt(0);
        ViewGroup project = (ViewGroup) menu.getChildAt(1);
        ViewGroup promotion = (ViewGroup) menu.getChildAt(2);
        // The badge is added as an extra child of the Promotion item, so Promotion having more
        // children than Project means the badge is in place.
        AppRun.until(() -> updateDialog() != null && promotion.getChildCount() > project.getChildCount(), 10000);

        AlertDialog update = updateDialog();
        assertTrue(shadowOf(update).isCancelable());
        assertEquals("No", update.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // The badge is taken as the item's last child.
        View badge = promotion.getChildAt(promotion.getChildCount() - 1);
        assertEquals(View.VISIBLE, badge.getVisibility());
        landing.findViewById(R.id.action_promotion).performClick();
        // Opening the tab hides the badge with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, badge.getVisibility());

        Dialog gift = null;
        // If several dialogs hold a voucher view, the loop keeps the last one shown.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.txtVoucher) != null) {
                gift = d;
            }
        }
        assertEquals("WELCOME20", ((TextView) gift.findViewById(R.id.txtVoucher)).getText().toString());
        assertEquals("Voucher expires: 2099-12-31 23:59:59", ((TextView) gift.findViewById(R.id.txtEnddate)).getText().toString());
        gift.findViewById(R.id.btnStart).performClick();
        // The extras checked are the product code and photo count that ThemeCategory is opened
        // with, the same two that Editing.startTheme passes.
        Intent page = AppRun.nextStarted();
        assertEquals(ThemeCategory.class.getName(), page.getComponent().getClassName());
        assertEquals("SCS0606", page.getStringExtra("ProductCode"));
        assertEquals(4, page.getIntExtra("photoQuantity", 0));
    }

    @Test
    public void criticalUpdateCannotBeCancelledAndLeadsToTheStore() {
        // The first stored version is marked critical before Landing starts, so its version check
        // gets the critical answer.
        backend.store.versions.get(0).isCritical = 1;
        AppRun.launch(new Intent(app, Landing.class));
        AppRun.until(() -> updateDialog() != null, 10000);
        AlertDialog update = updateDialog();
        assertFalse(shadowOf(update).isCancelable());
        // The No button stays in the dialog but is hidden, leaving Yes as the only way out.
        assertEquals(View.GONE, update.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertEquals("market://details?id=my.com.selverex", AppRun.nextStarted().getDataString());
    }

    @Test
    public void interruptedPermissionRequestEmptyVersionAnswerAndShortGiftLinkLeaveLandingRunning() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Landing landing = AppRun.launch(new Intent(app, Landing.class));
        // Empty permission and result arrays are what an interrupted request delivers; Landing
        // must still answer with its denied toast.
        landing.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals("PERMISSION_DENIED", ShadowToast.getTextOfLatestToast());
        // an empty body read from the network is a new string, not the "" literal
        landing.new CheckVersionTaskListener().onFinished(new String(""));
        assertNull(updateDialog());
        landing.goPage("2||PHOTOPRINT||true||");
        Intent page = AppRun.nextStarted();
        assertEquals(ProductSizeList.class.getName(), page.getComponent().getClassName());
        // The default given to getBooleanExtra is true, so reading false shows that Landing put
        // the extra explicitly as false for this link.
        assertFalse(page.getBooleanExtra("isSubProduct", true));
    }
}
