package my.com.selverex;

import android.app.Dialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import my.com.selverex.classes.application.BoxInfo;
import my.com.selverex.classes.application.PageInfo;
import my.com.selverex.classes.application.SavedProjectList;
import my.com.selverex.util.Utils;
import my.com.selverex.view.FragmentGalleryMaster;
import my.com.selverex.view.ImageCrop;
import my.com.selverex.view.InsertText;
import my.com.selverex.view.Landing;
import my.com.selverex.view.PhotobookEditor;
import my.com.selverex.view.Preview;
import my.com.selverex.view.ThemeCategory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** A photobook from its theme, photos from two albums, edited, previewed and saved. */
@RunWith(RobolectricTestRunner.class)
public class PhotobookTest extends WithBackend {

    @Before
    public void setUp() {
        Editing.begin(backend, true);
    }

    @Test
    public void makeEditPreviewAndSaveAPhotobook() throws Exception {
        String a = Photos.add("Camera", "a.jpg", 1800, 1400, ExifInterface.ORIENTATION_NORMAL);
        String b = Photos.add("Camera", "b.jpg", 1800, 1400, ExifInterface.ORIENTATION_ROTATE_90);
        String c = Photos.add("Camera", "c.jpg", 200, 150, ExifInterface.ORIENTATION_NORMAL);
        String d = Photos.add("Trips", "d.jpg", 1400, 1800, ExifInterface.ORIENTATION_NORMAL);
        String e = Photos.add("Trips", "e.jpg", 1800, 1400, ExifInterface.ORIENTATION_NORMAL);
        AppRun.startApp();
        assertEquals(a + "|" + b + "|" + c + "|" + d + "|" + e,
                Editing.pick(Editing.startTheme("SCS0808", 4), "Camera", "Trips"));
        PhotobookEditor editor = Editing.awaitEditor();

        // pages from theme/SCS0808_T01.xml and its templates, one photo per box in page order
        List<String> templates = new ArrayList<>();
        List<String> photos = new ArrayList<>();
        for (PageInfo page : editor._projectInfo.page) {
            templates.add(page.templateID);
            for (BoxInfo box : page.Box) {
                photos.add(box.imgUri);
                assertNotNull(box.imgView.getDrawable());
            }
        }
        assertEquals("[SCS0808_T01_C1, SCS0808_T01_P1, SCS0808_T01_P2, SCS0808_T01_P1, SCS0808_T01_P2]",
                templates.toString());
        assertEquals(Arrays.asList(a, b, c, d, e), photos);

        // the photo turned by its EXIF tag shows upright; only the small one is marked low-res
        assertEquals(90, Utils.getExifRotation(b));
        Drawable upright = box(editor, 1).imgView.getDrawable();
        assertTrue(upright.getIntrinsicHeight() > upright.getIntrinsicWidth());
        for (int i = 0; i < 5; i++) {
            assertEquals("page " + i, i == 2, Editing.marked(box(editor, i).imgView));
        }

        // crop: the matrix ImageCrop returns is the box's; the page thumbnail is redrawn
        Drawable thumb = editor.HashPageNav.get(1).getDrawable();
        ImageCrop crop = Editing.crop(editor, 1, 0);
        assertEquals(View.INVISIBLE, crop.findViewById(R.id.layoutLowRes).getVisibility());
        crop.findViewById(R.id.btnRotate).performClick();
        float[] returned = Editing.confirmCrop(editor, crop).getFloatArrayExtra("returnMatrix");
        assertArrayEquals(returned, box(editor, 1).imgMatrix, 0f);
        Matrix shown = new Matrix();
        shown.setValues(returned);
        assertEquals(shown, box(editor, 1).imgView.getImageMatrix());
        assertEquals(90f, Utils.getRotation(shown), 0f);
        assertNotSame(thumb, editor.HashPageNav.get(1).getDrawable());

        // swap: the last box takes another photo through ImageCrop's change photo
        ImageCrop swap = Editing.crop(editor, 4, 0);
        Drawable before = ((ImageView) swap.findViewById(R.id.imageCrop)).getDrawable();
        swap.findViewById(R.id.btnChangePhoto).performClick();
        Editing.pick(swap, "Camera");
        Editing.until(() -> ((ImageView) swap.findViewById(R.id.imageCrop)).getDrawable() != before);
        assertEquals(a, Editing.confirmCrop(editor, swap).getStringExtra("newUri"));
        assertEquals(a, box(editor, 4).imgUri);

        // text of page 2 (its template has a text field) and the project name, in InsertText
        editor._projectInfo.page.get(2).btnTemplatePointer.performClick();
        AppRun.settle();
        Intent insert = Editing.type(editor, editor.btnText, "Sunny days");
        assertEquals(InsertText.class.getName(), insert.getComponent().getClassName());
        assertEquals(40, insert.getIntExtra("maxLength", 0));
        assertEquals("Sunny days", editor._projectInfo.page.get(2).Text.get("content").text);
        assertEquals("Sunny days", editor._projectInfo.page.get(2).Text.get("content").textView.getText().toString());
        Editing.type(editor, editor.txtProjectName, "Beach trip");
        assertEquals("Beach trip", editor.txtProjectName.getText().toString());

        // save: crops in original pixels, the project listed as enabled under its name
        editor.findViewById(R.id.actionSave).performClick();
        assertEquals("Project Saved", ShadowToast.getTextOfLatestToast());
        BoxInfo cover = box(editor, 0);
        assertTrue(cover.cropX >= 0 && cover.cropX + cover.cropWidth <= 1800 && cover.cropHeight > 1300);
        assertEquals(90f, box(editor, 1).cropAngle, 0f);
        SavedProjectList list = new SavedProjectList(editor);
        list.loadList();
        assertEquals("Beach trip", list.item.get(0).projectName);
        assertEquals(1, (int) list.item.get(0).isEnable);

        // Preview: the spreads with their backgrounds, photos and the page text in its font
        editor.findViewById(R.id.actionPreview).performClick();
        Intent previewIntent = AppRun.awaitStarted(5000);
        assertEquals(Preview.class.getName(), previewIntent.getComponent().getClassName());
        Preview preview = AppRun.launch(previewIntent);
        AppRun.settle();
        ViewGroup pages = (ViewGroup) preview.findViewById(R.id.PreviewBase);
        assertEquals(3, pages.getChildCount());
        FrameLayout page2 = (FrameLayout) pages.getChildAt(1).findViewById(R.id.layoutPreview2);
        assertNotNull(page2.getBackground());
        TextView text = (TextView) page2.getChildAt(page2.getChildCount() - 1);
        assertEquals("Sunny days", text.getText().toString());
        assertNotNull(text.getTypeface());

        // leaving asks to save; Yes goes to the Project tab, which lists it by name and date
        editor.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Do you want save the changes?",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        Editing.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        Landing landing = AppRun.launch(AppRun.awaitStarted(3000));
        AppRun.settle();
        ListView projects = (ListView) landing.findViewById(R.id.list);
        assertEquals(1, projects.getAdapter().getCount());
        View row = projects.getChildAt(0);
        assertEquals("Beach trip", ((TextView) row.findViewById(R.id.textProjectName)).getText().toString());
        assertEquals(editor._projectInfo.dateCreate, ((TextView) row.findViewById(R.id.textDateCreate)).getText().toString());
    }

