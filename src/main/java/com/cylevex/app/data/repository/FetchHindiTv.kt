package com.cylevex.app.data.repository

// The third filter argument keeps its default value.
internal suspend fun MovieRepository.fetchHindiTv() = fetchH5Filter(5, "RECOMMEND", language = "Hindi", perPage = 20)
