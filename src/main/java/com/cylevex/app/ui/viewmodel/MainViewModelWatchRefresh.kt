/*
 * Reloads a title's detail for the watch screen, from the shop client for ClickSub IDs or the
 * repository otherwise, and rebuilds its related list; a failed fetch changes nothing.
 */
package com.cylevex.app.ui.viewmodel

import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.remote.ClickSubShopClient

internal suspend fun MainViewModel.refreshWatchState(subjectId: String, pool: List<MediaItem>) {
    val detail = if (ClickSubShopClient.isClickSubId(subjectId)) {
        runCatching { shopClient.getVideoDetail(subjectId).detail }
    } else {
        repository.getDetail(subjectId)
    }
    if (detail.isSuccess) {
        val det = detail.getOrThrow()
        // Only update if the watch screen still shows the same title
        _watchState.value = _watchState.value?.let { current ->
            if (current.subjectId != subjectId) return@let current
            // Detail's related items precede the pool, the current title is dropped and the first
            // copy of each ID kept, so 10 related plus 12 pool items sharing 3 IDs give 19, cut to
            // 15.
            val merged = (det.related + pool)
                .filter { it.subjectId != subjectId }
                .distinctBy { it.subjectId }
                .take(15)
            current.copy(detail = det, suggestions = merged)
        }
    }
}
