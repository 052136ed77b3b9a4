/*
 * Pairs a MediaDetail with its ClickSubVideoExtra as one value.
 */
package com.cylevex.app.data.remote

import com.cylevex.app.data.model.ClickSubVideoExtra
import com.cylevex.app.data.model.MediaDetail

data class ClickSubVideoBundle(val detail: MediaDetail, val extra: ClickSubVideoExtra)
