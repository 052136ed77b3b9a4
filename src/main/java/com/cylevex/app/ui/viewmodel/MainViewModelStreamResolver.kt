/*
 * Resolves a playable stream for a title and passes it to onReady once the account's subscription
 * is confirmed. ClickSub IDs use only the shop client, after a canWatch check, and other IDs try
 * the repository and then the shop's MovieBox endpoint. Every fetch path clears the loading flag
 * and reports problems through toasts or an access-gate tab request.
 */
package com.cylevex.app.ui.viewmodel

import com.cylevex.app.data.model.StreamResponse
import com.cylevex.app.data.remote.ClickSubShopClient
import com.cylevex.app.data.remote.ClickSubShopException
import com.cylevex.app.data.repository.DemoCatalog

internal suspend fun MainViewModel.resolveStream(
    subjectId: String,
    season: Int,
    episode: Int,
    onReady: (StreamResponse) -> Unit,
) {
    // Demo titles skip the subscription gate and the loading flag entirely.
    if (subjectId.startsWith("demo_")) {
        onReady(DemoCatalog.streamFor(subjectId))
        return
    }

    if (!_accountState.value.hasActiveSubscription) {
        // Reset loading state
        _detailState.value = _detailState.value.copy(isLoading = false)
        // With no signed-in user the gate opens sign-in or code entry; a signed-in user without a
        // subscription is sent to plans.
        if (_accountState.value.user == null) {
            showToast("Sign in or activate with an access code to watch")
            _accessGateTabRequest.value = "AUTH_OR_CODE"
        } else {
            showToast("Subscription required! Please purchase a plan.")
            _accessGateTabRequest.value = "SUBSCRIPTION"
        }
        return
    }
    _detailState.value = _detailState.value.copy(isLoading = true)

    if (ClickSubShopClient.isClickSubId(subjectId)) {
        // Fetch the ClickSub bundle first to verify watch access
        val bundle = runCatching { shopClient.getVideoDetail(subjectId) }.getOrNull()

        runCatching {
            // A failed bundle fetch leaves bundle null and playback is still tried; only an
            // explicit canWatch of false stops it with a 402.
            if (bundle != null && !bundle.extra.canWatch) {
                throw ClickSubShopException(402, "Active subscription required to watch website content")
            }

            // Get stream from the shop client. MovieBox is not used as a fallback here.
            val response = shopClient.getVideoPlay(subjectId)
            // Move the requested episode's stream to the front if applicable
            if (episode > 1 && response.streams.size >= episode) {
                val selectedStream = response.streams[episode - 1]
                response.copy(streams = listOf(selectedStream) + response.streams.filterIndexed { idx, _ -> idx != (episode - 1) })
            } else {
                response
            }
        }.onSuccess { stream ->
            _detailState.value = _detailState.value.copy(isLoading = false)
            if (stream.streams.isEmpty()) {
                showToast("No playable stream found for this title")
                // Because onSuccess is inline, this returns from resolveStream, so onReady is
                // skipped.
                return
            }
            onReady(stream)
        }.onFailure { err ->
            _detailState.value = _detailState.value.copy(isLoading = false)
            val code = (err as? ClickSubShopException)?.httpCode ?: 0
            showToast(err.localizedMessage ?: "Subscription required to play")
            // Only shop access codes open the subscription tab; other failures default to 0 and
            // just show the toast.
            when (code) {
                401, 402, 403 -> _accessGateTabRequest.value = "SUBSCRIPTION"
            }
        }
        return
    }

    // Non-ClickSub IDs: repository stream, falling back to the shop's MovieBox endpoint
    val res = repository.getStream(subjectId, season, episode)
    // The fallback runs when the repository fails or returns no streams, and is used only if it
    // has streams; otherwise the original result is reported.
    val finalResult = if (res.getOrNull()?.streams.isNullOrEmpty()) {
        val fbRes = runCatching { shopClient.getMovieBoxPlay(subjectId, season, episode) }
        if (!fbRes.getOrNull()?.streams.isNullOrEmpty()) fbRes else res
    } else {
        res
    }

    finalResult
        .onSuccess { stream ->
            _detailState.value = _detailState.value.copy(isLoading = false)
            if (stream.streams.isEmpty()) {
                showToast("No playable stream found for this title")
                return
            }
            onReady(stream)
        }
        .onFailure { err ->
            _detailState.value = _detailState.value.copy(isLoading = false)
            showToast("Stream error: ${err.localizedMessage ?: "Unknown error"}")
        }
}
