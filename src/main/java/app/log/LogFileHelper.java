package app.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File helpers of the crash log upload: packing log files into one zip and removing old upload
 * directories.
 */
public abstract class LogFileHelper {
    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /** Writes the files, by name, into a new zip at zipPath (its directory is made if needed). */
    public static boolean zipFiles(String zipPath, List<File> files) {
        File zipFile = new File(zipPath);
        File dir = zipFile.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        byte[] buffer = new byte[8192];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                out.closeEntry();
            }
            return true;
        } catch (Exception e) {
            OneTrackUtil.logErrorWithThrowable("LogFileHelper", "zipFiles error", e);
            return false;
        }
    }
}
