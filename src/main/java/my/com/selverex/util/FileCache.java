package my.com.selverex.util;

import android.content.Context;

import java.io.File;

/**
 * Maps a url to a file in the "images" folder of the app's cache directory, named by the url's
 * hash code. The folder is created here; the file itself may not exist yet.
 */
public class FileCache {
    private File cacheDir;

    public FileCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    public File getFile(String url) {
        return new File(cacheDir, String.valueOf(url.hashCode()));
    }
}
