package com.lorlevik.thingx.cordova.plugin.cordova;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.lorlevik.thingx.cordova.plugin.core.CrashlyticsWrapper;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.utils.URLUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A custom version of SystemWebViewClient for use with TGXCordovaPluginActivity.
 */
class TGXSystemWebViewClient extends SystemWebViewClient {
	
	private static final TGXLogger log = new TGXLogger(TGXSystemWebViewClient.class);
	
	// For regex for stripping one type of comments.
	private static final Pattern commentPattern = Pattern.compile("//.*");
	
	static final String BLANK_PAGE_URL = "about:blank";
	
	private static final String ALL_CORDOVA_JS = "www/all_cordova.js";
	private static final String CORDOVA_JS = "cordova.js";
	private static final String THINGX_CONFIGURATION = "configuration";
	private static final String THINGX_CONFIGURATION_NATIVE_SEQUENCER = "nativeSequencer";
	private static final String THINGX_CONFIGURATON_BATCH_PROCESSING = "batchProcessing";
	private static final String THINGX_CONFIGURATION_TRACKING_HINTS = "trackingHints";
	private static final String THINGX_CONFIGURATION_SET_MODEL_URL = "setModelURL";
	private static final String THINGX_CONFIGURATION_PREFORMAT = "window.thingworxview = %s;";
	
	// WebViewClient error values are negative, from ERROR_UNKNOWN (-1) down to ERROR_UNSAFE_RESOURCE (-16).
	// refineWebViewErrorCode maps such a value to its name; any other value is assumed to not be a
	// WebViewClient error.
	private enum ErrorCodes {
		ERROR_UNKNOWN,						 // -1
		ERROR_HOST_LOOKUP,					// -2
		ERROR_UNSUPPORTED_AUTH_SCHEME,		// -3
		ERROR_AUTHENTICATION,				 // -4
		ERROR_PROXY_AUTHENTICATION,			// -5
		ERROR_CONNECT,						 // -6
		ERROR_IO,							 // -7
		ERROR_TIMEOUT,						 // -8
		ERROR_REDIRECT_LOOP,				 // -9
		ERROR_UNSUPPORTED_SCHEME,			// -10
		ERROR_FAILED_SSL_HANDSHAKE,			// -11
		ERROR_BAD_URL,						 // -12
		ERROR_FILE,						 // -13
		ERROR_FILE_NOT_FOUND,			 // -14
		ERROR_TOO_MANY_REQUESTS,		 // -15
		ERROR_UNSAFE_RESOURCE,			 // -16
	};
	
	/**
	 * The enum's constant order is the mapping used by refineWebViewErrorCode, so a new or
	 * reordered constant changes which name each negative code gets.
	 */
	private static final ErrorCodes[] errorCodes = ErrorCodes.values();
	
	private final TGXCordovaPluginActivity activity;
	private final WebViewDownloadHandler downloadHandler;
	private final String THINGX_CONFIGURATION_JS_CODE;
	private final String ALL_CORDOVA_JS_CODE;
	
	private Uri currentUri;
	private String currentURLString;
	private File currentFile;
	private boolean currentFileIsAsset;
	private String currentPageLoadTaskName;
	
	// The containing experience-folder path of the current experience in an ZIP
	// file extracted to the filesystem. May be null if the current experience
	// is not from the filesystem (for example an asset from another APK), or
	// determining the parent folder failed.
	private String currentOfflineExperiencePath;
	
	// Whether the request being checked by shouldOverrideUrlLoading is for the main frame;
	// null if that is not known (the String form of shouldOverrideUrlLoading was called directly).
	private final ThreadLocal<Boolean> requestIsForMainFrame = new ThreadLocal<>();
	
	// Shared by all intercepted requests, so the global prompting setting is saved once and restored
	// only when no intercepted request is still running.
	private static final Object authPromptingLock = new Object();
	private static int authPromptingDepth;
	private static boolean authPromptingSavedValue;
	
