/*
 * Hosts a folders screen fragment inside one recycler row. Each holder tags its item view so
 * fromFragment can find the holder again from a fragment whose screen is in folderScreens.
 * onAttached inflates the container and, once the view is laid out, creates the fragment, passes
 * it to addFragment and shows it; a zero-delay task then lets the row wrap its content. onDetached
 * removes the last fragment for screen() and fixes the row height while emptying it. Two sets
 * keyed by fragment hashCode let a detach that arrives mid-attach cancel the pending attach.
 */
package com.dorderio.app.fragments

import android.util.Log
import android.util.SparseBooleanArray
import android.view.View
import android.view.ViewGroup
import com.dorderio.app.Screen
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.getLastScreen
import com.dorderio.core.util.inflateInto
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.isStillAlive
import com.dorderio.core.util.log
import com.dorderio.core.util.logD
import com.dorderio.presentations.R
import java.util.concurrent.CancellationException

abstract class FoldersViewHolder<T>(recycler: Recycler<T>, v: View) : RecyclerViewHolder<T>(recycler, v, false) {
    companion object {
        val folderScreens = listOf(Screen.USER_PDFS, Screen.USER_PROJECTS, Screen.BRAND_KIT_IMAGES, Screen.BRAND_KIT_LOGOS, Screen.BRAND_KIT_ICONS, Screen.BRAND_KIT_TEXTS)

        /**
         * Returns null when the screen is not a folder screen, the fragment is not alive, it is
         * not a Recycler, or its list holds no row with the tag set in init. Any failure other
         * than cancellation is logged and also yields null.
         */
        fun fromFragment(fragment: ScreenFragment) = try {
            fragment.screen?.takeIf { fragment.screen in folderScreens && fragment.isAlive() }?.let {
                val recycler = fragment as? Recycler<*>

                val rv = recycler?.recyclerView
                val itemView = rv?.findViewWithTag<View>("FOLDERS_VIEW_EXECUTE_LAYOUT_CHANGES_IMMEDIATELY")

                if (rv != null && itemView != null)
                    rv.findContainingViewHolder(itemView) as? FoldersViewHolder<*>
                else
                    null
            }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            log(Log.WARN, t)
            null
        }
    }

    init {
        recycler?.fixOutOfBoundsViewMarginFor(v)

        // fromFragment finds the row by this exact tag, so the two strings must stay equal.
        v.tag = "FOLDERS_VIEW_EXECUTE_LAYOUT_CHANGES_IMMEDIATELY"
    }

    /**
     * Hash codes of fragments created in onAttached whose delayed finish has not run yet.
     * onDetached deletes an entry to tell that pending attach to undo itself.
     */
    private val attachedFolders = SparseBooleanArray()
    /**
     * Hash codes of fragments being removed by onDetached. An entry lives only during that
     * synchronous removal, so any onAttached entered meanwhile returns early.
     */
    private val detachedFolders = SparseBooleanArray()

    final override fun bind(i: Int, item: T) = Unit

    abstract fun screen(): Screen

    final override fun onAttached() {
        if (detachedFolders.size() != 0) return

        (itemView as ViewGroup).run {
            if (childCount == 0)
                inflateInto(R.layout.folders_container, true)

            itemView.runWhenLaidOut {
                if (detachedFolders.size() != 0) return@runWhenLaidOut

                val foldersFragment = screen().create()
                val hashCode = foldersFragment.hashCode()

                attachedFolders.put(hashCode, true)

                logD("Attaching folders $hashCode in ${recycler?.hashCode()} (VH ${this@FoldersViewHolder.hashCode()})")

                try {
                    // Checked again because onDetached may have emptied the item view with
                    // removeAllViews before this block runs.
                    if (childCount == 0)
                        inflateInto(R.layout.folders_container, true)

                    val holder = this@FoldersViewHolder

                    holder.addFragment(foldersFragment)

                    (holder.recycler?.fragment as? ScreenFragment)
                        ?.replaceChildScreen(foldersFragment, R.id.foldersContainer)
                        ?: holder.recycler?.toolbarActivity?.showFragment(foldersFragment, R.id.foldersContainer)

                    // If onDetached deleted hashCode before this runs, the else branch removes the
                    // fragment instead of resizing the row.
                    runDelayed(0L) {
                        if (attachedFolders[hashCode]) {
                            // Undoes the fixed height set by onDetached so the row sizes to the
                            // folders content.
                            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                            requestLayout()
                            logD("Attached folders $hashCode in ${recycler?.hashCode()} (VH ${this@FoldersViewHolder.hashCode()})")
                            attachedFolders.delete(hashCode)
                        } else {
                            // Detached in the meantime, so the folders fragment is removed again
                            try {
                                val recycler = this@FoldersViewHolder.recycler
                                val fragment = recycler?.fragment

                                if (recycler == null || fragment == null || fragment.isStillAlive()) {
                                    (recycler?.fragment)?.childFragmentManager
                                        ?.beginTransaction()
                                        ?.remove(foldersFragment)
                                        ?.commitNowAllowingStateLoss() ?:
                                        recycler?.toolbarActivity?.removeFragment(foldersFragment)
                                }

                                logD("Stopped attaching folders $hashCode in ${recycler?.hashCode()} (VH ${this@FoldersViewHolder.hashCode()})")
                            } catch (t: Throwable) {
                                if (t is CancellationException) throw t else log(Log.WARN, t)
                            }
                        }
                    }
                } catch (t: Throwable) {
                    if (t is CancellationException) throw t else log(Log.ERROR, t)
                }
            }
        }
    }

    final override fun onDetached() {
        val fragmentManager = (recycler?.fragment)?.childFragmentManager ?:
            (recycler?.toolbarActivity)?.supportFragmentManager

        // Takes the most recent fragment for this screen. The detachedFolders check stops a nested
        // onDetached for the same fragment, for example during commitNow, from removing it twice.
        fragmentManager?.getLastScreen { it.screen == screen() }?.let { fragment ->
            if (!detachedFolders[fragment.hashCode()]) {
                detachedFolders.put(fragment.hashCode(), true)
                attachedFolders.delete(fragment.hashCode())

                logD("Detaching folders ${fragment.hashCode()} in ${recycler?.hashCode()} (VH ${this@FoldersViewHolder.hashCode()})")

                try {
                    fragmentManager?.beginTransaction()?.remove(fragment)?.commitNow()
                } catch (t: Throwable) {
                    if (t is CancellationException) throw t else log(Log.WARN, t)
                }

                // Keeps the row at its measured height, or MATCH_PARENT when that is 0, while its
                // views are removed. onAttached restores WRAP_CONTENT later.
                itemView.layoutParams.height = itemView.height.takeIf { it > 0 } ?: ViewGroup.LayoutParams.MATCH_PARENT
                (itemView as? ViewGroup)?.removeAllViews()

                logD("Detached folders ${fragment.hashCode()} in ${recycler?.hashCode()} (VH ${this@FoldersViewHolder.hashCode()})")

                detachedFolders.delete(fragment.hashCode())
            }
        }
    }

    /**
     * onAttached calls this with the new fragment before showing it and ignores the returned
     * value.
     */
    abstract fun addFragment(fragment: ScreenFragment): ScreenFragment
}
