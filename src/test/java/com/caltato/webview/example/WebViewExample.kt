/*
 * Shows the host's side of a popup web view. It builds a configuration, passes a callback that
 * prints each event, opens a page with a custom scheme prefix, and then closes it. The Robolectric
 * main looper is drained after each call, so work posted by the manager runs before the next step.
 */
package com.caltato.webview.example

import android.app.Activity
import com.caltato.webview.GpmWebViewCallback
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewConfiguration
import com.caltato.webview.GpmWebViewException
import com.caltato.webview.GpmWebViewStyle
import com.caltato.webview.internal.WebViewManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The README's example, kept out of the default test run: the host's part of opening a page and closing it.
 * Run: mvn -B -q test -Dtest=WebViewExample
 */
@RunWith(RobolectricTestRunner::class)
class WebViewExample {
    @Test
    fun openAndClose() {
        // setup() takes the activity through create, start and resume, so it has a content view
        // for the manager's views.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val configuration = GpmWebViewConfiguration.Builder()
            .style(GpmWebViewStyle.POPUP)
            .title("Example")
            .isCloseButtonVisible(true)
            .build()
        val callback = object : GpmWebViewCallback {
            override fun onEvent(type: GpmWebViewCallbackType, dataString: String?, exception: GpmWebViewException?) {
                // trim removes the trailing spaces left when both data and exception are absent,
                // so "OPEN  " prints as "OPEN".
                println("$type ${dataString ?: ""} ${exception?.message ?: ""}".trim())
            }
        }

        WebViewManager.showUrl(activity, "https://example.com/", configuration, listOf("example://"), callback)
        // Draining the looper lets the work that showUrl posts finish before close is called.
        ShadowLooper.idleMainLooper()
        WebViewManager.close(activity)
        ShadowLooper.idleMainLooper()
    }
}
