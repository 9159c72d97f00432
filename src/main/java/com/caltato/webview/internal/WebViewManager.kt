/*
 * Keeps a single web view screen open at a time and sends its events back to one callback supplied
 * by the caller. The show methods check their input, pack it into a Bundle and call showWebView.
 * showWebView refuses a second open while the previous fragment is still reachable; otherwise it
 * stores the callback and scheme lists, then creates and initializes a WebViewFragment. URLs
 * reported through shouldOverrideUrlLoading are matched against the stored schemes and may trigger
 * close, JavaScript or URL-load commands. closeProcess reports CLOSE and clears all shared state,
 * which is what lets a later show succeed.
 */
package com.caltato.webview.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.URLUtil
import android.webkit.WebView
import com.caltato.webview.GpmWebViewCallback
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewConfiguration
import com.caltato.webview.GpmWebViewErrorCode
import com.caltato.webview.GpmWebViewException
import java.lang.ref.WeakReference
import java.util.Locale

internal object WebViewManager : WebViewListener {

    private const val TAG = "WebViewManager"

    /**
     * Held only weakly, so the fragment can be collected once nothing else references it; every
     * read goes through webViewFragment and must allow for null.
     */
    private var webFragment: WeakReference<WebViewFragment>? = null
    private val webViewFragment: WebViewFragment?
        get() {
            return webFragment?.get()
        }


    /**
     * The single receiver for all events; it is replaced on each successful show and cleared by
     * closeProcess.
     */
    private var eventCallback: GpmWebViewCallback? = null

    /**
     * Substrings matched case-insensitively against each URL that loads; null means no custom
     * scheme handling.
     */
    private var savedSchemeList: List<String>? = null
    private var savedSchemeCommandList: List<String>? = null

    /**
     * A null argument leaves the previously stored list untouched; a non-null list is copied with
     * toList, so later changes by the caller are not seen here.
     */
    private fun setSchemeEvent(scheme: List<String>?, schemeCommandList: List<String>?) {
        scheme?.let { it ->
            savedSchemeList = it.toList()
            savedSchemeList!!.forEach {
                Logger.d(TAG, "scheme add : $it")
            }
        }

        schemeCommandList?.let { it ->
            savedSchemeCommandList = it.toList()
            savedSchemeCommandList!!.forEach {
                Logger.d(TAG, "schemeCommand add : $it")
            }
        }
    }

    /**
     * Receives the matched entry from savedSchemeList, not the full URL, and runs every command
     * whose prefix that entry starts with, in list order. Unknown actions and entries without an
     * action are skipped.
     */
    private fun customSchemePostCommand(scheme: String) {
        savedSchemeCommandList?.forEach {
            // Splits on every '|', so only the text between the second and third '|' becomes the
            // argument; e.g. "s|executeJavascript|a|b" yields just "a".
            val command = it.split("|")
            if (command.size >= 2 && scheme.startsWith(command[0], ignoreCase = true)) {
                when (command[1]) {
                    "close" -> {
                        webViewFragment?.activity?.let {
                            close(it)
                        }
                    }

                    "executeJavascript" -> {
                        // A size of 2 means there is no argument, so the action is ignored.
                        if (command.size > 2) {
                            webViewFragment?.activity?.let {
                                val jsString = command[2]
                                evaluateJavaScript(it, jsString)
                            }
                        }
                    }

                    "loadUrl" -> {
                        if (command.size > 2) {
                            val url = command[2]
                            webViewFragment?.loadUrl(url)
                        }
                    }
                }
            }
        }
    }

