/*
 * Static file helpers for emptying a directory tree and taking a lowercase extension from a file
 * name.
 */
package zendatix.android.dunemediacontroller.helper;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class FileUtils {

    /**
     * Recursively delete everything in {@code dir}.
     */
    public static void deleteRecursively(File dir) throws IOException {
        // Deletes children depth first but leaves dir itself. listFiles gives null for a
        // non-directory or an I/O error, which becomes IllegalArgumentException, and the first
        // failed delete throws and leaves the remaining files in place.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteRecursively(file);
                }
                if (!file.delete()) {
                    throw new IOException("failed to delete file: " + file);
                }
            }
        } else {
            throw new IllegalArgumentException("not a directory: " + dir);
        }
    }

    // Extrait l'extension du fichier (string entre le dernier point et la fin)
    public static String getExtension(String fileNameWithExtension) {
        int dotIndex = fileNameWithExtension != null ? fileNameWithExtension.lastIndexOf(".") : -1;

        // "Movie.MKV" gives "mkv" and "a.tar.gz" gives "gz"; null or a name without a dot gives
        // "". Locale.US keeps the lowercasing independent of the device language.
        return dotIndex != -1 ? fileNameWithExtension.substring(dotIndex + 1).toLowerCase(Locale.US) : "";

    }

}
