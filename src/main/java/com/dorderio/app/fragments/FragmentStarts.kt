package com.dorderio.app.fragments

import android.app.Activity
import androidx.fragment.app.Fragment
import org.jetbrains.anko.internals.AnkoInternals

/**
 * Starts activity [T] with [params] as extras for a result that comes back to this fragment's
 * onActivityResult under [requestCode] (the fragment form of the activity helper of that name).
 */
inline fun <reified T : Activity> Fragment.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
    startActivityForResult(AnkoInternals.createIntent(requireContext(), T::class.java, params), requestCode)
