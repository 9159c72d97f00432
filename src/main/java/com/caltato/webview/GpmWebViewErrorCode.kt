/*
 * Lists the codes a refused open carries: a web view already showing, or unusable input.
 */
package com.caltato.webview

enum class GpmWebViewErrorCode {
    ALREADY_OPEN,
    INVALID_URL,
}
