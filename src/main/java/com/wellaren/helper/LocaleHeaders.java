package com.wellaren.helper;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

public final class LocaleHeaders {

    /** The device's locale as an Accept-Language value: "en-US,en;q=0.8", or "en" with no country. */
    public static String getAcceptLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        if (TextUtils.isEmpty(locale.getCountry())) {
            return locale.getLanguage();
        }
        return locale.getLanguage() + "-" + locale.getCountry() + "," + locale.getLanguage() + ";q=0.8";
    }
}
