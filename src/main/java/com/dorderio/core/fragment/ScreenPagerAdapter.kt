package com.dorderio.core.fragment

import android.os.Bundle
import android.os.Parcelable
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.dorderio.core.base.Pager

/**
 * Shows the pages of [pager]: each page's screen creates its fragment, told its index by the
 * "page" argument and given its other arguments by the pager's insertPage; the fragments on screen are kept in the pager's fragments. A pager fragment
 * holds its pages as child fragments, a pager activity in its own fragment manager. The page shown is told so by its
 * user-visible hint (ScreenFragment.setUserVisibleHint), which its visibility and searches go by.
 */
@Suppress("DEPRECATION")
class ScreenPagerAdapter(private val pager: Pager) :
    FragmentStatePagerAdapter(fragmentManagerOf(pager), BEHAVIOR_SET_USER_VISIBLE_HINT) {

    private companion object {
        fun fragmentManagerOf(pager: Pager): FragmentManager =
            (pager.fragment ?: pager as? Fragment)?.childFragmentManager
                ?: (pager as? FragmentActivity ?: pager.toolbarActivity
                    ?: throw IllegalStateException("A pager needs a fragment or an activity")).supportFragmentManager
    }

    override fun getCount(): Int = pager.getCount()

    override fun getItem(position: Int): Fragment =
        pager.pages[position].create().apply {
            arguments = (arguments ?: Bundle()).apply { putInt("page", position) }
            // The pager gives the new page the arguments it shows (its format, flow ...).
            this@ScreenPagerAdapter.pager.let { it.insertPage(position, it.pages[position], this) }
        }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = super.instantiateItem(container, position)
        (item as? ScreenFragment)?.let {
            pager.fragments.put(position, it)
            pager.setFragmentAt(position, it)
            pager.onPageFragmentCreated(position, it)
        }
        return item
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        if (pager.fragments[position] === item)
            pager.fragments.remove(position)
        super.destroyItem(container, position, item)
    }

    /**
     * Tabs with an empty title (icon-only tabs) have none, nor tabs with a custom layout: the tab view writes its text
     * into that layout's text1 (a restored pager sets the layout at once), which Pager's inflation gives the layout's own.
     */
    override fun getPageTitle(position: Int): CharSequence? =
        pager.tabTitles.getOrNull(position)?.toString()?.takeIf { it.isNotEmpty() && (pager.tabCustomLayouts.getOrNull(position) ?: 0) == 0 }

    /** Pages are rebuilt whenever the pager's pages change, so no fragment is kept by position. */
    override fun getItemPosition(item: Any): Int = POSITION_NONE

    /** The pages by position (kind and title), saved with the page fragments to find each page's position again. */
    private fun pageKeys() = ArrayList(pager.pages.indices.map { "${pager.pages[it]} ${pager.tabTitles.getOrNull(it)}" })

    override fun saveState(): Parcelable? = (super.saveState() as? Bundle)?.apply { putStringArrayList("pages", pageKeys()) }

    /**
     * A screen made again (as a theme switch does) builds its pages anew, and a page may stand at another position than
     * when saved (a tab the account's details add): each restored page fragment is taken back at its page's position.
     */
    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
        val bundle = (state as? Bundle)?.apply { classLoader = loader } ?: return super.restoreState(state, loader)
        val saved = bundle.getStringArrayList("pages")
        val keys = pageKeys()
        if (saved == null || keys.isEmpty() || saved == keys) return super.restoreState(state, loader)
        val fragmentManager = fragmentManagerOf(pager)
        super.restoreState(Bundle().apply {
            for (key in bundle.keySet().filter { it.startsWith("f") }) {
                val at = keys.indexOf(saved.getOrNull(key.substring(1).toInt()))
                fragmentManager.getFragment(bundle, key)?.takeIf { at >= 0 }?.let {
                    it.arguments?.putInt("page", at)
                    fragmentManager.putFragment(this, "f$at", it)
                }
            }
        }, loader)
    }
}
