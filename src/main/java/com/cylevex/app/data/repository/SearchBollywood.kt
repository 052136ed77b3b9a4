/*
 * Searches "Bollywood", passing 0, and returns an empty list on failure.
 */
package com.cylevex.app.data.repository

internal suspend fun MovieRepository.searchBollywood() = search("Bollywood", 0).getOrElse { emptyList() }
