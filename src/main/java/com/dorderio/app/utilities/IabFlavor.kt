package com.dorderio.app.utilities

/*
 * The store flavour of the signed-in user: the partner whose products the user buys (the
 * "flavours" stored with the user details, see partnerFlavor), empty for the app's own products.
 */

fun getFlavor(): String = partnerFlavor

/** Refreshes the user details, then gives the user's store flavour; empty when they could not be loaded. */
suspend fun fetchIabFlavorSuspending(): String {
    var flavor = ""
    fetchIabFlavorCallback({ flavor = it ?: "" }, null)
    return flavor
}
