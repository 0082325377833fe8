package my.com.selverex.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class Utils {
    private static final String PREF_VERSION_CODE = "AppVersionCode";

    private Utils() {
    }

    /**
     * Copies is to os until the end of is. Neither stream is closed.
     */
    public static void CopyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = is.read(buffer)) != -1) {
            os.write(buffer, 0, count);
        }
    }

    /**
     * True when the installed versionCode equals the one stored at the last start. Otherwise the
     * new one is stored and false returned, so the first start after an install or update gives
     * false once.
     */
    public static boolean checkLatestAppVersion(Context context) {
        int versionCode;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return false;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getInt(PREF_VERSION_CODE, -1) == versionCode) {
            return true;
        }
        prefs.edit().putInt(PREF_VERSION_CODE, versionCode).commit();
        return false;
    }

    /**
     * The amount with two decimals and no symbol, e.g. 12.5 gives "12.50".
     */
    public static String currencyDoubleDecimal(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * The versionName, e.g. "2.35", or "" when it cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A directory named dirName under the app's cache directory, created when missing.
     */
    public static File getCacheDir(Context context, String dirName) {
        File dir = new File(context.getCacheDir(), dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The EXIF orientation in degrees: 0, 90, 180 or 270. Mirrored orientations map to their
     * rotation as image loader does. 0 when the tag is missing or the file cannot be read.
     */
    public static int getExifRotation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The rotation of the matrix in whole degrees within [0,360). postRotate(90) gives 90.
     */
    public static float getRotation(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        long degrees = Math.round(Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X])));
        return ((degrees % 360) + 360) % 360;
    }

    /**
     * The device's total memory as /proc/meminfo states it, e.g. "3891234 kB"; "" when unreadable.
     */
    public static String getTotalMemory() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    return line.substring("MemTotal:".length()).trim();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return "";
    }

    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
    }

    /**
     * Rounds half-up to two decimals from the value's decimal text, so 5.3999999999999995 (90 at
     * 6 %) gives 5.40 and 1.005 gives 1.01.
     */
    public static double roundTwoDecimals(double value) {
        return new BigDecimal(Double.toString(value)).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Sets the hourly alarm that sends NotificationReceiver its broadcast, first after one hour.
     * The same PendingIntent replaces an earlier alarm, so calling it again sets no second one.
     */
    public static void scheduleNotification(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, NotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_HOUR, pendingIntent);
    }

    /**
     * True when now lies within startdate..enddate, both inclusive. Dates come as
     * "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" (a date-only end lasts to the end of that day). A
     * null or empty bound is open; a bound that does not parse gives false.
     */
    public static boolean withinDateNow(String startdate, String enddate) {
        Date now = new Date();
        if (startdate != null && startdate.trim().length() > 0) {
            Date start = parseDate(startdate.trim(), false);
            if (start == null || now.before(start)) {
                return false;
            }
        }
        if (enddate != null && enddate.trim().length() > 0) {
            Date end = parseDate(enddate.trim(), true);
            if (end == null || now.after(end)) {
                return false;
            }
        }
        return true;
    }

    private static Date parseDate(String text, boolean endOfDay) {
        boolean dateOnly = text.length() <= 10;
        SimpleDateFormat format = new SimpleDateFormat(dateOnly ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        if (date == null || position.getIndex() != text.length()) {
            return null;
        }
        if (dateOnly && endOfDay) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.MILLISECOND, -1);
            date = cal.getTime();
        }
        return date;
    }
}
