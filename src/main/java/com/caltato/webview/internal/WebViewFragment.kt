/*
 * Hosts a WebView in a FrameLayout laid over the given activity's content, with a navigation bar
 * whose back, forward and close buttons act on the top-most window. init must run first. It stores
 * a weak activity reference and the configuration, adds the fragment, inflates a full-screen or
 * popup layout, and sets up and loads the main WebView. Only at the end does it set fragmentView
 * and isActive, and many public members use these with !!. Pages that open new windows push child
 * WebViews onto subWebViewList, and currentWebView picks the newest, so navigation, scripts and
 * URL loads follow the latest window. The inner clients raise page events through WebViewManager,
 * refresh button states, send non-web URLs to intents and pass file-chooser results back through
 * onActivityResult.
 */
package com.caltato.webview.internal

import android.annotation.TargetApi
import android.app.Activity
import android.app.DownloadManager
import android.app.Fragment
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.DownloadListener
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewConfiguration
import com.caltato.webview.GpmWebViewStyle
import com.caltato.webview.R
import java.lang.ref.WeakReference
import java.net.URISyntaxException
import java.net.URLEncoder

/**
 * A lightweight fragment for encapsulating WebView.
 */
class WebViewFragment : Fragment() {
	/**
	 * Held weakly so the fragment does not keep the activity alive; calls made through
	 * parentActivity?.runOnUiThread do nothing once it is cleared.
	 */
	private var parentActivityReference: WeakReference<Activity>? = null
	/**
	 * Wrapper added to the activity content in init; closeFragment detaches it from its parent
	 * again.
	 */
	private var parentLayout: FrameLayout? = null
	/**
	 * Assigned only at the end of init's UI block, so width, height, x, y and the setters throw
	 * until then.
	 */
	private var fragmentView: View? = null
	/**
	 * Main WebView from the inflated layout; windows opened by pages live in subWebViewList
	 * instead.
	 */
	private var webView: WebView? = null
	/**
	 * Fixed title taken from the configuration; when non-empty it overrides page titles in
	 * updateTitleTextView.
	 */
	private var titleText: String? = null
	private var configuration: GpmWebViewConfiguration? = null
	private var titleView: TextView? = null
	private var backButton: View? = null
	private var forwardButton: View? = null
	private var closeButton: View? = null
	private var navigationBar: View? = null
	/**
	 * Pre-Lollipop chooser callback, set by openFileChooser and answered once in onActivityResult.
	 */
	private var fileUploadMessage: ValueCallback<Uri>? = null
	/**
	 * Lollipop+ chooser callback; onShowFileChooser answers any previous one with null before
	 * replacing it, so at most one stays pending.
	 */
	private var fileUploadPathCallback: ValueCallback<Array<Uri>>? = null
	/**
	 * Stack of WebViews created by onCreateWindow, newest last; onCloseWindow removes entries.
	 */
	private val subWebViewList: MutableList<WebView> = ArrayList()
	/**
	 * Asked first for every navigation, so it can claim a URL before the scheme handling in
	 * handleUrlLoading runs.
	 */
	private val webViewListener: WebViewListener = WebViewManager
	/**
	 * True only from the end of init's UI block until onDestroy.
	 */
	var isActive = false
		private set

	val parentActivity: Activity?
		get() = parentActivityReference?.get()

