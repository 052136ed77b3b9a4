/*
 * Distinguishes movies from series; both media records default to MOVIE.
 */
package com.cylevex.app.data.model

enum class MediaType { MOVIE, TV_SERIES }
