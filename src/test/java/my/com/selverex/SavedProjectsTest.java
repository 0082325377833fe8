/*
 * Covers saved projects from editing to the Project tab. The first test builds a photobook from
 * two photos in a Camera album and saves it on leaving the editor. It then opens, duplicates and
 * removes the project through the row menu, comparing pages, crop matrix and texts. tap clicks a
 * row and picks a menu item, names reads the names on screen, and openOn counts open descriptors
 * on a file. The second test sends a guest to Login.
 */
package my.com.selverex;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.ExifInterface;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import my.com.selverex.classes.application.BoxInfo;
import my.com.selverex.classes.application.ProjectInfo;
import my.com.selverex.classes.application.SavedProjectList;
import my.com.selverex.view.ImageCrop;
import my.com.selverex.view.Landing;
import my.com.selverex.view.Login;
import my.com.selverex.view.PhotobookEditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** The Project tab's saved projects: open, duplicate, remove; a guest goes to Login. */
@RunWith(RobolectricTestRunner.class)
public class SavedProjectsTest extends WithBackend {

    @Test
    public void openDuplicateAndRemoveASavedPhotobook() throws Exception {
        Editing.begin(backend, true);
        // One landscape and one portrait photo, both unrotated, give the album two pictures to
        // fill the book.
        Photos.add("Camera", "a.jpg", 1800, 1400, ExifInterface.ORIENTATION_NORMAL);
        Photos.add("Camera", "b.jpg", 1400, 1800, ExifInterface.ORIENTATION_NORMAL);
        AppRun.startApp();
        Editing.pick(Editing.startTheme("SCS0808", 4), "Camera");
        PhotobookEditor editor = Editing.awaitEditor();
        Editing.type(editor, editor.btnText, "Our trip");
        Editing.type(editor, editor.txtProjectName, "Trip");
        // Crops and rotates the first box of page 1. The matrix the crop returns is what the
        // reopened project must show.
        ImageCrop crop = Editing.crop(editor, 1, 0);
        crop.findViewById(R.id.btnRotate).performClick();
        float[] cropped = Editing.confirmCrop(editor, crop).getFloatArrayExtra("returnMatrix");
        // Leaving the editor and answering yes saves the project and starts Landing, whose Project
        // list should then hold it.
        editor.onBackPressed();
        Editing.answer(DialogInterface.BUTTON_POSITIVE);
        Landing landing = AppRun.launch(AppRun.awaitStarted(3000));
        AppRun.settle();
        ListView projects = (ListView) landing.findViewById(R.id.list);
        assertEquals(Arrays.asList("Trip"), names(projects));

        // Open: the editor comes back with the project's photos, crop and texts
        tap(projects, 0, "Open");
        PhotobookEditor reopened = Editing.awaitEditor();
        assertEquals(editor._projectInfo.projectCode, reopened._projectInfo.projectCode);
        assertEquals("Trip", reopened.txtProjectName.getText().toString());
        assertEquals(Editing.photos(editor._projectInfo.page), Editing.photos(reopened._projectInfo.page));
        BoxInfo box = reopened._projectInfo.page.get(1).Box.get(0);
        assertArrayEquals(cropped, box.imgMatrix, 0f);
        float[] shown = new float[9];
        box.imgView.getImageMatrix().getValues(shown);
        // The matrix actually applied to the ImageView is compared with a small tolerance, while
        // the stored one must match exactly.
        assertArrayEquals(cropped, shown, 1e-4f);
        assertEquals("Our trip", reopened._projectInfo.page.get(0).Text.get("content").textView.getText().toString());

        // Duplicate twice within one second: each copy has its own code and the same pages
        tap(projects, 0, "Duplicate");
        // Waits until the clock is within the first 50 ms of a second, so both duplicates are
        // confirmed in the same second and their codes must still differ.
        while (System.currentTimeMillis() % 1000 > 50) {
            Thread.sleep(1);
        }
        Editing.answer(DialogInterface.BUTTON_POSITIVE);
        // After the first copy the rows read Trip (copy), Trip, so row 1 is the original again.
        tap(projects, 1, "Duplicate");
        Editing.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Trip (copy)", "Trip (copy)"), names(projects).subList(0, 2));
        assertEquals(3, projects.getAdapter().getCount());
        SavedProjectList list = new SavedProjectList(landing);
        list.loadList();
        // The newest copy is item 0. Its code must differ from the first copy's and from the
        // original's.
        String copyCode = list.item.get(0).projectCode;
        assertNotEquals(list.item.get(1).projectCode, copyCode);
        assertNotEquals(editor._projectInfo.projectCode, copyCode);
        ProjectInfo copy = new ProjectInfo(landing);
        copy.loadContent(copyCode);
        assertEquals(Editing.photos(editor._projectInfo.page), Editing.photos(copy.page));
        // The copy's JSON read back gives the same project; no read left its file open
        ProjectInfo read = new ProjectInfo(landing);
        read.fromJsonString(copy.toJsonString());
        assertEquals(copyCode, read.projectCode);
        assertEquals(Editing.photos(copy.page), Editing.photos(read.page));
        assertEquals(0, openOn(new File(landing.getFilesDir(), copyCode)));

        // Remove: after the confirmation the copy is gone from the tab and disabled in the list
        tap(projects, 0, "Remove");
        Editing.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Trip (copy)", "Trip"), names(projects));
        list.loadList();
        assertEquals(0, (int) list.item.get(0).isEnable);
    }

    @Test
    public void aGuestTappingTheProjectTabGoesToLogin() throws Exception {
        Editing.begin(backend, false);
        Landing landing = AppRun.startApp();
        landing.findViewById(R.id.action_project).performClick();
        Intent next = AppRun.awaitStarted(5000);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
    }

    private static void tap(ListView list, int row, String item) {
        // The row index serves as both position and id. The click brings up the menu that
        // Editing.menu answers, and settle lets the chosen action finish.
        list.performItemClick(list.getChildAt(row), row, row);
        Editing.menu(item);
        AppRun.settle();
    }

    /** How many of this process's file descriptors are open on the file. */
    private static int openOn(File file) throws IOException {
        int n = 0;
        // Each /proc/self/fd entry links to what its descriptor has open, and getCanonicalPath
        // follows the link, so two open streams on the file give 2. This relies on a Linux /proc.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().equals(file.getCanonicalPath())) {
                n++;
            }
        }
        return n;
    }

    private static List<String> names(ListView list) {
        // Settles first so the rows reflect the last action. Only rows that have a child view are
        // read, not every adapter item.
        AppRun.settle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.textProjectName)).getText().toString());
        }
        return names;
    }
}