    @Test
    public void aTemplateChangeKeepsThePhotoAndAnEmptyBoxBlocksTheOrder() throws Exception {
        String a = Photos.add("Camera", "a.jpg", 1800, 1400, ExifInterface.ORIENTATION_NORMAL);
        AppRun.startApp();
        Editing.pick(Editing.startTheme("SCS0606", 4), "Camera");
        PhotobookEditor editor = Editing.awaitEditor();
        assertEquals(a, box(editor, 0).imgUri);
        assertNull(box(editor, 1).imgUri);

        // the cover takes the two-box template C2: its photo stays in box 1, box 2 is new and
        // empty, and the cover's text goes with the old template
        ViewGroup covers = (ViewGroup) editor.findViewById(R.id.ViewCoverTemplateList);
        assertEquals(2, covers.getChildCount());
        covers.getChildAt(1).findViewById(R.id.imgTemplate).performClick();
        AppRun.settle();
        PageInfo cover = editor._projectInfo.page.get(0);
        assertEquals("SCS0606_T01_C2", cover.templateID);
        assertEquals("bg_scs0606_t01_c2.jpg", cover.pageBackground);
        assertEquals(2, cover.Box.size());
        assertEquals(a, cover.Box.get(0).imgUri);
        assertNull(cover.Box.get(1).imgUri);
        assertTrue(cover.Text.isEmpty());
        assertEquals(View.INVISIBLE, editor.btnText.getVisibility());

        // ordering stops at the first empty box with the code's message
        editor.findViewById(R.id.actionOrder).performClick();
        AppRun.settle();
        assertEquals("Back Cover,Front Cover contains empty photo", ShadowToast.getTextOfLatestToast());
        assertNull(AppRun.nextStarted());
    }

