package com.wellaren.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public final class MimeTypes {

    /** The MIME type of the URL's file extension (query and fragment left out), null when unknown. */
    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase(Locale.ROOT);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
