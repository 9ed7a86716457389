package com.wellaren.manager;

import android.text.TextUtils;

import com.wellaren.entity.forum.ForumModule;
import com.wellaren.entity.forum.ForumStatistics;
import com.wellaren.service.forum.ServiceResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * The app's forum session and the forum modules' server calls (JSON over HTTP, under the module's base
 * URL). One session for the app: sign-in is for the module looked up last.
 */
public final class ForumSessionStore {
    public String sessionId;
    /** The sign-in answer's data. */
    public JSONObject sessionData;
    private final DataManager dataManager;
    private ForumModule module;
    private String statisticsMessage;

    public ForumSessionStore(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    /** The module from the app data, the same instance each time. */
    public ForumModule getForumModule(long id) {
        module = dataManager.getForumByModuleId(id);
        return module;
    }

    public boolean hasSession() {
        return sessionId != null;
    }

    public void loadConfig(long id) throws IOException, JSONException {
        JSONObject answer = call(getForumModule(id), "config", null);
        if (answer.optBoolean("success")) {
            JSONObject data = answer.getJSONObject("data");
            ForumModule.Config config = new ForumModule.Config();
            config.signUpEnabled = data.optString("signUpEnabled", null);
            config.guestPeopleEnabled = data.optString("guestPeopleEnabled", null);
            module.config = config;
        }
    }

    /** Signs in to the module looked up last; no session when the server refuses or the name is empty. */
    public void signIn(String userName, String password) throws IOException, JSONException {
        sessionId = null;
        sessionData = null;
        if (TextUtils.isEmpty(userName)) {
            return;
        }
        JSONObject answer = call(module, "signin", "user=" + URLEncoder.encode(userName, "UTF-8") + "&password="
                + URLEncoder.encode(password == null ? "" : password, "UTF-8"));
        if (answer.optBoolean("success")) {
            sessionData = answer.getJSONObject("data");
            sessionId = sessionData.getString("sessionId");
        }
    }

    /** Loads the session's user into the module; nothing without a session. */
    public void loadUser(long id) throws IOException, JSONException {
        ForumModule forum = getForumModule(id);
        if (!hasSession()) {
            return;
        }
        JSONObject answer = call(forum, "user", null);
        if (answer.optBoolean("success")) {
            JSONObject data = answer.getJSONObject("data");
            ForumModule.User user = new ForumModule.User();
            user.userId = data.getLong("userId");
            user.userName = data.getString("userName");
            user.avatarUrl = data.optString("avatarUrl", null);
            forum.user = user;
        }
    }

    /** Fetches the statistics into the module; a refusal leaves them null and keeps the server's message. */
    public void refreshModule(long id) throws IOException, JSONException {
        ForumModule forum = getForumModule(id);
        JSONObject answer = call(forum, "statistics", null);
        statisticsMessage = answer.optString("message", null);
        if (answer.optBoolean("success")) {
            JSONObject data = answer.getJSONObject("data");
            ForumStatistics statistics = new ForumStatistics();
            statistics.totalThreads = figure(data, "totalThreads");
            statistics.totalPosts = figure(data, "totalPosts");
            statistics.totalMembers = figure(data, "totalMembers");
            statistics.activeMembers = figure(data, "activeMembers");
            statistics.totalOnline = figure(data, "totalOnline");
            statistics.guestOnline = figure(data, "guestOnline");
            forum.statistics = statistics;
        }
    }

    public ServiceResult<ForumStatistics> getStatistics(long id) {
        ServiceResult<ForumStatistics> result = new ServiceResult<ForumStatistics>();
        result.data = getForumModule(id).statistics;
        result.success = result.data != null;
        result.message = statisticsMessage;
        return result;
    }

    /** Tells the server that the session ends; whether it agreed (false when it cannot be reached). */
    public boolean signOut(long id) {
        try {
            return call(getForumModule(id), "signout", "").optBoolean("success");
        } catch (IOException | JSONException ex) {
            return false;
        }
    }

    private static Long figure(JSONObject data, String name) throws JSONException {
        return data.has(name) ? data.getLong(name) : null;
    }

    private JSONObject call(ForumModule forum, String path, String form) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(forum.url + path).openConnection();
        try {
            if (sessionId != null) {
                connection.setRequestProperty("X-Session-Id", sessionId);
            }
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            return new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        } finally {
            connection.disconnect();
        }
    }
}
