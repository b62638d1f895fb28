package com.raldevan.paipan.ad

/** 广告配置。 */
object AdConfig {
    // —— 穿山甲应用 —— //
    const val CSJ_APP_ID = "YOUR_CSJ_APP_ID"
    const val CSJ_APP_NAME = "元上贞云"

    // —— 穿山甲开屏广告位 ID —— //
    const val CSJ_SPLASH_CODE_ID = "YOUR_CSJ_SPLASH_CODE_ID"

    // —— 开屏广告位 ID —— //
    const val SPLASH_CODE_ID = "YOUR_SPLASH_CODE_ID"

    // —— AdMob 开屏广告单元 ID —— //
    const val ADMOB_SPLASH_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

    // —— 开屏超时 —— //
    const val CSJ_SPLASH_TIMEOUT_MS = 3000

    // —— 开屏总窗口 —— //
    const val SPLASH_AD_WINDOW_MS = 10_000L

    // —— 开屏硬超时 —— //
    const val SPLASH_HARD_TIMEOUT_MS = 20_000L

    // —— 区域探测：单源超时 1.2s；整体上限 2.5s；缓存 12h —— //
    const val REGION_TIMEOUT_MS = 1_200L
    /**
     * Caps the invokeAny wait over all probes; one fetch may spend 1.2 s connecting plus 1.2 s
     * reading, so this total ends the wait.
     */
    const val REGION_TOTAL_TIMEOUT_MS = 2_500L
    /**
     * 12 h × 3_600_000 ms = 43_200_000 ms.
     */
    const val REGION_CACHE_MS = 43_200_000L

    // —— 区域探测失败时按国内处理 —— //
    const val REGION_FALLBACK_DOMESTIC = true

    // —— 穿山甲原生广告拉取超时 —— //
    const val CSJ_NATIVE_TIMEOUT_MS = 2_000
}
