/*
 * Exercises the web page fragment inside MainActivity: how it loads a module, keeps its menu in
 * step with page state, and routes links, downloads, file choosers, page script and lifecycle
 * calls. start builds the activity for a module id and captures the WebView, its shadow and the
 * WebViewClient that later helpers use. route offers a URL to that client as a link tap, and next
 * reads the next activity started through the activity's shadow. Module 1 is a link page and
 * module 2 an HTML page.
 */
package com.wellaren.web;

import static com.wellaren.Screens.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.media.berita.papua.R;
import com.wellaren.activity.ExoMediaPlayerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.MediaPlayerActivity;
import com.wellaren.activity.WebActionActivity;
import com.wellaren.activity.WebBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebPageFragmentTest {
    /**
     * The URL the first module loads. Reloads and redirects back to the module are compared
     * against it.
     */
    private static final String LINK = "https://www.example.com/";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private ShadowWebView shadowWeb;
    private WebViewClient client;

    private void start(long moduleId) {
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("ModuleId", moduleId)).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.web);
        shadowWeb = shadowOf(web);
        client = shadowWeb.getWebViewClient();
    }

    /** Offers the URL to the page client as a link tap on a finished page, then finishes the page. */
    private boolean route(String url) {
        // True means the fragment handled the URL itself instead of letting the WebView load it.
        // onPageFinished follows so the next route meets a finished page, as a tap on a loaded
        // page would.
        boolean consumed = client.shouldOverrideUrlLoading(web, url);
        client.onPageFinished(web, "about:blank");
        return consumed;
    }

    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private MenuItem item(int id) {
        // Draining the main looper first lets pending menu invalidations run, so the item reflects
        // the current state.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    private int icon(int id) {
        return shadowOf(item(id).getIcon()).getCreatedFromResId();
    }

    @Test
    public void startShowsFirstModuleAsLinkPage() {
        activity = Robolectric.setupActivity(MainActivity.class);
        shadowWeb = shadowOf((WebView) activity.findViewById(R.id.web));
        assertEquals(LINK, shadowWeb.getLastLoadedUrl());
        assertEquals("en-US,en;q=0.8", shadowWeb.getLastAdditionalHttpHeaders().get("Accept-Language"));
        assertTrue(((WebView) activity.findViewById(R.id.web)).getSettings().getUserAgentString().contains("com.media.berita.papua"));
        assertEquals("News", activity.getSupportActionBar().getTitle());
        // The first analytics log line names the opened module.
        assertEquals("module 5b1f0c2e-news", ShadowLog.getLogsForTag("Analytics").get(0).msg);
    }

    @Test
    public void htmlModuleLoadsThroughBaseUrlWithoutRefresh() {
        start(2);
        assertEquals("http://wellaren_base", shadowWeb.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowWeb.getLastLoadDataWithBaseURL().data.contains("<h1>About</h1>"));
        // An HTML module has no refresh item, unlike a link module.
        assertFalse(item(R.id.menu_refresh).isVisible());
    }

    @Test
    public void menuFollowsLoadStateAndThemeAndRefreshAfterErrorLoadsModule() {
        start(1);
        assertTrue(item(R.id.menu_refresh).isVisible());
        assertFalse(item(R.id.menu_cancel).isVisible());
        assertFalse(item(R.id.menu_backward).isVisible());
        assertEquals(R.drawable.ic_refresh_white_24dp, icon(R.id.menu_refresh));

        // Once a page starts, cancel replaces refresh. Icons follow the theme: dark by default,
        // and light after PrimaryBgColor becomes LIGHT and the menu is invalidated.
        client.onPageStarted(web, LINK + "a", null);
        assertTrue(item(R.id.menu_cancel).isVisible());
        assertEquals(R.drawable.holo_dark_navigation_cancel, icon(R.id.menu_cancel));
        app().themeManager.themeConfig.PrimaryBgColor = "LIGHT";
        shadowWeb.setCanGoBack(true);
        activity.supportInvalidateOptionsMenu();
        assertEquals(R.drawable.holo_light_navigation_back, icon(R.id.menu_backward));
        shadowOf(activity).clickMenuItem(R.id.menu_backward);
        assertEquals(1, shadowWeb.getGoBackInvocations());

        web.loadUrl(LINK + "a");
        // A load error shows a toast with the description and loads an error page as data. The
        // first refresh after it loads the module URL again instead of calling reload; the second
        // refresh is a plain reload.
        client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", LINK + "a");
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowWeb.getLastLoadDataWithBaseURL().data.contains("Page not found"));
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertEquals(LINK, shadowWeb.getLastLoadedUrl());
        assertEquals(0, shadowWeb.getReloadInvocations());
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertEquals(1, shadowWeb.getReloadInvocations());
    }

    /** As on devices below API 24: an application-context start without FLAG_ACTIVITY_NEW_TASK throws. */
    private void strictStarts() {
        // Tests that call this fail if a route starts an activity from the application context
        // without FLAG_ACTIVITY_NEW_TASK.
        app().getApplicationInfo().targetSdkVersion = 23;
    }

    @Test
    public void routesMediaSchemesToPlayers() {
        start(1);
        strictStarts();
        // The youtube scheme becomes a vnd.youtube view intent carrying the id. Video opens
        // ExoMediaPlayerActivity with the URL, and audio sets the media manager's URL, marks it as
        // not video and opens MediaPlayerActivity.
        assertTrue(route("wellaren.youtube:abc123"));
        Intent youtube = next();
        assertEquals(Uri.parse("vnd.youtube:abc123"), youtube.getData());
        assertEquals("abc123", youtube.getStringExtra("VIDEO_ID"));
        assertTrue(route("wellaren.video:http://media.example.com/clip.mp4"));
        Intent video = next();
        assertEquals(ExoMediaPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://media.example.com/clip.mp4", video.getStringExtra("URL"));
        assertTrue(route("wellaren.audio:http://media.example.com/talk.mp3"));
        assertEquals(MediaPlayerActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("http://media.example.com/talk.mp3", app().mediaManager.url);
        assertFalse(app().mediaManager.isVideo);
    }

    @Test
    public void routesBaseFeedShareAndStoreLinksOut() {
        start(1);
        assertTrue(route("http://wellaren_basewww.example.com/page"));
        Intent browser = next();
        assertEquals(WebBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://www.example.com/page", browser.getStringExtra("URL"));
        assertTrue(route("https://www.example.com/latest.rss"));
        assertEquals(Uri.parse("https://www.example.com/latest.rss"), next().getData());
        assertTrue(route("//redirect.disqus.com/url?u=x"));
        assertEquals(Uri.parse("http://redirect.disqus.com/url?u=x"), next().getData());
        assertTrue(route("market://details?id=org.example"));
        assertEquals(Intent.ACTION_VIEW, next().getAction());
    }

    @Test
    public void routesPhoneAndMailLinks() {
        start(1);
        // tel opens the dialer with ACTION_DIAL. A wtai link keeps only the number after the
        // semicolon, as a tel URI, and mailto uses ACTION_SENDTO.
        assertTrue(route("tel:0123456"));
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:0123456"), dial.getData());
        assertTrue(route("wtai://wp/mc;0987654"));
        assertEquals(Uri.parse("tel:0987654"), next().getData());
        assertTrue(route("mailto:desk@example.com"));
        Intent mail = next();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:desk@example.com"), mail.getData());
    }

    @Test
    public void routesIntentUrisToHandlerOrStoreSearch() {
        start(1);
        strictStarts();
        // An intent URI that nothing on the device resolves falls back to a store search for its
        // package.
        assertTrue(route("intent://scan/#Intent;scheme=zxing;package=org.example.scanner;end"));
        assertEquals(Uri.parse("market://search?q=pname:org.example.scanner"), next().getData());
        // A resolvable intent goes to startActivityIfNeeded, which the host takes: no store search, no fallback.
        Intent handled = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:1,2"));
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(handled, new ResolveInfo());
        assertTrue(route("geo:1,2"));
        assertNull(next());
    }

    @Test
    public void routesByMimeType() {
        start(1);
        // The choice follows the type implied by the URL's extension, and the query string does
        // not hide it. Media goes to WebActionActivity, while a page goes to WebBrowserActivity.
        assertTrue(route("https://media.example.com/clip.mp4?x=1"));
        Intent media = next();
        assertEquals(WebActionActivity.class.getName(), media.getComponent().getClassName());
        assertEquals("https://media.example.com/clip.mp4?x=1", media.getStringExtra("URL"));
        assertTrue(route("https://www.example.com/story.html"));
        assertEquals(WebBrowserActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void swallowsRepeatedUrlAndSimpleLoading() {
        start(1);
        // A loading-page URL is consumed with nothing started. The same URL routed twice in a row
        // starts only once.
        assertTrue(route("https://www.example.com/loading/simple-loading.html"));
        assertNull(next());
        assertTrue(route("https://www.example.com/story.html"));
        next();
        assertTrue(route("https://www.example.com/story.html"));
        assertNull(next());
    }

    @Test
    public void downloadsAskPermissionThenEnqueueByWifiSetting() {
        start(1);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
        // Without the storage permission, a download only requests it with code 123 and enqueues
        // nothing. After the grant, the same call enqueues a request titled with the file name
        // from the URL and allowed on mobile and Wi-Fi.
        shadowWeb.getDownloadListener().onDownloadStart(LINK + "files/report.pdf", "agent", null, "application/pdf", 10);
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(0, downloads.getRequestCount());

        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowWeb.getDownloadListener().onDownloadStart(LINK + "files/report.pdf", "agent", null, "application/pdf", 10);
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("report.pdf", request.getTitle());
        assertEquals(app().fileManager.getDownloadUri("report.pdf"), request.getDestination());
        assertEquals(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
        assertEquals("Downloading: report.pdf", ShadowToast.getTextOfLatestToast());

        // With DownloadOnWifiOnly set, a file link routed as a tap is enqueued too, now limited to
        // Wi-Fi.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("DownloadOnWifiOnly", true).commit();
        assertTrue(route(LINK + "files/archive.zip"));
        assertEquals(2, downloads.getRequestCount());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(downloads.getRequest(1)).getAllowedNetworkTypes());
    }

    @Test
    public void signInAndOutPagesReloadContentAndClearHistory() {
        start(1);
        CookieManager.getInstance().setCookie("http://disqus.com", "session=1");
        // Finishing the login-success page reloads the module URL and clears history but keeps
        // cookies. The logout page also reloads the module and removes all cookies. A comment page
        // that starts loading is replaced by the module URL.
        web.loadUrl("http://disqus.com/next/login-success/");
        client.onPageFinished(web, "http://disqus.com/next/login-success/");
        assertEquals(LINK, shadowWeb.getLastLoadedUrl());
        assertTrue(shadowWeb.wasClearHistoryCalled());
        assertTrue(CookieManager.getInstance().hasCookies());
        web.loadUrl("http://disqus.com/logout/");
        client.onPageFinished(web, "http://disqus.com/logout/");
        assertEquals(LINK, shadowWeb.getLastLoadedUrl());
        assertFalse(CookieManager.getInstance().hasCookies());
        web.loadUrl("http://comment.example.com/");
        client.onPageStarted(web, "http://comment.example.com/", null);
        assertEquals(LINK, shadowWeb.getLastLoadedUrl());
    }

    @Test
    public void fileChooserResultReachesCallbackAndCancelGivesNull() {
        start(1);
        WebPageFragment.ChromeClient chrome = (WebPageFragment.ChromeClient) shadowWeb.getWebChromeClient();
        // The arrays let the lambdas keep what they receive. The newer callback gets a Uri array
        // built from the result data.
        Uri[][] files = new Uri[1][];
        assertTrue(chrome.onShowFileChooser(web, value -> files[0] = value, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/photo.jpg")));
        assertEquals(Uri.parse("file:///sdcard/photo.jpg"), files[0][0]);

        // Starts as a non-null marker, so null afterwards proves the older single-Uri callback ran
        // with null on cancel.
        Object[] file = { "none" };
        chrome.openFileChooser((ValueCallback<Uri>) value -> file[0] = value, "image/*", "camera");
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(file[0]);
    }

    @Test
    public void bridgeShowsToastAndTellsTheme() {
        start(1);
        // The bridge is registered as the script interface WellaRen and reports the default DARK
        // theme.
        WebPageFragment.JsBridge bridge = (WebPageFragment.JsBridge) shadowWeb.getJavascriptInterface("WellaRen");
        bridge.showToast("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        assertEquals("DARK", bridge.getDisplayTheme());
        // Below API 17 page script could call any public method of the bridge through reflection.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is restored in finally, so later code sees the real value even if start throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
        try {
            start(1);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNull(shadowWeb.getJavascriptInterface("WellaRen"));
    }

    @Test
    public void progressTitlePauseResumeAndRestoredHistory() {
        start(1);
        ProgressBar progress = activity.findViewById(R.id.web_progress);
        // Progress below 100 shows the bar with that value, and 100 hides it.
        shadowWeb.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        shadowWeb.getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());
        shadowWeb.getWebChromeClient().onReceivedTitle(web, "Local news");
        assertEquals("Local news", activity.getSupportActionBar().getTitle());
        controller.pause();
        assertTrue(shadowWeb.wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowWeb.wasOnResumeCalled());

        // History pushed before recreate survives in the saved state. The new WebView lands on the
        // last entry with back available.
        shadowWeb.pushEntryToHistory(LINK);
        shadowWeb.pushEntryToHistory(LINK + "story");
        controller.recreate();
        WebView restored = controller.get().findViewById(R.id.web);
        assertEquals(LINK + "story", shadowOf(restored).getLastLoadedUrl());
        assertTrue(restored.canGoBack());
    }
}
