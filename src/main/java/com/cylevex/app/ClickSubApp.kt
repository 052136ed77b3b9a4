/*
 * Sets up process-wide state at startup. It creates the preferences store, then asynchronously
 * pushes the first stored base URL into ApiClient. As Coil's image loader factory, it builds a
 * loader sized down on low-RAM devices, and it clears that loader's memory cache under memory
 * pressure.
 */
package com.cylevex.app

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import coil.Coil
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.cylevex.app.data.local.ClickSubPreferences
import com.cylevex.app.data.remote.ApiClient
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

class ClickSubApp : Application(), ImageLoaderFactory {
    /**
     * SupervisorJob keeps one failed launch from cancelling other work in this scope.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    lateinit var preferences: ClickSubPreferences
        private set

    override fun onCreate() {
        super.onCreate()
        // Must be assigned before any reader touches the lateinit property, or that read throws.
        preferences = ClickSubPreferences(this)
        appScope.launch {
            // Runs off the main thread, so requests made before this completes see whatever base
            // URL ApiClient already held.
            ApiClient.setBaseUrl(preferences.baseUrlFlow.first())
        }
    }

    override fun newImageLoader(): ImageLoader {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val lowRam = am?.isLowRamDevice == true
        // The memory cache takes this fraction of the app's memory budget, 10% on low-RAM devices
        // versus 14% otherwise.
        val memPct = if (lowRam) 0.10 else 0.14

        val okHttpClient =
            OkHttpClient.Builder()
                .dispatcher(
                    Dispatcher().apply {
                        // Caps image downloads at 14 in flight overall and 5 per host.
                        maxRequests = 14
                        maxRequestsPerHost = 5
                    }
                )
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()

        // The loader decodes to RGB565 where possible, skips crossfades and caches regardless of
        // server cache headers.
        return ImageLoader.Builder(this)
            .okHttpClient(okHttpClient)
            .memoryCache { MemoryCache.Builder(this).maxSizePercent(memPct).build() }
            .diskCache {
                // Disk cache is 32 MiB on low-RAM devices and 50 MiB otherwise, stored under the
                // app cache directory.
                DiskCache.Builder()
                    .directory(File(cacheDir, "clicksub_img_cache"))
                    .maxSizeBytes(if (lowRam) 32L * 1024L * 1024L else 50L * 1024L * 1024L)
                    .build()
            }
            .allowRgb565(true)
            .crossfade(false)
            .respectCacheHeaders(false)
            .build()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Covers RUNNING_LOW and all higher trim levels; runCatching swallows any failure while
        // clearing.
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            runCatching { Coil.imageLoader(this).memoryCache?.clear() }
        }
    }
}
