/*
 * Fetches images by URL into FileCache files and hands back local paths. download does this
 * synchronously and returns the path, reusing the cached file when one exists. bind does the same
 * on a five-thread pool, then posts a display of that local file through the global Universal
 * Image Loader on the UI thread. A URL is downloaded only when its cache file is absent, so a
 * stored file is reused until something deletes it.
 */
package my.com.selverex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadCache extends AppCompatActivity {
    private Context context;
    /**
     * Maps each URL to its cache file; here, the existence of that file is the only cache test.
     */
    private FileCache fileCache;
    private ExecutorService executorService;
    private DisplayImageOptions options;

    public DownloadCache(Context context) {
        this.context = context;
        fileCache = new FileCache(context);

        executorService=Executors.newFixedThreadPool(5);
    }

    /**
     * Returns at once. The lookup or download runs on the pool, and only the display call is
     * posted back to the UI thread, where views must be touched.
     */
    public void bind(final ImageView imgView, final String url){
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                File file = fileCache.getFile(url);
                String imgPath = "";

                if(!file.exists())
                    imgPath = getBitmapPath(url);
                else
                    imgPath = file.getAbsolutePath();

                final String finalImgPath = imgPath;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageLoader.getInstance().displayImage("file:///" + finalImgPath, imgView);
                    }
                });
            }
        });
    }

    /**
     * Replaces any existing global ImageLoader setup with a default configuration. The options
     * built here are stored in the field but are not passed to init.
     */
    private void InitImageLoader()
    {
        if(ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();

        final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .build();

        options = new DisplayImageOptions.Builder()
                .cacheOnDisk(false)
                .considerExifParams(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();

        ImageLoader.getInstance().init(config);
    }

    /**
     * On a cache miss this blocks on the network, so it must run off the main thread; it returns
     * null when the download fails.
     */
    public String download(String url){
        File file = fileCache.getFile(url);
        String imgPath = "";

        if(!file.exists())
            imgPath = getBitmapPath(url);
        else
            imgPath = file.getAbsolutePath();

        return imgPath;
    }

    /**
     * Saves the response body into the cache file for this url. Uses 30 s connect and read
     * timeouts. Any exception deletes the partly written file and returns null.
     */
    private String getBitmapPath(String url) {
        try{
            File file = fileCache.getFile(url);

            URL imgUrl = new URL(url);
            HttpURLConnection con = (HttpURLConnection)imgUrl.openConnection();
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
            con.setInstanceFollowRedirects(true);

            // For error statuses of 400 and above this throws an IOException, which the catch
            // handles like any other failure.
            InputStream is = con.getInputStream();

            OutputStream outp = new FileOutputStream(file);
            Utils.CopyStream(is, outp);
            outp.close();
            return file.getAbsolutePath();
        }
        catch (Exception e) {
            e.printStackTrace();
            fileCache.getFile(url).delete();
            return null;
        }
    }
}
