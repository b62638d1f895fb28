/*
 * Shows a logo screen, asks for privacy consent, tries a splash ad, then opens MainActivity
 * through goMain; declining consent finishes the activity. The region answer picks Pangle for
 * domestic users and AdMob otherwise. Each network can fall back to the other once, tracked by
 * pangleAttempted and adMobAttempted, and Pangle first retries with a second code id. Async
 * callbacks check hasJumped and isFinishing before acting, so late ad results do nothing after
 * navigation. Two delayed goMain posts limit the wait, and goMain acts only on its first call.
 */
package com.raldevan.paipan.ad

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.CSJAdError
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.raldevan.paipan.MainActivity
import com.raldevan.paipan.R

class SplashActivity : Activity() {

    private val handler = Handler(Looper.getMainLooper())
    private var appOpenAd: AppOpenAd? = null
    /**
     * Set only by goMain. Later ad callbacks check it so they cannot show an ad or navigate a
     * second time.
     */
    private var hasJumped = false
    /**
     * True while a Pangle or AdMob load is pending, so the two loaders never overlap. Failure
     * paths clear it before trying the next source.
     */
    private var isLoadingAd = false
    private lateinit var splashContainer: FrameLayout

    /**
     * Domestic with an unknown region until AdRegion answers. fallbackFromAdMob treats an unknown
     * region like a domestic one.
     */
    private var regionDomestic = true
    private var regionKnown = false
    private var pangleSplashAd: CSJSplashAd? = null
    private var pangleAttempted = false
    private var adMobAttempted = false
    private var privacyDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildView()
        // Hard limit on the whole screen, counted from creation. It also fires while the consent
        // dialog is open, and goMain then dismisses the dialog.
        handler.postDelayed({ goMain() }, AdConfig.SPLASH_HARD_TIMEOUT_MS)

