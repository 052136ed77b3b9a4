/*
 * Value type pairing a dub subject id with its language labels.
 */
package com.cylevex.app.data.model

data class DubTrack(
    val subjectId: String,
    val langName: String,
    val language: String = ""
)
