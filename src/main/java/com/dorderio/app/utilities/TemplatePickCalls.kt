package com.dorderio.app.utilities

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dorderio.core.util.launchCatching
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/*
 * Calls of the template pick flow in the forms it uses.
 */

/**
 * Reads the account's credit balance again (see [fetchCredit]); [callback] gets it, null when it
 * could not be read, -1 where credits don't apply.
 */
fun Context.loadCredits(callback: (Int?) -> Unit) = fetchCredit(this, callback)

/** Runs [block] in the fragment's lifecycle scope; a failure in it is logged (see launchCatching). */
fun Fragment.launchInFragment(block: suspend CoroutineScope.() -> Unit): Job = lifecycleScope.launchCatching(block)
