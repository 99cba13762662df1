/*
 * No-op handler passed to retrieveCredentialsFrom for an empty link.
 */
package com.dorderio.app

internal object HandleDynamicLinkEmpty : (() -> Unit) {
    override fun invoke() {
    }
}
