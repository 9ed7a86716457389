package com.wellaren.manager;

import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;

/** The download folder on external storage and the files in it. */
public final class FileManager {

    private File getDownloadFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    public void createDownloadFolder() {
        getDownloadFolder().mkdirs();
    }

    /** The given name, else one guessed from the URL and the MIME type. */
    public String getDownloadFileName(String name, String url, String mimeType) {
        return name != null ? name : URLUtil.guessFileName(url, null, mimeType);
    }

    public Uri getDownloadUri(String fileName) {
        return Uri.fromFile(new File(getDownloadFolder(), fileName));
    }
}
