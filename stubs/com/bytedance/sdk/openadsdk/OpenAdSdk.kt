// Stand-in for the Pangle (CSJ) ad SDK: not the real SDK. It starts at once and every splash load fails with no ad.
package com.bytedance.sdk.openadsdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup

class TTAdConfig private constructor(val appId: String) {
    class Builder {
        private var appId = ""
        fun appId(value: String) = apply { appId = value }
        /**
         * This stub drops appName, useMediation and debug, while the real builder keeps them in
         * the config.
         */
        fun appName(value: String) = this
        fun useMediation(value: Boolean) = this
        fun debug(value: Boolean) = this
        fun build() = TTAdConfig(appId)
    }
}

object TTAdSdk {
    interface Callback {
        fun success()
        fun fail(code: Int, message: String?)
    }

    private var config: TTAdConfig? = null

    fun init(context: Context, config: TTAdConfig) {
        this.config = config
    }

    fun start(callback: Callback) {
        if (config == null) callback.fail(4000, "init not called") else callback.success()
    }

    fun getAdManager() = TTAdManager()
}

class TTAdManager {
    fun createAdNative(context: Context) = TTAdNative()
}

class AdSlot private constructor(val codeId: String) {
    class Builder {
        private var codeId = ""
        fun setCodeId(value: String) = apply { codeId = value }
        fun setOrientation(value: Int) = this
        fun setExpressViewAcceptedSize(width: Float, height: Float) = this
        fun build() = AdSlot(codeId)
    }
}

class CSJAdError(val code: Int, val msg: String)

interface CSJSplashAd {
    interface SplashAdListener {
        fun onSplashAdShow(ad: CSJSplashAd?)
        fun onSplashAdClick(ad: CSJSplashAd?)
        fun onSplashAdClose(ad: CSJSplashAd?, closeType: Int)
    }

    fun setSplashAdListener(listener: SplashAdListener)
    fun showSplashView(container: ViewGroup)
}

class TTAdNative {
    interface CSJSplashAdListener {
        fun onSplashLoadSuccess(ad: CSJSplashAd?)
        fun onSplashLoadFail(error: CSJAdError?)
        fun onSplashRenderSuccess(ad: CSJSplashAd?)
        fun onSplashRenderFail(ad: CSJSplashAd?, error: CSJAdError?)
    }

    fun loadSplashAd(slot: AdSlot, listener: CSJSplashAdListener, timeout: Int) {
        // The timeout is ignored here, while the real SDK requests an ad from its servers within
        // that timeout.
        Handler(Looper.getMainLooper()).post { listener.onSplashLoadFail(CSJAdError(20001, "no ad for ${slot.codeId}")) }
    }
}