    @Test
    public void theRightPageLabelAndATemplateOfEmptyFields() throws Exception {
        Photos.add("Camera", "a.jpg", 1800, 1400, ExifInterface.ORIENTATION_NORMAL);
        AppRun.startApp();
        Editing.pick(Editing.startTheme("SCS0606", 4), "Camera");
        PhotobookEditor editor = Editing.awaitEditor();

        // the label under the right page of a spread selects that page
        PageInfo right = editor._projectInfo.page.get(2);
        ((View) right.baseLayout.getParent()).findViewById(R.id.txtPage2).performClick();
        AppRun.settle();
        assertEquals(2, editor.pointerSelected);

        // a template without boxes or text: its fields as the parser hands them on, empty strings
        // that are not the literal ""
        String none = new String("");
        editor.updateTemplateBox(none, none, none, none, "#FFFFFF", right.backLayout, 1f);
        editor.updateTemplateText(0, none, none, none, none, none, none, none, none, right.backLayout, 1f);
        assertEquals(0, (int) right.Box.get(0).isEnable);
        assertTrue(right.Text.isEmpty());
    }

    @Test
    public void previewSavesOnTheUiThreadShowsALonePageAndTakesADropOfAPageWithoutPhoto() throws Exception {
        Photos.add("Camera", "a.jpg", 1800, 1400, ExifInterface.ORIENTATION_NORMAL);
        AppRun.startApp();
        Editing.pick(Editing.startTheme("SCS0606", 4), "Camera");
        PhotobookEditor editor = Editing.awaitEditor();
        // the book ends on page 3 alone, and its box is off
        editor._projectInfo.page.remove(4);
        editor._projectInfo.page.get(3).Box.get(0).isEnable = 0;

        // the save that Preview starts with draws the cover's views on the UI thread
        List<Thread> drawing = Editing.drawingThreads(editor._projectInfo.page.get(0).backLayout);
        editor.findViewById(R.id.actionPreview).performClick();
        Preview preview = AppRun.launch(AppRun.awaitStarted(5000));
        AppRun.settle();
        assertEquals(Collections.singleton(Thread.currentThread()), new HashSet<>(drawing));

        // cover, the spread of pages 1 and 2, and page 3 alone
        ViewGroup pages = (ViewGroup) preview.findViewById(R.id.PreviewBase);
        assertEquals(3, pages.getChildCount());
        View lone = pages.getChildAt(2).findViewById(R.id.layoutPreview1);
        View first = pages.getChildAt(1).findViewById(R.id.layoutPreview1);
        assertEquals("Page 3", ((TextView) pages.getChildAt(2).findViewById(R.id.txtPreviewPage1)).getText().toString());

        // page 3 dropped on page 1: the two swap places
        Editing.drop(lone, first);
        assertEquals(1, lone.getTag());
        assertEquals(3, first.getTag());
        assertSame(pages.getChildAt(1), lone.getParent().getParent().getParent());
    }

