package com.wellaren.data;

/** The app data's theme: PrimaryBgColor "DARK" or "LIGHT", ActionBarBgColor "#rrggbb". */
public final class ThemeConfig {
    public String PrimaryBgColor;
    public String ActionBarBgColor;
}
