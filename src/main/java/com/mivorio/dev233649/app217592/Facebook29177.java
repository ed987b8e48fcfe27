/*
 * Shows one WebView screen inside the shared activity base, loading a bundled asset page named by
 * an intent extra, else saved view state, else a default URL from resources. PageWebViewClient
 * decides each navigation: app links and dial, sms, mail, map, market and video schemes are sent
 * to other activities through intents, ordinary pages stay in the view, and a failed main-page
 * load blanks the view and offers a retry dialog. ChromeClient answers storage quota and
 * geolocation prompts, keeping a geolocation callback in fields until onRequestPermissionsResult
 * settles it. Lifecycle methods pause and resume the view and cookie syncing, and the refresh menu
 * item's expanded action view marks a page load in progress.
 */
package com.mivorio.dev233649.app217592;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;


import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook29177 extends MivorioActivity {
	WebView webView;
	MenuItem refreshItem;

	/**
	 * A value of -1 means the theme is not yet resolved; onCreate looks it up from ThemeUtils only
	 * in that case.
	 */
	int themeId = -1; 
	
	private int	pendingRequestCode	= -1;
	/**
	 * When true, handleUrlOverride skips the built-in sms branch and sends other unrecognised URLs
	 * through UriConverter.toExternalUri to outside apps, instead of letting the view load them.
	 */
	private boolean useExternalHandlers = false;
	/**
	 * Set true in onPageStarted and false in onPageFinished, so a menu created while a page is
	 * loading can start in the loading state.
	 */
	private boolean pageLoading = false;
	
	 /**
	  * Gates both the WebView geolocation setting in onCreate and ChromeClient's prompt handling;
	  * while false, every page prompt is denied.
	  */
	 private boolean geolocationEnabled = false;
	 /**
	  * Drives the zoom, overview and wide-viewport settings together in onCreate.
	  */
	 private boolean zoomEnabled = true;
	 
	// Geolocation related
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    /**
     * The callback and origin are held while a runtime permission request is open and are cleared
     * once onRequestPermissionsResult answers; both being null means no page is waiting.
     */
    private String pendingLocationOrigin = null;
    /**
     * Both permissions are checked and requested together under request code 1; a page is granted
     * location only when every entry is granted.
     */
    private static String[] locationPermissions = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };
	 	 
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	 
	/**
	 * True between onResume and onPause; showOfflineDialog builds its dialog only while this is
	 * set.
	 */
	private boolean resumed;
	 
	private static ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Facebook29177_activity_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Keeps a theme id already set on this instance instead of looking it up again.
		if (themeId == -1) {
			themeId = ThemeUtils.getThemeId(this);
		}
				
		setToolbarTitle(R.string.Facebook29177_activity_title);
		
        // The instance must exist before onPageFinished, onPause and onResume call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
		// Database files are kept under the app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance();
		CookieManager.setAcceptFileSchemeCookies(true);

        // Mixed-content mode and third-party cookie settings exist only from Lollipop on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);        
        
        webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(final String url,
					String userAgent, String contentDisposition,
					String mimetype, long contentLength) {

				// The view does not save the download itself; the URL and MIME type go to any
				// activity that can view them, and if none can, IntentUtils.openExternalUrl opens
				// the URL instead.
				final Intent intent = new Intent(Intent.ACTION_VIEW); 
				intent.setDataAndType(Uri.parse(url), mimetype); 
				try {
					startActivity(intent);
				} catch (final ActivityNotFoundException e) {
		        	IntentUtils.openExternalUrl(webView.getContext(), url);
				}
			}
		});  
               
		// Retrieve page to load
		String startPage = "";
		final Intent intent  =	getIntent();
		if (intent != null) {
			startPage = intent.getStringExtra("com.mivorio.dev233649.app217592.NAVIGATION_PAGE");
		}
		
		if (startPage != null && !startPage.equals("")) { 
			String uri = "file:///android_asset/Facebook29177";
			uri += startPage;
			webView.loadUrl(uri);
		} else {			
			// Load from savedInstanceState
			if (savedInstanceState != null) {
				// With no extra, a recreated activity restores the saved history rather than
				// reloading the default page.
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Facebook29177_webview_content));     
			}
		}

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
	}
	
	/**
	 * lastRequestedUrl holds the last URL the client allowed or handed to another app, so a later
	 * about:blank navigation can replay it.
	 */
	@TargetApi(android.os.Build.VERSION_CODES.N)
	final class PageWebViewClient extends WebViewClient {
		String	lastRequestedUrl = "";
		
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	// about:blank is not stored as currentUrl, so refresh and the offline retry still
	    	// target the real page after showOfflineDialog blanks the view.
	    	if (!url.equals("about:blank")) {
	    		currentUrl = url;
	    	}
	    	pageLoading = true;
	    	showLoadingState();
	    }	
	
	    @Override
	    public void onPageFinished(WebView view, String url) { 
	    	pageLoading = false;
	    	// Collapsing the refresh item's action view ends the loading indicator that
	    	// showLoadingState expanded.
	    	if (refreshItem != null) {
	    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
	    	}
	      
	      CookieSyncManager.getInstance().sync();
	
	      // Clearing history when the blank page finishes means onKeyDown cannot walk back into
	      // pages behind it.
	      if (url.equals("about:blank")) {
	      	view.clearHistory();
	      }
	    }
	    
	    @Override
	    public void onLoadResource(WebView view, String url) { }
	    
	    @Override
	    public boolean shouldOverrideUrlLoading(final WebView view, final String url) { 	   	   
	      boolean result = true;

	      // Non-empty URLs go to handleUrlOverride; a null or empty URL is only recorded and
	      // returns true, so the view does not load it.
	      if (url != null && !url.equals("")) {
	    	  
	    	  if (url != null) {
	    		  return handleUrlOverride(view, Uri.parse(url));
	    	  }
	    	  
	      } else {
	    	  lastRequestedUrl = url;
	      }
	      return result;
	    }   
	    
	    /**
	    * Handles URL overrides from both shouldOverrideUrlLoading variants.
	    */	
	    @SuppressWarnings("deprecation")
		private boolean handleUrlOverride(WebView view, Uri uri) {
			// Checks run in order: app URIs, then fixed schemes, then external handling, then the
			// webkit asset URL and about:blank, then the default. A true result means the view
			// will not load the URL itself.
			boolean result = false;
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			// App redirect scheme
			if (UriUtils.isAppUri(uri)) {
				// App URIs are always consumed, whether or not launching succeeds; a failure only
				// shows a toast.
				result = true;
				if (!IntentUtils.launchAppUri(Facebook29177.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastRequestedUrl = uri.toString();
				return result;
			}

			// If it's a tel: intent. Use the default behavior.
			if ("tel".equals(scheme)) {
				// The tel URI is converted to a dial URI, and ACTION_DIAL opens the dialer with
				// the number without placing the call.
				launchIntentAction(Intent.ACTION_DIAL,	UriConverter.convert(UriUtils.toDialUri(uri), PHONE_URI_FLAGS), R.string.dialer_not_available);
				result = true;
			}
			// If it's a sms: or smsto: intent. Use the default behavior.
			else if (!useExternalHandlers && ("sms".equals(scheme) || "smsto".equals(scheme))) {	
				Uri smsUri = UriConverter.convert(uri, PHONE_URI_FLAGS);	
				launchIntentForUri(smsUri, scheme);
				result = true;
			}
	      // If it's a mailto: intent. Use the default behavior.
			else if ("mailto".equals(scheme)) {
				Uri mailToUri = UriConverter.convert(uri, EMAIL_URI_FLAGS);	
				launchIntentAction(Intent.ACTION_VIEW,	mailToUri, R.string.no_email_clients_configured);
				result = true;
			}
	      
			// If it's a geo: intent.
			else if ("geo".equals(scheme)) {
				Uri geoUri = UriConverter.convert(uri, EMAIL_URI_FLAGS);
				launchIntentAction(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
				result = true;
			}
			// If it's a market: intent
			else if ("market".equals(scheme)) {
				Uri marketUri = UriConverter.convert(uri, PHONE_URI_FLAGS);
				launchIntentAction(Intent.ACTION_VIEW,	marketUri, R.string.no_app_found_to_open_market_link);
				result = true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				launchIntentAction(Intent.ACTION_VIEW, UriConverter.convert(uri, VIDEO_URI_FLAGS), R.string.no_app_found_to_open_url);
				result = true;
			}
	      
			else if (useExternalHandlers) {
                // Internal URIs return false so the view loads them; all others are converted to
                // an external URI, opened outside the app and consumed.
                String externalUrl = null;
                Uri externalUri = null;
                try {
                    if (UriUtils.isInternalUri(uri)) {
                        lastRequestedUrl = url;
                        return false;
                    }						
                    externalUri = UriConverter.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentUtils.openExternalUrl( view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastRequestedUrl = externalUrl;
                    return true;
                }
                catch (Exception e) {
    				// On an exception, an internal URI or an already-converted external URI ends
    				// with a failure toast and true; otherwise control falls through to the toast
    				// below.
    				if (UriUtils.isInternalUri(uri)) {
    					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
    	            	lastRequestedUrl = url;
    	            	return true; 
    				}
    				
    				if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                        lastRequestedUrl = externalUrl;
                        return true;
                    }

                }
			
				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				lastRequestedUrl = url;
				result = true;	
			}
			
			else if ("file:///android_asset/webkit/".equals(url)) {
				// This exact asset URL loads in the view without being recorded in
				// lastRequestedUrl.
				result = false;
			} 
			
			else if ("about:blank".equalsIgnoreCase(url)) {
				// about:blank replays the last request: a special scheme is dispatched again, for
				// example the converted mailto URI stored by launchIntentAction reopens the mail
				// app; anything else is loaded. The re-dispatched URI matches a scheme branch
				// before this one, so the recursion goes only one level deep.
				Uri lastUri = Uri.parse(lastRequestedUrl);
				boolean schemeOverride = false;
				if (lastUri != null) {
					String strScheme = lastUri.getScheme();
					schemeOverride = "mivorio".equals(strScheme)
							|| "tel".equals(strScheme)
							|| "mailto".equals(strScheme)
							|| "geo".equals(strScheme)
							|| "market".equals(strScheme)
							|| "vnd.youtube".equals(strScheme)
							|| "sms".equals(strScheme)
							|| "smsto".equals(strScheme)
					;
				}
					
				if (schemeOverride) {
					handleUrlOverride(view, lastUri);
				} else {
					view.loadUrl(lastRequestedUrl);
				}
				result = true; 
			} else {
				// Ordinary URLs are remembered and left to the view to load.
				lastRequestedUrl = url;
				result = false;
			}
	      return result;    
	    }

	    private boolean launchIntentForUri(final Uri uri, final String uriScheme) {
	    	// The URL is recorded before the attempt, so an about:blank replay sees it even when
	    	// no app was found.
	    	lastRequestedUrl = uri.toString();
	    	boolean result = false;
			try {
				    	
				// Any exception from building or starting the intent is reported as a toast and a
				// false result.
				Intent intent = IntentUtils.createIntent(uri, uriScheme);
				startActivity(intent);
				result = true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return result; 
		}

	    /**
	     * Records the URI, then starts an intent with the given action; a stringResource of 0
	     * suppresses the failure toast. Callers here ignore the boolean result.
	     */
	    private boolean launchIntentAction(final String action, final Uri uri, final int stringResource) {
	   	 
	   	 boolean result = false;
	   	 lastRequestedUrl = uri.toString();
	   	 			
	   	    try
	   	    {	
	   	    	Intent intent = new Intent(action, uri);
	   	        startActivity(intent);
	   	        result = true;
	   	    } catch (Exception e) {
	   	    	if (stringResource != 0)
	   				Toast.makeText(getApplicationContext(), stringResource, Toast.LENGTH_SHORT).show();
	   	    }

	   	    return result;
	    }

		private void showOfflineDialog(final WebView view, final String url) {
			
	    	// Only a failure of the current page acts here; failures for other URLs, such as
	    	// subresources, are ignored. The view is blanked even when no dialog is shown.
	    	if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
	
				// The dialog needs a resumed window that is not finishing; otherwise the page just
				// stays blank until refresh.
				if (resumed) {
					if (!isFinishing()) {
						android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Facebook29177.this);
						alert.setTitle("No Internet connection");
						alert.setMessage("Please check your connection and try again.");
						alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
				                // Retry reloads currentUrl, which still names the failed page
				                // because onPageStarted skips about:blank.
				                if (currentUrl != null) {
				                    view.loadUrl(currentUrl);
				                }
							}
						});
					
						alert.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {  
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							}
						);
	
						alert.create().show();
					}
				}
	    		}
		}
	
	    @Override
		public void onReceivedError(final WebView view, final int errorCode, final String description,
				final String failingUrl) {

			// The legacy error callback and the request-based one below both route through
			// showOfflineDialog with the failing URL.
			showOfflineDialog(view, failingUrl);
			return;
		}

	    @Override
	    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
	    	error.getErrorCode();
	    	showOfflineDialog(view, request.getUrl().toString());
	    }
	
	    @Override
	    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
	        // This clears the activity's own web view field, not the view passed in. Later
	        // lifecycle and key calls check webView for null.
	        if (webView != null) {
	        	webView.destroy();
	        	webView = null;
	        }
	
	        // Return true for preventing app crash when the render process crashes.
	        return true;
	    }

		@Override

		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

			// Every request is passed to the default handling unchanged.
			return super.shouldInterceptRequest(view, url);
		}

	
		@Override
	    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) { 
	      // On Android N and later the request URL goes straight to handleUrlOverride, without the
	      // empty-URL check of the string variant.
	      return handleUrlOverride(view, request.getUrl());	      
	    }
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
	}

	final class ChromeClient extends WebChromeClient {
    	@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, 
			long currentQuota, long estimatedSize, 
			long totalUsedQuota, 
			WebStorage.QuotaUpdater quotaUpdater) {
    		
        	// The quota granted is twice the page's estimate, e.g. an estimatedSize of 5 MB yields
        	// a 10 MB quota.
        	quotaUpdater.updateQuota(2*estimatedSize);
    	}

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                // The third argument false asks the view not to retain the decision, so the next
                // prompt is decided again.
                callback.invoke(origin, false, false);
            } else {
                boolean hasAllPermissions = true;
                // One missing permission is enough to take the request path.
                for (String p : locationPermissions) {
					if (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook29177.this, p) != PackageManager.PERMISSION_GRANTED) {
                        hasAllPermissions = false;
                        break;
                    }
                }

                if (hasAllPermissions) {
                    callback.invoke(origin, true, false);
                } else {
                    // Request permissions
                    pendingLocationCallback = callback;
                    pendingLocationOrigin = origin;

	                // When the system asks for a rationale, OK requests the permissions, while
	                // Cancel or dismissing the dialog denies the page.
	                if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook29177.this, Manifest.permission.ACCESS_FINE_LOCATION)
	    						|| ActivityCompat.shouldShowRequestPermissionRationale(Facebook29177.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
	    					String message = getString(R.string.location_permission_request);
	    					
	    					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

								@Override
								public void onClick(final DialogInterface dialog, final int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            // - Reject the request
                                            pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                            break;
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // - Request the permission
                                            ActivityCompat.requestPermissions(Facebook29177.this, locationPermissions, 1);
                                            return;
                                        default:
                                            break;
                                    }
								}
	    				    
	    					};  					

	    					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(final DialogInterface dialog) {
                                    // - Reject the request
                                    pendingLocationCallback.invoke(pendingLocationOrigin, false, false);									
								}
	    				    
	    					};

	    					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook29177.this);
	    					builder.setMessage(message);
	    					builder.setPositiveButton(android.R.string.ok, listener);
	    					builder.setNegativeButton(android.R.string.cancel, listener);
	    					builder.setOnCancelListener(cancelListener);

	    					builder.create().show();
	    				} else {
	    					// Without a rationale the permissions are requested immediately.
	    					ActivityCompat.requestPermissions(Facebook29177.this, locationPermissions, 1);
	    				}

            	}
            }

        }
    }
	
	/**
	 * Passed unchanged to UriConverter.convert for the matching scheme branches in
	 * handleUrlOverride.
	 */
	private static final int	EMAIL_URI_FLAGS	= 5418;
	private static final int	PHONE_URI_FLAGS	= 5432;
	private static final int	VIDEO_URI_FLAGS	= 5383;

	/**
	 * The last page started other than about:blank; refresh, retry and the offline check in
	 * showOfflineDialog read it.
	 */
	private String	currentUrl;
	
    // Forwards the back key to the web view history
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Back first walks the web view history and leaves the activity only when there is
            // none, as after a render-process crash has cleared webView.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            return super.onKeyDown(keyCode, event);
     }

	@Override
	protected void setContentView() {
		// The layout must provide the webView1 and contentAdLayout ids used in onCreate.
		setContentView(R.layout.webview_main);
	}
	
	/**
	 * Saves the web view state so it can be restored when the activity is recreated.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {

		if (webView != null) {
			// After a render-process crash webView is null and no state is saved.
			webView.saveState(savedInstanceState);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			// Destroying the view releases its renderer; after onRenderProcessGone the field is
			// already null.
			webView.destroy();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// WebView.onPause and onResume are invoked by name through reflection; a missing or
		// failing method is silently skipped.
		invokeWebViewMethod("onPause"); 
		// Cookie syncing stops while paused and starts again in onResume.
		CookieSyncManager.getInstance().stopSync();
		this.resumed = false;     
	}

	@Override
	public void onResume() { 
 		super.onResume();
		
		invokeWebViewMethod("onResume"); 
    	// Resume CookieSyncManager
    	CookieSyncManager.getInstance().startSync();
    	resumed = true;
	}

	@Override
	public void onStop() {
		// Activity is no longer visible
		super.onStop();
	}

	@Override
	public void onStart() {
		// Activity is becoming visible
		super.onStart();
	}

    private void invokeWebViewMethod(final String name) {
        if (webView != null) {
            try {
                // getMethod with no parameter types finds only a public no-argument method.
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

	@Override
	public void onBackPressed() {
		// Reached only when onKeyDown did not consume the back key, so there is no web history
		// left to go back through.
		super.onBackPressed();


	}
	 
	 @Override
	public boolean onCreateOptionsMenu(final Menu menu) { 
	    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so page callbacks can expand and collapse its action view as a loading indicator.
		refreshItem = menu.findItem(R.id.refresh);
       
		// A load that started before the menu existed could not expand the item, so it is expanded
		// now.
		if (pageLoading) {
	    	showLoadingState();
	    }
	    
		return super.onCreateOptionsMenu(menu);
	 }
	    
	 @Override
	 public boolean onOptionsItemSelected(final MenuItem item) {
	        // Handle item selection
	        switch (item.getItemId()) {
	        case R.id.refresh:
	            if (webView != null) {
	            	if (currentUrl != null) {
	             		// currentUrl is preferred over reload, so after showOfflineDialog blanked
	             		// the view, refresh loads the failed page rather than about:blank.
	             		webView.loadUrl(currentUrl);
	            	} else {
	            		webView.reload();
	            	}
	            }
	             return true;
	        default:
	            return super.onOptionsItemSelected(item);
	        }
	 }
	 
	protected final void showLoadingState() {
		if (refreshItem != null) {
			// Before the menu is created refreshItem is null and nothing happens;
			// onCreateOptionsMenu catches up through pageLoading.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

 @Override
 public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
	 switch (requestCode) {
	 	case 1: {
	 		// Check if we can/should handle this request
	        if (pendingLocationCallback == null || pendingLocationOrigin == null) {
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            return;
	        }
	 		
	        // If request is cancelled, the result arrays are empty.
	        boolean gotAllPermissions = false;
	        // An empty result array means the request was cancelled and counts as denied;
	        // otherwise every entry must be granted, so [GRANTED, DENIED] gives false.
	        if (grantResults.length > 0) {
	            gotAllPermissions = true;
	            for (int r : grantResults) {
	                if (r != PackageManager.PERMISSION_GRANTED) {
	                    gotAllPermissions = false;
	                    break;
	                }
	            }
	        } 

	        // The page gets the outcome without retention, then both fields are cleared so a later
	        // result with no pending page goes to the base class.
	        pendingLocationCallback.invoke(pendingLocationOrigin, gotAllPermissions, false);
	        pendingLocationCallback = null;
	        pendingLocationOrigin = null;

	        break;
	    } 
	    default:
	    	// Request codes other than 1 are left to the base class.
	    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    	break;
	} 

 } 

}
