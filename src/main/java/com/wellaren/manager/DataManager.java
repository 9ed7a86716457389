package com.wellaren.manager;

import android.content.Context;

import com.wellaren.data.Module;
import com.wellaren.data.ThemeConfig;
import com.wellaren.data.Web;
import com.wellaren.entity.forum.ForumModule;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/** The app data, read from the asset app.json: the theme and the modules, each a web or a forum module. */
public final class DataManager {
    public final ThemeConfig theme = new ThemeConfig();
    public final List<Module> modules = new ArrayList<Module>();
    private final Map<Long, Web> webs = new HashMap<Long, Web>();
    private final Map<Long, ForumModule> forums = new HashMap<Long, ForumModule>();

    public DataManager(Context context) {
        try {
            JSONObject data = new JSONObject(new Scanner(context.getAssets().open("app.json"), "UTF-8").useDelimiter("\\A").next());
            JSONObject themeData = data.getJSONObject("Theme");
            theme.PrimaryBgColor = themeData.getString("PrimaryBgColor");
            theme.ActionBarBgColor = themeData.getString("ActionBarBgColor");
            JSONArray items = data.getJSONArray("Modules");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                long id = item.getLong("Id");
                modules.add(new Module(id, item.getString("Guid"), item.getString("Name"), item.getString("Type")));
                if (item.has("Web")) {
                    JSONObject web = item.getJSONObject("Web");
                    webs.put(id, new Web(web.getString("Type"), web.getString("Data")));
                }
                if (item.has("Forum")) {
                    JSONObject forum = item.getJSONObject("Forum");
                    forums.put(id, new ForumModule(id, forum.getString("Url"), forum.getBoolean("GuestSearch"),
                            forum.getBoolean("Message"), forum.getBoolean("Conversation"), forum.getBoolean("PeopleHidden")));
                }
            }
        } catch (Exception ex) {
            throw new IllegalStateException("The app data cannot be read", ex);
        }
    }

    public Module getModuleById(long id) {
        for (Module module : modules) {
            if (module.getId() == id) {
                return module;
            }
        }
        return null;
    }

    public Web getWebByModuleId(long id) {
        return webs.get(id);
    }

    public ForumModule getForumByModuleId(long id) {
        return forums.get(id);
    }
}
