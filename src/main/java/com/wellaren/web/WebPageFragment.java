/*
 * Shows one module's web content in a WebView, either by loading a remote address or by rendering
 * stored HTML against a fixed base URL, and adds back, forward, stop and refresh items to the
 * options menu. onCreate looks up the module's web record, onViewCreated configures the WebView
 * and does the first load, and the inner PageClient and ChromeClient then react to navigation,
 * errors, progress, titles and file-picker requests. PageClient sends many link kinds (custom
 * schemes, phone, mail, store, media, documents) to other activities or to the download service
 * instead of the WebView. The pageFinished and navigating flags are shared between PageClient and
 * onPrepareOptionsMenu and decide whether stop or refresh is shown. File picks go out with request
 * code 1 and come back through onActivityResult to whichever pending callback is set.
 */
package com.wellaren.web;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.wellaren.activity.ExoMediaPlayerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.MediaPlayerActivity;
import com.wellaren.activity.WebActionActivity;
import com.wellaren.activity.WebBrowserActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.core.ColorUtils;
import com.wellaren.core.ErrorLogger;
import com.wellaren.data.Module;
import com.wellaren.data.Web;
import com.wellaren.helper.Cleaner;
import com.wellaren.helper.LocaleHeaders;
import com.wellaren.util.MimeTypes;
import com.wellaren.util.UriPaths;
import com.media.berita.papua.R;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * Needs arguments holding a "ModuleId" long and an activity that is an AppCompatActivity; onResume
 * further casts the activity to MainActivity.
 */
public final class WebPageFragment extends Fragment {

	private ApplicationContext appContext;
	/**
	 * Read with getLong, so a missing "ModuleId" argument yields 0 rather than null.
	 */
	private Long moduleId;
	private WebView webView;
	private ProgressBar progressBar;
	/**
	 * Its type picks the load path everywhere: "Link" means getData is a URL for loadUrl, any
	 * other type means getData is HTML for loadDataWithBaseURL.
	 */
	private Web web;
	private Module module;
    private Cleaner loader;	
	/**
	 * Base URL for rendered HTML; shouldOverrideUrlLoading catches links under this prefix, and
	 * onPageStarted ignores a page start at exactly this address.
	 */
	private String baseUrl = "http://wellaren_base";
	/**
	 * Set when onReceivedError replaces the page with the error HTML, so the next refresh reloads
	 * the original content instead of reloading the error page.
	 */
	private boolean reloadPending;
	/**
	 * Cleared when a load or override starts and set again in onPageFinished; with navigating it
	 * chooses between the stop and refresh items.
	 */
	boolean pageFinished = true;
	/**
	 * Set when a link is overridden while the previous page is still loading; the next
	 * onPageFinished clears it instead of marking the page finished.
	 */
	boolean navigating = false;
	/**
	 * Last URL seen by shouldOverrideUrlLoading, used to swallow an immediate repeat; onResume
	 * resets it so the same link works again after returning.
	 */
	private String lastUrl;
	/**
	 * Single-Uri callback from the openFileChooser overloads; onActivityResult answers and clears
	 * it.
	 */
	private ValueCallback<Uri> fileCallback;
    /**
     * Uri-array callback from onShowFileChooser; answered and cleared in onActivityResult
     * alongside fileCallback.
     */
    private ValueCallback<Uri[]> fileCallbacks;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The cast requires the application object to be an ApplicationContext; every data,
		// settings and file helper is reached through it.
		appContext = (ApplicationContext) getActivity().getApplicationContext();

