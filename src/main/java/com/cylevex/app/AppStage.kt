/*
 * Names the three top-level app stages: splash, profiles and main.
 */
package com.cylevex.app

enum class AppStage {
    SPLASH,
    PROFILES,
    MAIN
}