	public TGXSystemWebViewClient(SystemWebViewEngine parentEngine, TGXCordovaPluginActivity activity) {
		super(parentEngine);
		
		this.activity = activity;
		
		ALL_CORDOVA_JS_CODE = TGXUtils.readAssetFile(ALL_CORDOVA_JS, parentEngine.getCordovaWebView().getContext());
		THINGX_CONFIGURATION_JS_CODE = getThingXConfigurationJS();
		
		downloadHandler = new WebViewDownloadHandler(activity);
		// We should never see this, as all downloads should be handled in Java.
		activity.getCordovaWebView().setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength));
	}
	
	private void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
		log.log(Log.WARN, "WebView called download handler itself for %s; experience state is now almost certainly bad", url);
		downloadHandler.onDownloadStart(url, userAgent, contentDisposition, mimeType, contentLength);
	}
	
	private String getThingXConfigurationJS() {
		JSONObject jsonObject;
		
		try {
			jsonObject = new JSONObject()
			.put(THINGX_CONFIGURATION,
			new JSONObject()
			.put(THINGX_CONFIGURATION_NATIVE_SEQUENCER, true)
			.put(THINGX_CONFIGURATON_BATCH_PROCESSING, true)
			.put(THINGX_CONFIGURATION_TRACKING_HINTS, true)
			.put(THINGX_CONFIGURATION_SET_MODEL_URL, true)
			);
		} catch (JSONException ex) {
			// Should not happen
			log.e("Exception while building ThingX configuration JSON", ex);
			jsonObject = null;
		}
		
		// This gives "window.thingworxview = {"configuration":{"nativeSequencer":true,...}};", or
		// "window.thingworxview = null;" if building the JSON failed.
		return String.format(THINGX_CONFIGURATION_PREFORMAT, jsonObject);
	}
	
	public void interruptDownloadInProgress() {
		downloadHandler.interruptDownloadInProgress();
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		log.log(Log.DEBUG, "onPageStarted: %s", url);
		// Any new page load, the blank error page included, stops a download still running.
		interruptDownloadInProgress();
		
		// The blank page is what the error handlers load, so it must not replace the current URL,
		// progress task or offline folder of the page that failed.
		if (BLANK_PAGE_URL.equals(url)) {
			return;
		}
		
		super.onPageStarted(view, url, favicon);
		setCurrentUrl(url);
		
		// The previous page's progress task is completed first, so only one page-load task is ever
		// open.
		completePageLoadProgressBarTask();
		currentPageLoadTaskName = "WebView loading page: " + url;
		activity.startProgressBarTask(currentPageLoadTaskName, TGXCordovaPluginActivity.ProgressBarStyle.HORIZONTAL_INDETERMINATE_FOR_WEBVIEW);
		
		activity.onPageStarted(url);
	}
	
	public String getCurrentPageLoadTaskName() {
		return currentPageLoadTaskName;
	}
	
	private void setCurrentUrl(String url) {
		currentURLString = url;
		currentUri = Uri.parse(url);
		
		if ("file".equals(currentUri.getScheme())) {
			String path = currentUri.getPath();
			if (path != null) {
				currentFile = TGXUtils.getCanonicalFile(new File(path));
				// The assignment inside the condition also sets currentFileIsAsset for both
				// branches.
				if (currentFileIsAsset = currentFile.getPath().startsWith("/android_asset/")) {
					// We never reject requests due to forbidden file access
					// if the current page is an asset.
					currentOfflineExperiencePath = null;
				} else {
					currentOfflineExperiencePath = activity.getPathOfContainingOfflineExperience(currentFile);
					if (currentOfflineExperiencePath == null) {
						// The current experience will not be treated any differently
						// from one loaded from an asset, because we can't start
						// rejecting file access requests if we don't know where
						// the experience folder is.
						log.log(Log.WARN, "Failed to find containing offline experience for %s", currentFile);
					}
				}
			} else {
				currentFile = null;
				currentFileIsAsset = false;
				currentOfflineExperiencePath = null;
			}
		} else {
			currentFile = null;
			currentFileIsAsset = false;
			currentOfflineExperiencePath = null;
		}
		
		try {
			activity.setCurrentUrl(url);
		} catch (MalformedURLException ex) {	// Not expected
			final String msg = "MainActivity.setCurrentUrl(" + url + ") failed - malformed URL";
			log.e(msg, ex);
			CrashlyticsWrapper.log(msg);
			CrashlyticsWrapper.logException(ex);
		}
	}
	
	/**
	 * Until the next setCurrentUrl, no file request is rejected as being outside the experience.
	 */
	public void resetCurrentOfflineExperiencePath() {
		currentOfflineExperiencePath = null;
	}
	
	private void completePageLoadProgressBarTask() {
		if (currentPageLoadTaskName != null) {
			activity.completeProgressBarTask(currentPageLoadTaskName);
			currentPageLoadTaskName = null;
		}
	}
	
	@Override
	public void onPageFinished(final WebView view, final String url) {
		// onPageFinished for a different page than the last one started is ignored. A URL
		// differing only in its fragment still counts as the same page.
		if (!checkAndLogOnPageEvent("onPageFinished", url)) {
			return; // Allow multiple onPageFinished - onPageStarted sequence with fragment href update
		}
		if (BLANK_PAGE_URL.equals(url)) {
			return; // The blank page is loaded after errors. Do not update anything.
		}
		
		super.onPageFinished(view, url);
		setCurrentUrl(url);
		// setTimeout 0 runs the injected code after the current script turn. The Cordova code
		// comes first and the window.thingworxview assignment follows.
		parentEngine.getCordovaWebView().loadUrlIntoView(
		"javascript:setTimeout(function(){" + ALL_CORDOVA_JS_CODE + THINGX_CONFIGURATION_JS_CODE + "},0);", true);
		// Progress and page callbacks are skipped once the activity is destroyed, but the script
		// is still injected.
		if (!activity.isDestroyed()) {
			completePageLoadProgressBarTask();
			activity.onPageFinished();
		}
		// Before API 23 the WebView never calls onPageCommitVisible, so it is raised here once the
		// page has finished.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			onPageCommitVisible(view, url);
		}
	}
	
	/**
	 * Responsible for correctly ignoring onPageFinished & onPageCommitVisible events for fragment navigation.<br>
	 * Allows to minimize confusing calls and their processing, as we don't want to process fragment navigation as a new page<br>
	 * load in these methods.
	 *
	 * @param eventName
	 *            name of the WebView event. Can be "onPageFinished" or "onPageCommitVisible"
	 * @param eventPageURL
	 *            WebView url reported by the event
	 * @return Whether or not the event URL corresponds to the currentURLString
	 */
	private boolean checkAndLogOnPageEvent(String eventName, String eventPageURL) {
		if (urlsAreEqualApartFromFragment(eventPageURL, currentURLString)) {
			log.log(Log.DEBUG, "%s(%s) called", eventName, eventPageURL);
			return true;
		} else {
			log.log(Log.DEBUG, "%s(%s) called -- ignoring as current page is %s", eventName, eventPageURL, currentURLString);
			return false;
		}
	}
	
	private static boolean urlsAreEqualApartFromFragment(String url1, String url2) {
		return Objects.equals(
		URLUtils.normalizeUrl(URLUtils.removeFragment(url1)),
		URLUtils.normalizeUrl(URLUtils.removeFragment(url2)));
	}
	
	@Override
	public void onPageCommitVisible(WebView view, String url) {
		if (!checkAndLogOnPageEvent("onPageCommitVisible", url)) {
			return; // Allow multiple onPageFinished - onPageStarted sequence with fragment href update
		}
		
		if (!activity.isDestroyed()) {
			activity.onPageCommitVisible();
		}
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		// The WebResourceRequest form of super is expected to call the String form, which can only
		// learn the frame through this ThreadLocal. The previous value is restored in finally, so
		// a nested or failing call cannot leave a stale value behind.
		Boolean oldRequestIsForMainFrame = requestIsForMainFrame.get();
		
		try {
			requestIsForMainFrame.set(request.isForMainFrame());
			return super.shouldOverrideUrlLoading(view, request);
		} finally {
			requestIsForMainFrame.set(oldRequestIsForMainFrame);
		}
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
		Uri uri = Uri.parse(urlString);
		boolean handledInternally = activity.shouldHandleUriInternally(uri);
		
		if (handledInternally) {
			PluginManager pluginManager = parentEngine.getCordovaWebView().getPluginManager();
			// A null answer from a plugin counts as not allowed.
			boolean allowNavigation = Boolean.TRUE.equals(pluginManager.shouldAllowNavigation(urlString));
			boolean allowDeepLinkNavigation = Boolean.TRUE.equals(pluginManager.shouldOpenExternalUrl(urlString));
			
			if (!allowNavigation && !allowDeepLinkNavigation) {
				log.log(Log.DEBUG, "Deep link navigation not allowed by Cordova plugins: %s", urlString);
				return super.shouldOverrideUrlLoading(view, urlString);
			}
			
			log.log(Log.DEBUG, "Navigating deep link: %s", urlString);
			TGXCordovaPluginActivity.AppLinkCommandAndData appLinkCommandAndData = activity.parseDeepLinkUri(uri);
			
			if (appLinkCommandAndData != null) {
				if (appLinkCommandAndData.allowAsInternalLink()) {
					appLinkCommandAndData.execute();
				} else {
					log.log(Log.DEBUG, "Deep link navigation disallowed for this url: %s", urlString);
				}
			}
			
			// A deep link is consumed even when it cannot be parsed or is not allowed as an
			// internal link, so the WebView never loads it itself.
			return true;
		}
		
		if (downloadHandler.openExternallyWithSpecialHandling(urlString)) {
			return true;
		}
		
		if (Boolean.TRUE.equals(
		parentEngine.getCordovaWebView().getPluginManager().shouldAllowNavigation(urlString))) {
			String fileExtension = WebViewDownloadHandler.getFileExtensionFromUrl(urlString);
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
			
			// This is null when the String form was called directly rather than through the
			// WebResourceRequest form, and allowWebViewToLoad treats null as its own case.
			if (!allowWebViewToLoad(mimeType, requestIsForMainFrame.get())) {
				// Handle downloads here because we don't get contentDisposition and contentLength in shouldOverrideUrlLoading
				// It is possible for some downloads to slip through via onDownloadStart, because once all checks in
				// shouldOverrideUrlLoading pass, the download listener will also take the download.
				downloadHandler.onDownloadStart(urlString, null, null, mimeType, -1);
				return true;
			}
		}
		
		return super.shouldOverrideUrlLoading(view, urlString);
	}
	
	private static boolean allowWebViewToLoad(String mimeType, Boolean requestIsForMainFrame) {
		if (mimeType == null || mimeType.isEmpty()) {
			// Couldn't determine mime-type: allow WebView to handle the page load.
			// WebView triggers onDownloadStart in cases it can't load the content.
			return true;
		} else if (Boolean.FALSE.equals(requestIsForMainFrame)) {
			return true;	// Allow all subresource requests
		} else if (requestIsForMainFrame == null) {
			// We got here via SystemWebView.shouldOverrideUrlLoading(String).
			// This is either a main-frame request or the old form of a
			// subresource request.
			// We allow the load unless this is a PDF document, our most
			// important example of a type of content better handled by
			// another app.
			return !"application/pdf".equals(mimeType);
		} else {
			// TODO: Verify kind of content by reading contents of file,
			//       not what the name or metadata claims?
			return mimeType.startsWith("text/html")
			|| mimeType.startsWith("text/xml")
			|| mimeType.startsWith("application/xml")
			|| mimeType.startsWith("application/xhtml")
			|| mimeType.equals("image/svg+xml"); // The canonical mime type for SVG files
		}
	}
	
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		// The prompting setting is saved by the first of any concurrent requests and restored in
		// finally by the last, so every return path in this method, and any exception, leaves it as it was.
		// The setting is likely redundant, but we shouldn't be messing with
		// that property and not supporting a handler.
		disableJavaHttpAuthPrompting();
		
		try {
			Uri uri = request.getUrl();
			
			String filePath = uri.getPath();
			// Any request whose path ends in cordova.js gets an empty body. The Cordova code is
			// instead injected from the bundled asset in onPageFinished.
			if (filePath != null && filePath.endsWith(CORDOVA_JS)) {
				return new WebResourceResponse("text/plain", "UTF-8", null);
			}
			
			if ("file".equals(uri.getScheme())) {
				// Only file requests are checked here. They are rejected only while an offline
				// experience folder is known for the current page.
				if (isForbiddenFileRequest(uri.getPath())) {
					log.log(Log.WARN, "Rejecting request for file outside of experience: %s", uri);
					
					return new WebResourceResponse("text/html", "UTF-8", 403, "Requested file is outside Experience", Collections.emptyMap(), null);
				} else {
					return super.shouldInterceptRequest(view, request);
				}
			}
			
			String urlString = uri.toString();
			
			// Pass along the referer
			// Referer is often preserved between page requests but can be lost after a redirect.
			if (shouldAddReferer(request, uri)) {
				WebResourceResponse resourceResponse = getModifiedResponse(request, urlString, Collections.singletonMap("Referer", currentURLString));
				int statusCode = resourceResponse.getStatusCode();
				
				// A 401 or 407 from the copied request would not reach onReceivedHttpAuthRequest,
				// so the request is redone by the default path, which can prompt for credentials.
				if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_PROXY_AUTH) {
					// shouldInterceptRequest doesn't handle HTTP authentication,
					// so we fall back to doing things with our default settings
					// if adding back the Referer makes the authentication fail.
					InputStream discardedData = resourceResponse.getData();
					if (discardedData != null) {
						try {
							discardedData.close();
						} catch (IOException ex) {
							log.e("IOException closing discarded response", ex);
						}
					}
					return super.shouldInterceptRequest(view, request);
				}
				
				return resourceResponse;
			}
			
			return super.shouldInterceptRequest(view, request);
		} finally {
			restoreJavaHttpAuthPrompting();
		}
	}
	
	private static void disableJavaHttpAuthPrompting() {
		synchronized (authPromptingLock) {
			if (authPromptingDepth++ == 0) {
				authPromptingSavedValue = TGXUtils.isJavaHttpAuthPromptingDisabled();
				TGXUtils.setJavaHttpAuthPromptingDisabled(true);
			}
		}
	}
	
	private static void restoreJavaHttpAuthPrompting() {
		synchronized (authPromptingLock) {
			if (--authPromptingDepth == 0) {
				TGXUtils.setJavaHttpAuthPromptingDisabled(authPromptingSavedValue);
			}
		}
	}
	
	private boolean isForbiddenFileRequest(String requestedPath) {
		// Forbidden means an offline experience path is known and the requested path, once
		// canonical, is not inside it. An asset page, a non-file page or an unknown folder never
		// forbids anything.
		return currentOfflineExperiencePath != null
		&& requestedPath != null
		&& !TGXUtils.canonicalDirIsCanonicalFileParent(currentOfflineExperiencePath, TGXUtils.getCanonicalPath(requestedPath));
	}
	
	private boolean shouldAddReferer(WebResourceRequest request, Uri uri) {
		if (currentURLString == null) {
			// No previous page load.
			return false;
		}
		
		// The request body is not available here, so requests that carry one are not copied.
		String method = request.getMethod();
		if ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method) || "PATCH".equalsIgnoreCase(method)) {
			return false;
		}
		
		// A Referer the WebView already sent is never replaced.
		if (request.getRequestHeaders().containsKey("Referer")) {
			// The header is already present.
			return false;
		}
		
		String path = uri.getPath();
		
		if (path == null) {
			// No path component: not Thingworx REST API URL.
			return false;
		}
		
		// Only "/Thingworx" itself or paths under "/Thingworx/" qualify; "/ThingworxX" does not.
		if (path.equals("/Thingworx") || path.startsWith("/Thingworx/")) {
			return true;
		}
		
		return false;
	}
	
	private static WebResourceResponse getModifiedResponse(WebResourceRequest request, String url, Map<String, String> headersMap) {
		URL javaUrl;
		
		try {
			javaUrl = new URL(url);
		} catch (MalformedURLException ex) {
			String message = "Bad url: " + url;
			log.e(message, ex);
			
			return new WebResourceResponse("text/html", "UTF-8", 404, message, Collections.emptyMap(), null);
		}
		
		HttpURLConnection connection;
		
		try {
			connection = (HttpURLConnection)TGXUtils.openConnection(javaUrl, urlConnection -> {
				TGXUtils.adjustURLConnection(urlConnection, false);
				urlConnection.setRequestProperty("X-no-form-based-login", "false");
				((HttpURLConnection)urlConnection).setRequestMethod(request.getMethod());
				
				// Copy the original request headers, except those that are replaced below.
				for (Map.Entry<String, String> headerPair : request.getRequestHeaders().entrySet()) {
					String key = headerPair.getKey();
					
					// Original headers whose names are being replaced are skipped here, so the
					// replacement below is the only value sent.
					if (headersMap != null && headersMap.containsKey(key)) {
						continue;
					}
					
					urlConnection.setRequestProperty(headerPair.getKey(), headerPair.getValue());
				}
				
				// Add the replacement headers
				if (headersMap != null) {
					for (Map.Entry<String, String> entry : headersMap.entrySet()) {
						String value = entry.getValue();
						
						// Null replacement values are not set, so the header is left out instead
						// of being sent empty.
						if (value != null) {
							urlConnection.setRequestProperty(entry.getKey(), value);
						}
					}
				}
			});
		} catch (IOException ex) {
			log.e("IOException obtaining connection", ex);
			
			return new WebResourceResponse("text/html", "UTF-8", HttpURLConnection.HTTP_INTERNAL_ERROR, "IOException obtaining connection", Collections.emptyMap(), null);
		}
		
		int statusCode;
		// This text stays only if getResponseCode throws. Otherwise the server's message, possibly
		// null, replaces it.
		String reasonPhrase = "IOException obtaining status";
		
		try {
			statusCode = connection.getResponseCode();
			reasonPhrase = connection.getResponseMessage();
		} catch (IOException ex) {
			log.e("IOException obtaining status", ex);
			TGXUtils.interruptThreadIfAppropriate(ex);
			statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
		}
		
		// WebResourceResponse rejects a null or empty reason phrase, so one is made up from the
		// code, e.g. "Status code 204".
		if (reasonPhrase == null || reasonPhrase.isEmpty()) {
			reasonPhrase = "Status code " + statusCode;
		}
		
		String mimeType = null;
		String encoding = null;
		String contentType = connection.getContentType();
		
		if (contentType != null) {
			String[] values = contentType.split(";");
			mimeType = values[0].trim();
			
			for (int i = 1; i < values.length; i++) {
				String param = values[i].trim();
				if (param.regionMatches(true, 0, "charset=", 0, 8)) {
					encoding = param.substring(8).trim();
					if (encoding.length() >= 2 && encoding.startsWith("\"") && encoding.endsWith("\"")) {
						encoding = encoding.substring(1, encoding.length() - 1);
					}
				}
			}
		}
		
		Map<String, List<String>> fields = connection.getHeaderFields();
		
		// Join multiple values of a header into one comma-separated value.
		Map<String, String> responseHeadersMap = new LinkedHashMap<>(fields.size() * 4 / 3 + 1, 0.75F, false);
		
		for (Map.Entry<String, List<String>> header : fields.entrySet()) {
			List<String> values = header.getValue();
			
			if (!values.isEmpty()) {
				// A header with several values is sent as one value, e.g. two Set-Cookie values
				// become "a=1, b=2". Headers with an empty value list are dropped.
				responseHeadersMap.put(header.getKey(), (values.size() > 1 ? TextUtils.join(", ", values) : values.get(0)));
			}
		}
		
		// Error responses carry their content in the error stream.
		InputStream errorStream = null;
		
		try {
			// Status 400 and above read the body from the error stream, so the WebView shows the
			// server's error page.
			errorStream = (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST ? TGXUtils.getErrorStream(connection) : TGXUtils.getInputStream(connection));
		} catch (IOException ex) {
			log.e("IOException obtaining content", ex);
			
			// If there's an issue getting error content, replace it with actual error. Otherwise leave the error alone.
			if (statusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
				statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
				reasonPhrase = "IOException obtaining content";
			}
		}
		
		return new WebResourceResponse(mimeType, encoding, statusCode, reasonPhrase, responseHeadersMap, errorStream);
	}
	
	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		// Stored credentials are tried first, and the dialog is shown only when the handler
		// disallows them or none are stored.
		if (handler.useHttpAuthUsernamePassword()) {
			TGXBasicAuthorizationHelper.Credentials storedCredentials = TGXBasicAuthorizationHelper.getCredentials(host, realm, activity, view);
			
			if (storedCredentials != null) {
				handler.proceed(storedCredentials.username, storedCredentials.password);
				return;
			}
		}
		
		activity.displayAuthenticationDialog(handler, host, realm);
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Object refinedErrorCode = refineWebViewErrorCode(errorCode);
		
		log.log(Log.WARN, "onReceivedError: %s, %s, %s", refinedErrorCode, description, failingUrl);
		view.stopLoading();
		view.loadUrl(BLANK_PAGE_URL);// making background to be white rather than black
		activity.onExperienceDownloadError(refinedErrorCode);
	}
	
	static Object refineWebViewErrorCode(int errorCode) {
		// errorCode is negative if it should be interpreted as one of
		// the WebViewClient error codes.
		int errorCodeIndex = -errorCode - 1;
		
		if (errorCodeIndex >= 0 && errorCodeIndex < errorCodes.length) {
			return errorCodes[errorCodeIndex];
		} else {
			return errorCode;
		}
	}
	
	@Override
	public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
		super.onReceivedHttpError(view, request, errorResponse);
		Boolean isMainFrame = request.isForMainFrame();
		int statusCode = errorResponse.getStatusCode();
		String formatStr = isMainFrame ? "onReceivedHttpError: %d, %s, %s" : "onReceivedHttpError (not on main frame): %d, %s, %s";
		log.log(Log.WARN, formatStr, statusCode, errorResponse.getReasonPhrase(), request.getUrl());
		
		// General condition for marking the error as locally-handled is isForMainFrame.
		// 401 is handled by onReceivedHttpAuthRequest.
		if (isMainFrame && statusCode != 401) {
			view.stopLoading();
			view.loadUrl(BLANK_PAGE_URL);// making background to be white rather than black
			activity.onExperienceDownloadError(statusCode);
		}
	}
	
	@Override
	public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
		log.log(Log.WARN, "onReceivedClientCertRequest: host=%s, port=%d", request.getHost(), request.getPort());
		super.onReceivedClientCertRequest(view, request);
	}
	
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		log.log(Log.WARN, "onReceivedSslError: %s", error);
		super.onReceivedSslError(view, handler, error);
	}
	
	@Override
	public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
		// RenderProcessGoneDetail's getters exist only from API 26.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			log.log(Log.WARN, "onRenderProcessGone: didCrash=%s, rendererPriorityAtExit=%d", detail.didCrash(), detail.rendererPriorityAtExit());
		}
		
		// We only log the event and leave the handling of the killed process to super.
		return super.onRenderProcessGone(view, detail);
	}
}
