/*
 * Searches "[Hindi]", passing 0, and a failed search yields an empty list.
 */
package com.cylevex.app.data.repository

internal suspend fun MovieRepository.searchHindiTag() = search("[Hindi]", 0).getOrElse { emptyList() }
