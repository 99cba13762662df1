/*
 * An abstract pager activity for picking media, driven by a MediaPickingFlow value that the
 * launching intent may override and that subclasses must otherwise supply. The flow picks the
 * screen title, the pager name and which picker test handles receive the search views. It also
 * travels by name into every page fragment's arguments when a page is inserted. The flow is
 * assigned in onCreate before super.onCreate runs, so it is in place for everything the base setup
 * calls afterwards.
 */
package com.dorderio.app.activity

import android.os.Bundle
import android.widget.RelativeLayout
import androidx.annotation.CallSuper
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.fragments.editor.OnlineSearchBox
import com.dorderio.app.fragments.editor.PersistentPagerActivity
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.handleEvent
import com.dorderio.app.utilities.test.audioPicker
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.app.utilities.test.videoPicker
import com.dorderio.core.base.PagerScreen
import com.dorderio.core.base.getColorRes
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.view.ImageView
import com.dorderio.core.view.TextInputEditText
import com.dorderio.core.view.TextView
import com.dorderio.presentations.R
import com.dorderio.core.util.args

abstract class MediaPickerActivity : PersistentPagerActivity(), OnlineSearchBox {

    companion object {
        const val ARG_MEDIA_PICKING_FLOW = "argMediaPickingFlow"
    }

    /**
     * Defaults to no subtitle view; subclasses may override it.
     */
    open val subtitleView: TextView? get() = null

    /**
     * Allows every screen by default; subclasses may narrow it.
     */
    open fun isScreenAllowed(screen: PagerScreen) = true

    /**
     * Subclasses provide the default flow; onCreate replaces it when the intent carries
     * ARG_MEDIA_PICKING_FLOW.
     */
    abstract var mediaPickingFlow: MediaPickingFlow

    /**
     * Video and audio are checked before the specific library flows. For example, LIBRARY_VIDEO
     * gives "Video Picker", and EDITOR_BACKGROUND falls through to "Photo Picker" because only
     * LIBRARY_BACKGROUND gets the background label.
     */
    override fun getPagerName(): String =
        if (mediaPickingFlow.isVideo) "Video Picker"
        else if (mediaPickingFlow.isAudio) "Audio Picker"
        else if (mediaPickingFlow == MediaPickingFlow.LIBRARY_LOGO) "Photo Picker for Logo"
        else if (mediaPickingFlow == MediaPickingFlow.LIBRARY_ICON) "Photo Picker for Icon"
        else if (mediaPickingFlow == MediaPickingFlow.LIBRARY_BACKGROUND) "Photo Picker for Background"
        else "Photo Picker"

    override val layoutRes = R.layout.activity_media_picker

    /**
     * Each of these getters looks the view up again on every access instead of keeping a
     * reference.
     */
    override val clearButton: ImageView get() = findViewById(ViewIds.bClear)
    override val searchField: TextInputEditText get() = findViewById(ViewIds.etOnlineSearch)
    override val searchLayout: RelativeLayout get() = findViewById(ViewIds.rlSearch)
    override val searchSettingsButton: ImageView get() = findViewById(ViewIds.bSearchSettings)

    /**
     * The position is ignored by default; the title depends only on the screen.
     */
    open fun getPageTitleResId(position: Int, screen: PagerScreen) = OnlineSearchBox.pageTitleResId(screen)

    /**
     * getOrNull yields null instead of throwing when selectedPage is outside pages.
     */
    override val shownSearchPage
        get() = pages.getOrNull(selectedPage)

    @CallSuper
    override fun insertPage(position: Int, screen: PagerScreen, pageFragment: ScreenFragment) {
        // Pages receive the flow as its enum name, so they can restore it with valueOf.
        pageFragment.args(
            ARG_MEDIA_PICKING_FLOW to mediaPickingFlow.name
        )

        // The activity's item (its id, or else its name, as onSaveInstanceState keeps it) goes to every page.
        itemId?.let { pageFragment.args("item" to it) } ?: itemName?.let { pageFragment.args("item" to it) }
    }

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        // pages and fragments are read at the same index, so the two lists must stay aligned; an
        // out-of-range position throws.
        onPageChanged(position, pages[position], fragments[position])
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (intent.hasExtra(ARG_MEDIA_PICKING_FLOW))
            // valueOf throws if the extra is not an exact constant name, and the !! throws if the
            // extra is present but null.
            mediaPickingFlow = MediaPickingFlow.valueOf(intent.getStringExtra(ARG_MEDIA_PICKING_FLOW)!!)

        super.onCreate(savedInstanceState)

        // The title follows the same order as getPagerName; for example, LIBRARY_ICON gets
        // R.string.elements and EDITOR_IMAGE gets R.string.images.
        setTitle(
            when {
                mediaPickingFlow.isVideo -> R.string.videos
                mediaPickingFlow.isAudio -> R.string.audio
                mediaPickingFlow == MediaPickingFlow.LIBRARY_LOGO -> R.string.logos
                mediaPickingFlow == MediaPickingFlow.LIBRARY_ICON -> R.string.elements
                mediaPickingFlow == MediaPickingFlow.LIBRARY_BACKGROUND -> R.string.backgrounds
                else -> R.string.images
            }
        )
    }

    override fun onEventMainThread(event: Event) {
        // The search box handling runs first, then the shared handleEvent.
        onSearchBoxEventMainThread(event)
        handleEvent(event)
    }

    /**
     * Defaults to a single page.
     */
    open val pageCount = 1

    override fun onCreateFromBundle(savedInstanceState: Bundle?) {
        // Elevations are cleared before the base setup; initSearch runs only after it.
        tabLayout?.elevation = 0f
        findViewById<RelativeLayout>(ViewIds.rlSearch)?.elevation = 0f

        super.onCreateFromBundle(savedInstanceState)
        initSearch()

        // Only the presence of argShowHint matters, not its value. After this, the search field
        // and clear button are bound to the video, audio or image picker handles in the same
        // isVideo-then-isAudio order. The settings button is bound only for image flows, because
        // the null branch skips set.
        if (intent.hasExtra("argShowHint"))
            showSnackbarText(getString(R.string.choose_an_image), 0, getColorRes(R.color.gray_themed, this))

        (
            if (mediaPickingFlow.isVideo)
                videoPicker.textField.search
            else if (mediaPickingFlow.isAudio)
                audioPicker.textField.search
            else
                imagePicker.textField.search
        ).set(searchField)

        (
            if (mediaPickingFlow.isVideo)
                videoPicker.button.clearSearch
            else if (mediaPickingFlow.isAudio)
                audioPicker.button.clearSearch
            else
                imagePicker.button.clearSearch
        ).set(clearButton)

        (
            if (mediaPickingFlow.isVideo || mediaPickingFlow.isAudio)
                null
            else
                imagePicker.button.searchSettings
        )?.set(searchSettingsButton)
    }
}
