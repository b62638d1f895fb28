/*
 * Decides whether the device is in mainland China for ad purposes and delivers a (domestic, known)
 * pair on the main thread. resolve tries a system-property override first, then a country code
 * cached in SharedPreferences along with its write time. Only on a cache miss does it hand off to
 * probePool, where resolveProbe races four HTTP lookups through queryAny. Each lookup parses its
 * response body into an upper-case country code or null, and the first code found is cached and
 * passed to dispatch. Even override and cache hits are posted to the main thread rather than
 * called inline.
 */
package com.raldevan.paipan.ad

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * 广告区域探测，带 SharedPreferences 缓存。
 *
 * 决策流：
 *  ```
 *  debug.ad_region 强覆盖 → 跳过缓存/探测，直接 dispatch(override, known=true)
 *  缓存有效 → dispatch(缓存国家, known=true)
 *  缓存无效 → probePool 内 4 路并行探测 → 成功写缓存 + dispatch；全失败 → 回调 (REGION_FALLBACK_DOMESTIC, known=false)
 *  ```
 *
 * 回调总在主线程送达。
 */
object AdRegion {

    private const val TAG = "AdRegion"
    private const val PREFS = "ad_region"
    private const val KEY_COUNTRY = "country"
    private const val KEY_TIME = "time"

