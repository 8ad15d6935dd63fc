/*
 * Resolves folders on external storage and creates any that are missing on each call. It also maps
 * an attachment's id and name to a file under the download folder.
 */
package ru.rennezo.beat24.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    public static File getRootDirectoryFile() {
        File file = new File(Environment.getExternalStorageDirectory(), "Finvexa");
        file.mkdirs();
        return file;
    }

    public static File getDownloadDirectoryFile() {
        File file = new File(Environment.getExternalStorageDirectory(), "download");
        file.mkdirs();
        return file;
    }

    public static File getCacheDirectoryFile() {
        File file = new File(getRootDirectoryFile(), "cache");
        file.mkdirs();
        return file;
    }

    public static File getAttachmentFile(ru.rennezo.beat24.objects.File file) {
        File base = getDownloadDirectoryFile();
        File f = new File(base, file.id + "/" + file.name);
        // Canonical paths resolve .. parts, so a name like ../../x that leaves the download folder
        // throws rather than returning an outside path.
        if (!isInsideDirectory(base, f)) {
            throw new IllegalArgumentException("Attachment path is outside the download directory: " + file.name);
        }
        f.getParentFile().mkdirs();
        return f;
    }

    private static boolean isInsideDirectory(File base, File f) {
        try {
            // The trailing separator stops a sibling folder that shares the prefix, such as
            // download2, from passing; an IOException counts as outside.
            String basePath = base.getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
}
