/*
 * Starts the AdMob and Pangle ad SDKs and queues each caller's callback until that SDK reports
 * back. Each SDK has its own lock, start flag, volatile ready flag and callback list. A caller
 * either gets an immediate answer from the ready flag or is added to the list. Only the caller
 * that sets the start flag runs the SDK init. onCreate starts AdMob only when privacy consent is
 * already stored; otherwise SplashActivity calls these methods after consent.
 */
package com.raldevan.paipan.ad

import android.app.Application
import android.content.pm.ApplicationInfo
import android.util.Log
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.google.android.gms.ads.MobileAds

class RaldeVanApp : Application() {

    /**
     * Read without the lock on the fast path, hence volatile; set only in the AdMob init listener
     * and never reset.
     */
    @Volatile
    private var sdkReady = false

    @Volatile
    private var initStarted = false
    private val lock = Any()
    /**
     * Guarded by lock. Callers that pass no callback add null, which the safe call skips when the
     * list is drained.
     */
    private val pendingCallbacks = mutableListOf<(() -> Unit)?>()

    @Volatile
    private var pangleReady = false

    @Volatile
    private var pangleInitStarted = false
    private val pangleLock = Any()
    private val pangleCallbacks = mutableListOf<((Boolean) -> Unit)?>()

    override fun onCreate() {
        super.onCreate()
        // 合规：用户未同意隐私协议前不初始化任何第三方广告 SDK。
        if (PrivacyAgreement.isAccepted(this)) initAdSdk()
    }

    /**
     * 初始化广告 SDK，可被重复调用。
     * 仅在用户已同意隐私协议后调用；若已初始化完成会立即回调。
     */
    fun initAdSdk(onReady: (() -> Unit)? = null) {
        if (sdkReady) {
            onReady?.invoke()
            return
        }
        // Adding the callback and claiming the start happen in one critical section, so two
        // concurrent callers cannot both start init.
        val shouldStart = synchronized(lock) {
            pendingCallbacks.add(onReady)
            if (initStarted) false else {
                initStarted = true
                true
            }
        }
        if (!shouldStart) return

        // The listener sets sdkReady before draining, so later callers take the fast path.
        // Callbacks run after the lock is released.
        MobileAds.initialize(this) {
            sdkReady = true
            Log.i(TAG, "AdMob init done")
            val callbacks = synchronized(lock) {
                pendingCallbacks.toList().also { pendingCallbacks.clear() }
            }
            callbacks.forEach { it?.invoke() }
        }
    }

    /**
     * 初始化穿山甲 SDK，可被重复调用。
     * AppID 未配置时直接以失败回调。
     */
    fun initPangleSdk(onResult: ((Boolean) -> Unit)? = null) {
        if (pangleReady) {
            onResult?.invoke(true)
            return
        }
        val shouldStart = synchronized(pangleLock) {
            pangleCallbacks.add(onResult)
            if (pangleInitStarted) false else {
                pangleInitStarted = true
                true
            }
        }
        if (!shouldStart) return

        // With a blank app id no init is tried. notifyPangle(false) fails every queued caller and
        // clears the start flag, so a later call checks again.
        if ("YOUR_PANGLE_APP_ID".isBlank()) {
            Log.w(TAG, "pangle appId not configured, skip init")
            notifyPangle(false)
            return
        }

        // Pangle debug mode follows the app's debuggable flag, so it is on for a debuggable build
        // and off otherwise.
        val isDebuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        val config = TTAdConfig.Builder()
            .appId("YOUR_PANGLE_APP_ID")
            .appName(AdConfig.CSJ_APP_NAME)
            .useMediation(true)
            .debug(isDebuggable)
            .build()
        // init comes before start. Only success sets pangleReady; fail leaves it false, so the
        // next call runs init again.
        TTAdSdk.init(this, config)
        TTAdSdk.start(object : TTAdSdk.Callback {
            override fun success() {
                pangleReady = true
                Log.i(TAG, "Pangle init done")
                notifyPangle(true)
            }

            override fun fail(code: Int, message: String?) {
                Log.w(TAG, "Pangle init fail: code=$code msg=$message")
                notifyPangle(false)
            }
        })
    }

    private fun notifyPangle(ready: Boolean) {
        val callbacks = synchronized(pangleLock) {
            // The queue is snapshotted and cleared, so each queued callback receives one result. A
            // failed init lets the next caller start it again.
            if (!ready) pangleInitStarted = false
            pangleCallbacks.toList().also { pangleCallbacks.clear() }
        }
        callbacks.forEach { it?.invoke(ready) }
    }

    private companion object {
        const val TAG = "RaldeVanApp"
    }
}
