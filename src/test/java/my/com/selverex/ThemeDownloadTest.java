/*
 * Tests downloading a theme from ThemeCategory's Download tile. downloadList walks from Home to
 * the first product's themes and opens ThemeDownloadList. download taps one row's button and
 * returns the toast that follows, and back leaves the list for a new ThemeCategory. themeCodes
 * reads the codes listed in Theme.xml, and downloadEvents counts logged download events, so a test
 * can tell what a download changed. A local socket server checks that a cut-off image download
 * leaves no cached file.
 */
package my.com.selverex;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import my.com.selverex.util.Asset;
import my.com.selverex.util.DownloadCache;
import my.com.selverex.util.FileCache;
import my.com.selverex.util.EditorBase;
import my.com.selverex.util.XmlParser;
import my.com.selverex.view.PhotobookEditor;
import my.com.selverex.view.ThemeCategory;
import my.com.selverex.view.ThemeDownloadList;

import static my.com.selverex.BrowseTest.names;
import static my.com.selverex.BrowseTest.tiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** ThemeCategory's Download tile -> ThemeDownloadList -> the theme in ThemeCategory. */
@RunWith(RobolectricTestRunner.class)
public class ThemeDownloadTest extends WithBackend {

    /** Home -> Photobooks -> the 8 x 8 book's themes -> the Download tile. */
    private ThemeDownloadList downloadList() {
        ListView home = BrowseTest.home();
        ListView products = BrowseTest.list(AppRun.launch(BrowseTest.tap(home, 0)));
        ThemeCategory category = AppRun.launch(BrowseTest.tap(products, 0));
        // Section 0's first tile is Download, and the click is sent to the tile's parent view.
        TextView download = tiles(category, 0).get(0);
        assertEquals("Download", download.getText().toString());
        ((View) download.getParent()).performClick();
        Intent intent = AppRun.nextStarted();
        assertEquals("SCS0808", intent.getStringExtra("productCode"));
        final ThemeDownloadList list = AppRun.launch(intent);
        // Rows can be read only once the adapter is set, with up to 20000 allowed.
        AppRun.until(() -> BrowseTest.list(list).getAdapter() != null, 20000);
        return list;
    }

    /** Taps row i's button and waits for the download's toast. */
    private String download(ThemeDownloadList list, int i) {
        ListView rows = BrowseTest.list(list);
        View row = BrowseTest.row(rows, i);
        Button button = (Button) row.findViewById(R.id.btnDownload);
        assertEquals("Download", button.getText().toString());
        assertTrue(button.isEnabled());
        // Resets toasts first so an earlier toast cannot end the wait. The wait then returns on
        // the first toast after the click.
        ShadowToast.reset();
        button.performClick();
        AppRun.until(() -> ShadowToast.getTextOfLatestToast() != null, 30000);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Back from the list reopens ThemeCategory, as the list's back does after a download. */
    private ThemeCategory back(ThemeDownloadList list) {
        list.onBackPressed();
        Intent intent = AppRun.nextStarted();
        assertEquals(ThemeCategory.class.getName(), intent.getComponent().getClassName());
        return AppRun.launch(intent);
    }

    private static List<String> themeCodes() throws Exception {
        List<String> codes = new ArrayList<>();
        Asset asset = new Asset(RuntimeEnvironment.getApplication());
        // Each parsed entry is a map of one theme's fields. Only ThemeCode is kept, in file order.
        for (HashMap<String, String> t : new XmlParser().parse(asset.open("Theme.xml"), 2)) {
            codes.add(t.get("ThemeCode"));
        }
        return codes;
    }

    @Test
    public void downloadedThemeShowsAndOpensInItsEditor() throws Exception {
        ThemeDownloadList list = downloadList();
        ListView rows = BrowseTest.list(list);
        assertEquals(3, rows.getAdapter().getCount());
        View installed = BrowseTest.row(rows, 0);
        assertEquals("Classic Blue", BrowseTest.text(installed, R.id.txtThemeName));
        assertEquals("Installed", BrowseTest.text(installed, R.id.btnDownload));
        assertFalse(installed.findViewById(R.id.btnDownload).isEnabled());
        assertEquals("Modern Grey", BrowseTest.text(BrowseTest.row(rows, 1), R.id.txtThemeName));
        assertEquals(0, downloadEvents()); // showing rows logs no download

        // Downloading row 1 adds SCS0808_T02 to Theme.xml, writes its template and logs exactly
        // one event.
        assertEquals("Theme downloaded.", download(list, 1));
        assertEquals(1, downloadEvents());
        assertTrue(themeCodes().contains("SCS0808_T02"));
        assertTrue(new File(new Asset(list).getPath("template/SCS0808_T02.xml")).exists());

        ThemeCategory category = back(list);
        // After the download, section 0 lists the new theme before the installed one, and section
        // 2 holds only the new theme. That theme opens in a PhotobookEditor with five pages.
        assertEquals("[Download, Modern Grey, Classic Blue]", names(tiles(category, 0)).toString());
        assertEquals("[Modern Grey]", names(tiles(category, 2)).toString());
        Intent editor = CatalogTest.startProject(category, tiles(category, 2).get(0));
        assertEquals(PhotobookEditor.class.getName(), editor.getComponent().getClassName());
        assertEquals("SCS0808_T02", editor.getStringExtra("ThemeCode"));
        EditorBase book = CatalogTest.open(editor);
        assertEquals(5, book._projectInfo.page.size());
    }

    private static long downloadEvents() {
        // ShadowLog keeps the app's Log calls. Only messages under tag AppEventsLogger that start
        // with mb_download_template are counted.
        return ShadowLog.getLogsForTag("AppEventsLogger").stream().filter(l -> l.msg.startsWith("mb_download_template")).count();
    }

    @Test
    public void failedDownloadAddsNothing() throws Exception {
        ThemeDownloadList list = downloadList();
        assertEquals("Modern Black", BrowseTest.text(BrowseTest.row(BrowseTest.list(list), 2), R.id.txtThemeName));
        // The third row's download fails. Its code stays out of Theme.xml, and the category shows
        // only Download and the installed theme.
        assertEquals("Theme download failed.", download(list, 2));
        assertFalse(themeCodes().contains("SCS0808_T09"));
        assertEquals("[Download, Classic Blue]", names(tiles(back(list), 0)).toString());
    }

    @Test
    public void anImageDownloadCutShortLeavesNothingInTheCache() throws Exception {
        // A server that sends the first chunk of the image and drops the connection
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Serves exactly one connection and reads one block of the request before answering.
        new Thread(() -> {
            try (Socket s = server.accept()) {
                s.getInputStream().read(new byte[4096]);
                // The headers announce a chunked body, followed by one 4-byte chunk. The socket
                // then closes without the final zero-length chunk, so the body never completes.
                // ISO-8859-1 keeps each character to one byte.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\nGIF8\r\n".getBytes("ISO-8859-1"));
            } catch (Exception e) {
                // Thrown on the server thread only, so it does not fail the test directly.
                throw new RuntimeException(e);
            }
        }).start();
        // The server was bound to port 0 on loopback, so the system picked a free port, which is
        // read back here.
        String url = "http://127.0.0.1:" + server.getLocalPort() + "/preview.gif";
        // download gives null for the broken response, and no file for that url may remain in
        // FileCache.
        assertNull(new DownloadCache(RuntimeEnvironment.getApplication()).download(url));
        server.close();
        assertFalse(new FileCache(RuntimeEnvironment.getApplication()).getFile(url).exists());
    }
}