		moduleId = getArguments().getLong("ModuleId");
		// Both lookups use the same id, so web and module describe the same module; later code
		// assumes neither is null.
		web = appContext.dataManager.getWebByModuleId(moduleId);
		module = appContext.dataManager.getModuleById(moduleId);
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);

		// Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are never
		// called.
		this.setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the container's layout params are not applied to the root
		// view.
		return inflater.inflate(R.layout.web_toolbar, null);
	}

	@SuppressLint("SetJavaScriptEnabled") @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// All setup runs inside one try, so an exception is logged and leaves the WebView
		// configured only up to the failing step.
		try {
			progressBar = (ProgressBar) view.findViewById(R.id.web_progress);
			progressBar.setMax(100);

			webView = (WebView) view.findViewById(R.id.web);
			// DOM storage is only switched on where the setting exists, from ECLAIR_MR1.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1)
				webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setSaveFormData(false);
			webView.getSettings().setSavePassword(false);
			// JavaScript is needed for the JsBridge below and for page scripts, but new windows
			// cannot be opened automatically and multiple windows are off.
			webView.getSettings().setJavaScriptEnabled(true); 
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
			webView.getSettings().setUserAgentString(appContext.userAgent);
			webView.getSettings().setSupportZoom(false);
			webView.getSettings().setBuiltInZoomControls(false);
			webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
			webView.getSettings().setSupportMultipleWindows(false);
			webView.getSettings().setLoadWithOverviewMode(false);
			webView.getSettings().setGeolocationEnabled(false);
			// The zoom controls flag exists only from HONEYCOMB; zoom itself is already disabled
			// above.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				webView.getSettings().setDisplayZoomControls(false);
			webView.getSettings().setUseWideViewPort(false);
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			webView.setWebChromeClient(new ChromeClient((AppCompatActivity) getActivity()));
			webView.setWebViewClient(new PageClient());
			webView.setFocusableInTouchMode(true);
			webView.setFocusable(true);
			webView.setHorizontalScrollBarEnabled(false);
			// Returning false lets the WebView still handle every touch; the listener only makes
			// the WebView take focus on down and up, which page inputs need to receive the
			// keyboard.
			webView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!view.hasFocus()) {
							view.requestFocus();
						}
						break;
					}
					return false;
				}
			});

			webView.setDownloadListener(new DownloadListener() {

				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
						long contentLength) {
					// Before GINGERBREAD there is no DownloadManager, so the download URL is
					// handed to any app that can view it.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					} else {
                        String[] perms = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                        // Download only when EasyPermissions.hasPermissions accepts the storage permission
                        // array. Otherwise the permission is requested with code 123 and nothing is enqueued.
                        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                            // The folder must exist before getDownloadUri builds a destination
                            // inside it.
                            appContext.fileManager.createDownloadFolder();

                            DownloadManager downloader = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
                            Uri source = Uri.parse(url);
                            DownloadManager.Request request = new DownloadManager.Request(source);
                            // The same file name is used for the destination, the notification
                            // title and the toast.
                            String fileName = appContext.fileManager.getDownloadFileName(null, url, mimetype);

                            request.setDestinationUri(appContext.fileManager.getDownloadUri(fileName));
                            // setNotificationVisibility exists only from HONEYCOMB; older releases
                            // fall back to the running notification.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            else
                                request.setShowRunningNotification(true);
                            // Network types follow the user's Wi-Fi-only setting, and roaming is
                            // never allowed.
                            if (appContext.settings.isDownloadOnWifiOnly()) {
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                            } else {
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                                        | DownloadManager.Request.NETWORK_WIFI);
                            }
                            request.setAllowedOverRoaming(false);
                            request.setTitle(fileName);
                            request.setDescription(url);
                            request.setMimeType(mimetype);
                            downloader.enqueue(request);
                            Toast.makeText(appContext, getString(R.string.downloading) + ": " + fileName, Toast.LENGTH_LONG).show();
                        } else {
                            EasyPermissions.requestPermissions(new PermissionRequest.Builder(getActivity(), 123, perms).build());
                        }

					}

				}
			});

			// Page JavaScript sees JsBridge as the global "WellaRen" from API 17, where only its
			// @JavascriptInterface methods are callable. Older WebViews expose every method, so no bridge.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				webView.addJavascriptInterface(new JsBridge(getActivity()), "WellaRen");

			try {
				// createInstance must come before getInstance on older releases; sync then pushes
				// the cookie store.
				CookieSyncManager.createInstance(getActivity());
				CookieManager cookieManager = CookieManager.getInstance();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					cookieManager.setAcceptThirdPartyCookies(webView, true);
				CookieSyncManager.getInstance().sync();
			} catch (Exception ex) {
				// A cookie setup failure is logged without stopping the rest of onViewCreated.
				ErrorLogger.log(ex);
			}

			// A restored state brings back the WebView history and page, so the original content
			// is loaded only on a fresh start.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				if (web.getType().equals("Link")) {
                    Map<String, String> map = new HashMap<String, String>();
                    // Link loads carry an Accept-Language header from the app's locale helper, a
                    // pattern repeated in refresh, in loadContent and in the navigating branch.
                    map.put("Accept-Language", LocaleHeaders.getAcceptLanguage(appContext));
					webView.loadUrl(web.getData(), map);
				} else {
					webView.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
				}
				reloadPending = false;
			}

			// Runs on every view creation, including after a restore.
			appContext.analytics.trackModule(module.getGuid());
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// webView is null if onViewCreated has not run or failed before assigning it.
		if (webView != null) {
			// WebView.onPause is public only from HONEYCOMB.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				webView.onPause();
			} else {
				// WebView.onPause is hidden before API 11, so it is called reflectively
				try {
					Class.forName("android.webkit.WebView").getMethod("onPause").invoke(webView);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onResume() {
		// Clearing lastUrl lets the link that left the fragment be handled again after returning.
		lastUrl = null;
		if (webView != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				webView.onResume();
			} else {
				try {
					Class.forName("android.webkit.WebView").getMethod("onResume").invoke(webView);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Assumes the host is MainActivity; a different host would throw a ClassCastException
		// here.
		ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		super.onResume();
	}

	@Override
	public void onDestroy() {
		// loader is cancelled only when it has been set.
		if (loader != null) {
			loader.cancel();
		}		
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled action invalidates the menu so onPrepareOptionsMenu recomputes which items
		// are shown.
		switch (item.getItemId()) {
		case R.id.menu_backward:
			webView.goBack();
			getActivity().supportInvalidateOptionsMenu();
			break;
		case R.id.menu_forward:
			webView.goForward();
			getActivity().supportInvalidateOptionsMenu();
			break;
		case R.id.menu_cancel:
			webView.stopLoading();
			getActivity().supportInvalidateOptionsMenu();
			break;
		case R.id.menu_refresh:
			// After an error the WebView holds the error HTML, so reload() would only redraw it.
			// For example, a failed Link load sets reloadPending, and refresh then calls loadUrl
			// with the original address and clears the flag.
			if (reloadPending) {
				if (web.getType().equals("Link")) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("Accept-Language", LocaleHeaders.getAcceptLanguage(appContext));
					webView.loadUrl(web.getData(), map);
				} else {
					webView.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
				}
				reloadPending = false;
			} else {
				// HTML content is always re-rendered from its data rather than reloaded.
				if (web.getType().equals("Link")) {
					webView.reload();
				} else {
					webView.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
				}
			}
			getActivity().supportInvalidateOptionsMenu();
			break;
		}
		// Returns the superclass result even for the items handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.web_fragment_option_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Back and forward are shown only when the WebView history allows that step.
		if (webView != null && webView.canGoBack()) {
            menu.findItem(R.id.menu_backward).setVisible(true);
        } else {
            menu.findItem(R.id.menu_backward).setVisible(false);
        }

        if (webView != null && webView.canGoForward()) {
            menu.findItem(R.id.menu_forward).setVisible(true);
        } else {
            menu.findItem(R.id.menu_forward).setVisible(false);
        }

        // Stop shows while a page loads or a navigation is pending; refresh shows otherwise.
        if (pageFinished && !navigating) {
            menu.findItem(R.id.menu_cancel).setVisible(false);
            menu.findItem(R.id.menu_refresh).setVisible(true);
        } else {
            menu.findItem(R.id.menu_cancel).setVisible(true);
            menu.findItem(R.id.menu_refresh).setVisible(false);
        }

        MenuItem reload = menu.findItem(R.id.menu_refresh);
        MenuItem stop = menu.findItem(R.id.menu_cancel);
        MenuItem go = menu.findItem(R.id.menu_forward);
        MenuItem back = menu.findItem(R.id.menu_backward);

        // Icons follow the app theme: white or dark-holo icons for the dark theme, black or
        // light-holo icons for the rest.
        if (appContext.themeManager.getTheme() == ColorUtils.Theme.Dark) {
            reload.setIcon(R.drawable.ic_refresh_white_24dp);
            stop.setIcon(R.drawable.holo_dark_navigation_cancel);
            go.setIcon(R.drawable.holo_dark_navigation_forward);
            back.setIcon(R.drawable.holo_dark_navigation_back);
        } else {
            reload.setIcon(R.drawable.ic_refresh_black_24dp);
            stop.setIcon(R.drawable.holo_light_navigation_cancel);
            go.setIcon(R.drawable.holo_light_navigation_forward);
            back.setIcon(R.drawable.holo_light_navigation_back);
        }

		// This overrides the refresh visibility set above, so for HTML content refresh never
		// shows, and after loading neither refresh nor stop appears.
		if (web.getType().equals("Link")) {
			reload.setVisible(true);
		} else {
			reload.setVisible(false);
		}

 		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the WebView history in the bundle for restoreState in onViewCreated; webView must
		// be non-null here.
		webView.saveState(outState);

		super.onSaveInstanceState(outState);
	}


	/**
	 * Decides which URLs the WebView loads itself and which go elsewhere, tracks load state for
	 * the menu, and handles the comment-service login and logout pages.
	 */
	final class PageClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Shows the error text, marks a reload as pending and replaces the page with inline
			// HTML built from localized strings, so the error page needs no network.
			Toast.makeText(appContext, description, Toast.LENGTH_SHORT).show();
			reloadPending = true;
			webView.loadDataWithBaseURL(
					baseUrl,
					"<html><head><meta charset=\"utf-8\"> <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\"> <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"> <title>"
							+ getString(R.string.page_not_found)
							+ "</title> <style type=\"text/css\"> body{padding-top:40px;background-color:#F7F7F7;-webkit-font-smoothing:antialiased;font-style:normal;font-family:sans-serif} .material404{background-color:#757575;box-shadow:0px 4px 6px rgba(187, 187, 187, 1);padding:25px;} .container{width:95%;vertical-align:middle;} div.material404 h1{color:#FFFFFF;font-size:1.75em;} div.material404 p{color:#FFFFFF;font-size:1.4em;} @media only screen and (min-width : 990px) { .container{width:80%;}div.material404 h1{color:#FFFFFF;font-size:3em;}div.material404 p{color:#FFFFFF;font-size:2.0em;} } </style> </head> <body> <center> <div class=\"container\"> <center><div class=\"material404\"><h1>"
							+ getString(R.string.page_not_found) + "</h1> <br /> <p>"
							+ getString(R.string.page_not_found_desc)
							+ "<br></p></div></center> <br /> </div> </center> </body> </html>", "text/html", "UTF-8",
					"");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// A link followed before the previous page finished is marked as navigation, which
			// keeps stop visible until onPageFinished has run twice.
			if (!pageFinished)
				navigating = true;

			pageFinished = false;

			// Loading placeholder pages are swallowed without loading.
			if (url.endsWith("simple-loading.html")) {
				return true;
			}

			if (url.endsWith("/latest.rss")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				return true;
			}

			if (url.contains("//redirect.disqus.com") || url.startsWith("https://www.facebook.com/sharer.php")
					|| url.startsWith("https://twitter.com/intent/tweet?url=") || url.equals("http://disqus.com/")
					|| url.equals("http://disqus.com/account/") || url.startsWith("http://docs.disqus.com/kb")) {

				String externalUrl = url;
				if (url.startsWith("//"))
					externalUrl = "http:" + url;

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
				startActivity(intent);
				return true;
			}

			if (url == null)
				return false;

			// The same URL twice in a row is swallowed, so a link that fires twice is acted on
			// once.
			if (lastUrl != null && lastUrl.equals(url)) {
				return true;
			}
			lastUrl = url;

			try {
				if (url != null && url.startsWith("market://")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					return true;
				}

				try {
					// For example "wellaren.youtube:abc123" starts a view intent for
					// "vnd.youtube:abc123" with VIDEO_ID set to "abc123".
					if (url.startsWith("wellaren.youtube:")) {
						// The length check means an id must follow the prefix. A bare
						// "wellaren.youtube:" is not handled here and falls through.
						if (url != null && url.startsWith("wellaren.youtube:")
								&& url.length() > "wellaren.youtube:".length()) {
							String videoId = url.substring("wellaren.youtube:".length());
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
							intent.putExtra("VIDEO_ID", videoId);
							startActivity(intent);
							return true;
						}
					}
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}

				try {
					if (url.startsWith("wellaren.video:")) {
						String videoUrl = url.replace("wellaren.video:", "");
						try {
	                        Intent intent = new Intent(appContext, ExoMediaPlayerActivity.class);
	                        intent.putExtra("URL", videoUrl);
	                        startActivity(intent);
	                    } catch (Exception ex1) {
	                        ErrorLogger.log(ex1);
	                    }

						return true;
					}
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}

				try {
	                if (url.startsWith("wellaren.audio:")) {
	                    String audioUrl = url.replace("wellaren.audio:", "");
	                    try {
	                        // The audio URL is passed through the shared mediaManager, as both
	                        // arguments, rather than as an intent extra.
	                        appContext.mediaManager.setMedia(audioUrl, audioUrl);
	                        appContext.mediaManager.setIsVideo(false);

	                        Intent intent = new Intent(getActivity(), MediaPlayerActivity.class);
	                        startActivity(intent);
	                    } catch (Exception ex1) {
	                        ErrorLogger.log(ex1);
	                    }

	                    return true;
	                }
	            } catch (Exception ex) {
	                ErrorLogger.log(ex);
	            }

				try {
					if (url.startsWith("http://wellaren_base")) {
						Intent intent = new Intent(getActivity(), WebBrowserActivity.class);
						intent.putExtra("URL", url.replace("http://wellaren_base", "http://"));
						getActivity().startActivity(intent);
						return true;
					}
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}

				try {
					if (url.startsWith("wtai://wp/")) {
						if (url.startsWith("wtai://wp/mc;")) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + url.substring(13)));
							startActivity(intent);
							return true;
						}
					}
				} catch (Exception ex2) {
					// Failures here and in the tel: block return false, so the WebView tries the
					// URL itself.
					ErrorLogger.log(ex2);
					return false;
				}

				try {
					if (url.startsWith("tel:")) {
						// ACTION_DIAL opens the dialer with the number filled in without placing
						// the call.
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						startActivity(intent);
						return true;
					}
				} catch (Exception ex) {
					ErrorLogger.log(ex);
					return false;
				}

				// about: pages stay in the WebView.
				if (url.startsWith("about:")) {
					return false;
				}
				if (url.startsWith("mailto:")) {
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					startActivity(intent);
					return true;
				}
				// During a pending navigation the URL is loaded in place with the Accept-Language
				// header instead of going through the rules below; if that fails it continues to
				// them.
				if (navigating) {
	                try {
	                    Map<String, String> map = new HashMap<String, String>();
	                    map.put("Accept-Language", LocaleHeaders.getAcceptLanguage(appContext));
	                    view.loadUrl(url, map);
	                    return true;
	                } catch (Exception ex1) {
	                    ErrorLogger.log(ex1);
	                }
				}
				Intent intent;
				// Non-web schemes, including intent: URIs, are parsed into an Intent; a URI that
				// cannot be parsed is left to the WebView.
				if (!url.startsWith("http://") && !url.startsWith("https://")) {
					try {
						intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					} catch (URISyntaxException ex) {
						Log.w("Browser", "Bad URI " + url + ": " + ex.getMessage());
						return false;
					}
					try {
						// When no installed app resolves the intent but it names a package, a
						// store search for that package opens instead.
						if (appContext.getPackageManager().resolveActivity(intent, 0) == null) {
							String packagename = intent.getPackage();
							if (packagename != null) {
								intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + packagename));
								intent.addCategory(Intent.CATEGORY_BROWSABLE);
								startActivity(intent);
								return true;
							}
						}
					} catch (Exception ex1) {
						ErrorLogger.log(ex1);
						return false;
					}
					if (intent != null) {
						// The browsable category and cleared components on the intent and its
						// selector limit the target to activities that accept browsable links, not
						// a component the page names.
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
							Intent selector = intent.getSelector();
							if (selector != null) {
								selector.addCategory(Intent.CATEGORY_BROWSABLE);
								selector.setComponent(null);
							}
						}
					}
					try {
						// startActivityIfNeeded returns false when this activity is the best
						// match; that case and ActivityNotFoundException continue to the
						// ACTION_VIEW fallback.
						if (getActivity().startActivityIfNeeded(intent, -1)) {
							return true;
						}
					} catch (ActivityNotFoundException ex) {
						ErrorLogger.log(ex);
					}
				} else {
					// For http and https the type comes from the URL; media types go to
					// WebActionActivity.
					String mimetype = MimeTypes.getMimeType(url);
					if (mimetype != null
							&& (mimetype.contains("video") || mimetype.contains("audio") || mimetype.contains("image"))) {
						intent = new Intent(getActivity(), WebActionActivity.class);
						intent.putExtra("URL", url);
						getActivity().startActivity(intent);
					} else {
						// A type containing "application" but not "xhtml" is downloaded from
						// GINGERBREAD on, with the same request setup as the download listener;
						// without the storage permission it is only requested with code 123.
						if (mimetype != null && mimetype.contains("application") && !mimetype.contains("xhtml") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	                        String[] perms = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
	                        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
	                            appContext.fileManager.createDownloadFolder();

	                            DownloadManager downloader = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
	                            Uri source = Uri.parse(url);
	                            DownloadManager.Request request = new DownloadManager.Request(source);
	                            String fileName = appContext.fileManager.getDownloadFileName(null, url, mimetype);
	                            request.setDestinationUri(appContext.fileManager.getDownloadUri(fileName));
	                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
	                            else
	                                request.setShowRunningNotification(true);
	                            if (appContext.settings.isDownloadOnWifiOnly()) {
	                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
	                            } else {
	                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
	                                        | DownloadManager.Request.NETWORK_WIFI);
	                            }
	                            request.setAllowedOverRoaming(false);
	                            request.setTitle(fileName);
	                            request.setDescription(url);
	                            request.setMimeType(mimetype);
	                            downloader.enqueue(request);
	                            Toast.makeText(appContext, getString(R.string.downloading) + ": " + fileName, Toast.LENGTH_LONG).show();
	                        } else {
	                            EasyPermissions.requestPermissions(new PermissionRequest.Builder(getActivity(), 123, perms).build());
	                        }

						} else {
							// Any other web page opens in WebBrowserActivity.
							intent = new Intent(getActivity(), WebBrowserActivity.class);
							intent.putExtra("URL", url);
							getActivity().startActivity(intent);
							return true;
						}
					}
					// Every http and https URL that gets this far returns true, so the WebView
					// itself never loads them.
					return true;
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			// Fall back to letting the system handle the URL
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				getActivity().startActivity(intent);
				return true;
			} catch (Exception ex1) {
				ErrorLogger.log(ex1);
				return false;
			}
		}

		/**
		 * Reloads the module's original content the same way onViewCreated does, but leaves
		 * reloadPending untouched; errors are logged.
		 */
		private void loadContent(WebView wv) {
			try {
				if (web.getType().equals("Link")) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("Accept-Language", LocaleHeaders.getAcceptLanguage(appContext));
					wv.loadUrl(web.getData(), map);
				} else {
					wv.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Invalidates the menu so stop replaces refresh as soon as loading starts; getActivity
			// is null once the fragment is detached.
			pageFinished = false;

			if (getActivity() != null)
				getActivity().supportInvalidateOptionsMenu();

			if (url.equals("http://wellaren_base")) {
				return;
			}

			if (url.startsWith("http://comment")) {
				loadContent(view);
				return;
			}

			if (url.startsWith("http://disqus.com/_ax/google/complete/")
					|| url.startsWith("http://disqus.com/_ax/facebook/complete/")) {
				super.onPageStarted(view, url, favicon);
				return;
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			// While navigating, the first finish only clears navigating and leaves pageFinished
			// false. For example, link B followed while A loads: A's finish clears navigating,
			// then B's finish sets pageFinished and shows refresh.
			if (!navigating)
				pageFinished = true;

			if (pageFinished && !navigating) {
				if (getActivity() != null)
					getActivity().supportInvalidateOptionsMenu();
			} else {
				navigating = false;
			}

			// Logging out of the comment service clears every cookie, reloads the module content
			// and clears history so back cannot return to the logout page.
			if (url.startsWith("http://disqus.com/logout")) {
				CookieManager.getInstance().removeAllCookie();
				loadContent(view);
				webView.clearHistory();
				return;
			}

			// After a login completes, the module content is reloaded and the login pages are
			// dropped from history.
			if (url.startsWith("http://disqus.com/next/login-success/")
					|| url.startsWith("http://disqus.com/_ax/twitter/complete/")) {
				loadContent(view);
				webView.clearHistory();
				return;
			}
		}
	}

	/**
	 * Feeds page progress and titles to the fragment's views and starts the system file picker for
	 * uploads.
	 */
	final class ChromeClient extends WebChromeClient {
		private final FrameLayout.LayoutParams videoLayoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		private ProgressBar videoProgress;
		/**
		 * Shadows the fragment's appContext field; both come from getApplicationContext.
		 */
		private ApplicationContext appContext;
		private AppCompatActivity activity;

		public ChromeClient(AppCompatActivity activity) {
			this.activity = activity;
			appContext = (ApplicationContext) this.activity.getApplicationContext();
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			fileCallback = uploadMsg;
	        
	        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
	        i.addCategory(Intent.CATEGORY_OPENABLE);
	        i.setType("*/*"); 
	        startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
		}

		public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
			fileCallback = uploadMsg;
	        
	        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
	        i.addCategory(Intent.CATEGORY_OPENABLE);
	        i.setType("*/*"); 
	        startActivityForResult(
	                Intent.createChooser(i, "File Chooser"),
	                1);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			fileCallback = uploadMsg;
	        
	        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
	        i.addCategory(Intent.CATEGORY_OPENABLE);
	        i.setType("*/*"); 
	        startActivityForResult(
	                Intent.createChooser(i, "File Chooser"),
	                1);
		}

		/**
		 * Returning true promises the callback an answer later, which onActivityResult gives; the
		 * chooser params are ignored.
		 */
		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
				WebChromeClient.FileChooserParams fileChooserParams) {
			fileCallbacks = filePathCallback;
	        
	        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
	        i.addCategory(Intent.CATEGORY_OPENABLE);
	        i.setType("*/*"); 
	        startActivityForResult(
	                Intent.createChooser(i, "File Chooser"),
	                1);
	        
			return true;
		}

		@Override
		public View getVideoLoadingProgressView() {
			// Created once on first request and reused.
			if (videoProgress == null) {
				videoProgress = new ProgressBar(appContext);
			}
			return videoProgress;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The bar is visible below 100 and hidden and reset at 100.
			if (newProgress < 100) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(newProgress);
			} else {
				progressBar.setVisibility(View.GONE);
				progressBar.setProgress(0);
			}
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);

			try {
				// Empty titles are skipped so the action bar keeps its previous title.
				if (!TextUtils.isEmpty(title)) {
					((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);

			}
		}
	}

	/**
	 * Exposed to page JavaScript as "WellaRen"; only the two annotated methods are callable from
	 * the page.
	 */
	public final class JsBridge {
        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void showToast(String message) {
            // Uses the context given at construction, the host activity.
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public String getDisplayTheme() {
            // Returns the theme's configured primary background colour value to the page.
            return appContext.themeManager.themeConfig.PrimaryBgColor;
        }
    }
	
    /**
     * Only request code 1 is handled. A cancelled pick or empty result sends null to the pending
     * callback; otherwise the content Uri is turned into a path by UriPaths and returned as a file
     * Uri, wrapped in a one-element array for fileCallbacks.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1) {
            if (fileCallback != null) {
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                if (result != null)  {
                    String path = UriPaths.getPath(getActivity(), result);
                    Uri uri = Uri.fromFile(new File(path));
                    fileCallback.onReceiveValue(uri);
                } else {
                    fileCallback.onReceiveValue(null);
                }
            }
            
            if (fileCallbacks != null) {
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                if (result != null)  {
                    String path = UriPaths.getPath(getActivity(), result);
                    Uri uri = Uri.fromFile(new File(path));
                    fileCallbacks.onReceiveValue(new Uri[] { uri });
                } else {
                    fileCallbacks.onReceiveValue(null);
                }
            }
            
            // Both callbacks are cleared after answering so a later result cannot reach a stale
            // callback.
            fileCallback = null;
            fileCallbacks = null;
        } 
    }
    
}
