/*
 * Opens My Orders from Landing's Account tab and checks the listed orders of user 1. The checks
 * cover status text, links started as view intents, which controls each status shows, refresh,
 * re-upload through FileUpload, and editing through LayflatEditor. Order state is set and read in
 * the backend's store. Some tests first save a project locally and record order 1002 on it,
 * because re-upload and edit look that project up. Results from the screens the app starts are
 * passed back by hand with receiveResult.
 */
package my.com.selverex;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import backend.Store;
import my.com.selverex.classes.application.BoxInfo;
import my.com.selverex.classes.application.PageInfo;
import my.com.selverex.classes.application.ProjectInfo;
import my.com.selverex.classes.application.SavedProjectList;
import my.com.selverex.util.EditorBase;
import my.com.selverex.view.FileUpload;
import my.com.selverex.view.Landing;
import my.com.selverex.view.LayflatEditor;
import my.com.selverex.view.MyOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My orders: Account tab -> My Orders against the backend stand-in's orders of the user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class MyOrderTest extends WithBackend {
    /**
     * Project code of the locally saved project, passed to FileUpload as its projectCode extra.
     */
    private static final String PROJECT = "20251104181500";
    private Application app;
    /**
     * The My Orders screen opened by openMyOrders; the list helpers read from it, so they work
     * only after that call.
     */
    private MyOrder myOrder;

    @Before
    public void setUp() throws Exception {
        DeviceHttp.install();
        app = RuntimeEnvironment.getApplication();
        // Every test starts signed in as user 1, whose orders the backend holds.
        CheckoutTest.logIn(backend, 1);
    }

    /** The layflat book that was ordered as SX1002 (paid, waiting for its upload). */
    private void saveOrderedProject() throws Exception {
        CheckoutTest.saveProject(app, PROJECT, "LHS0808", "LHS0808_T01");
        // Header id 1002 belongs to SX1002, so that row's re-upload finds this project.
        new SavedProjectList(app).updateOrderInfo(PROJECT, 1002);
    }

    /** Landing's Account tab, then its "My Orders" row. */
    private void openMyOrders() {
        openMyOrders(new Intent(app, Landing.class));
    }

    /**
     * The Landing intent is a parameter so a test can open My Orders from the intent the launcher
     * produced.
     */
    private void openMyOrders(Intent landingIntent) {
        Landing landing = AppRun.launch(landingIntent);
        ((BottomNavigationView) landing.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_account);
        AppRun.settle();
        PreferenceFragment account = (PreferenceFragment) landing.getFragmentManager().findFragmentById(R.id.frame_layout);
        Preference item = account.findPreference("prefMyOrder");
        ListView rows = (ListView) account.getView().findViewById(android.R.id.list);
        ListAdapter adapter = rows.getAdapter();
        // The row holding prefMyOrder is found by identity in the preference list's adapter and
        // clicked as a list item.
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == item)
                rows.performItemClick(adapter.getView(i, null, rows), i, adapter.getItemId(i));
        Intent intent;
        // Intents for other screens are skipped until the My Orders one arrives, with each wait
        // lasting up to 20 seconds.
        do {
            intent = AppRun.awaitStarted(20000);
        } while (!MyOrder.class.getName().equals(intent.getComponent().getClassName()));
        myOrder = AppRun.launch(intent);
    }

    private ListView list() {
        return (ListView) myOrder.findViewById(R.id.list);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        // Each entry joins the job number and status text in list order, for example "SX1001
        // Status : Unpaid".
        for (int i = 0; i < list().getChildCount(); i++)
            rows.add(text(list().getChildAt(i), R.id.textJobNo) + " " + text(list().getChildAt(i), R.id.textStatus));
        return rows;
    }

    private View row(String jobNo) {
        for (int i = 0; i < list().getChildCount(); i++)
            if (text(list().getChildAt(i), R.id.textJobNo).equals(jobNo))
                return list().getChildAt(i);
        // Fails the test when no visible row shows the job number.
        throw new AssertionError("no row " + jobNo);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps the view and returns the browser intent the app sent. */
    private String browse(View v) {
        v.performClick();
        // Waits up to five seconds for the started intent and checks that it is a view intent
        // before returning its data.
        Intent intent = AppRun.awaitStarted(5000);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void listsOrdersWithLinksAndRefresh() {
        openMyOrders();
        // Waits for all five orders of user 1 to be laid out before reading the rows.
        AppRun.until(() -> list().getChildCount() == 5, 20000);
        assertEquals("[SX1001 Status : Unpaid, SX1002 Status : Paid - Waiting for upload, SX1003 Status : Uploaded, "
                + "SX1004 Status : Shipped, SX1005 Status : On Hold - Combine Shipping]", rows().toString());
        assertEquals("Layflat Book 8 x 8", text(row("SX1002"), R.id.textProductDesc));
        assertEquals("Date Order : 2025-11-05 09:30:00", text(row("SX1002"), R.id.textDateOrder));

        View shipped = row("SX1004");
        assertEquals("Delivery Tracking Number : ER123456789MY", text(shipped, R.id.textConsignment));
        assertEquals("https://track.example/poslaju/ER123456789MY", browse(shipped.findViewById(R.id.textConsignment)));
        assertEquals("https://flipbook.example/SX1003", browse(row("SX1003").findViewById(R.id.textEflip)));
        assertEquals("https://pay.example/postage?job=SX1005", browse(row("SX1005").findViewById(R.id.btnPayPostage)));
        // The controls depend on status: an unpaid order has no re-upload or tracking number, a
        // shipped order has no postage button, and an uploaded order cannot be edited.
        assertTrue(!shown(row("SX1001"), R.id.btnReUpload) && !shown(row("SX1004"), R.id.btnPayPostage)
                && !shown(row("SX1001"), R.id.textConsignment) && !shown(row("SX1003"), R.id.btnEditProject));

        // Pull to refresh shows the orders as they are now.
        backend.store.order(1004).orderstatus = "Delivered";
        // onRefresh is called directly, and the row shows the new status once the reload arrives.
        myOrder.onRefresh();
        AppRun.until(() -> text(row("SX1004"), R.id.textStatus).equals("Status : Delivered"), 20000);
    }

    @Test
    public void uploadsAgainAndTheStatusChanges() throws Exception {
        saveOrderedProject();
        openMyOrders();
        AppRun.until(() -> list().getChildCount() == 5, 20000);
        row("SX1002").findViewById(R.id.btnReUpload).performClick();
        Intent request = AppRun.awaitStarted(5000);
        assertEquals(FileUpload.class.getName(), request.getComponent().getClassName());
        assertEquals(PROJECT, request.getStringExtra("projectCode"));
        // FileUpload gets the saved project code and the order header id; a result of 0 here would
        // mean the extra was missing.
        assertEquals(1002, request.getIntExtra("orderHeaderId", 0));

        FileUpload upload = AppRun.launch(request);
        AppRun.until(upload::isFinishing, 20000);
        // The result is handed back by hand. The row then switches to Uploaded, with both
        // re-upload and edit hidden.
        shadowOf(myOrder).receiveResult(request, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
        AppRun.until(() -> text(row("SX1002"), R.id.textStatus).equals("Status : Uploaded"), 20000);
        assertTrue(!shown(row("SX1002"), R.id.btnReUpload) && !shown(row("SX1002"), R.id.btnEditProject));
        Store.Order order = backend.store.order(1002);
        // Five files reach order 1002, and the project JSON carries the order's header id and
        // product code.
        assertEquals(5, order.files.size());
        assertTrue(order.project.contains("\"orderHeaderId\":1002"));
        assertTrue(order.project.contains("\"productCode\":\"LHS0808\""));
    }

    @Test
    public void refusedUploadIsNotTakenForDone() throws Exception {
        saveOrderedProject();
        openMyOrders();
        AppRun.until(() -> list().getChildCount() == 5, 20000);
        // The shop no longer holds the order: it answers the upload 404.
        backend.store.orders.remove(backend.store.order(1002));
        row("SX1002").findViewById(R.id.btnReUpload).performClick();
        FileUpload upload = AppRun.launch(AppRun.awaitStarted(5000));
        AppRun.until(upload::isFinishing, 20000);
        // A refused upload ends with RESULT_CANCELED and a failure toast, not with the success
        // result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(upload).getResultCode());
        assertEquals("Upload Failed", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A layflat book made and saved in LayflatEditor from six photos; SX1002 is recorded on it as
     * the payment stage records a paid order.
     */
    private String orderedLayflatBook() throws Exception {
        // Photo paths are joined with "|" and no leading separator, for example
        // "p0|p1|p2|p3|p4|p5".
        StringBuilder photos = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            File photo = new File(app.getFilesDir(), "photo" + i + ".jpg");
            // Each photo is a blank 640x480 JPEG written to the app's files directory.
            ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", photo);
            photos.append(i == 0 ? "" : "|").append(photo.getAbsolutePath());
        }
        Bundle b = new Bundle();
        b.putString("PhotoList", photos.toString());
        b.putString("ThemeCode", "LHS0808_T01");
        b.putString("ProductCode", "LHS0808");
        LayflatEditor editor = AppRun.launch(new Intent(app, LayflatEditor.class).putExtras(b));
        editorReady(editor);
        editor.findViewById(R.id.actionSave).performClick();
        SavedProjectList list = new SavedProjectList(app);
        list.loadList();
        // Takes the first saved project; in the test that calls this, it is the only one saved.
        String code = list.item.get(0).projectCode;
        list.updateOrderInfo(code, 1002);
        // Order 1002 is recorded in both the saved list and the project itself, as the payment
        // stage does.
        new ProjectInfo(app).update(code, 1002);
        return code;
    }

    /** The editor's window gets the focus (the device's part), then every photo box shows its photo. */
    private static void editorReady(EditorBase editor) {
        // The editor is given window focus first. The wait then needs RunOnce to be non-zero and
        // every box on every page to hold a drawable before actions are tapped.
        editor.onWindowFocusChanged(true);
        AppRun.until(() -> {
            if (editor.RunOnce == 0)
                return false;
            for (PageInfo page : editor._projectInfo.page)
                for (BoxInfo box : page.Box)
                    if (box.imgView == null || box.imgView.getDrawable() == null)
                        return false;
            return true;
        }, 30000);
    }

    @Test
    public void editReopensTheProjectAndItsOrderActionUploadsAgain() throws Exception {
        // Starting from the launcher yields Landing's intent, which is later used to open My
        // Orders.
        AppRun.launch(AppRun.launcherIntent());
        Intent landing = AppRun.awaitStarted(60000);
        String code = orderedLayflatBook();
        openMyOrders(landing);
        AppRun.until(() -> list().getChildCount() == 5, 20000);
        row("SX1002").findViewById(R.id.btnEditProject).performClick();
        Intent edit = AppRun.awaitStarted(5000);
        assertEquals(LayflatEditor.class.getName(), edit.getComponent().getClassName());
        assertEquals("LHS0808", edit.getStringExtra("ProductCode"));
        assertEquals(code, edit.getStringExtra("ProjectCode"));
        assertEquals("LHS0808_T01", edit.getStringExtra("ThemeCode"));
        assertEquals("edit", edit.getStringExtra("Mode"));

        LayflatEditor editor = AppRun.launch(edit);
        editorReady(editor);
        editor.findViewById(R.id.actionOrder).performClick();
        AppRun.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the order dialog starts FileUpload for order 1002, since the project carries
        // that order.
        Intent request = AppRun.awaitStarted(5000);
        assertEquals(FileUpload.class.getName(), request.getComponent().getClassName());
        assertEquals(1002, request.getIntExtra("orderHeaderId", 0));
        FileUpload upload = AppRun.launch(request);
        AppRun.until(upload::isFinishing, 20000);
        shadowOf(editor).receiveResult(request, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
        // After the upload result is handed back, the editor starts My Orders.
        Intent back = AppRun.awaitStarted(20000);
        assertEquals(MyOrder.class.getName(), back.getComponent().getClassName());
        Store.Order order = backend.store.order(1002);
        assertEquals("Uploaded", order.orderstatus);
        // This project yields four files, unlike the five from the other saved project.
        assertEquals(4, order.files.size());
        assertTrue(order.project.contains("\"projectCode\":\"" + code + "\""));
    }

    @Test
    public void missingProjectAndNoOrders() {
        openMyOrders();
        AppRun.until(() -> list().getChildCount() == 5, 20000);
        // With no saved project for SX1002, both re-upload and edit show the missing-project toast
        // and start nothing.
        row("SX1002").findViewById(R.id.btnReUpload).performClick();
        assertEquals("Missing project.", ShadowToast.getTextOfLatestToast());
        row("SX1002").findViewById(R.id.btnEditProject).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Missing project.", ShadowToast.getTextOfLatestToast());
        assertNull(AppRun.nextStarted());

        // bob has no orders.
        CheckoutTest.logIn(backend, 2);
        openMyOrders();
        AppRun.until(() -> "You have no orders yet.".equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertEquals(0, list().getChildCount());
    }
}
