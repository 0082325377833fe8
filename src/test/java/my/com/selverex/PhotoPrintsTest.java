/*
 * Tests the 3R photo prints editor from the product list to a saved project. start() adds four
 * photos to two albums, opens the product list for PHOTOPRINT_3R, taps its one product, picks both
 * albums and waits for the editor, which should build one page per photo in pick order. The tests
 * then check that saving and reopening keeps each box's photo and matrix, that each photo fills
 * and is centred in its box, and that prints keep their pages when the first page is a cover. The
 * fields a to d are set by start(), so each test calls it before reading them.
 */
package my.com.selverex;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import my.com.selverex.classes.application.BoxInfo;
import my.com.selverex.classes.application.PageInfo;
import my.com.selverex.util.Utils;
import my.com.selverex.view.PhotoPrintsEditor;
import my.com.selverex.view.ProductList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** 3R photo prints (PTT0305, no templates) from the 3R list, one print per photo. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPrintsTest extends WithBackend {

    @Before
    public void setUp() {
        Editing.begin(backend, true);
    }

    @Test
    public void makeSaveAndReopenPhotoPrints() throws Exception {
        PhotoPrintsEditor editor = start();
        // One page per picked photo: Camera's a and b first, then Trips' c and d, in the order
        // they were added.
        assertEquals(4, editor._projectInfo.page.size());
        assertEquals(Arrays.asList(a, b, c, d), Editing.photos(editor._projectInfo.page));

        // The reopened editor is a new instance; an equal projectCode shows it loaded the saved
        // project rather than starting a new one.
        PhotoPrintsEditor reopened = Editing.saveLeaveAndReopen(editor);
        assertEquals(editor._projectInfo.projectCode, reopened._projectInfo.projectCode);
        for (int i = 0; i < 4; i++) {
            BoxInfo saved = editor._projectInfo.page.get(i).Box.get(0);
            BoxInfo box = reopened._projectInfo.page.get(i).Box.get(0);
            assertEquals(saved.imgUri, box.imgUri);
            // A tolerance of 0 means each box's saved matrix must come back value for value.
            assertArrayEquals(saved.imgMatrix, box.imgMatrix, 0f);
        }

        // the theme's template shows in the strip, and a tap marks it chosen
        ViewGroup templates = (ViewGroup) reopened.findViewById(R.id.ViewContentTemplateList);
        assertEquals(1, templates.getChildCount());
        View template = templates.getChildAt(0).findViewById(R.id.imgTemplate);
        template.performClick();
        AppRun.settle();
        // A padding of 3 is how a chosen template is drawn in the strip.
        assertEquals(3, template.getPaddingLeft());
    }

    @Test
    public void eachPrintIsFilledByItsPhotoCentredAndTurnedToTheBox() throws Exception {
        PhotoPrintsEditor editor = start();
        for (int i = 0; i < 4; i++) {
            ImageView box = editor._projectInfo.page.get(i).Box.get(0).imgView;
            Drawable photo = box.getDrawable();
            Matrix matrix = box.getImageMatrix();
            // The drawable's full bounds, mapped through the image matrix, give where the photo
            // lands in the box's own coordinates.
            RectF shown = new RectF(0, 0, photo.getIntrinsicWidth(), photo.getIntrinsicHeight());
            matrix.mapRect(shown);
            String at = "print " + (i + 1) + " " + shown;
            // covers the box, and meets it on one side (within a pixel): filled, not zoomed further
            assertTrue(at, shown.left <= 1 && shown.top <= 1);
            assertTrue(at, shown.right >= box.getWidth() - 1 && shown.bottom >= box.getHeight() - 1);
            // Filling means the photo meets the box on one axis and overflows on the other. For
            // example, with left -100, right at the box width plus 100 and top 0, the horizontal
            // minimum is 100 but the vertical one is 0, so the check passes; overflow on both axes
            // by 1 or more fails it.
            assertTrue(at, Math.min(-shown.left, shown.right - box.getWidth()) < 1
                    || Math.min(-shown.top, shown.bottom - box.getHeight()) < 1);
            // centred on the box
            assertEquals(at, box.getWidth() / 2f, shown.centerX(), 1);
            assertEquals(at, box.getHeight() / 2f, shown.centerY(), 1);
            // only the portrait photo is turned to the landscape print
            assertEquals(at, i == 1 ? 90f : 0f, Utils.getRotation(matrix), 0f);
        }
    }

    @Test
    public void aPageBeforeThePrintsLeavesEachPrintInItsPlace() throws Exception {
        PhotoPrintsEditor editor = start();
        // the first page is not a print and has no photo; the prints that follow are numbered 1 to 3
        List<PageInfo> pages = editor._projectInfo.page;
        // Page 0 becomes a cover with no photo, and the three prints after it are renumbered 1 to
        // 3 before saving.
        pages.get(0).contentType = "Cover";
        pages.get(0).Box.get(0).imgUri = null;
        for (int i = 1; i < 4; i++) {
            pages.get(i).pageOrder = i;
        }
        PhotoPrintsEditor reopened = Editing.saveLeaveAndReopen(editor);
        for (int i = 1; i < 4; i++) {
            PageInfo page = reopened._projectInfo.page.get(i);
            assertEquals(pages.get(i).Box.get(0).imgUri, page.Box.get(0).imgUri);
            // After the reopen, each box's view must sit in its own page's back layout and not be
            // shifted onto a neighbouring page.
            assertSame(page.backLayout, page.Box.get(0).imgView.getParent());
        }
    }

    /**
     * Set by start() to the URIs Photos.add returns, for comparison with the boxes' imgUri.
     */
    private String a, b, c, d;

    /** The 3R list the built-in promotion banner opens: PTT0305 -> picker -> PhotoPrintsEditor. */
    private PhotoPrintsEditor start() throws Exception {
        a = Photos.add("Camera", "a.jpg", 1800, 1400, ExifInterface.ORIENTATION_NORMAL);
        // b, at 1400 by 1800, is the only photo taller than wide, which is why only print 2 (index
        // 1) is expected to be turned 90 degrees; c is wide and d square.
        b = Photos.add("Camera", "b.jpg", 1400, 1800, ExifInterface.ORIENTATION_NORMAL);
        c = Photos.add("Trips", "c.jpg", 2400, 1000, ExifInterface.ORIENTATION_NORMAL);
        d = Photos.add("Trips", "d.jpg", 1000, 1000, ExifInterface.ORIENTATION_NORMAL);
        AppRun.startApp();
        ProductList products = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), ProductList.class)
                .putExtra("productCategoryCode", "PHOTOPRINT_3R").putExtra("productSize", "")
                .putExtra("productName", "3R Photo Prints").putExtra("isSubProduct", true));
        AppRun.settle();
        ListView list = (ListView) products.findViewById(R.id.list);
        // The category must list exactly one product; clicking position 0 opens the picker for it.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Both albums are picked, Camera then Trips, which fixes the a, b, c, d page order that
        // the tests assert.
        Editing.pick(products, "Camera", "Trips");
        return Editing.awaitEditor();
    }
}