	/**
	 * Routes chooser results to the callback that matches the platform branch. On Lollipop+ a
	 * multi-select arrives as clipData, so three picked files give a three-element array, and a
	 * single pick falls back to dataString. A cancel or an empty intent sends null.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (requestCode == FILECHOOSER_REQUEST_CODE_LOLLIPOP) {
				var results: Array<Uri>? = null
				// Check that the response is a good one
				if (resultCode == Activity.RESULT_OK && intent != null) {
					val dataString = intent.dataString
					val clipData = intent.clipData
					if (clipData != null) {
						results = Array(clipData.itemCount) { clipData.getItemAt(it).uri }
					} else if (dataString != null) {
						results = arrayOf(Uri.parse(dataString))
					}
				}
				// A null result ends the pending file chooser request
				fileUploadPathCallback?.onReceiveValue(results)
				// Cleared so a later result cannot answer a callback that was already used.
				fileUploadPathCallback = null
			}
		} else {
			if (requestCode == FILECHOOSER_REQUEST_CODE) {
				// A cancel or missing intent reports null to the page.
				val result = if (resultCode == Activity.RESULT_OK && intent != null) intent.data else null
				fileUploadMessage?.onReceiveValue(result)
				fileUploadMessage = null
			} else {
				super.onActivityResult(requestCode, resultCode, intent)
			}
		}
	}

	/**
	 * Re-applies the layout rules, since updateViewSize derives full-screen and popup bounds from
	 * the current real display size.
	 */
	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		val activity = parentActivity ?: return
		activity.runOnUiThread { updateViewSize(fragmentView!!) }
	}

	override fun onDestroy() {
		// Cleared before the superclass teardown, so anything checking isActive during the rest of
		// destruction sees the fragment as gone.
		isActive = false
		super.onDestroy()
		Logger.d(TAG, "onDestroy")
		WebViewManager.closeProcess(null)
	}

	/**
	 * Scales by densityDpi over the 160 dpi default; e.g. 10 dp at 480 dpi gives 10 * 3 = 30 px.
	 * Without an activity the value is returned unchanged.
	 */
	private fun convertDpToPixel(dp: Int): Int {
		val activity = parentActivity ?: return dp
		val metrics = DisplayMetrics()
		val wm = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
		wm.defaultDisplay.getRealMetrics(metrics)
		return (dp.toFloat() * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)).toInt()
	}

	/**
	 * Inverse of convertDpToPixel, truncating toward zero: 100 px at 480 dpi gives 33 dp.
	 */
	private fun convertPixelsToDp(pixel: Int): Int {
		val activity = parentActivity ?: return pixel
		val metrics = DisplayMetrics()
		val wm = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
		wm.defaultDisplay.getRealMetrics(metrics)
		return (pixel.toFloat() / (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)).toInt()
	}

	/**
	 * On KitKat and later the script runs through evaluateJavascript with its result ignored;
	 * older versions load it as a URL-encoded javascript: URL. A null view is ignored.
	 */
	private fun evaluateJavaScript(webView: WebView?, jsString: String) {
		webView?.let {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				it.evaluateJavascript(jsString, ValueCallback<String> { })
			} else {
				it.loadUrl("javascript:" + URLEncoder.encode(jsString))
			}
		}
	}

	/**
	 * Targets the newest child window if one exists, otherwise the main WebView.
	 */
	fun evaluateJavaScript(jsString: String) {
		evaluateJavaScript(currentWebView, jsString)
	}

	private val currentWebView: WebView?
		get() = if (subWebViewList.isNotEmpty()) {
			subWebViewList.last()
		} else {
			webView
		}

	/**
	 * Each download goes to the system DownloadManager with the cookies for that URL and the
	 * WebView's user agent, so the request carries the same session. The file name is guessed from
	 * the URL, Content-Disposition and MIME type. The file lands in the public Downloads
	 * directory, with a notification on completion.
	 */
	private fun getDownloadListener(): DownloadListener {
		return DownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
			val request = DownloadManager.Request(Uri.parse(url))
			request.setMimeType(mimetype)
			request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url))
			request.addRequestHeader("User-Agent", userAgent)
			request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype))
			request.allowScanningByMediaScanner()
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
			request.setDestinationInExternalPublicDir(
				Environment.DIRECTORY_DOWNLOADS,
				URLUtil.guessFileName(url, contentDisposition, mimetype),
			)
			val dm = fragmentView!!.context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
			dm.enqueue(request)
		}
	}

	/**
	 * These read the fragment view's current layout values and need init's UI block to have
	 * finished.
	 */
	val width: Int
		get() = fragmentView!!.width

	val height: Int
		get() = fragmentView!!.height

	val x: Int
		get() = fragmentView!!.x.toInt()

	val y: Int
		get() = fragmentView!!.y.toInt()

	/**
	 * Posted to the UI thread and applied to the newest window; nothing happens once the activity
	 * is gone.
	 */
	fun loadUrl(url: String) {
		parentActivity?.runOnUiThread { currentWebView?.loadUrl(url) }
	}

	/**
	 * Back is resolved in order. First comes history in the current window, then closing the
	 * newest child window through window.close() in its page, then closing the fragment. If the
	 * configuration asks for a callback, BACK_BUTTON_CLOSE is raised instead of closing.
	 */
	private fun onBackPressed() {
		parentActivity?.runOnUiThread {
			run {
				val webView = currentWebView
				if (webView != null && webView.canGoBack()) {
					webView.stopLoading()
					webView.goBack()
					WebViewManager.raiseCallback(GpmWebViewCallbackType.GO_BACK, null, null)
					return@run
				}

				if (subWebViewList.isNotEmpty()) {
					val targetWebView = subWebViewList.last()
					// The window leaves subWebViewList only when the page's close reaches
					// onCloseWindow, so currentWebView below may still be the closing window.
					evaluateJavaScript(targetWebView, "window.close();")
					updateStepButtonEnabled()
					currentWebView?.requestFocus()
					return@run
				}

				// With isBackButtonCloseCallbackUsed set, the fragment stays open and the host
				// decides what back does.
				if (!configuration!!.isBackButtonCloseCallbackUsed) {
					closeFragment()
					return@run
				}

				WebViewManager.raiseCallback(GpmWebViewCallbackType.BACK_BUTTON_CLOSE, null, null)
			}
		}
	}

	/**
	 * Unlike onBackPressed, this runs on the caller's thread, raises no callback and does nothing
	 * without history.
	 */
	fun goBack() {
		val webView = currentWebView
		if (webView != null && webView.canGoBack()) {
			webView.stopLoading()
			webView.goBack()
		}
	}

	/**
	 * Reflects the last applied updateStepButtonEnabled state, not a fresh WebView query, so it
	 * can lag until that posted update has run.
	 */
	fun canGoBack(): Boolean {
		return backButton!!.isEnabled
	}

	private fun onForwardPressed() {
		parentActivity?.runOnUiThread {
			val webView = currentWebView
			if (webView != null && webView.canGoForward()) {
				webView.stopLoading()
				webView.goForward()
				WebViewManager.raiseCallback(GpmWebViewCallbackType.GO_FORWARD, null, null)
			}
		}
	}

	fun goForward() {
		val webView = currentWebView
		if (webView != null && webView.canGoForward()) {
			webView.stopLoading()
			webView.goForward()
		}
	}

	fun canGoForward(): Boolean {
		return forwardButton!!.isEnabled
	}

	/**
	 * A button is enabled only when the current window reports history in that direction; disabled
	 * buttons are dimmed to BUTTON_DISABLE_ALPHA.
	 */
	fun updateStepButtonEnabled() {
		parentActivity?.runOnUiThread {
			val webView = currentWebView
			backButton?.isEnabled = webView?.canGoBack() == true
			backButton?.alpha = if (backButton?.isEnabled == true) BUTTON_ENABLE_ALPHA else BUTTON_DISABLE_ALPHA
			forwardButton?.isEnabled = webView?.canGoForward() == true
			forwardButton?.alpha = if (forwardButton?.isEnabled != true) BUTTON_DISABLE_ALPHA else BUTTON_ENABLE_ALPHA
		}
	}

	/**
	 * With child windows open, the button closes the newest one as back does and raises
	 * MULTI_WINDOW_CLOSE; otherwise it removes the whole fragment.
	 */
	private fun setCloseButton(fragView: View) {
		closeButton = fragView.findViewById(R.id.close_button)
		closeButton?.setOnClickListener {
			if (subWebViewList.isNotEmpty()) {
				val targetWebView = subWebViewList.last()
				evaluateJavaScript(targetWebView, "window.close();")
				updateStepButtonEnabled()
				currentWebView?.requestFocus()
				WebViewManager.raiseCallback(GpmWebViewCallbackType.MULTI_WINDOW_CLOSE, null, null)
			} else {
				closeFragment()
			}
		}
	}

	/**
	 * The page title shows only when no title is configured; e.g. with "Help" configured, every
	 * page title is ignored.
	 */
	fun updateTitleTextView(title: String?) {
		parentActivity?.runOnUiThread { titleView?.text = if (TextUtils.isEmpty(titleText)) title else titleText }
	}

	/**
	 * Runs after setCloseButton in init and looks the close button up again for its visibility;
	 * the click listener set earlier stays. GONE removes hidden parts from the layout.
	 */
	private fun setNavigationBar(fragView: View) {
		titleView = fragView.findViewById(R.id.title_view)
		backButton = fragView.findViewById(R.id.back_button)
		forwardButton = fragView.findViewById(R.id.forward_button)
		closeButton = fragView.findViewById(R.id.close_button)
		navigationBar = fragView.findViewById(R.id.navigation_bar)

		navigationBar!!.visibility = if (configuration!!.isNavigationBarVisible) View.VISIBLE else View.GONE
		backButton!!.visibility = if (configuration!!.isBackButtonVisible) View.VISIBLE else View.GONE
		forwardButton!!.visibility = if (configuration!!.isForwardButtonVisible) View.VISIBLE else View.GONE
		closeButton!!.visibility = if (configuration!!.isCloseButtonVisible) View.VISIBLE else View.GONE

		backButton!!.setOnClickListener { onBackPressed() }
		forwardButton!!.setOnClickListener { onForwardPressed() }

		titleText = configuration!!.title
		// Passing null shows the configured title, or clears the text when none is configured.
		updateTitleTextView(null)

		updateStepButtonEnabled()

		navigationBar!!.setBackgroundColor(configuration!!.navigationBarColor)
		// Consumes taps on the bar
		navigationBar!!.setOnClickListener { }
	}

	/**
	 * Full-screen style covers the whole real display from 0,0. Popup starts with a POPUP_MARGIN
	 * inset on every side, a configured position and size replace those, and margins replace both.
	 * E.g. on a 1080x1920 screen with margins 100 left/right and 200 top/bottom, the view sits at
	 * (100,200) sized 880x1520. A non-positive margin-derived size falls back to the full screen
	 * dimension.
	 */
	private fun updateViewSize(view: View) {
		val activity = parentActivity ?: return

		val metrics = DisplayMetrics()
		val wm = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
		wm.defaultDisplay.getRealMetrics(metrics)
		var x = 0
		var y = 0
		var w = metrics.widthPixels
		var h = metrics.heightPixels
		val style = configuration!!.style
		if (style == GpmWebViewStyle.POPUP) {
			// 1. get PopUp Configurations
			x = POPUP_MARGIN
			y = POPUP_MARGIN
			var popupWidth = metrics.widthPixels - POPUP_MARGIN * 2
			var popupHeight = metrics.heightPixels - POPUP_MARGIN * 2
			if (configuration!!.hasPosition) {
				x = configuration!!.positionX
				y = configuration!!.positionY
			}
			if (configuration!!.hasSize) {
				popupWidth = configuration!!.sizeWidth
				popupHeight = configuration!!.sizeHeight
			}
			if (configuration!!.hasMargins) {
				x = configuration!!.marginsLeft
				y = configuration!!.marginsTop
				val marginWidth = metrics.widthPixels - configuration!!.marginsRight - configuration!!.marginsLeft
				if (marginWidth > 0) {
					w = marginWidth
				}
				val marginHeight = metrics.heightPixels - configuration!!.marginsBottom - configuration!!.marginsTop
				if (marginHeight > 0) {
					h = marginHeight
				}
			} else {
				w = popupWidth
				h = popupHeight
			}
		}
		// 2. update WebView View size
		val params = view.layoutParams as FrameLayout.LayoutParams?
		params?.leftMargin = x
		params?.topMargin = y
		params?.width = w
		params?.height = h
		// Layout is requested even when the view has no layout params, in which case the placement
		// above is not applied.
		view.requestLayout()
	}

	/**
	 * Leaves margin mode for position mode, so a later updateViewSize keeps this placement; the
	 * size is left unchanged.
	 */
	fun setPosition(x: Int, y: Int) {
		configuration!!.hasMargins = false
		configuration!!.hasPosition = true
		configuration!!.positionX = x
		configuration!!.positionY = y
		val params = fragmentView!!.layoutParams as FrameLayout.LayoutParams?
		params?.leftMargin = x
		params?.topMargin = y
		fragmentView!!.requestLayout()
	}

	/**
	 * Also leaves margin mode, so updateViewSize after a configuration change keeps this size.
	 */
	fun setSize(width: Int, height: Int) {
		configuration!!.hasMargins = false
		configuration!!.hasSize = true
		configuration!!.sizeWidth = width
		configuration!!.sizeHeight = height
		val params = fragmentView!!.layoutParams as FrameLayout.LayoutParams?
		params?.width = width
		params?.height = height
		fragmentView!!.requestLayout()
	}

	/**
	 * Returns before storing anything when the activity is gone. Margin mode clears the position
	 * and size flags. Width and height are the screen minus the opposite margins, e.g. 1080 wide
	 * with 40 left and 60 right gives 980.
	 */
	fun setMargins(left: Int, top: Int, right: Int, bottom: Int) {
		val activity = parentActivity ?: return

		configuration!!.hasPosition = false
		configuration!!.hasSize = false
		configuration!!.hasMargins = true
		configuration!!.marginsLeft = left
		configuration!!.marginsTop = top
		configuration!!.marginsRight = right
		configuration!!.marginsBottom = bottom

		val metrics = DisplayMetrics()
		val wm = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
		wm.defaultDisplay.getRealMetrics(metrics)
		val w = metrics.widthPixels - configuration!!.marginsRight - configuration!!.marginsLeft
		val h = metrics.heightPixels - configuration!!.marginsBottom - configuration!!.marginsTop
		val params = fragmentView!!.layoutParams as FrameLayout.LayoutParams?
		params?.leftMargin = left
		params?.topMargin = top
		params?.width = w
		params?.height = h
		fragmentView!!.requestLayout()
	}

	/**
	 * Maps the configuration's own codes to ActivityInfo values; any unlisted code, including 0,
	 * leaves the orientation unspecified.
	 */
	fun setOrientation(orientation: Int) {
		configuration!!.orientation = orientation
		var screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
		when (orientation) {
			1 -> screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
			2 -> screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
			3 -> screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
			4 -> screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
			8 -> screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
			12 -> screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
			13 -> screenOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
		}
		val activity = parentActivity
		activity?.runOnUiThread { activity.requestedOrientation = screenOrientation }
	}

	/**
	 * On Lollipop MR1 and later cookies are removed and flushed; older versions go through
	 * CookieSyncManager and need a non-null context, doing nothing without one.
	 */
	fun clearCookies(context: Context?) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			CookieManager.getInstance().removeAllCookies(null)
			CookieManager.getInstance().flush()
		} else if (context != null) {
			val cookieSyncMngr = CookieSyncManager.createInstance(context)
			cookieSyncMngr.startSync()
			val cookieManager = CookieManager.getInstance()
			cookieManager.removeAllCookie()
			cookieManager.removeSessionCookie()
			cookieSyncMngr.stopSync()
			cookieSyncMngr.sync()
		}
	}

	/**
	 * Fragment removal and detaching the wrapper both run on the UI thread;
	 * commitAllowingStateLoss lets this happen even after the activity saved its state.
	 */
	fun closeFragment() {
		val activity = parentActivity ?: return
		activity.runOnUiThread {
			activity.fragmentManager.beginTransaction().remove(this@WebViewFragment).commitAllowingStateLoss()
			val vg = parentLayout!!.parent as ViewGroup
			vg.removeView(parentLayout)
		}
	}

	/**
	 * Must run before other members; the configuration falls back to defaults when the bundle
	 * lacks one, and orientation 0 counts as unset.
	 */
	fun init(activity: Activity, bundle: Bundle) {
		parentActivityReference = WeakReference(activity)
		configuration = bundle.getSerializable(BUNDLE_KEY_CONFIGURATION) as GpmWebViewConfiguration? ?: GpmWebViewConfiguration.Builder().build()
		if (configuration!!.orientation != 0) {
			setOrientation(configuration!!.orientation)
		}
		activity.runOnUiThread {
			// Container id 0 adds the fragment without a view container; its views are attached by
			// hand through parentLayout below.
			activity.fragmentManager.beginTransaction().add(0, this@WebViewFragment, TAG).commitAllowingStateLoss()
			parentLayout = FrameLayout(activity)
			var layoutResId = R.layout.fragment_web
			val style = configuration!!.style
			when (style) {
				GpmWebViewStyle.POPUP -> layoutResId = R.layout.fragment_web_popup
				else -> {}
			}
			val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
			// Inflated against the content view for layout params but not attached, so
			// updateViewSize later has params to edit.
			val fragView =
				inflater.inflate(layoutResId, activity.findViewById(android.R.id.content), false)
			// Focus plus the key listener let the hardware back key reach onBackPressed while the
			// WebView itself is not focused.
			fragView.isFocusableInTouchMode = true
			fragView.requestFocus()
			fragView.setOnKeyListener(keyListener)

			setCloseButton(fragView)
			setNavigationBar(fragView)
			parentLayout!!.addView(fragView)

			webView = fragView.findViewById(R.id.webview)

			// The WebView gets the same listener, since it usually holds focus while a page is in
			// use.
			webView?.setOnKeyListener(keyListener)

			if (configuration!!.isClearCookie) {
				clearCookies(fragView.context)
			}

			if (configuration!!.isClearCache) {
				webView?.clearCache(true)
				webView?.clearHistory()
			}

			webView?.webViewClient = GpmWebViewClient()
			webView?.webChromeClient = GpmWebChromeClient()
			webView?.setBackgroundColor(configuration!!.backgroundColor)
			val settings = webView!!.settings
			settings.javaScriptEnabled = true
			settings.javaScriptCanOpenWindowsAutomatically = true
			settings.setSupportMultipleWindows(configuration!!.supportMultipleWindows)
			settings.domStorageEnabled = true
			settings.loadWithOverviewMode = true
			settings.useWideViewPort = true
			settings.allowFileAccess = true
			settings.allowContentAccess = true
			if (!TextUtils.isEmpty(configuration!!.userAgentString)) {
				settings.userAgentString = configuration!!.userAgentString
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
			}

			// The HTML_STRING load type loads raw HTML from BUNDLE_KEY_HTML_STRING; any other type
			// loads BUNDLE_KEY_URL, and the chosen string must be present.
			if (bundle.getString(BUNDLE_KEY_LOAD_TYPE) == WebViewLoadType.HTML_STRING.value) {
				webView?.loadData(bundle.getString(BUNDLE_KEY_HTML_STRING)!!, "text/html", "utf-8")
			} else {
				webView?.loadUrl(bundle.getString(BUNDLE_KEY_URL)!!)
			}
			webView?.setDownloadListener(getDownloadListener())
			updateViewSize(fragView)
			activity.addContentView(parentLayout, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
			// Set last, so the size accessors and isActive reflect a fully built view before OPEN
			// is raised.
			fragmentView = fragView
			isActive = true
			WebViewManager.raiseCallback(GpmWebViewCallbackType.OPEN, null, null)
		}
	}

	/**
	 * Only the back key press is consumed; its release and every other key pass through.
	 */
	private val keyListener = View.OnKeyListener { _, keyCode, event ->
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.action == KeyEvent.ACTION_DOWN) {
				onBackPressed()
				return@OnKeyListener true
			}
		}
		false
	}

	/**
	 * One instance per WebView, so each window tracks its own start flag and load timing.
	 */
	inner class GpmWebViewClient : WebViewClient() {
		private var isPageStarted = false
		private var pageStartedTime: Long = 0

		/**
		 * The listener decides first. http(s) and javascript: URLs return false and stay in the
		 * WebView. intent: URLs launch their package when it has a launch intent, otherwise its
		 * store page, with component and selector cleared first. market: URLs launch directly. Any
		 * other scheme goes to ACTION_VIEW and is consumed even if that launch fails. Failures for
		 * intent: and market: fall through to false.
		 */
		private fun handleUrlLoading(view: WebView, url: String): Boolean {
			if (webViewListener.shouldOverrideUrlLoading(view, url)) {
				return true
			}
			if (!URLUtil.isNetworkUrl(url) && !URLUtil.isJavaScriptUrl(url)) {
				if (url.startsWith("intent:")) {
					try {
						val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
						intent.addCategory(Intent.CATEGORY_BROWSABLE)
						intent.component = null
						intent.selector = null
						val context = view.context
						val packageManager = context.packageManager
						// An intent without a package throws here and lands in the catch, so the
						// URL falls through to the WebView.
						val info = packageManager.getLaunchIntentForPackage(
							intent.`package`!!,
						)
						if (info != null) {
							view.context.startActivity(intent)
						} else {
							context.startActivity(
								Intent(
									Intent.ACTION_VIEW,
									Uri.parse("market://details?id=${intent.`package`}"),
								),
							)
						}
						return true
					} catch (e: Exception) {
						Logger.d(TAG, "package Exception : ${e.message}")
					}
				} else if (url.startsWith("market://")) {
					try {
						val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
						intent?.let { view.context.startActivity(it) }
						return true
					} catch (e: URISyntaxException) {
						Logger.d(TAG, "URISyntaxException : ${e.message}")
					} catch (e: Exception) {
						Logger.d(TAG, "market:// Exception : ${e.message}")
					}
				} else {
					try {
						val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
						view.context.startActivity(intent)
					} catch (e: URISyntaxException) {
						Logger.d(TAG, "URISyntaxException : ${e.message}")
					} catch (e: Exception) {
						Logger.d(TAG, "Unknown scheme Exception : ${e.message}")
					}
					return true
				}
			}
			return false
		}

		/**
		 * Both overloads share handleUrlLoading, so old and new API levels handle URLs the same
		 * way.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
			val url = request.url.toString()
			return handleUrlLoading(view, url)
		}

		override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
			return handleUrlLoading(view, url)
		}

		/**
		 * A finish without a preceding start is only logged. After a started page completes, the
		 * configured script is injected; before KitKat it goes through loadUrl, so it must then be
		 * a javascript: URL.
		 */
		override fun onPageFinished(view: WebView?, url: String?) {
			Logger.d(TAG, "Page loading time: ${System.currentTimeMillis() - pageStartedTime}ms")
			if (isPageStarted) {
				updateStepButtonEnabled()
				if (!url.isNullOrEmpty()) {
					WebViewManager.raiseCallback(GpmWebViewCallbackType.PAGE_LOAD, url, null)
				}
			}
			super.onPageFinished(view, url)
			if (isPageStarted && configuration?.addJavascript != null) {
				val javaScript = configuration!!.addJavascript!!
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					view?.evaluateJavascript(javaScript, ValueCallback<String> { })
				} else {
					view!!.loadUrl(javaScript)
				}
			}
			// Reset so a second finish for the same start is ignored.
			isPageStarted = false
		}

		override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
			WebViewManager.raiseCallback(GpmWebViewCallbackType.PAGE_STARTED, url, null)
			// Read by onPageFinished to log how long the load took.
			pageStartedTime = System.currentTimeMillis()
			updateStepButtonEnabled()
			isPageStarted = true
			super.onPageStarted(view, url, favicon)
		}

		override fun onReceivedError(
			view: WebView?,
			errorCode: Int,
			description: String?,
			failingUrl: String?,
		) {
			// The legacy overload logs only below Marshmallow, so each error is logged by just one
			// overload.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				Logger.d(TAG, "onReceivedError(Deprecated)(url : $failingUrl, errorCode : $errorCode, description : $description)")
			}
			super.onReceivedError(view, errorCode, description, failingUrl)
		}

		@TargetApi(Build.VERSION_CODES.N)
		override fun onReceivedError(
			view: WebView?,
			request: WebResourceRequest?,
			error: WebResourceError,
		) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Logger.d(TAG, "onReceivedError(url :${request?.url}, errorCode : ${error.errorCode}, description : ${error.description})")
			}
			super.onReceivedError(view, request, error)
		}

		override fun onReceivedHttpError(
			view: WebView?,
			request: WebResourceRequest?,
			response: WebResourceResponse?,
		) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Logger.d(TAG, "onReceivedHttpError(url : ${request?.url}, code : ${response?.statusCode})")
			}
			super.onReceivedHttpError(view, request, response)
		}
	}

	/**
	 * Shared by the main WebView and every child window, since onCreateWindow installs this same
	 * instance on each new one.
	 */
	inner class GpmWebChromeClient : WebChromeClient() {
		override fun onReceivedTitle(view: WebView, title: String) {
			super.onReceivedTitle(view, title)
			updateTitleTextView(title)
		}

		override fun onCreateWindow(
			view: WebView?,
			isDialog: Boolean,
			isUserGesture: Boolean,
			resultMsg: Message?,
		): Boolean {
			// A child window opens only when the main WebView allows multiple windows. The new
			// WebView is added inside the requesting view, handed to the page through the
			// transport message and pushed onto subWebViewList, so it becomes current. Otherwise
			// default handling applies.
			if (webView!!.settings.supportMultipleWindows()) {
				val newWebView = WebView(parentActivity!!)
				val settings = newWebView.settings
				settings.javaScriptEnabled = true
				settings.javaScriptCanOpenWindowsAutomatically = true
				settings.setSupportMultipleWindows(configuration!!.supportMultipleWindows)
				if (!TextUtils.isEmpty(configuration!!.userAgentString)) {
					settings.userAgentString = configuration!!.userAgentString
				}
				newWebView.setOnKeyListener(keyListener)
				view?.addView(newWebView)
				newWebView.webViewClient = GpmWebViewClient()
				newWebView.webChromeClient = this
				val transport = resultMsg!!.obj as WebView.WebViewTransport
				transport.webView = newWebView
				resultMsg.sendToTarget()
				subWebViewList.add(newWebView)
				WebViewManager.raiseCallback(GpmWebViewCallbackType.MULTI_WINDOW_OPEN, null, null)
				return true
			}
			return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
		}

		/**
		 * Detaches the window from a parent WebView, drops it from the stack and destroys it, then
		 * refreshes the buttons for the window now on top.
		 */
		override fun onCloseWindow(view: WebView?) {
			super.onCloseWindow(view)

			val parent = view?.parent
			if (parent is WebView) {
				parent.removeView(view)
			}
			view?.let { subWebViewList.remove(it) }
			view?.destroy()
			updateStepButtonEnabled()
		}

		override fun onPermissionRequest(request: PermissionRequest) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// On Lollipop and later every requested resource is granted without asking the
				// user.
				request.grant(request.resources)
			}
		}

		override fun onPermissionRequestCanceled(request: PermissionRequest) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				super.onPermissionRequestCanceled(request)
			}
		}

		override fun onShowFileChooser(
			webView: WebView,
			filePathCallback: ValueCallback<Array<Uri>>,
			fileChooserParams: FileChooserParams,
		): Boolean {
			// Any earlier pending request is answered with null first so only one stays open. If
			// no activity handles the chooser intent, the callback is dropped and false returned.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Double check that we don't have any existing callbacks
				if (fileUploadPathCallback != null) {
					fileUploadPathCallback!!.onReceiveValue(null)
				}
				fileUploadPathCallback = filePathCallback

				val intent = fileChooserParams.createIntent()
				try {
					startActivityForResult(intent, FILECHOOSER_REQUEST_CODE_LOLLIPOP)
				} catch (e: ActivityNotFoundException) {
					fileUploadPathCallback = null
					return false
				}
				return true
			} else {
				return false
			}
		}

		/**
		 * Pre-Lollipop path: opens a system chooser for any openable file, and the result comes
		 * back through onActivityResult under FILECHOOSER_REQUEST_CODE.
		 */
		@Suppress("UNUSED_PARAMETER")
		override fun openFileChooser(uploadFile: ValueCallback<Uri>, acceptType: String, capture: String) {
			fileUploadMessage = uploadFile

			val i = Intent(Intent.ACTION_GET_CONTENT)
			i.addCategory(Intent.CATEGORY_OPENABLE)
			i.type = "*/*"
			startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_REQUEST_CODE)
		}
	}

	companion object {
		const val TAG = "WebViewFragment"
		/**
		 * The two request codes tell the chooser paths apart in onActivityResult.
		 */
		const val FILECHOOSER_REQUEST_CODE = 1001
		const val FILECHOOSER_REQUEST_CODE_LOLLIPOP = 1002
		/**
		 * In pixels, applied on every side of the popup unless position, size or margins are
		 * configured.
		 */
		const val POPUP_MARGIN = 50
		const val BUTTON_ENABLE_ALPHA = 1.0f
		const val BUTTON_DISABLE_ALPHA = 0.3f
		/**
		 * Keys init reads from its bundle.
		 */
		const val BUNDLE_KEY_CONFIGURATION = "configuration"
		const val BUNDLE_KEY_URL = "url"
		const val BUNDLE_KEY_HTML_STRING = "htmlString"
		const val BUNDLE_KEY_LOAD_TYPE = "loadType"
	}
}
