package com.wellaren.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.media.berita.papua.R;
import com.wellaren.manager.Analytics;
import com.wellaren.manager.CredentialStore;
import com.wellaren.manager.DataManager;
import com.wellaren.manager.FileManager;
import com.wellaren.manager.ForumSessionStore;
import com.wellaren.manager.MediaManager;
import com.wellaren.manager.Settings;
import com.wellaren.manager.ThemeManager;

public class ApplicationContext extends Application {
    public Settings settings;
    public ThemeManager themeManager;
    public DataManager dataManager;
    public ForumSessionStore forumSessionStore;
    public CredentialStore credentialStore;
    public FileManager fileManager;
    public Analytics analytics;
    public MediaManager mediaManager;
    public String userAgent;

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        dataManager = new DataManager(this);
        settings = new Settings(this, dataManager.theme);
        themeManager = new ThemeManager(dataManager.theme);
        forumSessionStore = new ForumSessionStore(dataManager);
        credentialStore = new CredentialStore(this);
        fileManager = new FileManager();
        analytics = new Analytics();
        mediaManager = new MediaManager();
        userAgent = getString(R.string.app_name) + " (" + getPackageName() + ")";
    }
}
