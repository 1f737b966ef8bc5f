package games.my.mrgs.advertising.internal;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.IoUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extract files from zip.
 */

@RestrictTo(RestrictTo.Scope.LIBRARY)
class ZipExtractor {

    /**
     * Extracts files from specified zip file
     *
     * @param directory Destination path
     * @param file      Zip file
     * @return {@code true} if there were no errors, otherwise return {@code false}.
     */
    static boolean extract(String directory, File file) {
        // Any IOException, including an entry outside the destination, ends extraction and returns
        // false. Entries written before the failure stay on disk.
        try (FileInputStream is = new FileInputStream(file);
             ZipInputStream zin = new ZipInputStream(new BufferedInputStream(is))) {
            ZipEntry ze;
            final String basePath = new File(directory).getCanonicalPath();
            while ((ze = zin.getNextEntry()) != null) {
                final String filename = ze.getName();

                // Reject entries that would be written outside the destination directory
                final String targetPath = new File(directory, filename).getCanonicalPath();
                // Canonical paths resolve ".." and symbolic links. Adding the separator stops
                // "/data/ads2/x" from passing as inside "/data/ads".
                if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
                    throw new IOException("Zip entry is outside of the target directory: " + filename);
                }

                // Need to create directories if not exists, or it will generate an Exception...
                if (ze.isDirectory()) {
                    File fmd = new File(directory, filename);
                    //noinspection ResultOfMethodCallIgnored
                    fmd.mkdirs();
                } else {
                    // The parent folder must already exist from an earlier directory entry, or
                    // this throws and the result is false.
                    try (FileOutputStream fout = new FileOutputStream(new File(directory, filename))) {
                        IoUtils.copy(zin, fout);
                    }
                    zin.closeEntry();
                }
            }
            return true;
        } catch (IOException ioException) {
            MRGSLog.error("ZipExtractor can not extract zipfile: " + file.getAbsolutePath(), ioException);
            return false;
        }
    }
}
