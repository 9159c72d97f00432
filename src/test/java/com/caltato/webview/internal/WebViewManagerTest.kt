/*
 * Runs WebViewManager against a real Robolectric activity and checks its events, views and web
 * view state through Robolectric shadows. Each test opens content through the manager and then
 * calls the web view's WebViewClient or WebChromeClient by hand, as the platform would. It then
 * asserts on the events recorded by the shared callback and on views looked up by id. Work the
 * manager posts to the main looper is only seen after ShadowLooper.idleMainLooper, so the helpers
 * drain the looper after opening, clicking and pressing back. tearDown closes the manager so that
 * no web view carries over into the next test.
 */
package com.caltato.webview.internal

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.caltato.webview.GpmWebViewCallback
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewCallbackType.*
import com.caltato.webview.GpmWebViewConfiguration
import com.caltato.webview.GpmWebViewErrorCode
import com.caltato.webview.GpmWebViewException
import com.caltato.webview.GpmWebViewStyle
import com.caltato.webview.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WebViewManagerTest {
    /**
     * setup() runs the activity through create, start and resume, so it has a window before the
     * manager adds its views.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Events and errors are appended together, so index i in both lists describes the same
     * callback. An event without an exception stores null in errors.
     */
    private val events = mutableListOf<Pair<GpmWebViewCallbackType, String?>>()
    private val errors = mutableListOf<GpmWebViewException?>()
    private val callback = object : GpmWebViewCallback {
        override fun onEvent(type: GpmWebViewCallbackType, dataString: String?, exception: GpmWebViewException?) {
            events.add(type to dataString)
            errors.add(exception)
        }
    }

    /**
     * Throws if the id is not found. Tests that expect a view to be gone call
     * activity.findViewById directly instead.
     */
    private fun <T : View> find(id: Int): T = activity.findViewById<T>(id)!!
    /**
     * The web view is looked up again on each access, so after a close and a new open it returns
     * the current view, never a cached one.
     */
    private val webView: WebView get() = find(R.id.webview)
    /**
     * The clients the manager installed are read back through the shadow, so tests can fire page,
     * title, window, chooser and permission callbacks by hand.
     */
    private val client: WebViewClient get() = shadowOf(webView).webViewClient
    private val chrome: WebChromeClient get() = shadowOf(webView).webChromeClient

    private fun click(id: Int) {
        find<View>(id).performClick()
        // The looper is drained so anything the click handler posted has run before the caller
        // asserts.
        ShadowLooper.idleMainLooper()
    }

    private fun pressBack() {
        // Only the key-down half of a back press is sent.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        ShadowLooper.idleMainLooper()
        // Asserts that the back key leaves the activity running, whether the manager closes,
        // navigates or reports BACK_BUTTON_CLOSE.
        assertFalse(activity.isFinishing)
    }

    private fun open(configuration: GpmWebViewConfiguration? = null, url: String = "https://example.com/") {
        WebViewManager.showUrl(activity, url, configuration, listOf("myapp://"), callback)
        ShadowLooper.idleMainLooper()
    }

    @After
    fun tearDown() {
        // Runs after every test, including failed ones, so a web view left open cannot make the
        // next test's open fail with ALREADY_OPEN.
        WebViewManager.close(activity)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun showUrlOpensTheConfiguredWebViewOverTheActivity() {
        // The cookie is set before opening, so the null lookup below shows that
        // isClearCookie(true) removed it rather than it never existing.
        CookieManager.getInstance().setCookie("https://example.com/", "session=1")
        open(GpmWebViewConfiguration.Builder().title("Title").isCloseButtonVisible(true)
            .backgroundColor(Color.BLACK).navigationBarColor(Color.RED).userAgentString("agent")
            .supportMultipleWindows(true).isClearCookie(true).isClearCache(true).build())

        // Only OPEN has been raised, and its error slot is null, so the open succeeded.
        assertEquals(listOf(OPEN to null), events)
        assertNull(errors.single())
        assertTrue(WebViewManager.isActive())
        assertEquals("https://example.com/", shadowOf(webView).lastLoadedUrl)
        assertEquals(Color.BLACK, shadowOf(webView).backgroundColor)
        assertEquals("agent", webView.settings.userAgentString)
        // The shadow records whether clearCache ran, which isClearCache(true) is expected to
        // cause.
        assertTrue(shadowOf(webView).wasClearCacheCalled())
        assertNull(CookieManager.getInstance().getCookie("https://example.com/"))
        assertTrue(webView.settings.supportMultipleWindows())
        assertEquals("Title", find<TextView>(R.id.title_view).text)
        assertEquals(View.VISIBLE, find<View>(R.id.close_button).visibility)
        assertEquals(View.GONE, find<View>(R.id.forward_button).visibility)
        // The bar's colour is read from its background, which must be a plain ColorDrawable or the
        // cast fails.
        assertEquals(Color.RED, (find<View>(R.id.navigation_bar).background as ColorDrawable).color)
    }

    @Test
    fun showUrlWithoutAConfigurationOpensFullscreen() {
        // The named argument leaves the configuration and scheme list at their defaults, which
        // covers the path with no configuration.
        WebViewManager.showUrl(activity, "https://example.com/", eventCallback = callback)
        ShadowLooper.idleMainLooper()

        assertEquals(listOf(OPEN to null), events)
        assertEquals("https://example.com/", shadowOf(webView).lastLoadedUrl)
        // Full screen is expected at the left edge and as wide as the display: x is 0 and width is
        // widthPixels.
        assertEquals(0, WebViewManager.x)
        assertEquals(activity.resources.displayMetrics.widthPixels, WebViewManager.width)
    }

    @Test
    fun orientationComesFromTheConfigurationThenFromSetOrientation() {
        // Code 4 given in the configuration must already apply when the view opens, before any
        // setOrientation call.
        open(GpmWebViewConfiguration.Builder().orientation(4).build())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)

        // Each integer code passed to setOrientation is paired with the ActivityInfo constant the
        // activity must then request. There is no looper drain between call and check, so each
        // change has to apply synchronously.
        mapOf(
            1 to ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, 2 to ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
            3 to ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, 4 to ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            8 to ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, 12 to ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            13 to ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, 5 to ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
        ).forEach { (orientation, expected) ->
            WebViewManager.setOrientation(activity, orientation)
            assertEquals(expected, activity.requestedOrientation)
        }
    }

    @Test
    fun showUrlRejectsAUrlThatIsNotHttp() {
        WebViewManager.showUrl(activity, "ftp://example.com/", null, null, callback)
        WebViewManager.showUrl(activity, "https://", null, null, callback)

        // A refused open still arrives as an OPEN event, with the exception carried in the same
        // callback.
        assertEquals(listOf(OPEN to null, OPEN to null), events)
        // The it!! fails the test if either call came back without an exception.
        assertTrue(errors.all { it!!.code == GpmWebViewErrorCode.INVALID_URL })
        assertFalse(WebViewManager.isActive())
    }

    @Test
    fun showHtmlFileLoadsAnAssetOnlyAndASecondOpenIsRefused() {
        WebViewManager.showHtmlFile(activity, "file:///sdcard/page.html", null, null, callback)
        WebViewManager.showHtmlFile(activity, "file:///android_asset/page.html", null, null, callback)
        ShadowLooper.idleMainLooper()
        // This call comes after the looper has run the asset open, so the manager is active and
        // this third open gets ALREADY_OPEN. The loaded page stays the asset.
        WebViewManager.showUrl(activity, "https://example.com/", null, null, callback)

        assertEquals(listOf(OPEN to null, OPEN to null, OPEN to null), events)
        assertEquals(listOf(GpmWebViewErrorCode.INVALID_URL, null, GpmWebViewErrorCode.ALREADY_OPEN), errors.map { it?.code })
        assertEquals("file:///android_asset/page.html", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun showHtmlStringLoadsTextHtmlAndRefusesAnEmptyString() {
        // An empty string is refused with INVALID_URL, the same code as a bad URL.
        WebViewManager.showHtmlString(activity, "", null, null, callback)
        WebViewManager.showHtmlString(activity, "<p>Hi</p>", null, null, callback)
        ShadowLooper.idleMainLooper()

        assertEquals(listOf(GpmWebViewErrorCode.INVALID_URL, null), errors.map { it?.code })
        // The markup is loaded through loadData with the text/html MIME type, not through loadUrl.
        val loadData = shadowOf(webView).lastLoadData
        assertEquals("<p>Hi</p>", loadData.data)
        assertEquals("text/html", loadData.mimeType)
    }

    @Test
    fun closeRemovesTheViewAndTheFragmentAndANewOpenWorks() {
        open()
        // Close raises CLOSE. After the looper drains, both the web view and the fragment tagged
        // WebViewFragment.TAG are gone from the activity.
        WebViewManager.close(activity)
        ShadowLooper.idleMainLooper()

        assertEquals(listOf(OPEN to null, CLOSE to null), events)
        assertFalse(WebViewManager.isActive())
        // Calls activity.findViewById directly because find would throw on the missing view.
        assertNull(activity.findViewById(R.id.webview))
        assertNull(activity.fragmentManager.findFragmentByTag(WebViewFragment.TAG))
        // A second open after the close must succeed, so closing clears the active state.
        open()
        assertTrue(WebViewManager.isActive())
    }

    @Test
    fun closeButtonAndBackKeyClose() {
        // With isBackButtonCloseCallbackUsed(true), back only reports BACK_BUTTON_CLOSE and leaves
        // the web view open. The close button still closes it.
        open(GpmWebViewConfiguration.Builder().isBackButtonCloseCallbackUsed(true).build())
        pressBack()
        assertEquals(BACK_BUTTON_CLOSE to null, events.last())
        assertTrue(WebViewManager.isActive())
        click(R.id.close_button)
        assertEquals(CLOSE to null, events.last())

        // Without that option, back closes directly: it raises CLOSE and the manager is no longer
        // active.
        open()
        pressBack()
        assertEquals(CLOSE to null, events.last())
        assertFalse(WebViewManager.isActive())
    }

    @Test
    fun navigationFollowsTheHistory() {
        open()
        // Two history entries with the current page second give a back entry but no forward one.
        // onPageStarted is fired before the buttons are checked.
        shadowOf(webView).pushEntryToHistory("https://example.com/")
        shadowOf(webView).pushEntryToHistory("https://example.com/2")
        client.onPageStarted(webView, "https://example.com/2", null)
        assertTrue(WebViewManager.canGoBack())
        assertFalse(WebViewManager.canGoForward())
        // A button that cannot act is dimmed to 0.3 alpha rather than hidden. It returns to 1.0
        // once forward history exists.
        assertEquals(0.3f, find<View>(R.id.forward_button).alpha)

        // The back button moves the shadow to the first entry, so forward becomes possible after
        // the next page start.
        click(R.id.back_button)
        client.onPageStarted(webView, "https://example.com/", null)
        assertTrue(WebViewManager.canGoForward())
        assertEquals(1.0f, find<View>(R.id.forward_button).alpha)
        click(R.id.forward_button)
        // These direct calls move the web view but, as the event list below shows, raise no GO_
        // event.
        WebViewManager.goBack(activity)
        WebViewManager.goForward(activity)
        pressBack()

        // Trace: back is invoked by the back button, goBack and the back key, which makes 3.
        // Forward is invoked by the forward button and goForward, which makes 2. Only the buttons
        // and the key add events, so the list is GO_BACK, GO_FORWARD, GO_BACK.
        assertEquals(listOf(GO_BACK, GO_FORWARD, GO_BACK), events.map { it.first }.filter { it.name.startsWith("GO_") })
        assertEquals(3, shadowOf(webView).goBackInvocations)
        assertEquals(2, shadowOf(webView).goForwardInvocations)
    }

    @Test
    fun popupIsPlacedFromTheConfigurationAndTheSetters() {
        // The popup takes its position and size from the configuration: x 10, y 20, 200 wide by
        // 100 high.
        open(GpmWebViewConfiguration.Builder().style(GpmWebViewStyle.POPUP)
            .hasPosition(true).positionX(10).positionY(20).hasSize(true).sizeWidth(200).sizeHeight(100).build())
        // A lambda, so each call reads the manager's current placement.
        val place = { listOf(WebViewManager.x, WebViewManager.y, WebViewManager.width, WebViewManager.height) }
        assertEquals(listOf(10, 20, 200, 100), place())

        // Margins are left, top, right, bottom. With 5, 6, 7, 8 the popup sits at (5, 6) and spans
        // widthPixels − 12 by heightPixels − 14, since 5 + 7 = 12 and 6 + 8 = 14.
        WebViewManager.setMargins(activity, 5, 6, 7, 8)
        ShadowLooper.idleMainLooper()
        val metrics = activity.resources.displayMetrics
        assertEquals(listOf(5, 6, metrics.widthPixels - 12, metrics.heightPixels - 14), place())

        // Setting position and size after the margins replaces the margin layout, leaving the
        // popup at (30, 40), 150 by 80.
        WebViewManager.setPosition(activity, 30, 40)
        WebViewManager.setSize(activity, 150, 80)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(30, 40, 150, 80), place())
    }

    @Test
    fun aConfigurationChangeLaysThePopupOutAgain() {
        // A popup with no position or size starts at (50, 50).
        open(GpmWebViewConfiguration.Builder().style(GpmWebViewStyle.POPUP).build())
        assertEquals(listOf(50, 50), listOf(WebViewManager.x, WebViewManager.y))
        // After switching to landscape and delivering onConfigurationChanged, the size is
        // recomputed from the new metrics: the display's width and height, each less 100.
        RuntimeEnvironment.setQualifiers("+land")
        activity.onConfigurationChanged(activity.resources.configuration)
        ShadowLooper.idleMainLooper()

        val metrics = activity.resources.displayMetrics
        assertEquals(listOf(metrics.widthPixels - 100, metrics.heightPixels - 100), listOf(WebViewManager.width, WebViewManager.height))
    }

    @Test
    fun javascriptRunsOnRequestAndAfterAPageFinishes() {
        // A script given to addJavascript waits for a finished page. evaluateJavaScript runs at
        // once, with no looper drain between the call and the check.
        open(GpmWebViewConfiguration.Builder().addJavascript("added()").build())
        WebViewManager.evaluateJavaScript(activity, "asked()")
        assertEquals("asked()", shadowOf(webView).lastEvaluatedJavascript)

        // Only after onPageStarted and then onPageFinished does the added script run, replacing
        // "asked()" as the last evaluated script.
        client.onPageStarted(webView, "https://example.com/", null)
        client.onPageFinished(webView, "https://example.com/")
        assertEquals("added()", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun pageEventsAreRaisedAndThePageTitleShows() {
        open()
        client.onPageStarted(webView, "https://example.com/", null)
        client.onPageFinished(webView, "https://example.com/")
        // The received title replaces the title view's text once the looper has run.
        chrome.onReceivedTitle(webView, "Page")
        ShadowLooper.idleMainLooper()

        // drop(1) skips the OPEN event. Each page event carries its URL as dataString.
        assertEquals(listOf(PAGE_STARTED to "https://example.com/", PAGE_LOAD to "https://example.com/"), events.drop(1))
        assertEquals("Page", find<TextView>(R.id.title_view).text)
    }

    @Test
    fun aCustomSchemeRaisesSchemeAndRunsItsCommands() {
        open(GpmWebViewConfiguration.Builder().schemeCommandList(listOf(
            "myapp://|executeJavascript|fromScheme()", "myapp://|loadUrl|https://example.com/next", "myapp://|close")).build())
        val webView = webView

        // An http link is left to the web view (false). A link matching the prefix in different
        // letter case is taken over (true).
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/page"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "MyApp://done?x=1"))
        // The executeJavascript and loadUrl commands take effect before the looper drains. CLOSE
        // is checked only after draining, and SCHEME carries the full URL as written.
        assertEquals("fromScheme()", shadowOf(webView).lastEvaluatedJavascript)
        assertEquals("https://example.com/next", shadowOf(webView).lastLoadedUrl)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(OPEN to null, SCHEME to "MyApp://done?x=1", CLOSE to null), events)
    }

    @Test
    fun multipleWindowsOpenAsSubWebViewsAndClose() {
        open(GpmWebViewConfiguration.Builder().supportMultipleWindows(true).build())
        // onCreateWindow must put the new web view into the WebViewTransport carried by the
        // message, and the test reads it back from there.
        val transport = webView.WebViewTransport()
        assertTrue(chrome.onCreateWindow(webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        val subWebView = transport.webView!!
        // The sub web view is added as a child of the main one, and script requests go to it while
        // it is open.
        assertEquals(webView, subWebView.parent)
        WebViewManager.evaluateJavaScript(activity, "inTop()")
        assertEquals("inTop()", shadowOf(subWebView).lastEvaluatedJavascript)

        // While a sub window is open, the close button asks it to run window.close() instead of
        // closing the manager. Only onCloseWindow removes it, after which the second click closes
        // everything.
        click(R.id.close_button)
        assertEquals("window.close();", shadowOf(subWebView).lastEvaluatedJavascript)
        chrome.onCloseWindow(subWebView)
        assertNull(subWebView.parent)
        click(R.id.close_button)

        // Each sub window adds a MULTI_WINDOW_OPEN and MULTI_WINDOW_CLOSE pair between OPEN and
        // CLOSE.
        assertEquals(listOf(OPEN, MULTI_WINDOW_OPEN, MULTI_WINDOW_CLOSE, CLOSE), events.map { it.first })
    }

    @Test
    fun linksToOtherAppsStartThem() {
        open()
        val installed = ComponentName("com.example.installed", "com.example.installed.Main")
        // The installed app is registered with a launcher intent filter so the package manager
        // shadow knows it. com.example.missing is never registered.
        shadowOf(activity.packageManager).addActivityIfNotPresent(installed)
        shadowOf(activity.packageManager).addIntentFilterForActivity(installed,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        val started = listOf(
            "intent://open#Intent;scheme=app;package=com.example.installed;component=com.example.installed/.Hidden;end",
            "intent://open#Intent;scheme=app;package=com.example.missing;end",
            "market://details?id=com.example.other",
            "tel:123",
        ).map {
            // Each URL must be taken over (true) and start one activity, which nextStartedActivity
            // removes in order.
            assertTrue(client.shouldOverrideUrlLoading(webView, it))
            shadowOf(activity).nextStartedActivity
        }

        assertEquals("com.example.installed", started[0].`package`)
        assertNull(started[0].component)
        assertTrue(started[0].hasCategory(Intent.CATEGORY_BROWSABLE))
        assertEquals(listOf("market://details?id=com.example.missing", "market://details?id=com.example.other", "tel:123"),
            started.drop(1).map { it.dataString })
        assertTrue(started.drop(1).all { it.action == Intent.ACTION_VIEW })
    }

    @Test
    fun fileChooserResultGoesBackToThePage() {
        open()
        val received = mutableListOf<List<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            // createIntent supplies the chooser intent that the test expects to be started for a
            // result. The other overrides only complete the abstract class.
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }

        // There are three rounds: one URI in data, a ClipData holding two URIs, and a cancelled
        // result with no intent.
        val several = ClipData.newRawUri(null, Uri.parse("content://files/2")).apply { addItem(ClipData.Item(Uri.parse("content://files/3"))) }
        for (result in listOf(Intent().setData(Uri.parse("content://files/1")), Intent().apply { clipData = several }, null)) {
            // A fresh callback is passed each round, and onShowFileChooser must return true to
            // claim the request.
            assertTrue(chrome.onShowFileChooser(webView, { received.add(it?.toList()) }, params))
            val chooser = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
            // The result is delivered to the activity for the same intent, and a null result is
            // sent as RESULT_CANCELED.
            shadowOf(activity).receiveResult(chooser.intent, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        }

        // Expected: one URI from data, two from ClipData in item order, and null for the cancelled
        // chooser.
        assertEquals(listOf(listOf(Uri.parse("content://files/1")), listOf(Uri.parse("content://files/2"), Uri.parse("content://files/3")), null), received)
    }

    @Test
    fun aDownloadIsEnqueuedWithCookieAgentAndFileName() {
        open()
        // The cookie stored for the download URL is expected as a "cookie" request header, next to
        // the User-Agent passed to onDownloadStart.
        CookieManager.getInstance().setCookie("https://example.com/files/report.pdf", "session=1")
        shadowOf(webView).downloadListener.onDownloadStart("https://example.com/files/report.pdf", "agent", null, "application/pdf", 10)

        // getRequest(0) is the first request enqueued with the activity's DownloadManager.
        val request = shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(0))
        // The expected title is the URL's last path segment, report.pdf. Headers are compared in
        // order: cookie first, then User-Agent.
        assertEquals("report.pdf", request.title)
        assertEquals(listOf("cookie" to "session=1", "User-Agent" to "agent"), request.requestHeaders.map { it.first to it.second })
    }

    @Test
    fun permissionsThatAPageAsksForAreGranted() {
        open()
        // The page asks for video and audio capture, and grant is expected to receive exactly that
        // array, compared by content.
        val asked = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        var granted: Array<String>? = null
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://example.com/")
            override fun getResources() = asked
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() {}
        })

        assertTrue(asked.contentEquals(granted))
    }
}
