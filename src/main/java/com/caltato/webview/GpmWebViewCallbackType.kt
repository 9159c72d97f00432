/*
 * Lists the kinds of events a web view reports to its callback, from opening to closing.
 */
package com.caltato.webview

enum class GpmWebViewCallbackType {
    OPEN,
    CLOSE,
    PAGE_STARTED,
    PAGE_LOAD,
    GO_BACK,
    GO_FORWARD,
    BACK_BUTTON_CLOSE,
    MULTI_WINDOW_OPEN,
    MULTI_WINDOW_CLOSE,
    SCHEME,
}
