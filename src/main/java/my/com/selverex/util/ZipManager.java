/*
 * Unpacks a zip file onto disk, streaming its entries in order through one 8 KB buffer so that
 * each file entry is written to its own file under the target folder.
 */
package my.com.selverex.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipManager {

    /**
     * Extracts every entry of zipFile under targetDir, creating folders and overwriting files. An
     * entry whose path leads outside targetDir, or any read or write failure, throws.
     */
    public void unzip(String zipFile, String targetDir) throws IOException {
        File target = new File(targetDir);
        // The trailing separator makes the prefix test exact: with target /a/b, a file at /a/bc/x
        // does not count as inside.
        String targetPath = target.getCanonicalPath() + File.separator;
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File file = new File(target, entry.getName());
                // Canonical paths resolve ".." and links, so an entry named "../x" ends up outside
                // the target and throws before anything is written for it.
                if (!file.getCanonicalPath().startsWith(targetPath)) {
                    throw new IOException("Zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    if (!file.isDirectory() && !file.mkdirs()) {
                        throw new IOException("Cannot create " + file);
                    }
                    continue;
                }
                // Parent folders are made for file entries too, because an archive need not list
                // its directory entries first, or at all.
                File parent = file.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Cannot create " + parent);
                }
                // FileOutputStream truncates an existing file, so its old content is replaced.
                OutputStream out = new FileOutputStream(file);
                try {
                    int count;
                    // zin.read returns -1 at the end of the current entry, not at the end of the
                    // archive, so each file gets only its own bytes.
                    while ((count = zin.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            zin.close();
        }
    }
}
