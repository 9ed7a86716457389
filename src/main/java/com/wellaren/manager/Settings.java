package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.wellaren.data.ThemeConfig;

public final class Settings {
    public final ThemeConfig theme;
    private final SharedPreferences preferences;

    public Settings(Context context, ThemeConfig theme) {
        this.theme = theme;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The user's switch for downloads over Wi-Fi only; off unless set. */
    public boolean isDownloadOnWifiOnly() {
        return preferences.getBoolean("DownloadOnWifiOnly", false);
    }
}
