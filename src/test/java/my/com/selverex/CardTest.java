/*
 * Builds a two-page card from three album photos, writes its message, and checks that saving and
 * reopening restore it. The photos are added before the app starts, and the theme is opened with a
 * page count of 2. The photos are then picked from the Camera album and the editor is awaited.
 * After that the test reads the editor's project pages.
 */
package my.com.selverex;

import android.media.ExifInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import my.com.selverex.view.CardEditor;

import static org.junit.Assert.assertEquals;

/** A card from its theme, its text written, saved and reopened in CardEditor. */
@RunWith(RobolectricTestRunner.class)
public class CardTest extends WithBackend {

    @Before
    public void setUp() {
        Editing.begin(backend, true);
    }

    @Test
    public void makeSaveAndReopenACard() throws Exception {
        // One portrait photo and two landscape photos are added; the page layouts place them in
        // the order a, b, c.
        String a = Photos.add("Camera", "a.jpg", 1400, 1800, ExifInterface.ORIENTATION_NORMAL);
        String b = Photos.add("Camera", "b.jpg", 1800, 1400, ExifInterface.ORIENTATION_NORMAL);
        String c = Photos.add("Camera", "c.jpg", 1800, 1400, ExifInterface.ORIENTATION_NORMAL);
        AppRun.startApp();
        Editing.pick(Editing.startTheme("CRD0507", 2), "Camera");
        CardEditor editor = Editing.awaitEditor();

        // page 1: one box and the message; page 2: two boxes
        assertEquals("CRD0507_T01_K1", editor._projectInfo.page.get(0).templateID);
        assertEquals(2, editor._projectInfo.page.get(1).Box.size());
        assertEquals(Arrays.asList(a, b, c), Editing.photos(editor._projectInfo.page));
        Editing.type(editor, editor.btnText, "Happy birthday");
        assertEquals("Happy birthday", editor._projectInfo.page.get(0).Text.get("content").textView.getText().toString());

        // The reopened editor must hold the same project code, photo order and message.
        CardEditor reopened = Editing.saveLeaveAndReopen(editor);
        assertEquals(editor._projectInfo.projectCode, reopened._projectInfo.projectCode);
        assertEquals(Arrays.asList(a, b, c), Editing.photos(reopened._projectInfo.page));
        assertEquals("Happy birthday", reopened._projectInfo.page.get(0).Text.get("content").textView.getText().toString());
    }
}
