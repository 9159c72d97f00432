/*
 * Collects the settings for a web view screen into one serializable value object, built through a
 * fluent builder. Callers create a Builder, change only the settings they need, then call build,
 * which copies the builder's current values into a new configuration. Every setting has a default
 * in the builder, so an untouched builder still yields a full configuration. The builder does no
 * checking: flags such as hasPosition, hasSize and hasMargins are set apart from the numbers they
 * pair with, and build never ties them together.
 */
package com.caltato.webview

import android.graphics.Color
import androidx.annotation.ColorInt
import java.io.Serializable

/**
 * The constructor is private, so code outside the class gets instances through Builder. Its
 * properties stay var, so a built instance can still be changed, and as a data class its equality
 * and hash cover all 27 properties.
 */
data class GpmWebViewConfiguration private constructor(
        var style: GpmWebViewStyle,
        var orientation: Int,
        var isClearCookie: Boolean,
        var isClearCache: Boolean,
        @ColorInt var backgroundColor: Int,
        var isNavigationBarVisible: Boolean,
        var title: String?,
        var isBackButtonVisible: Boolean,
        var isForwardButtonVisible: Boolean,
        var isCloseButtonVisible: Boolean,
        @ColorInt var navigationBarColor: Int,
        var supportMultipleWindows: Boolean,
        var userAgentString: String?,
        var addJavascript: String?,
        var hasPosition: Boolean,
        var positionX: Int,
        var positionY: Int,
        var hasSize: Boolean,
        var sizeWidth: Int,
        var sizeHeight: Int,
        var hasMargins: Boolean,
        var marginsLeft: Int,
        var marginsTop: Int,
        var marginsRight: Int,
        var marginsBottom: Int,
        var isBackButtonCloseCallbackUsed: Boolean,
        var schemeCommandList: List<String>?,
): Serializable {

    /**
     * Holds mutable defaults that the setters overwrite. One builder can be reused: each build
     * call makes a new configuration from whatever values are set at that moment.
     */
    class Builder() {
        /**
         * FULLSCREEN is the style used when style is never called.
         */
        private var style: GpmWebViewStyle = GpmWebViewStyle.FULLSCREEN
        /**
         * Stored as a raw Int with no range check; any value passes through to the configuration.
         */
        private var orientation = 0
        private var isClearCookie = false
        private var isClearCache = false
        /**
         * Color.WHITE is an ARGB int, fully opaque.
         */
        private var backgroundColor: Int = Color.WHITE
        /**
         * The navigation bar is on by default, with only the back button shown.
         */
        private var isNavigationBarVisible = true
        private var title: String? = null
        private var isBackButtonVisible = true
        private var isForwardButtonVisible = false
        private var isCloseButtonVisible = false
        /**
         * Color.parseColor turns the hex string into an ARGB int once per builder, with the alpha
         * set to opaque because the string has six digits.
         */
        private var navigationBarColor: Int = Color.parseColor("#4B96E6")
        private var supportMultipleWindows = false
        private var userAgentString: String? = null
        private var addJavascript: String? = null
        /**
         * Position, size and margins each pair a has flag with numbers that default to 0. Setting
         * positionX alone leaves hasPosition false.
         */
        private var hasPosition = false
        private var positionX = 0
        private var positionY = 0
        private var hasSize = false
        private var sizeWidth = 0
        private var sizeHeight = 0
        private var hasMargins = false
        private var marginsLeft = 0
        private var marginsTop = 0
        private var marginsRight = 0
        private var marginsBottom = 0
        /**
         * Off by default, like every other Boolean here except isNavigationBarVisible and
         * isBackButtonVisible.
         */
        private var isBackButtonCloseCallbackUsed = false
        /**
         * Null by default. The setter stores the given list reference, so changes made later to a
         * mutable list passed in show up in the configuration too.
         */
        private var schemeCommandList: List<String>? = null



        /**
         * Each setter uses apply, so it changes this builder and returns the same builder for
         * chaining. Calling a setter twice keeps only the last value.
         */
        fun style(style: GpmWebViewStyle) = apply { this.style = style }
        fun orientation(orientation: Int) = apply { this.orientation = orientation }
        fun isClearCookie(isClearCookie: Boolean) = apply { this.isClearCookie = isClearCookie }
        fun isClearCache(isClearCache: Boolean) = apply { this.isClearCache = isClearCache }
        fun backgroundColor(@ColorInt backgroundColor: Int) = apply { this.backgroundColor = backgroundColor }
        fun isNavigationBarVisible(isNavigationBarVisible: Boolean) = apply { this.isNavigationBarVisible = isNavigationBarVisible }
        fun title(title: String ?) = apply { this.title = title }
        fun isBackButtonVisible(isBackButtonVisible: Boolean) = apply { this.isBackButtonVisible = isBackButtonVisible }
        fun isForwardButtonVisible(isForwardButtonVisible: Boolean) = apply { this.isForwardButtonVisible = isForwardButtonVisible }
        fun isCloseButtonVisible(isCloseButtonVisible: Boolean) = apply { this.isCloseButtonVisible = isCloseButtonVisible }
        fun navigationBarColor(@ColorInt navigationBarColor: Int) = apply { this.navigationBarColor = navigationBarColor }
        fun supportMultipleWindows(supportMultipleWindows: Boolean) = apply { this.supportMultipleWindows = supportMultipleWindows }
        fun userAgentString(userAgentString: String ?) = apply { this.userAgentString = userAgentString }
        fun addJavascript(addJavascript: String ?) = apply { this.addJavascript = addJavascript }
        fun hasPosition(hasPosition: Boolean) = apply { this.hasPosition = hasPosition }
        fun positionX(positionX: Int) = apply { this.positionX = positionX }
        fun positionY(positionY: Int) = apply { this.positionY = positionY }
        fun hasSize(hasSize: Boolean) = apply { this.hasSize = hasSize }
        fun sizeWidth(sizeWidth: Int) = apply { this.sizeWidth = sizeWidth }
        fun sizeHeight(sizeHeight: Int) = apply { this.sizeHeight = sizeHeight }
        fun hasMargins(hasMargins: Boolean) = apply { this.hasMargins = hasMargins }
        fun marginsLeft(marginsLeft: Int) = apply { this.marginsLeft = marginsLeft }
        fun marginsTop(marginsTop: Int) = apply { this.marginsTop = marginsTop }
        fun marginsRight(marginsRight: Int) = apply { this.marginsRight = marginsRight }
        fun marginsBottom(marginsBottom: Int) = apply { this.marginsBottom = marginsBottom }
        fun isBackButtonCloseCallbackUsed(isBackButtonCloseCallbackUsed: Boolean) = apply { this.isBackButtonCloseCallbackUsed = isBackButtonCloseCallbackUsed }
        fun schemeCommandList( schemeCommandList: List<String> ?) = apply { this.schemeCommandList = schemeCommandList}



        /**
         * Arguments are passed by position in the constructor's order. Many neighbors share a type
         * (Int or Boolean), so swapping two of them would still compile but would put values into
         * the wrong properties.
         */
        fun build() = GpmWebViewConfiguration(
                style,
                orientation,
                isClearCookie,
                isClearCache,
                backgroundColor,
                isNavigationBarVisible,
                title,
                isBackButtonVisible,
                isForwardButtonVisible,
                isCloseButtonVisible,
                navigationBarColor,
                supportMultipleWindows,
                userAgentString,
                addJavascript,
                hasPosition,
                positionX,
                positionY,
                hasSize,
                sizeWidth,
                sizeHeight,
                hasMargins,
                marginsLeft,
                marginsTop,
                marginsRight,
                marginsBottom,
                isBackButtonCloseCallbackUsed,
                schemeCommandList)
    }
}
