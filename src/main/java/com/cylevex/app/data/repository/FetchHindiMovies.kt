package com.cylevex.app.data.repository

// The third filter argument keeps its default value.
internal suspend fun MovieRepository.fetchHindiMovies() = fetchH5Filter(2, "RECOMMEND", language = "Hindi", perPage = 20)
