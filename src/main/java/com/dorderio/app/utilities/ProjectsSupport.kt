package com.dorderio.app.utilities

import android.app.Activity
import android.content.Intent
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.core.util.mainDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Besides the user's own assets there is a workspace brand kit to put an upload into (the user is
 * a member of a company), so the user is asked which one (GUESS).
 */
val hasAssetsInBrandKit: Boolean
    get() = isCompanyMember()

/**
 * A print may be ordered for this design: the design's restrictions leave printing on and the
 * user has full access to the active company (GUESS: members without full access are refused, as
 * for the brand kit).
 */
fun hasPrintPermission(restrictions: JSONObject?): Boolean =
    isFunctionEnabled("function_print_file", restrictions) && hasFullAccess()

/**
 * The user picks the asset library ("my assets" / "workspace assets", based on [basedOn]) the
 * result goes into; [callback] gets an intent carrying the chosen context as "argBrandKitContext"
 * (its ordinal, as the video editor reads it). With [callOnDismiss] a dismissed choice hands back
 * [basedOn].
 */
fun Activity.pickFromBrandKit(callOnDismiss: Boolean, basedOn: BrandKitContext, callback: (Intent) -> Unit) =
    selectBrandKit(callOnDismiss, basedOn) { context ->
        callback(Intent().putExtra("argBrandKitContext", context.ordinal))
    }

/**
 * The list's ad rows are read first (fetchAds: the stored list while fresh, else config/ads.json;
 * [force] skips the stored one), then [onDone] runs on the main thread (the projects list refreshes
 * with them). GUESS: the projects list shows ads and refreshes once they are known.
 */
fun Activity.fetchWithRefresh(force: Boolean, onDone: () -> Unit) =
    fetchAds(this, force) {
        withContext(mainDispatcher) { onDone() }
    }
