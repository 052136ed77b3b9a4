/*
 * The string collector that MappedStringFlow maps each snapshot through: the base URL one.
 */
package com.cylevex.app.data.local

internal typealias PreferenceStringCollector = BaseUrlCollector
