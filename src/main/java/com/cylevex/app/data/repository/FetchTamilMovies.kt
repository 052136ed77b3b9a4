package com.cylevex.app.data.repository

// The third filter argument keeps its default value.
internal suspend fun MovieRepository.fetchTamilMovies() = fetchH5Filter(2, "RECOMMEND", language = "Tamil", perPage = 16)
