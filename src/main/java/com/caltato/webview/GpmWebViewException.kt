/*
 * Holds the error given to callbacks, pairing a domain string and an error code with its message.
 */
package com.caltato.webview

class GpmWebViewException(
    val domain: String,
    val code: GpmWebViewErrorCode,
    message: String,
) : Exception(message)
