/*
 * Lets a listener decide whether a URL load is handled instead of proceeding.
 */
package com.caltato.webview.internal

import android.webkit.WebView

internal interface WebViewListener {

    fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean
}
