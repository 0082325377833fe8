/*
 * Builds a layflat book from the LHS0808 theme with photos picked from two albums, then checks its
 * page templates and photo order, adds cover text, opens LayflatPreview, and saves, leaves and
 * reopens the project in a new LayflatEditor. The second test turns off a page's box and checks
 * that the save LayflatPreview starts with draws on the main thread. It then drops that page onto
 * the next one in the preview and checks that the two swap.
 */
package my.com.selverex;

import android.content.Intent;
import android.media.ExifInterface;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import my.com.selverex.classes.application.PageInfo;
import my.com.selverex.view.LayflatEditor;
import my.com.selverex.view.LayflatPreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

/** A layflat book from its theme, LayflatPreview, saved and reopened in LayflatEditor. */
@RunWith(RobolectricTestRunner.class)
public class LayflatTest extends WithBackend {

    @Before
    public void setUp() {
        // Installs the empty MediaStore that Photos fills and signs a user in before each test.
        Editing.begin(backend, true);
    }

    @Test
    public void makePreviewSaveAndReopenALayflatBook() throws Exception {
        // Four photos in two albums: two wide ones in Camera, a tall one and a square one in
        // Trips.
        String a = Photos.add("Camera", "a.jpg", 1800, 1400, ExifInterface.ORIENTATION_NORMAL);
        String b = Photos.add("Camera", "b.jpg", 2400, 1000, ExifInterface.ORIENTATION_NORMAL);
        String c = Photos.add("Trips", "c.jpg", 1400, 1800, ExifInterface.ORIENTATION_NORMAL);
        String d = Photos.add("Trips", "d.jpg", 1600, 1600, ExifInterface.ORIENTATION_NORMAL);
        AppRun.startApp();
        // pick takes Camera then Trips, each album oldest first, so the photos arrive as a, b, c,
        // d.
        Editing.pick(Editing.startTheme("LHS0808", 2), "Camera", "Trips");
        LayflatEditor editor = Editing.awaitEditor();

        // cover, two spreads (the second with two boxes) and the end page, photos in order
        List<String> templates = new ArrayList<>();
        for (PageInfo page : editor._projectInfo.page) {
            templates.add(page.templateID);
        }
        assertEquals("[LHS0808_T01_C1, LHS0808_T01_S1, LHS0808_T01_S2, LHS0808_T01_E1]", templates.toString());
        assertEquals(Arrays.asList(a, b, c, d), Editing.photos(editor._projectInfo.page));
        // Cover a, first spread b, second spread c and d, so box 1 of page 2 is d; its drawable
        // shows the second box of a spread was filled too.
        assertNotNull(editor._projectInfo.page.get(2).Box.get(1).imgView.getDrawable());
        Editing.type(editor, editor.btnText, "Road trip");

        // LayflatPreview: one item per page, the cover with its photo and text
        editor.findViewById(R.id.actionPreview).performClick();
        Intent previewIntent = AppRun.awaitStarted(5000);
        assertEquals(LayflatPreview.class.getName(), previewIntent.getComponent().getClassName());
        LayflatPreview preview = AppRun.launch(previewIntent);
        AppRun.settle();
        ViewGroup pages = (ViewGroup) preview.findViewById(R.id.PreviewBase);
        assertEquals(4, pages.getChildCount());
        ViewGroup cover = (ViewGroup) pages.getChildAt(0).findViewById(R.id.ArtPreviewCover);
        assertNotNull(cover.getBackground());
        assertEquals(2, cover.getChildCount());

        LayflatEditor reopened = Editing.saveLeaveAndReopen(editor);
        // The same project code shows the reopened editor loaded the saved project rather than
        // starting a new one.
        assertEquals(editor._projectInfo.projectCode, reopened._projectInfo.projectCode);
        assertEquals(Arrays.asList(a, b, c, d), Editing.photos(reopened._projectInfo.page));
        // The cover text typed through InsertText comes back as the "content" text of page 0.
        assertEquals("Road trip", reopened._projectInfo.page.get(0).Text.get("content").textView.getText().toString());
    }

    @Test
    public void previewSavesOnTheUiThreadAndTakesADropOfAPageWithoutPhoto() throws Exception {
        Photos.add("Camera", "a.jpg", 1800, 1400, ExifInterface.ORIENTATION_NORMAL);
        AppRun.startApp();
        Editing.pick(Editing.startTheme("LHS0808", 2), "Camera");
        LayflatEditor editor = Editing.awaitEditor();
        // Page 1's only box is turned off before the preview, giving a page with no photo.
        editor._projectInfo.page.get(1).Box.get(0).isEnable = 0;

        // the save that LayflatPreview starts with draws the cover's views on the UI thread
        List<Thread> drawing = Editing.drawingThreads(editor._projectInfo.page.get(0).backLayout);
        editor.findViewById(R.id.actionPreview).performClick();
        LayflatPreview preview = AppRun.launch(AppRun.awaitStarted(5000));
        AppRun.settle();
        // Under Robolectric the test thread is the main thread, so a set holding only that thread
        // means every draw happened on the UI thread.
        assertEquals(Collections.singleton(Thread.currentThread()), new HashSet<>(drawing));

        // page 1, whose box is off, dropped on page 2: the two swap places
        ViewGroup pages = (ViewGroup) preview.findViewById(R.id.PreviewBase);
        View page1 = pages.getChildAt(1).findViewById(R.id.ArtPreviewContent);
        View page2 = pages.getChildAt(2).findViewById(R.id.ArtPreviewContent);
        Editing.drop(page1, page2);
        // Each content view's tag is its page index; after the drop page1's view is tagged 2 and
        // page2's is tagged 1.
        assertEquals(2, page1.getTag());
        assertEquals(1, page2.getTag());
        // page1's view now sits inside the third preview item, as its grandparent, so the view
        // itself moved and not just its tag.
        assertSame(pages.getChildAt(2), page1.getParent().getParent());
    }
}
