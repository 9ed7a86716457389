package com.wellaren.manager;

import com.wellaren.core.ColorUtils;
import com.wellaren.data.ThemeConfig;

public final class ThemeManager {
    public final ThemeConfig themeConfig;

    public ThemeManager(ThemeConfig themeConfig) {
        this.themeConfig = themeConfig;
    }

    public ColorUtils.Theme getTheme() {
        return "DARK".equals(themeConfig.PrimaryBgColor) ? ColorUtils.Theme.Dark : ColorUtils.Theme.Light;
    }
}
