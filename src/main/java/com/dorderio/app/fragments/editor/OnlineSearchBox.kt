package com.dorderio.app.fragments.editor

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.RelativeLayout
import com.dorderio.app.Screen
import com.dorderio.app.fragments.create.SearchOptions
import com.dorderio.app.model.Event
import com.dorderio.core.base.PagerScreen
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.onTextChanged
import com.dorderio.presentations.R
import com.dorderio.core.view.TextInputEditText

/**
 * The search bar a media picker pager shows above its pages. The box posts "cmdNewSearchString"
 * tagged with its own hash code (a new search); pages post the same command with value 0 when they
 * become visible, which only brings the box's text in line with that page.
 */
interface OnlineSearchBox {
    val clearButton: ImageView?
    val searchField: TextInputEditText?
    val searchLayout: RelativeLayout?
    val searchSettingsButton: ImageView?

    /** The page now shown, or null before there is one (not named currentScreen: the activities' currentScreen is their fragment). */
    val shownSearchPage: PagerScreen?

    /** Wires the field, the clear button and the search settings button; call once the views exist. */
    fun initSearch() {
        val field = searchField ?: return
        val visibility = OnlineSearchBoxVisibility(this)
        field.onTextChanged { s, start, before, count -> visibility(s ?: "", start, before, count) }
        clearButton?.visibility = if (field.text.isNullOrEmpty()) View.GONE else View.VISIBLE

        field.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                OnlineSearchBoxNewSearch(this).invoke()
                true
            } else false
        }
        clearButton?.setOnClickListener {
            field.setText("")
            OnlineSearchBoxNewSearch(this).invoke()
        }
        searchSettingsButton?.setOnClickListener {
            Event("cmdShowSearchOptions").postDelayed(0L)
        }
    }

    /**
     * The bar shows only over pages that search; the settings button only over pages that offer
     * search options.
     */
    fun onPageChanged(position: Int, screen: PagerScreen, fragment: ScreenFragment?) {
        searchLayout?.visibility = if (screen in searchableScreens) View.VISIBLE else View.GONE
        searchSettingsButton?.visibility = if (fragment is SearchOptions) View.VISIBLE else View.GONE
    }

    /**
     * A page announcing its search (value 0) for the page now shown sets the field's text; the
     * box's own new searches are left to the pages.
     */
    fun onSearchBoxEventMainThread(event: Event) {
        if (event.command != "cmdNewSearchString" || event.value != 0) return
        val screen = event.payload as? PagerScreen ?: return
        if (screen != shownSearchPage) return
        val field = searchField ?: return
        val text = event.text ?: ""
        if (field.text?.toString() != text) {
            field.setText(text)
            field.setSelection(text.length)
        }
    }

    fun onlineSearchBoxScreenTitleRes(screen: PagerScreen): Int = pageTitleResId(screen)

    companion object {
        /** The pages that react to "cmdNewSearchString". */
        val searchableScreens: Set<PagerScreen> = setOf(
            Screen.ONLINE_PHOTO_PICKER,
            Screen.ONLINE_ELEMENT_PICKER,
            Screen.MLS_PHOTO_PICKER,
            Screen.MLS,
            Screen.DEVICE_PHOTO_PICKER,
            Screen.DEVICE_VIDEO_PICKER,
            Screen.DEVICE_AUDIO_PICKER,
            Screen.BRAND_KIT_IMAGES,
            Screen.BRAND_KIT_LOGOS,
            Screen.BRAND_KIT_ICONS,
            Screen.BRAND_KIT_VIDEOS
        )

        /** The tab title of a media picker page, the same titles the pickers give their pages. */
        fun pageTitleResId(screen: PagerScreen): Int = when (screen) {
            Screen.ONLINE_PHOTO_PICKER, Screen.ONLINE_ELEMENT_PICKER -> R.string.stock
            Screen.DEVICE_PHOTO_PICKER, Screen.DEVICE_VIDEO_PICKER, Screen.DEVICE_AUDIO_PICKER -> R.string.gallery
            Screen.BRAND_KIT_IMAGES, Screen.BRAND_KIT_LOGOS, Screen.BRAND_KIT_ICONS, Screen.BRAND_KIT_VIDEOS -> R.string.my_assets
            Screen.FACEBOOK_PHOTO_PICKER -> R.string.facebook
            Screen.INSTAGRAM_PHOTO_PICKER -> R.string.instagram
            Screen.PLATFORM_PHOTO_PICKER -> R.string.previously_uploaded
            Screen.USER_VIDEOS -> R.string.my_projects
            else -> R.string.more
        }
    }
}
