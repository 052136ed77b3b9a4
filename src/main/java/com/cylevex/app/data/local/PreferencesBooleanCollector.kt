/*
 * The boolean collector that PreferencesBooleanFlow maps each snapshot through: the
 * pending-checkout one, whose flow class is this one.
 */
package com.cylevex.app.data.local

internal typealias PreferencesBooleanCollector = ClickSubPreferencesMap15Collector
