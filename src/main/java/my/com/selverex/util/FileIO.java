/*
 * Small helpers for the app's private files directory: readFile and writeFile pair up to store and
 * load whole strings by file name, and copy duplicates any file byte for byte.
 */
package my.com.selverex.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileIO {
    private Context context;
    public FileIO(Context context) {
        this.context=context;
    }

    /**
     * Lines are joined without their terminators, so a file holding "a" and "b" on two lines reads
     * back as "ab". A missing file or a read error gives "", which callers cannot tell apart from
     * an empty file.
     */
    public String readFile(String filename){
        File file = new File(context.getFilesDir(), filename);

        if(file.exists()){
            try {
                FileInputStream inputStream = context.openFileInput(filename);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String line;

                while((line = bufferedReader.readLine()) != null)
                    stringBuilder.append(line);

                bufferedReader.close();
                return stringBuilder.toString();
            }
            catch (IOException ex){
                Log.e("ex", ex.getMessage());
            }
        }
        return "";
    }

    public void writeFile(String content, String filename) {
        try{
            File file = new File(context.getFilesDir(), filename);
            FileOutputStream fileOutputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                // Encodes with the platform default charset and replaces any earlier contents,
                // because MODE_PRIVATE without append truncates the file.
                fileOutputStream.write(content.getBytes());
            } finally {
                fileOutputStream.close();
            }
        }
        catch (Exception ex){
            // Null content or an I/O failure is only printed; the caller is not told.
            ex.printStackTrace();
        }
    }

    /**
     * Both streams close automatically even on error. dst is created or overwritten, and errors
     * propagate as IOException.
     */
    public void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }
}
