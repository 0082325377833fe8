package my.com.selverex;

import android.app.Activity;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.view.DragEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.Backend;

import my.com.selverex.classes.application.BoxInfo;
import my.com.selverex.classes.application.PageInfo;
import my.com.selverex.util.EditorBase;
import my.com.selverex.view.FragmentGalleryMaster;
import my.com.selverex.view.ImageCrop;
import my.com.selverex.view.Landing;
import my.com.selverex.view.ThemeCategory;

import static org.robolectric.Shadows.shadowOf;

/** Test driver steps shared by the editor tests: start, pick photos, reach an editor. */
public final class Editing {
    private Editing() {
    }

    /**
     * Installs the device's (empty) MediaStore and, when asked, leaves alice signed in.
     */
    public static void begin(Backend backend, boolean signedIn) {
        Photos.install();
        if (signedIn) {
            AppRun.signIn(backend, 1);
        }
    }

    /** Runs the main looper in steps of 200 ms of its clock until the condition holds. */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            AppRun.pass(200);
            Thread.sleep(20);
        }
    }

    /** Taps the popup menu (QuickActionMenu) item with the title. */
    public static void menu(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Taps the latest dialog's button (DialogInterface.BUTTON_*). */
    public static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppRun.settle();
    }

    /** ThemeCategory of the product: the first theme's Start Project, as ProductList opens it. */
    public static ThemeCategory startTheme(String productCode, int photoQuantity) {
        ThemeCategory themes = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), ThemeCategory.class)
                .putExtra("ProductCode", productCode).putExtra("photoQuantity", photoQuantity));
        AppRun.settle();
        themes.findViewById(R.id.layoutTheme2).performClick();
        menu("Start Project");
        return themes;
    }

    /**
     * The picker that the caller started: picks every photo of the albums, oldest first, confirms
     * (Yes when it asks about fewer photos) and hands the result back to the caller.
     */
    public static String pick(Activity caller, String... albums) throws Exception {
        Intent request = AppRun.awaitStarted(5000);
        FragmentGalleryMaster gallery = AppRun.launch(request);
        AppRun.settle();
        return pick(caller, request, gallery, albums);
    }

    /** As pick, in the picker already shown for the caller's request. */
    public static String pick(Activity caller, Intent request, FragmentGalleryMaster gallery, String... albums) throws Exception {
        ListView buckets = ((ListFragment) gallery.getFragmentManager().findFragmentByTag("fragList")).getListView();
        for (String album : albums) {
            for (int i = 0; i < buckets.getChildCount(); i++) {
                View row = buckets.getChildAt(i);
                if (((TextView) row.findViewById(R.id.txtBucketName)).getText().toString().equals(album)) {
                    buckets.performItemClick(row, i, i);
                }
            }
            AppRun.settle();
            GridView grid = (GridView) gallery.getFragmentManager().findFragmentByTag("frag" + album)
                    .getView().findViewById(R.id.gridview);
            until(() -> grid.getAdapter().getCount() > 0 && grid.getChildCount() == grid.getAdapter().getCount());
            for (int i = grid.getChildCount() - 1; i >= 0; i--) {
                grid.getChildAt(i).findViewById(R.id.thumbImage).performClick();
            }
            gallery.onBackPressed();
            AppRun.settle();
        }
        gallery.findViewById(R.id.btnConfirm).performClick();
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
            answer(DialogInterface.BUTTON_POSITIVE);
        }
        until(gallery::isFinishing);
        Intent data = shadowOf(gallery).getResultIntent();
        shadowOf(caller).receiveResult(request, Activity.RESULT_OK, data);
        return data.getStringExtra("data");
    }

    /**
     * The editor the app started, shown and focused, once its photos are placed. On a device the
     * window focus arrives between the first layout pass and the one that the boxes added during
     * it ask for, so the editor's preparation (a background task started on focus, done well
     * within a frame) waits for that second pass. Robolectric runs both passes before the test
     * can give focus; the driver lets the second pass come after the task, as on a device.
     */
    public static <T extends EditorBase> T awaitEditor() throws Exception {
        final T editor = AppRun.launchFocused(AppRun.awaitStarted(5000));
        for (int i = 0; i < 2000 && editor.RunOnce == 0; i++) {
            Thread.sleep(10);
        }
        editor.getWindow().getDecorView().requestLayout();
        until(() -> editor.loadDialog != null && !editor.loadDialog.isShowing() && shown(editor) >= editor.TotalPhotoCount);
        return editor;
    }

    private static int shown(EditorBase editor) {
        int shown = 0;
        for (PageInfo page : editor._projectInfo.page) {
            for (BoxInfo box : page.Box) {
                shown += box.imgView != null && box.imgView.getDrawable() != null ? 1 : 0;
            }
        }
        return shown;
    }

    /** Taps the view, which opens InsertText, types the text there and confirms it. */
    public static Intent type(Activity editor, View trigger, String text) {
        trigger.performClick();
        Intent request = AppRun.awaitStarted(3000);
        Activity insert = AppRun.launch(request);
        ((EditText) insert.findViewById(R.id.txtContent)).setText(text);
        insert.findViewById(R.id.imgConfirm).performClick();
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, shadowOf(insert).getResultIntent());
        AppRun.settle();
        return request;
    }

    /** Taps the box, which opens ImageCrop, and returns the crop screen once its photo shows. */
    public static ImageCrop crop(EditorBase editor, int page, int box) throws Exception {
        editor._projectInfo.page.get(page).Box.get(box).imgView.performClick();
        ImageCrop crop = AppRun.launchFocused(AppRun.awaitStarted(3000));
        until(() -> ((ImageView) crop.findViewById(R.id.imageCrop)).getDrawable() != null);
        return crop;
    }

    /** Confirms the crop screen and hands its result to the editor. */
    public static Intent confirmCrop(EditorBase editor, ImageCrop crop) {
        crop.findViewById(R.id.imgConfirm).performClick();
        Intent result = shadowOf(crop).getResultIntent();
        shadowOf(editor).receiveResult(crop.getIntent(), Activity.RESULT_OK, result);
        AppRun.settle();
        return result;
    }

    /** Whether the box shows the low-resolution mark drawn over its photo (legacy graphics). */
    public static boolean marked(ImageView box) {
        return shadowOf(((BitmapDrawable) box.getDrawable()).getBitmap()).getDescription().contains("drawable/warning");
    }

    /** Adds a small view to the layout and returns the threads that draw it (drawing caches too). */
    public static List<Thread> drawingThreads(ViewGroup layout) {
        final List<Thread> threads = new CopyOnWriteArrayList<>();
        layout.addView(new View(layout.getContext()) {
            @Override
            public void draw(Canvas canvas) {
                threads.add(Thread.currentThread());
                super.draw(canvas);
            }
        }, new ViewGroup.LayoutParams(10, 10));
        AppRun.settle();
        return threads;
    }

    /** Drags the view onto the target as the system does: the target hears the start, the drop and the end. */
    public static void drop(View dragged, View target) {
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(dragged).build());
        }
        AppRun.settle();
    }

    /** The photo of every box, page by page. */
    public static List<String> photos(List<PageInfo> pages) {
        List<String> uris = new ArrayList<>();
        for (PageInfo page : pages) {
            for (BoxInfo box : page.Box) {
                uris.add(box.imgUri);
            }
        }
        return uris;
    }

    /**
     * Saves with the editor's Save, leaves it answering Yes to its question, and opens the
     * project again from the Project tab it lands on (the newest row); returns the new editor.
     */
    public static <T extends EditorBase> T saveLeaveAndReopen(EditorBase editor) throws Exception {
        editor.findViewById(R.id.actionSave).performClick();
        editor.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        Landing landing = AppRun.launch(AppRun.awaitStarted(3000));
        AppRun.settle();
        ListView projects = (ListView) landing.findViewById(R.id.list);
        projects.performItemClick(projects.getChildAt(0), 0, 0);
        menu("Open");
        return awaitEditor();
    }
}
