/*
 * Gives tests a device photo library. add draws a solid-colour JPEG under the app's external files
 * dir, stamps an EXIF orientation into it when asked, and appends a row to the static ROWS table.
 * Store is registered by install under the MediaStore authority and answers queries from that
 * table: it can filter by one column and sort newest first. It records every cursor it hands out,
 * so openCursors can count those left open. install must run before add, since it empties both
 * tables.
 */
package my.com.selverex;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The device's photos, the host's part: real JPEG files written under the app's external files
 * dir, registered in a MediaStore provider that answers the picker's queries as a device would.
 */
public final class Photos {
    /**
     * The column order is the row layout: each ROWS entry holds its values at these indexes, and
     * index() maps a column name to its slot.
     */
    private static final String[] COLUMNS = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_ADDED};
    private static final List<Object[]> ROWS = new ArrayList<>();
    /**
     * The list is synchronized so that query's adds and openCursors' count share one lock.
     * openCursors still locks explicitly, because streaming over a synchronized list is not
     * guarded by the wrapper.
     */
    private static final List<Cursor> CURSORS = Collections.synchronizedList(new ArrayList<>());

    private Photos() {
    }

    /** Registers the device's MediaStore, empty. */
    public static void install() {
        // Both lists are static, so without clearing, photos and cursors from an earlier install
        // would still be served and counted.
        ROWS.clear();
        CURSORS.clear();
        Robolectric.setupContentProvider(Store.class, MediaStore.AUTHORITY);
    }

    /**
     * Writes a width x height JPEG into the album and registers it; exifOrientation is an
     * ExifInterface ORIENTATION_* value written into the file (ORIENTATION_NORMAL for none).
     */
    public static String add(String album, String name, int width, int height, int exifOrientation) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM/" + album);
        dir.mkdirs();
        File file = new File(dir, name);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        // Each photo gets a different red component: 40 for the first row and 80 for the second.
        // Color accepts only 0 to 255, so the seventh add after an install would throw.
        g.setColor(new Color(40 + ROWS.size() * 40, 120, 200));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ImageIO.write(image, "jpg", file);
        if (exifOrientation != ExifInterface.ORIENTATION_NORMAL) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
            exif.saveAttributes();
        }
        // Times step 1000 ms per photo, so later photos sort first under DESC. For the second
        // photo, _ID is 2, DATE_TAKEN is base + 1000, and DATE_ADDED is that value / 1000, in
        // seconds.
        long time = 1700000000000L + ROWS.size() * 1000L;
        ROWS.add(new Object[]{ROWS.size() + 1, file.getPath(), album.hashCode(), album, time, time / 1000});
        return file.getPath();
    }

    /** How many of the cursors that the MediaStore gave out are still open. */
    public static int openCursors() {
        synchronized (CURSORS) {
            return (int) CURSORS.stream().filter(c -> !c.isClosed()).count();
        }
    }

    /** A MediaStore images table: selection "column = ?" and "column DESC" ordering. */
    public static class Store extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String[] cols = projection == null ? COLUMNS : projection;
            List<Object[]> rows = new ArrayList<>(ROWS);
            if (selection != null) {
                // Only "column = ?" is understood: the text before '=' names the column, and a row
                // stays when its value as a string equals args[0]. A BUCKET_ID selection therefore
                // compares album.hashCode() printed in decimal.
                int c = index(selection.split("=")[0].trim());
                rows.removeIf(r -> !String.valueOf(r[c]).equals(args[0]));
            }
            if (sortOrder != null) {
                // Only the first word is read, and rows are always sorted descending. The column
                // must hold Long values (DATE_TAKEN or DATE_ADDED), since _ID and BUCKET_ID are
                // Integers and the cast would fail.
                int c = index(sortOrder.split(" ")[0]);
                rows.sort((a, b) -> Long.compare((Long) b[c], (Long) a[c]));
            }
            MatrixCursor cursor = new MatrixCursor(cols);
            // The cursor is recorded before it is returned, so openCursors counts it until the
            // caller closes it.
            CURSORS.add(cursor);
            for (Object[] r : rows) {
                Object[] out = new Object[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    out[i] = r[index(cols[i])];
                }
                cursor.addRow(out);
            }
            return cursor;
        }

        private static int index(String column) {
            for (int i = 0; i < COLUMNS.length; i++) {
                if (COLUMNS[i].equals(column)) {
                    return i;
                }
            }
            throw new IllegalArgumentException(column);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * Writes through the provider change nothing: insert returns null, and delete and update
         * report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
