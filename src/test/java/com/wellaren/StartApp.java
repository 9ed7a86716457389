/*
 * Launches MainActivity under Robolectric for one module and prints what the screen shows: the
 * module name, the action-bar title, the visible menu items, and then the visible web pages and
 * non-empty texts of the content tree, depth first. The module comes from the system property
 * module, read as a number, or else is the first module the data manager lists. For a module of
 * type Forum, a ForumServer is started first and is stopped in finally, even when launching or
 * printing throws.
 */
package com.wellaren;

import static com.wellaren.Screens.app;
import static com.wellaren.Screens.forumServer;
import static com.wellaren.Screens.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.media.berita.papua.R;
import com.wellaren.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import forum.ForumServer;

/**
 * The start (see README): MainActivity under Robolectric on the module given by -Dmodule=ID (else the
 * first), with the forum stand-in running for a forum module; prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String module = System.getProperty("module", "");
        // An empty property falls back to the first module. A non-numeric value makes parseLong
        // throw NumberFormatException before any server or activity starts.
        long id = module.isEmpty() ? app().dataManager.modules.get(0).getId() : Long.parseLong(module);
        boolean forum = app().dataManager.getModuleById(id).getType().equals("Forum");
        ForumServer server = forum ? forumServer() : null;
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                    new Intent(app(), MainActivity.class).putExtra("ModuleId", id)).setup().get();
            if (forum) {
                // Forum content arrives after setup returns, so printing waits until the forum
                // card is visible. Other module types are printed as set up.
                waitFor(() -> activity.findViewById(R.id.card_forum).getVisibility() == View.VISIBLE);
            }
            System.out.println("== Module " + id + ": " + app().dataManager.getModuleById(id).getName());
            System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
            Menu menu = shadowOf(activity).getOptionsMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    System.out.println("Menu item: " + menu.getItem(i).getTitle());
                }
            }
            print(activity.findViewById(android.R.id.content));
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    /**
     * A view that is not shown ends its whole branch. A WebView prints its last loaded URL, or, if
     * it loaded data instead, the base URL followed by the data. A TextView with text prints that
     * text. Any other group recurses into its children in order.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            System.out.println("Web page: " + (web.getLastLoadedUrl() != null ? web.getLastLoadedUrl()
                    : web.getLastLoadDataWithBaseURL().baseUrl + " " + web.getLastLoadDataWithBaseURL().data));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
