/*
 * Holds the source URL, the local target file and the expected hash for one file that
 * FileDownloadTask fetches and verifies.
 */
package games.my.mrgs.advertising.internal;

import java.io.File;

public class DownloadItem {
    final String url;
    final File file;
    final String hash;

    public DownloadItem(String url, File file, String hash)
    {
        this.url = url;
        this.file = file;
        this.hash = hash;
    }
}
