/*
 * Names the ways content can be loaded, each with a string value; only HTML_STRING is defined.
 */
package com.caltato.webview.internal

internal enum class WebViewLoadType(val value: String) {
    HTML_STRING("htmlString"),
}
