package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.entity.forum.ForumModule;

/** The forum credentials saved per module; null when unset. */
public final class CredentialStore {
    private final SharedPreferences preferences;

    public CredentialStore(Context context) {
        this.preferences = context.getSharedPreferences("ForumCredentials", Context.MODE_PRIVATE);
    }

    public String getUserName(ForumModule module) {
        return preferences.getString("UserName" + module.id, null);
    }

    public String getPassword(ForumModule module) {
        return preferences.getString("Password" + module.id, null);
    }

    public void setUserName(ForumModule module, String userName) {
        preferences.edit().putString("UserName" + module.id, userName).apply();
    }

    public void setPassword(ForumModule module, String password) {
        preferences.edit().putString("Password" + module.id, password).apply();
    }
}
