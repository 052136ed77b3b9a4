/*
 * Caches an H5 token from MovieBoxInternalClient and wraps the client's connection test in a
 * Result; token fetches run on the IO dispatcher under a mutex, so concurrent callers share one
 * fetched token.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.model.LiveChannel
import com.cylevex.app.data.remote.MovieBoxInternalClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class MovieRepository {

    // Shared H5 token cache, guarded by a mutex
    @Volatile private var cachedH5Token: String? = null
    private val h5TokenMutex = Mutex()

    // Live TV channel cache, guarded by a mutex
    @Volatile private var cachedLiveChannels: List<LiveChannel>? = null
    private val liveTvMutex = Mutex()

    suspend fun ensureH5Token(forceRefresh: Boolean = false): String = withContext(Dispatchers.IO) {
        // The lock is held during the fetch, so a waiting caller then sees the freshly cached
        // token instead of fetching again.
        h5TokenMutex.withLock {
            // Reuse the cached token unless a refresh is forced
            val cached = cachedH5Token
            if (!forceRefresh && cached != null) {
                cached
            } else {
                // If initToken throws, the cache keeps its previous value and the exception
                // reaches the caller.
                val token = MovieBoxInternalClient.initToken()
                cachedH5Token = token
                token
            }
        }
    }

    suspend fun testConnection(): Result<Boolean> = try {
        Result.success(MovieBoxInternalClient.testConnection())
    } catch (e: Throwable) {
        Result.failure(e)
    }

}