    /** 后台探测线程池（守护线程，名为 ad-region）。 */
    private val probePool: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "ad-region").apply { isDaemon = true }
    }

    // —— 对外 API ————————————————————————————————————————————————————————————

    /**
     * 解析国家并异步回调；回调在主线程。
     *
     * @param onResolved 回调参数：`(domestic, known)`
     *  - `domestic`：国家码为 CN
     *  - `known`：是否经探测/缓存/debug override 确认（降级为 false）
     */
    fun resolve(context: Context, onResolved: (domestic: Boolean, known: Boolean) -> Unit) {
        val overrideCountry = debugOverride()
        if (!overrideCountry.isNullOrBlank()) {
            Log.i(TAG, "debug override country=${overrideCountry}")
            dispatch(onResolved, overrideCountry, true)
            return
        }
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val cachedCountry = prefs.getString(KEY_COUNTRY, null)
        val cachedTs = prefs.getLong(KEY_TIME, 0L)
        // cachedTs defaults to 0 when nothing was stored, so the cachedTs > 0 check rejects a
        // missing entry. Otherwise an entry written 11 hours ago (39,600,000 ms) is a hit, and one
        // written 13 hours ago is a miss against the 12-hour limit.
        val age = System.currentTimeMillis() - cachedTs
        if (cachedTs > 0L && !cachedCountry.isNullOrBlank() && age < AdConfig.REGION_CACHE_MS) {
            Log.i(TAG, "cache hit country=${cachedCountry} ageMs=$age")
            dispatch(onResolved, cachedCountry, true)
            return
        }
        Log.i(TAG, "cache miss country=${cachedCountry} cachedAt=$cachedTs")
        probePool.execute { resolveProbe(prefs, onResolved) }
    }

    // —— 内部实现 ————————————————————————————————————————————————————————————

    /** 后台探测主流程。探测在 probePool 内跑；回调主线程送达。 */
    private fun resolveProbe(
        prefs: SharedPreferences,
        onResolved: (Boolean, Boolean) -> Unit
    ) {
        val t0 = System.currentTimeMillis()
        val country = queryAny()
        val costMs = System.currentTimeMillis() - t0
        Log.i(TAG, "probe costMs=$costMs country=$country")

        // 全部探测失败：按降级策略回调，known=false，不写缓存。
        if (country == null) {
            Log.w(TAG, "region unknown, fallback domestic=${AdConfig.REGION_FALLBACK_DOMESTIC}")
            // This is posted directly instead of via dispatch because there is no country string
            // to compare, so the domestic flag comes straight from AdConfig.
            mainHandler.post { onResolved(AdConfig.REGION_FALLBACK_DOMESTIC, false) }
            return
        }
        // Only a successful probe is cached, stamped with the time after the probe finished. apply
        // writes asynchronously, so this pool thread does not wait on disk.
        prefs.edit()
            .putString(KEY_COUNTRY, country)
            .putLong(KEY_TIME, System.currentTimeMillis())
            .apply()
        dispatch(onResolved, country, true)
    }

    /** 国内判定（仅 CN，忽略大小写）并在主线程回调。 */
    private fun dispatch(onResolved: (Boolean, Boolean) -> Unit, country: String, known: Boolean) {
        // Surrounding spaces and case are ignored, so " cn " gives domestic=true, while HK, MO and
        // TW all count as not domestic.
        val domestic = country.trim().equals("CN", ignoreCase = true)
        Log.i(TAG, "country=$country domestic=$domestic known=$known")
        mainHandler.post { onResolved(domestic, known) }
    }

    /** 4 路 Callable 进 invokeAny 等首个成功；全失败或超时返 null。 */
    private fun queryAny(): String? {
        // Each Callable turns a null parse result into an exception, so invokeAny treats that
        // source as failed and keeps waiting for another one rather than returning null.
        val tasks = listOf(
            Callable { queryIpip() ?: throw IOException("ipip no result") },
            Callable { queryTrace(TRACE_URL) ?: throw IOException("trace no result") },
            Callable { queryCountry(PRIMARY_URL) ?: throw IOException("ipapi no result") },
            Callable { queryCountry(FALLBACK_URL) ?: throw IOException("ipinfo no result") }
        )
        return try {
            // invokeAny returns the result of the first task that completes normally and cancels
            // the rest. It throws if all four fail or none succeeds within 2,500 ms, and the catch
            // maps either case to null.
            probePool.invokeAny(tasks, AdConfig.REGION_TOTAL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            Log.w(TAG, "all ip probes failed: ${e.javaClass.simpleName} ${e.message}")
            null
        }
    }

    /**
     * ipip.net 纯文本（示例：`来自于：中国 广东 深圳  中国移动`）。
     * 香港=HK, 澳门=MO, 台湾=TW, 以「中国」开头=CN，其余返 null。
     */
    private fun queryIpip(): String? {
        val text = fetch(IPIP_URL) ?: return null
        if (!text.contains("来自于")) return null
        val rest = text.substringAfter("来自于").trim().trimStart('：', ':', ' ')
        if (rest.isEmpty()) return null
        // Region names are tested before the 中国 prefix, so a text that begins with 中国 but names 香港
        // yields HK rather than CN.
        return when {
            rest.contains("香港") -> "HK"
            rest.contains("澳门") -> "MO"
            rest.contains("台湾") -> "TW"
            rest.startsWith("中国") -> "CN"
            else -> null
        }
    }

    /** ipapi / ipinfo 单行国家码（长度 2..8 且全为字母，否则返 null）。 */
    private fun queryCountry(url: String): String? {
        val country = fetch(url)?.trim() ?: return null
        // For example, a body of "us\n" is trimmed and returned as US, while "12" or an empty body
        // gives null.
        return if (country.length in 2..8 && country.all { it.isLetter() }) country.uppercase() else null
    }

    /** trace 多行 `key=value` 格式：`loc=US`。 */
    private fun queryTrace(url: String): String? {
        val body = fetch(url) ?: return null
        val locLine = body.lineSequence()
            .firstOrNull { it.startsWith("loc=") }
            ?.removePrefix("loc=")
            ?.trim()
        return if (locLine.isNullOrBlank()) null
               else if (locLine.length in 2..8 && locLine.all { it.isLetter() }) locLine.uppercase()
               else null
    }

    /** 底层 GET。连接/读取超时各 1200ms；非 2xx 或异常返 null。 */
    private fun fetch(url: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = AdConfig.REGION_TIMEOUT_MS.toInt()
                readTimeout = AdConfig.REGION_TIMEOUT_MS.toInt()
                requestMethod = "GET"
                setRequestProperty("Accept", "text/plain")
            }
            // A non-2xx status returns early, and the finally block still disconnects. Any
            // exception, including a timeout, is logged and becomes null.
            if (conn.responseCode !in 200..299) return null
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            Log.w(TAG, "query $url failed: ${e.message}")
            null
        } finally {
            conn?.disconnect()
        }
    }

    /** `adb shell setprop debug.ad_region CN` 强覆盖（经反射读系统属性）；空值返 null。 */
    private fun debugOverride(): String? = runCatching {
        // Any reflection failure is swallowed by runCatching, and an unset or whitespace-only
        // property trims to empty and becomes null, so resolve falls through to the cache.
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, "debug.ad_region") as? String
    }.getOrNull()?.trim()?.ifEmpty { null }

    /** 主线程 handler；回调都经它 post。 */
    private val mainHandler = Handler(Looper.getMainLooper())

    private const val IPIP_URL = "https://myip.ipip.net"
    private const val PRIMARY_URL = "https://ipapi.co/country/"
    private const val FALLBACK_URL = "https://ipinfo.io/country"
    private const val TRACE_URL = "https://www.cloudflare.com/cdn-cgi/trace"
}
