/*
 * Drives the order activity of a saved photobook through its stages, spec, address, shipping
 * option, summary and payment, by tapping the views it builds, and checks the prices, taxes,
 * vouchers and orders that result in the backend's store. Each test starts from setUp, which signs
 * user 1 in, stores the branding and saves one five-page project, so openCheckout can find the
 * project by its code. The helpers share the master field, which openCheckout sets and every stage
 * helper reads, so openCheckout must run first in each test. Activities that the checkout starts
 * are launched by hand and their results handed back through returnResult.
 */
package my.com.selverex;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import backend.Backend;
import backend.Store;
import my.com.selverex.classes.application.BoxInfo;
import my.com.selverex.classes.application.BrandingInfo;
import my.com.selverex.classes.application.PageInfo;
import my.com.selverex.classes.application.ProjectInfo;
import my.com.selverex.classes.application.SavedProjectInfo;
import my.com.selverex.classes.application.SavedProjectList;
import my.com.selverex.classes.application.TextInfo;
import my.com.selverex.view.FileUpload;
import my.com.selverex.view.FragmentOrderMaster;
import my.com.selverex.view.InsertVoucher;
import my.com.selverex.view.MyOrder;
import my.com.selverex.view.PaymentBrowser;
import my.com.selverex.view.PaymentWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Checkout: a saved photobook's order action opens FragmentOrderMaster; spec, address,
 * shipping option, summary and payment run against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest extends WithBackend {
    /**
     * Code of the one saved project: setUp saves it, openCheckout passes it as the projectCode
     * extra and the upload test expects it back on the upload intent.
     */
    private static final String PROJECT = "20260105093000";
    private Application app;
    /**
     * Set by openCheckout and replaced after a recreate, since the stage helpers all look views up
     * on it.
     */
    private FragmentOrderMaster master;

    @Before
    public void setUp() throws Exception {
        // Set before any activity is built, so every spinner created in the test already behaves
        // as on a device; tearDown clears it again.
        deviceSpinners(true);
        DeviceHttp.install();
        app = RuntimeEnvironment.getApplication();
        // User 1 must be signed in before the project is saved, because saveProject stamps the
        // project with userId 1.
        logIn(backend, 1);
        saveProject(app, PROJECT, "SCS0606", "SCS0606_T01");
    }

    @After
    public void tearDown() {
        // Stops the backend even when a test already stopped it to cut the connection.
        backend.stop();
        deviceSpinners(false);
    }

    /**
     * Host fix: Robolectric's Spinner.setSelection calls the selection listener at once, even for
     * the position already selected; a device calls it once, after layout, when the position changed.
     */
    static void deviceSpinners(boolean on) {
        // The property is cleared rather than set to false, so later tests see Robolectric's
        // default again.
        if (on)
            System.setProperty("robolectric.useRealSpinnerSelection", "true");
        else
            System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** alice as the app stores her after logging in (MainFragment: UserInfo and BrandingInfo). */
    static void logIn(Backend backend, int id) {
        AppRun.signIn(backend, id);
        new BrandingInfo(RuntimeEnvironment.getApplication()).store("SELVEREX", "MY", "Malaysia", "RM", "MYR");
    }

    /** A book (cover + 4 pages, one photo each) saved as the editor saves it. */
    static void saveProject(Application app, String code, String product, String theme) throws Exception {
        // Builds the project in the layout the editor writes, then saves both its content and its
        // entry in the saved list, which the order screens read.
        ProjectInfo project = new ProjectInfo(app);
        project.page = new ArrayList<PageInfo>();
        String[] pages = {"Back Cover,Front Cover", "Page 1", "Page 2", "Page 3", "Page 4"};
        for (int i = 0; i < pages.length; i++) {
            File photo = new File(app.getFilesDir(), "photo" + i + ".jpg");
            // Every page gets its own 640 by 480 photo file, so an upload sends five distinct
            // files.
            ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", photo);
            BoxInfo box = new BoxInfo();
            box.width = 405;
            box.height = 405;
            box.imgUri = photo.getAbsolutePath();
            // A centred square crop: 80 + 480 + 80 = 640 across and the full 480 down.
            box.cropX = 80;
            box.cropY = 0;
            box.cropWidth = 480;
            box.cropHeight = 480;
            PageInfo page = new PageInfo();
            page.pageDesc = pages[i];
            // The cover gets order 1 and the content pages pair up as spreads: i = 1 and 2 give
            // (4/2, 5/2) = 2, i = 3 and 4 give 3.
            page.pageOrder = i == 0 ? 1 : (i + 3) / 2;
            page.isPicture = 1;
            page.isTemplate = 1;
            page.contentType = i == 0 ? "Cover" : "Content";
            page.templateID = theme + (i == 0 ? "_C1" : "_P1");
            page.Text = new HashMap<String, TextInfo>();
            page.Box = new ArrayList<BoxInfo>();
            page.Box.add(box);
            project.page.add(page);
        }
        project.projectCode = code;
        project.projectName = "Langkawi";
        project.productCode = product;
        project.productCategoryCode = "PHOTOBOOK";
        project.themeCode = theme;
        // Four content pages, the cover not counted, matching the pageCount extra openCheckout
        // sends.
        project.pageCount = 4;
        project.userId = 1;
        project.productDesc = "Photobook||8x8";
        project.version = 1;
        project.dateCreate = "2026-01-05 09:30:00 AM";
        project.saveContent();
        SavedProjectInfo saved = new SavedProjectInfo();
        saved.projectCode = code;
        saved.projectName = project.projectName;
        saved.productCode = project.productCode;
        saved.themeCode = project.themeCode;
        saved.productDesc = project.productDesc;
        saved.dateCreate = project.dateCreate;
        saved.isEnable = 1;
        // Without this entry the project would be missing from the saved list that projectOrderId
        // reads back.
        new SavedProjectList(app).saveList(saved);
    }

    // ---- driving the checkout

    /** The editor's order action: FragmentOrderMaster with the extras EditorBase.actionBarOrder puts. */
    private ActivityController<FragmentOrderMaster> openCheckout() {
        Bundle b = new Bundle();
        b.putString("projectCode", PROJECT);
        b.putString("productCode", "SCS0606");
        b.putString("productCategoryCode", "PHOTOBOOK");
        b.putString("projectName", "Langkawi");
        b.putString("themeCode", "SCS0606_T01");
        b.putInt("pageCount", 4);
        // setup() runs create, start and resume, so the activity is on screen before the test taps
        // it.
        ActivityController<FragmentOrderMaster> checkout = Robolectric.buildActivity(FragmentOrderMaster.class,
                new Intent(app, FragmentOrderMaster.class).putExtras(b)).setup();
        master = checkout.get();
        // The spec stage fills its layout only once the backend has answered; until then there is
        // nothing to click.
        AppRun.until(() -> ((ViewGroup) master.findViewById(R.id.layoutOrderSpec)).getChildCount() > 0, 20000);
        return checkout;
    }

    /** To the summary, where the sign-up gift voucher is checked and applied by itself. */
    private void toSummary(int shippingRow) {
        toShippingOption(shippingRow);
        next();
        // The gift voucher is applied without any tap, so its description appearing marks the end
        // of the summary's requests.
        AppRun.until(() -> text(R.id.txtVoucherDesc).startsWith("WELCOME20"), 20000);
    }

    /** Glossy paper and hard cover, then address (MY, Selangor), then the shipping option at row. */
    private void toShippingOption(int shippingRow) {
        click(master.findViewById(R.id.layoutOrderSpec), "Glossy");
        click(master.findViewById(R.id.layoutOrderSpec), "Hardcover");
        // 56.00 is the price of one book once both Glossy and Hardcover are chosen; later tests
        // build their totals on it.
        assertEquals(56.0, master._orderInfo.productPrice, 0.001);
        next();
        // The state spinner is filled from the backend after the stage opens, so the wait comes
        // before reading it.
        AppRun.until(() -> "Selangor".equals(selected(R.id.spinnerState)), 20000);
        assertEquals("Malaysia", selected(R.id.spinnerCountry));
        // The address stage stops at its first failed check, with its message.
        next();
        assertEquals("Please indicate that you have read and agree to the Terms and Service and Privacy Policy.",
                ShadowToast.getTextOfLatestToast());
        master.findViewById(R.id.chkAgree).performClick();
        EditText address = (EditText) master.findViewById(R.id.txtAddress1);
        // A single space must still count as empty, so the address check trims what it reads.
        address.setText(" ");
        next();
        assertEquals("Address cannot be empty.", ShadowToast.getTextOfLatestToast());
        address.setText("12 Jalan SS2/24");
        next();
        // Three rows are expected once the shipping answer arrives; the list's laid-out children
        // are counted, not the adapter.
        AppRun.until(() -> shippingRows().size() == 3, 20000);
        assertEquals("[Standard (Pos Laju) (+ RM 8.88)\n3-5 working days. Free from RM150., "
                + "Express courier (+ RM 16.76)\n1-2 working days, Self collect (+ RM 0.00)\n"
                + "Collect at our Petaling Jaya studio]", shippingRows().toString());
        // Clicks by the full text of the row, so the row index picks the option: 0 standard, 1
        // express, 2 self collect.
        click(master.findViewById(R.id.layoutOrderShippingOption), shippingRows().get(shippingRow));
    }

    private void next() {
        // actionNext is the only way forward between stages; settle lets the click's posted work
        // run before anything is checked.
        master.actionNext.performClick();
        AppRun.settle();
    }

    private ArrayList<String> shippingRows() {
        ArrayList<String> rows = new ArrayList<String>();
        ViewGroup list = (ViewGroup) master.findViewById(R.id.layoutOrderShippingOption);
        // Only ListView children hold shipping rows; each row's first text line carries the name,
        // price and description.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof ListView)
                for (int j = 0; j < ((ListView) list.getChildAt(i)).getChildCount(); j++)
                    rows.add(((TextView) ((ListView) list.getChildAt(i)).getChildAt(j).findViewById(R.id.txtShippingOpt1)).getText().toString());
        return rows;
    }

    private String selected(int spinner) {
        Object item = ((Spinner) master.findViewById(spinner)).getSelectedItem();
        // Returns null for a spinner with no selection yet, so wait conditions comparing with a
        // string simply stay false.
        return item == null ? null : item.toString();
    }

    private String text(int id) {
        return ((TextView) master.findViewById(id)).getText().toString();
    }

    static void click(View root, String prefix) {
        // Fails with the prefix in the message when no shown view matches, rather than clicking
        // nothing.
        View v = find(root, prefix);
        assertNotNull("no view reads " + prefix, v);
        v.performClick();
        AppRun.settle();
    }

    static View find(View v, String prefix) {
        // Hidden views are skipped, so a label left over from another stage cannot match.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(prefix))
            return v;
        // Depth first, in child order: the first match in that order wins, so a prefix that
        // several labels share picks the earliest.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), prefix);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Hands the finished activity's result back to the checkout, as the system does. */
    private void returnResult(Intent request, Activity finished) {
        // The result is read only after the activity calls finish, since the result code and
        // intent are set before that.
        AppRun.until(finished::isFinishing, 20000);
        // Robolectric does not route results between activities, so the finished screen's result
        // is handed to the checkout as a reply to the same request.
        shadowOf(master).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        AppRun.settle();
    }

    private void toPayment() {
        next();
        // The payment stage is ready once its three method buttons exist.
        AppRun.until(() -> ((RadioGroup) master.findViewById(R.id.rdgPaymentMethod)).getChildCount() == 3, 20000);
    }

    /** Pays: Next on the payment stage with the method at the given label. */
    private Intent pay(String method) {
        click(master.findViewById(R.id.rdgPaymentMethod), method);
        next();
        // Paying starts another activity; this waits for that intent rather than launching it.
        return AppRun.awaitStarted(20000);
    }

    /** The row's description and amount in a summary section. */
    private String summaryRow(int section, int index) {
        View row = ((ViewGroup) master.findViewById(section)).getChildAt(index);
        // Each summary row holds its description and amount in separate views, joined here with
        // one space.
        return ((TextView) row.findViewById(R.id.txtDescripton)).getText() + " " + ((TextView) row.findViewById(R.id.txtAmount)).getText();
    }

    /** The status MyOrder draws for the order. */
    static String listedStatus(Intent myOrder, String jobNo) {
        ListView list = (ListView) AppRun.launch(myOrder).findViewById(R.id.list);
        // MyOrder fills its list from the backend, so the adapter is absent at first.
        AppRun.until(() -> list.getAdapter() != null, 20000);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built through the adapter, so off-screen rows are found too; null means no
            // row carries the job number.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.textJobNo)).getText().toString().equals(jobNo))
                return ((TextView) row.findViewById(R.id.textStatus)).getText().toString();
        }
        return null;
    }

    private Store.Order lastOrder() {
        // The newest order is the last one in the store's list; an empty list throws.
        return backend.store.orders.get(backend.store.orders.size() - 1);
    }

    // ---- tests

    @Test
    public void gatewayPaymentLeavesTheOrderUnpaid() throws Exception {
        openCheckout();
        toSummary(1);
        assertEquals("Sub Total : 56.00", summaryRow(R.id.layoutSummaryOrderSpec, 3));
        assertEquals("Express courier 16.76", summaryRow(R.id.layoutSummaryShippingOption, 0));
        // Product discount, shipping discount, total discount: the gift takes 20 % of 56.00, which
        // is 11.20.
        assertEquals("- 11.20 / 0.00 / 0.00", discounts());
        assertEquals("SST 6% (6.0%)", text(R.id.lblGST));
        // SST is rounded per part: 44.80 × 6 % = 2.688 gives 2.69, 16.76 × 6 % = 1.0056 gives
        // 1.01, together 3.70.
        assertEquals("3.70", text(R.id.txtTotalGST));
        // 44.80 + 16.76 + 3.70 = 65.26.
        assertEquals("65.26", text(R.id.txtTotalAmount));

        toPayment();
        assertEquals("Total : RM 65.26", text(R.id.txtPaymentAmount));
        assertNotNull(find(master.findViewById(R.id.rdgPaymentMethod), "Maybank2u"));
        assertNotNull(find(master.findViewById(R.id.rdgPaymentMethod), "Selverex credit"));
        // Counted before paying, so the later wait can tell that exactly one order was added.
        int orders = backend.store.orders.size();
        Intent request = pay("Credit Card");
        assertEquals(PaymentWebView.class.getName(), request.getComponent().getClassName());
        // Card payments open the web view with gateway 2.
        assertEquals(2, request.getIntExtra("Gateway", 0));

        // The gateway page (the device's web view) answers through its Pay link.
        PaymentWebView gateway = AppRun.launch(request);
        WebView web = (WebView) gateway.findViewById(R.id.PayWebView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:8089/gateway.html?orderid=1&amount=65.26&currency=MYR&paymentid=2", url);
        String page;
        // The page is fetched directly from the backend, since the shadow web view does not load
        // pages.
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher pay = Pattern.compile("id=\"pay\" href=\"([^\"]+)\"").matcher(page);
        assertTrue(pay.find());
        // An ordinary link is loaded once, by the app: the web view is told not to load it again.
        String link = new URL(new URL(url), "terms-of-service.html").toString();
        // True means the app took over loading the link itself; the following check shows it did
        // load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
        // Following the Pay link is what ends the gateway screen and sets its result.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new URL(new URL(url), pay.group(1)).toString());
        returnResult(request, gateway);

        // Both the new order and the closing dialog are awaited, as the dialog can appear after
        // the order is stored.
        AppRun.until(() -> backend.store.orders.size() == orders + 1 && dialogMessage() != null, 20000);
        assertEquals("Order SX1006 awaits payment.", dialogMessage());
        assertEquals("Unpaid", lastOrder().orderstatus);
        // A gateway order is neither paid nor open for upload, and the saved project stays
        // unlinked, with order id 0.
        assertEquals("0", lastOrder().canupload);
        assertEquals(Integer.valueOf(0), projectOrderId());
        // Nothing else is started: no upload screen follows an unpaid order.
        assertEquals(null, AppRun.nextStarted());
        assertEquals("Status : Unpaid", listedStatus(new Intent(app, MyOrder.class), "SX1006"));
    }

    private String dialogMessage() {
        // Only a support AlertDialog that is still showing counts, so progress dialogs and
        // dismissed alerts are ignored.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof android.support.v7.app.AlertDialog && d.isShowing())
                return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        return null;
    }

    private Integer projectOrderId() {
        SavedProjectList list = new SavedProjectList(app);
        list.loadList();
        // Item 0 is the one project saved in setUp.
        return list.item.get(0).orderHeaderId;
    }

    @Test
    public void creditPaidOrderIsUploadedAndListed() throws Exception {
        openCheckout();
        toSummary(1);
        toPayment();
        Intent request = pay("Selverex credit");
        assertEquals(PaymentBrowser.class.getName(), request.getComponent().getClassName());
        // The credit screen receives the amount to take, the same 65.26 as the summary.
        assertEquals(65.26, request.getDoubleExtra("Amount", 0), 0.001);
        PaymentBrowser credit = AppRun.launch(request);
        // alice holds no credit: the check says no.
        credit.findViewById(R.id.btnProceed).performClick();
        // The refusal comes as a toast and leaves the screen open, so the second tap can retry.
        AppRun.until(() -> "Insufficient credit for this payment.".equals(ShadowToast.getTextOfLatestToast()), 20000);
        // Only test code tops a balance up.
        backend.store.user(1).accountbalance = 100.0;
        credit.findViewById(R.id.btnProceed).performClick();
        returnResult(request, credit);
        // 100.00 − 65.26 = 34.74 taken from the balance.
        assertEquals(34.74, backend.store.user(1).accountbalance, 0.001);

        Intent upload = AppRun.awaitStarted(20000);
        assertEquals(FileUpload.class.getName(), upload.getComponent().getClassName());
        Store.Order order = lastOrder();
        assertEquals("Paid - Waiting for upload", order.orderstatus);
        assertEquals(order.orderheaderid.intValue(), upload.getIntExtra("orderHeaderId", 0));
        assertEquals(PROJECT, upload.getStringExtra("projectCode"));
        // The order id is written both to the saved list and to the project's own content.
        assertEquals(order.orderheaderid, projectOrderId());
        ProjectInfo saved = new ProjectInfo(app);
        saved.loadContent(PROJECT);
        assertEquals(order.orderheaderid, saved.orderHeaderId);

        returnResult(upload, AppRun.launch(upload));
        // One file per page photo, five in all, plus the project's content as text.
        assertEquals(5, order.files.size());
        assertTrue(order.project.contains("\"projectCode\":\"" + PROJECT + "\""));
        Intent myOrder = AppRun.awaitStarted(20000);
        assertEquals(MyOrder.class.getName(), myOrder.getComponent().getClassName());
        // After the upload the checkout closes itself and opens the order list.
        assertTrue(master.isFinishing());
        assertEquals("Status : Uploaded", listedStatus(myOrder, "SX1006"));
    }

    /** Inserts a voucher code through InsertVoucher; returns the toast of a refused code. */
    private String voucher(String code) {
        master.findViewById(R.id.btnAddVoucher).performClick();
        Intent request = AppRun.awaitStarted(20000);
        // The voucher screen gets the chosen cover and paper codes, so vouchers can be limited to
        // them.
        assertEquals("COV-HARD / PAP-GLOSS", request.getStringExtra("coverCode") + " / " + request.getStringExtra("paperCode"));
        InsertVoucher screen = AppRun.launch(request);
        // Counted first, because an earlier toast may still be the latest one.
        int toasts = ShadowToast.shownToastCount();
        ((EditText) screen.findViewById(R.id.txtVoucher)).setText(code);
        screen.findViewById(R.id.btnConfirmVoucher).performClick();
        AppRun.until(() -> ShadowToast.shownToastCount() > toasts, 20000);
        AppRun.settle();
        // A refused code leaves the screen open with its message; an accepted one closes it and
        // its result goes back to the summary.
        if (!screen.isFinishing())
            return ShadowToast.getTextOfLatestToast();
        returnResult(request, screen);
        AppRun.settle();
        return null;
    }

    private String discounts() {
        ViewGroup spec = (ViewGroup) master.findViewById(R.id.layoutSummaryOrderSpec);
        // The last spec row is the product discount, the second shipping row the shipping
        // discount, then the total discount.
        return ((TextView) spec.getChildAt(spec.getChildCount() - 1).findViewById(R.id.txtAmount)).getText() + " / "
                + ((TextView) ((ViewGroup) master.findViewById(R.id.layoutSummaryShippingOption)).getChildAt(1)
                .findViewById(R.id.txtAmount)).getText() + " / " + text(R.id.txtTotalDiscount);
    }

    @Test
    public void voucherRulesTaxAndShipping() {
        openCheckout();
        toSummary(0);
        // Product 56.00, shipping 8.88, gift 20 % on the product; SST 6 % on each part.
        assertEquals("- 11.20 / 0.00 / 0.00", discounts());
        // 2.69 on the 44.80 product plus 8.88 × 6 % = 0.5328, i.e. 0.53, gives 3.22; 44.80 + 8.88
        // + 3.22 = 56.90.
        assertEquals("3.22", text(R.id.txtTotalGST));
        assertEquals("56.90", text(R.id.txtTotalAmount));

        assertEquals("This voucher has expired.", voucher("OLD15"));
        assertEquals("This voucher is not valid for this product.", voucher("LAYFLAT15"));
        assertEquals("This voucher is only valid for a quantity of 3.", voucher("TRIO30"));
        // An accepted voucher replaces the gift: 10 % of 56.00 is 5.60, tax 3.02 + 0.53, total
        // 50.40 + 8.88 + 3.55 = 62.83.
        assertEquals(null, voucher("SAVE10"));
        assertEquals("- 5.60 / 0.00 / 0.00", discounts());
        assertEquals("62.83", text(R.id.txtTotalAmount));
        // A fixed amount above the shipping charge is capped at the charge.
        assertEquals(null, voucher("FREESHIP"));
        assertEquals("0.00 / - 8.88 / 0.00", discounts());
        // With shipping fully taken off, only the product is taxed: 56.00 × 6 % = 3.36, total
        // 59.36.
        assertEquals("3.36", text(R.id.txtTotalGST));
        assertEquals("59.36", text(R.id.txtTotalAmount));
        // A discount on the total is taxed on the discounted total.
        assertEquals(null, voucher("ORDER5"));
        assertEquals("0.00 / 0.00 / - 5.00", discounts());
        // 64.88 − 5 = 59.88, split in proportion: product 51.68 × 6 % plus shipping 8.20 × 6 % is
        // 3.10 + 0.49 = 3.59; total 63.47.
        assertEquals("3.59", text(R.id.txtTotalGST));
        assertEquals("63.47", text(R.id.txtTotalAmount));

        // Three books: 168.00, so standard shipping is free; the quantity-locked voucher fits.
        master.onBackPressed();
        master.onBackPressed();
        master.onBackPressed();
        AppRun.settle();
        ((Spinner) master.findViewById(R.id.spinnerQuantity)).setSelection(2);
        AppRun.until(() -> master._orderInfo.productPrice == 168.0, 20000);
        // The address is kept, so two Nexts reach the shipping options; standard shipping is then
        // free from the 150 threshold.
        next();
        next();
        AppRun.until(() -> shippingRows().size() == 3 && shippingRows().get(0).startsWith("Standard (Pos Laju) (+ RM 0.00)"), 20000);
        next();
        AppRun.settle();
        assertEquals(null, voucher("TRIO30"));
        // 30 % of 168.00 is 50.40; tax on 117.60 is 7.056, i.e. 7.06; 117.60 + 7.06 = 124.66.
        assertEquals("- 50.40 / 0.00 / 0.00", discounts());
        assertEquals("7.06", text(R.id.txtTotalGST));
        assertEquals("124.66", text(R.id.txtTotalAmount));

        // Two books no longer fit the lock: the summary drops it and takes the product's running discount.
        master.onBackPressed();
        master.onBackPressed();
        master.onBackPressed();
        AppRun.settle();
        ((Spinner) master.findViewById(R.id.spinnerQuantity)).setSelection(1);
        AppRun.until(() -> master._orderInfo.productPrice == 112.0, 20000);
        next();
        next();
        AppRun.until(() -> shippingRows().get(0).startsWith("Standard (Pos Laju) (+ RM 9.76)"), 20000);
        next();
        AppRun.until(() -> text(R.id.txtVoucherDesc).startsWith("PB10OFF"), 20000);
        // 102.00 × 6 % = 6.12 plus 9.76 × 6 % = 0.59 makes 6.71; 102.00 + 9.76 + 6.71 = 118.47 on
        // the payment stage.
        assertEquals("- 10.00 / 0.00 / 0.00", discounts());
        next();
        AppRun.until(() -> master.findViewById(R.id.txtPaymentAmount) != null, 20000);
        assertEquals("Total : RM 118.47", text(R.id.txtPaymentAmount));
    }

    @Test
    public void optionsBeforeTheProductARotationAndNoConnection() {
        // The product's section comes after its paper and cover sections.
        for (Store.Spec spec : backend.store.specs)
            if (spec.productcode.equals("SCS0606"))
                spec.sections.add(spec.sections.remove(0));
        ActivityController<FragmentOrderMaster> checkout = openCheckout();
        // The device turns: the restored spec stage stays the active one.
        checkout.recreate();
        // recreate makes a new activity, so master must point at it before any view is looked up.
        master = checkout.get();
        AppRun.until(() -> ((ViewGroup) master.findViewById(R.id.layoutOrderSpec)).getChildCount() > 0, 20000);
        toShippingOption(1);
        // The connection drops before the summary: no tax, no gift, no voucher, and no crash.
        backend.stop();
        int shown = ShadowDialog.getShownDialogs().size();
        next();
        // Tax and running discount are asked for in vain, the gift between them too.
        AppRun.until(() -> ShadowDialog.getShownDialogs().size() >= shown + 2 && !loading(), 20000);
        // 56.00 + 16.76 = 72.76 with no tax and no discount.
        assertEquals("72.76", text(R.id.txtTotalAmount));
        assertEquals("", text(R.id.txtVoucherDesc) + text(R.id.txtTotalGST));
    }

    @Test
    public void summaryTaxesEachPartAtItsRate() throws Exception {
        // No sign-up gift and no running discount, so nothing follows the tax answer; shipping is untaxed.
        backend.store.gifts.removeIf(g -> g.userid == 1);
        backend.store.discounts.clear();
        // With shipping untaxed only the product is taxed: 56.00 × 6 % = 3.36, and 56.00 + 16.76 +
        // 3.36 = 76.12.
        backend.store.taxRates.get(0).shippingtaxrate = 0.0;
        openCheckout();
        toShippingOption(1);
        next();
        AppRun.until(() -> "SST 6% (6.0%)".equals(text(R.id.lblGST)), 20000);
        assertEquals("3.36 / 76.12", text(R.id.txtTotalGST) + " / " + text(R.id.txtTotalAmount));
        // RM5 off the total: each part keeps its own rate on its share of the discounted total.
        assertEquals(null, voucher("ORDER5"));
        // 72.76 − 5 = 67.76; the product share is 56/72.76 of that, 52.15, taxed at 3.13;
        // shipping's share is taxed at 0; total 70.89.
        assertEquals("3.13 / 70.89", text(R.id.txtTotalGST) + " / " + text(R.id.txtTotalAmount));
    }

    @Test
    public void refusedDefaultVoucherIsCheckedOnce() {
        // No sign-up gift; the product's running discount carries the three-book voucher, which one book misses.
        backend.store.gifts.removeIf(g -> g.userid == 1);
        // The first running discount now carries a voucher that needs three books, and the order
        // holds one.
        backend.store.discounts.get(0).vouchercode = "TRIO30";
        openCheckout();
        toShippingOption(1);
        int shown = ShadowDialog.getShownDialogs().size();
        next();
        // Tax, the running discount and its voucher are asked for once each, then the summary rests.
        AppRun.until(() -> ShadowDialog.getShownDialogs().size() >= shown + 3 && !loading(), 20000);
        // Time passes after the three dialogs, so a repeated check would add a fourth and fail the
        // count.
        AppRun.pass(2000);
        AppRun.settle();
        assertEquals(shown + 3, ShadowDialog.getShownDialogs().size());
        // No voucher is left and the total is untaxed-discount free: 72.76 plus 3.36 + 1.01 tax
        // gives 77.13.
        assertEquals(" / 77.13", text(R.id.txtVoucherDesc) + " / " + text(R.id.txtTotalAmount));
    }

    private static boolean loading() {
        // True while any progress dialog is showing, i.e. while a request is in flight.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof android.app.ProgressDialog && d.isShowing())
                return true;
        return false;
    }

    @Test
    public void creditPollingEndsWithTheScreen() {
        ActivityController<PaymentBrowser> credit = Robolectric.buildActivity(PaymentBrowser.class,
                new Intent(app, PaymentBrowser.class).putExtra("Amount", 65.26)).setup();
        // The user goes back before the credit suffices: no check is left waiting.
        credit.pause().stop().destroy();
        AppRun.pass(1000);
        // A zero duration means nothing remains scheduled on the main looper, so no credit check
        // runs after the screen is gone.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void unreadableVoucherAnswerIsToldNotCrashed() {
        InsertVoucher screen = AppRun.launch(new Intent(app, InsertVoucher.class).putExtra("productCode", "SCS0606"));
        // The listener is called directly with a body that is not a voucher answer, without any
        // request being made.
        screen.new VoucherTaskListener().onFinished("<html><body>Service Unavailable</body></html>");
        assertEquals("Unable to connect to the server. Please try again.", ShadowToast.getTextOfLatestToast());
        // The screen stays open so the user can try again.
        assertFalse(screen.isFinishing());
    }
}