    @Test
    public void thePickerComesBackWholeAfterARecreationAndClosesItsCursors() throws Exception {
        String a = Photos.add("Camera", "a.jpg", 1800, 1400, ExifInterface.ORIENTATION_NORMAL);
        AppRun.startApp();
        ThemeCategory themes = Editing.startTheme("SCS0808", 4);
        Intent request = AppRun.awaitStarted(5000);
        ActivityController<FragmentGalleryMaster> picker = Robolectric.buildActivity(FragmentGalleryMaster.class, request).setup();
        AppRun.settle();
        ListView buckets = ((ListFragment) picker.get().getFragmentManager().findFragmentByTag("fragList")).getListView();
        buckets.performItemClick(buckets.getChildAt(0), 0, 0);
        AppRun.settle();

        // the screen turns while the album is open: back shows the albums, the theme's five
        // slots stay the limit, and confirm hands the photo back
        picker.recreate();
        AppRun.settle();
        FragmentGalleryMaster gallery = picker.get();
        gallery.onBackPressed();
        AppRun.settle();
        assertTrue(gallery.getFragmentManager().findFragmentByTag("fragCamera").isHidden());
        assertEquals("0 of 5 photo(s)", ((TextView) gallery.findViewById(R.id.txtPhotoCount)).getText().toString());
        assertEquals(a, Editing.pick(themes, request, gallery, "Camera"));
        assertEquals(0, Photos.openCursors());
    }

    @Test
    public void aTurnAfterAChangeOfPhotoCoversTheBoxAndARefusedZoomKeepsTheResolution() throws Exception {
        Photos.add("Camera", "a.jpg", 1800, 1400, ExifInterface.ORIENTATION_NORMAL);
        AppRun.startApp();
        Editing.pick(Editing.startTheme("SCS0808", 4), "Camera");
        PhotobookEditor editor = Editing.awaitEditor();

        // the cover's box is wider than tall: a turn scales the photo up to fill it, and so does
        // a turn of the photo that the user takes in its place
        ImageCrop crop = Editing.crop(editor, 0, 0);
        ImageView image = (ImageView) crop.findViewById(R.id.imageCrop);
        crop.findViewById(R.id.btnRotate).performClick();
        Drawable before = image.getDrawable();
        crop.findViewById(R.id.btnChangePhoto).performClick();
        Editing.pick(crop, "Camera");
        Editing.until(() -> image.getDrawable() != before);
        crop.findViewById(R.id.btnRotate).performClick();
        RectF shown = new RectF(0, 0, image.getDrawable().getIntrinsicWidth(), image.getDrawable().getIntrinsicHeight());
        image.getImageMatrix().mapRect(shown);
        assertTrue(shown.toString(), shown.contains(1, 1, image.getWidth() - 1, image.getHeight() - 1));

        // a pinch to ten times the size would make it low-res: refused, and the crop is not low-res
        Matrix held = new Matrix(image.getImageMatrix());
        float x = image.getWidth() / 2f, y = image.getHeight() / 2f;
        touch(image, MotionEvent.ACTION_DOWN, x - 50, y);
        touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 50, y, x + 50, y);
        touch(image, MotionEvent.ACTION_MOVE, x - 500, y, x + 500, y);
        touch(image, MotionEvent.ACTION_UP, x - 500, y);
        assertEquals(held, image.getImageMatrix());
        assertFalse(Editing.confirmCrop(editor, crop).getBooleanExtra("lowRes", true));
    }

    /** A touch event of the action with one pointer per (x, y) pair, sent to the view. */
    private static void touch(View view, int action, float... xy) {
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < pointers.length; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            pointers[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, pointers.length, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static BoxInfo box(PhotobookEditor editor, int page) {
        return editor._projectInfo.page.get(page).Box.get(0);
    }
}
