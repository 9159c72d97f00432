/*
 * Chooses between a full-screen web view and a popup that can be positioned.
 */
package com.caltato.webview

enum class GpmWebViewStyle {
    FULLSCREEN,
    POPUP,
}
