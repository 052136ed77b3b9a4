/*
 * Enumerates account screen destinations; NONE is the value for no sub-page.
 */
package com.cylevex.app

/** Sub-pages like “My List”. */
enum class AccountSubPage {
    NONE,
    MY_LIST,
    CONTINUE_WATCHING,
    DOWNLOADS,
    SUBSCRIPTION
}
