package com.caltato.webview.internal

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import com.caltato.webview.GpmWebViewCallback
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewCallbackType.CLOSE
import com.caltato.webview.GpmWebViewCallbackType.OPEN
import com.caltato.webview.GpmWebViewConfiguration
import com.caltato.webview.GpmWebViewErrorCode
import com.caltato.webview.GpmWebViewException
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WebViewManagerTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<Pair<GpmWebViewCallbackType, String?>>()
    private val errors = mutableListOf<GpmWebViewException?>()
    private val callback = object : GpmWebViewCallback {
        override fun onEvent(type: GpmWebViewCallbackType, dataString: String?, exception: GpmWebViewException?) {
            events.add(type to dataString)
            errors.add(exception)
        }
    }

    private fun <T : View> find(id: Int): T = activity.findViewById<T>(id)!!
    private val webView: WebView get() = find(R.id.webview)

    private fun open(configuration: GpmWebViewConfiguration? = null, url: String = "https://example.com/") {
        WebViewManager.showUrl(activity, url, configuration, listOf("myapp://"), callback)
        ShadowLooper.idleMainLooper()
    }

    @After
    fun tearDown() {
        WebViewManager.close(activity)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun showUrlOpensTheConfiguredWebViewOverTheActivity() {
        CookieManager.getInstance().setCookie("https://example.com/", "session=1")
        open(GpmWebViewConfiguration.Builder().title("Title").isCloseButtonVisible(true)
            .backgroundColor(Color.BLACK).navigationBarColor(Color.RED).userAgentString("agent")
            .supportMultipleWindows(true).isClearCookie(true).isClearCache(true).build())

        assertEquals(listOf(OPEN to null), events)
        assertNull(errors.single())
        assertTrue(WebViewManager.isActive())
        assertEquals("https://example.com/", shadowOf(webView).lastLoadedUrl)
        assertEquals(Color.BLACK, shadowOf(webView).backgroundColor)
        assertEquals("agent", webView.settings.userAgentString)
        assertTrue(shadowOf(webView).wasClearCacheCalled())
        assertNull(CookieManager.getInstance().getCookie("https://example.com/"))
        assertTrue(webView.settings.supportMultipleWindows())
        assertEquals("Title", find<TextView>(R.id.title_view).text)
        assertEquals(View.VISIBLE, find<View>(R.id.close_button).visibility)
        assertEquals(View.GONE, find<View>(R.id.forward_button).visibility)
        assertEquals(Color.RED, (find<View>(R.id.navigation_bar).background as ColorDrawable).color)
    }

    @Test
    fun showUrlWithoutAConfigurationOpensFullscreen() {
        WebViewManager.showUrl(activity, "https://example.com/", eventCallback = callback)
        ShadowLooper.idleMainLooper()

        assertEquals(listOf(OPEN to null), events)
        assertEquals("https://example.com/", shadowOf(webView).lastLoadedUrl)
        assertEquals(0, WebViewManager.x)
        assertEquals(activity.resources.displayMetrics.widthPixels, WebViewManager.width)
    }

    @Test
    fun orientationComesFromTheConfigurationThenFromSetOrientation() {
        open(GpmWebViewConfiguration.Builder().orientation(4).build())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)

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

        assertEquals(listOf(OPEN to null, OPEN to null), events)
        assertTrue(errors.all { it!!.code == GpmWebViewErrorCode.INVALID_URL })
        assertFalse(WebViewManager.isActive())
    }
}
