/*
 * Declares the single listener method for web view events, optional data text and optional error.
 */
package com.caltato.webview

interface GpmWebViewCallback {
    fun onEvent(type: GpmWebViewCallbackType, dataString: String?, exception: GpmWebViewException?)
}
