/*
 * A suspending wrapper that hands the home-feed load straight to the supplied repository's
 * fetchH5Home.
 */
package com.cylevex.app.data.repository

import com.cylevex.app.data.model.HomeFeed

internal class H5HomeLoader(private val repository: MovieRepository) {
    suspend operator fun invoke(): HomeFeed = repository.fetchH5Home()
}