        if (PrivacyAgreement.isAccepted(this)) {
            loadSplashAfterSdkReady()
        } else {
            showPrivacyDialog()
        }
    }

    private fun buildView() {
        val root = FrameLayout(this).apply { setBackgroundColor(Color.parseColor("#F3EBDD")) }
        // The logo is 45% of the screen width, e.g. 1080 px × 0.45 = 486 px. adjustViewBounds lets
        // its height follow the image's aspect ratio.
        val widthPx = (resources.displayMetrics.widthPixels * 0.45f).toInt()
        val logo = ImageView(this).apply {
            setImageResource(R.drawable.logo)
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        root.addView(
            logo,
            FrameLayout.LayoutParams(widthPx, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
            }
        )
        // Added after the logo, so it is drawn on top and a splash ad shown in it covers the logo.
        splashContainer = FrameLayout(this)
        root.addView(
            splashContainer,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        setContentView(root)
    }

    private fun showPrivacyDialog() {
        privacyDialog = AlertDialog.Builder(this)
            .setTitle("隐私政策")
            .setMessage(
                "欢迎使用元上贞云。使用前请先阅读并同意《隐私政策》与《用户协议》。\n\n" +
                    "同意后，App 会接入第三方广告 SDK（Google AdMob、穿山甲）用于展示开屏广告，" +
                    "并通过 IP 归属地判断展示国内或海外广告源。"
            )
            .setPositiveButton("同意") { _, _ ->
                PrivacyAgreement.setAccepted(this)
                loadSplashAfterSdkReady()
            }
            .setNeutralButton("查看政策") { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_URL)))
                // Any button click closes the dialog, so it is shown again after the policy page
                // opens. The user must still agree or decline.
                showPrivacyDialog()
            }
            .setNegativeButton("不同意") { _, _ -> finish() }
            .setCancelable(false)
            .show()
    }

    private fun loadSplashAfterSdkReady() {
        // Second timeout, counted from consent, covering the region lookup and ad loading.
        // Whichever goMain post runs first navigates; the other does nothing.
        handler.postDelayed({ goMain() }, AdConfig.SPLASH_AD_WINDOW_MS)
        AdRegion.resolve(this) { domestic, known ->
            regionDomestic = domestic
            regionKnown = known
            // Region is stored before this guard, so the AdMob fallback can read it.
            if (hasJumped || isFinishing) return@resolve
            if (domestic) {
                loadPangleSplash()
            } else {
                loadAdMobSplash()
            }
        }
    }

    private fun loadAdMobSplash() {
        if (hasJumped || isFinishing) return
        val app = application as? RaldeVanApp ?: run {
            goMain()
            return
        }
        adMobAttempted = true
        // Posted to the main handler, so loadSplashAd runs on the main thread no matter which
        // thread delivers the ready callback.
        app.initAdSdk { handler.post { loadSplashAd() } }
    }

    private fun loadPangleSplash() {
        if (hasJumped || isFinishing) return
        // Without RaldeVanApp there is no Pangle init, so AdMob is tried instead.
        val app = application as? RaldeVanApp ?: run {
            loadAdMobSplash()
            return
        }
        pangleAttempted = true
        // ready is false when init failed or no app id was set; both cases fall back through
        // fallbackFromPangle.
        app.initPangleSdk { ready ->
            if (hasJumped || isFinishing) return@initPangleSdk
            if (ready) handler.post { loadPangleAd() }
            else handler.post { fallbackFromPangle("sdk init fail") }
        }
    }

    /**
     * The defaults are the first attempt. onPangleFail retries once with the second code id and a
     * 2000 ms timeout.
     */
    private fun loadPangleAd(codeId: String = "YOUR_PANGLE_SPLASH_CODE_ID", timeoutMs: Int = AdConfig.CSJ_SPLASH_TIMEOUT_MS) {
        if (hasJumped || isFinishing || isLoadingAd) return
        isLoadingAd = true
        Log.i(TAG, "pangle load codeId=$codeId timeoutMs=$timeoutMs")
        val metrics = resources.displayMetrics
        val adSlot = AdSlot.Builder()
            .setCodeId(codeId)
            .setOrientation(1)
            .setExpressViewAcceptedSize(
                metrics.widthPixels / metrics.density,
                metrics.heightPixels / metrics.density
            )
            .build()
        val adNative = TTAdSdk.getAdManager().createAdNative(this)
        adNative.loadSplashAd(adSlot, object : TTAdNative.CSJSplashAdListener {
            override fun onSplashLoadSuccess(ad: CSJSplashAd?) {
                // 等待 RenderSuccess 再展示
            }

            override fun onSplashLoadFail(error: CSJAdError?) {
                onPangleFail(codeId, "load fail code=${error?.code} msg=${error?.msg}")
            }

            override fun onSplashRenderSuccess(ad: CSJSplashAd?) {
                if (ad == null) {
                    onPangleFail(codeId, "render success but ad is null")
                } else {
                    Log.i(TAG, "pangle ad ready codeId=$codeId")
                    showPangleAd(ad)
                }
            }

            override fun onSplashRenderFail(ad: CSJSplashAd?, error: CSJAdError?) {
                onPangleFail(codeId, "render fail code=${error?.code} msg=${error?.msg}")
            }
        }, timeoutMs)
    }

    private fun onPangleFail(codeId: String, reason: String) {
        Log.w(TAG, "pangle($codeId) unavailable: $reason")
        if (hasJumped || isFinishing) return
        // isLoadingAd is cleared first, so the guard in loadPangleAd lets the retry through.
        isLoadingAd = false
        // 第一个代码位失败时，用第二个代码位再请求一次。
        if (codeId == "YOUR_PANGLE_SPLASH_CODE_ID" && !hasJumped) {
            handler.post { loadPangleAd("YOUR_PANGLE_SPLASH_CODE_ID_2", timeoutMs = 2000) }
            return
        }
        // A failure on the second code id ends Pangle and goes to the AdMob fallback.
        fallbackFromPangle(reason)
    }

    private fun showPangleAd(ad: CSJSplashAd) {
        if (hasJumped || isFinishing) return
        // Kept only so onDestroy can drop the reference.
        pangleSplashAd = ad
        ad.setSplashAdListener(object : CSJSplashAd.SplashAdListener {
            override fun onSplashAdShow(ad: CSJSplashAd?) {
                Log.i(TAG, "pangle splash shown")
            }

            override fun onSplashAdClick(ad: CSJSplashAd?) {
                Log.i(TAG, "pangle splash clicked")
            }

            override fun onSplashAdClose(ad: CSJSplashAd?, closeType: Int) {
                Log.i(TAG, "pangle splash closed")
                goMain()
            }
        })
        // The ad is attached inside splashContainer. goMain empties the container when it
        // navigates.
        ad.showSplashView(splashContainer)
    }

    private fun fallbackFromPangle(reason: String) {
        Log.w(TAG, "pangle unavailable: $reason")
        if (hasJumped || isFinishing) return
        isLoadingAd = false
        // AdMob is tried at most once. For example, if AdMob failed and Pangle was its fallback, a
        // Pangle failure goes straight to main.
        if (!adMobAttempted) loadAdMobSplash() else goMain()
    }

    /**
     * Called on AdMob load or show failure. When the region is known and not domestic, or Pangle
     * was already tried, it goes straight to main.
     */
    internal fun fallbackFromAdMob(reason: String) {
        Log.w(TAG, "admob unavailable: $reason")
        if (hasJumped || isFinishing) return
        isLoadingAd = false
        // 尚未试过穿山甲，且地区未知或在国内时，回退到穿山甲兜底
        if (!pangleAttempted && (!regionKnown || regionDomestic)) {
            loadPangleSplash()
        } else {
            goMain()
        }
    }

    private fun loadSplashAd() {
        if (hasJumped || isFinishing || isLoadingAd) return
        isLoadingAd = true

        AppOpenAd.load(
            this,
            "YOUR_ADMOB_SPLASH_AD_UNIT_ID",
            AdRequest.Builder().build(),
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    appOpenAd = ad
                    ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            Log.i(TAG, "splash dismissed")
                            goMain()
                        }

                        override fun onAdFailedToShowFullScreenContent(error: AdError) {
                            fallbackFromAdMob("show fail: ${error.message}")
                        }

                        override fun onAdShowedFullScreenContent() {
                            Log.i(TAG, "splash shown")
                        }

                        override fun onAdClicked() {
                            Log.i(TAG, "splash clicked")
                        }
                    }
                    // The load can finish after a timeout has already navigated, so the ad is
                    // shown only while this screen is still active.
                    if (!hasJumped && !isFinishing) ad.show(this@SplashActivity)
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    fallbackFromAdMob("load fail: code=${error.code} msg=${error.message}")
                }
            }
        )
    }

    override fun onStop() {
        super.onStop()
        // Leaving the page (e.g. to an ad target) counts only after consent and when the activity
        // isn't finishing. When the user returns, onResume skips the rest of the splash.
        if (!isFinishing && PrivacyAgreement.isAccepted(this)) leftPage = true
    }

    private var leftPage = false

    override fun onResume() {
        super.onResume()
        if (leftPage) {
            leftPage = false
            goMain()
        }
    }

    internal fun goMain() {
        // The two timeouts, ad close or dismiss, and onResume can all call this; only the first
        // call navigates.
        if (hasJumped) return
        hasJumped = true
        privacyDialog?.dismiss()
        privacyDialog = null
        // Removes any Pangle splash view still attached before the activity finishes.
        splashContainer.removeAllViews()
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onDestroy() {
        // Cancels both pending goMain timeouts and any posted loads, so nothing runs on the
        // destroyed activity.
        handler.removeCallbacksAndMessages(null)
        privacyDialog?.dismiss()
        privacyDialog = null
        appOpenAd = null
        pangleSplashAd = null
        super.onDestroy()
    }

    private companion object {
        const val TAG = "SplashActivity"
        const val PRIVACY_URL = "https://app.example/privacy.html"
    }
}