    fun shouldHandleCustomSchemeForEvent(url: String): Boolean {
        Logger.d(TAG, "shouldHandleCustomScheme : $url")

        // custom의 경우 return이 true일 경우에만 비동기 콜백을 호출.
        savedSchemeList?.forEach {
            if (url.lowercase(Locale.getDefault()).contains(it.lowercase(Locale.getDefault()))) {
                // The callback fires before the commands run, so it sees the event even when a
                // close command follows.
                eventCallback?.onEvent(GpmWebViewCallbackType.SCHEME, url, null)
                customSchemePostCommand(it)

                return true
            }
        }
        return false
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // True reports the URL as handled here, so only URLs that match no stored scheme continue
        // to load.
        return shouldHandleCustomSchemeForEvent(url)
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW. Failures, such as no app matching, are
     * logged and swallowed rather than reported through the callback.
     */
    fun openWebBrowser(activity: Activity, url: String) {
        try {
            val uri = Uri.parse(url)
            if (uri != null) {
                Logger.d(TAG, "openWebBrowser : $url")
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                activity.startActivity(intent)
            } else {
                Logger.w(TAG, "scheme Syntax exception : $url")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.w(TAG, "Exception : ${e.message}")
        }
    }

    /**
     * Sends CLOSE, carrying e if one is given, before clearing state, because the callback
     * reference is dropped right after.
     */
    fun closeProcess(e: GpmWebViewException?) {
        Logger.d(TAG, "closeProcess : $e")
        eventCallback?.onEvent(GpmWebViewCallbackType.CLOSE, null, e)
        savedSchemeList = null
        savedSchemeCommandList = null
        eventCallback = null
        // Dropping this reference is what lets the next showWebView pass its already-open check.
        webFragment = null
    }

    fun raiseCallback(eventType: GpmWebViewCallbackType, dataString: String?, e: GpmWebViewException?) {
        eventCallback?.onEvent(eventType, dataString, e)
    }

    fun isActive(): Boolean {
        // False both when no fragment is reachable and when the fragment reports itself inactive.
        return (webViewFragment != null && webViewFragment!!.isActive)
    }

    private fun showWebView(
        activity: Activity,
        bundle: Bundle,
        schemeList: List<String>? = null,
        schemeCommandList: List<String>? = null,
        eventCallback: GpmWebViewCallback? = null,
    ) {
        // While the previous fragment is reachable, the new request is rejected with ALREADY_OPEN
        // through the new callback only; the stored callback, schemes and fragment stay as they
        // were.
        if (webViewFragment != null) {
            Logger.w(TAG, "WebView already open.")
            eventCallback?.onEvent(GpmWebViewCallbackType.OPEN, null, GpmWebViewException(TAG, GpmWebViewErrorCode.ALREADY_OPEN, "WebView already open."))
            return
        }

        // The callback and scheme lists are stored before the fragment exists, so they are in
        // place when init runs.
        WebViewManager.eventCallback = eventCallback

        setSchemeEvent(schemeList, schemeCommandList)

        webFragment = WeakReference(WebViewFragment())
        webViewFragment?.init(activity, bundle)
    }

    fun showUrl(activity: Activity, url: String, configuration: GpmWebViewConfiguration? = null, schemeList: List<String>? = null, eventCallback: GpmWebViewCallback? = null) {
        if (!URLUtil.isNetworkUrl(url)) {
            Logger.w(TAG, "The custom scheme should be started by 'http://' or 'https://'.  ($url)")
            eventCallback?.onEvent(
                GpmWebViewCallbackType.OPEN,
                null,
                GpmWebViewException(TAG, GpmWebViewErrorCode.INVALID_URL, "Invalid URL."),
            )
            return
        }

        val uri = Uri.parse(url)
        if (uri.host.isNullOrEmpty()) {
            Logger.w(TAG, "URL host is empty. ($url)")
            eventCallback?.onEvent(
                GpmWebViewCallbackType.OPEN,
                null,
                GpmWebViewException(TAG, GpmWebViewErrorCode.INVALID_URL, "Invalid URL."),
            )
            return
        }

        val bundle = Bundle()
        bundle.putString(WebViewFragment.BUNDLE_KEY_URL, url)

        configuration?.let {
            bundle.putSerializable(WebViewFragment.BUNDLE_KEY_CONFIGURATION, it)
        }

        // The command list comes from the configuration, while the scheme list is a separate
        // argument.
        showWebView(activity, bundle, schemeList, configuration?.schemeCommandList, eventCallback)
    }

    fun showHtmlFile(activity: Activity, filepath: String, configuration: GpmWebViewConfiguration? = null, schemeList: List<String>? = null, eventCallback: GpmWebViewCallback? = null) {
        if (!URLUtil.isAssetUrl(filepath)) {
            Logger.w(TAG, "The custom scheme should be started by 'file:///android_asset/'.  ($filepath)")
            eventCallback?.onEvent(
                GpmWebViewCallbackType.OPEN,
                null,
                GpmWebViewException(TAG, GpmWebViewErrorCode.INVALID_URL, "Invalid file path."),
            )
            return
        }

        val bundle = Bundle()
        // The asset path goes under the same URL key that showUrl uses, and no load type is set;
        // only showHtmlString sets one.
        bundle.putString(WebViewFragment.BUNDLE_KEY_URL, filepath)

        configuration?.let {
            bundle.putSerializable(WebViewFragment.BUNDLE_KEY_CONFIGURATION, it)
        }

        showWebView(activity, bundle, schemeList, configuration?.schemeCommandList, eventCallback)
    }

    fun showHtmlString(activity: Activity, htmlString: String, configuration: GpmWebViewConfiguration? = null, schemeList: List<String>? = null, eventCallback: GpmWebViewCallback? = null) {
        // Only the empty string is rejected; whitespace-only HTML passes. The error reuses the
        // INVALID_URL code.
        if (htmlString.isEmpty()) {
            Logger.w(TAG, "Invalid HTML string.")
            eventCallback?.onEvent(
                GpmWebViewCallbackType.OPEN,
                null,
                GpmWebViewException(TAG, GpmWebViewErrorCode.INVALID_URL, "Invalid HTML string."),
            )
            return
        }

        val bundle = Bundle()
        bundle.putString(WebViewFragment.BUNDLE_KEY_HTML_STRING, htmlString)
        bundle.putString(WebViewFragment.BUNDLE_KEY_LOAD_TYPE, WebViewLoadType.HTML_STRING.value)

        configuration?.let {
            bundle.putSerializable(WebViewFragment.BUNDLE_KEY_CONFIGURATION, it)
        }

        showWebView(activity, bundle, schemeList, configuration?.schemeCommandList, eventCallback)
    }

    /**
     * Only asks the fragment to close; this does not clear the stored state itself, which happens
     * in closeProcess.
     */
    fun close(@Suppress("UNUSED_PARAMETER") activity: Activity) {
        webViewFragment?.closeFragment()
    }

    /**
     * Each geometry getter returns 0 when no fragment is reachable, which cannot be told apart
     * from a real 0.
     */
    val x: Int
        get() = if (webViewFragment == null) {
            0
        } else {
            (webViewFragment!!.x)
        }

    val y: Int
        get() = if (webViewFragment == null) {
            0
        } else {
            (webViewFragment!!.y)
        }

    val width: Int
        get() = if (webViewFragment == null) {
            0
        } else {
            (webViewFragment!!.width)
        }

    val height: Int
        get() = if (webViewFragment == null) {
            0
        } else {
            (webViewFragment!!.height)
        }

    /**
     * The fragment is read when the posted block runs, so a close in between turns the call into a
     * no-op.
     */
    fun setPosition(activity: Activity, x: Int, y: Int) {
        activity.runOnUiThread {
            webViewFragment?.setPosition(x, y)
        }
    }

    fun setSize(activity: Activity, width: Int, height: Int) {
        activity.runOnUiThread {
            webViewFragment?.setSize(width, height)
        }
    }

    fun setMargins(activity: Activity, left: Int, top: Int, right: Int, bottom: Int) {
        activity.runOnUiThread {
            webViewFragment?.setMargins(left, top, right, bottom)
        }
    }

    /**
     * Unlike the other setters, a missing fragment is checked and logged up front; the posted
     * block still checks again.
     */
    fun setOrientation(activity: Activity, orientation: Int) {
        if (webViewFragment == null) {
            Logger.w(TAG, "WebView instance is null.")
            return
        }

        activity.runOnUiThread {
            webViewFragment?.setOrientation(orientation)
        }
    }

    fun canGoBack(): Boolean {
        // Evaluated on the calling thread, unlike goBack, which is posted to the UI thread.
        return (webViewFragment != null) && webViewFragment!!.canGoBack()
    }

    fun goBack(activity: Activity) {
        activity.runOnUiThread {
            webViewFragment?.goBack()
        }
    }

    fun canGoForward(): Boolean {
        return (webViewFragment != null) && webViewFragment!!.canGoForward()
    }

    fun goForward(activity: Activity) {
        activity.runOnUiThread {
            webViewFragment?.goForward()
        }
    }

    /**
     * Also used by executeJavascript scheme commands; it returns nothing, so script results are
     * not passed back.
     */
    fun evaluateJavaScript(activity: Activity, jsString: String) {
        activity.runOnUiThread {
            webViewFragment?.evaluateJavaScript(jsString)
        }
    }
}
