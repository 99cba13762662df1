/*
 * Video picker pager whose tabs depend on the media-picking flow, the brand kit context and the
 * company flow. onCreate reads the context and folder ID from the intent before the base setup
 * runs. onPagesReset adds the tabs in a fixed order with the "more" page last. pickerCount works
 * out that page's index, which getDefaultTab and initialPage use. insertPage copies the context
 * and the intent's option flags into each page's arguments.
 */
package com.dorderio.app.activity

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.test.videoPicker
import com.dorderio.app.widget.VideoAction
import com.dorderio.core.base.PagerScreen
import com.dorderio.core.base.getObject
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.argumentsBundle
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken

class VideoPickerActivity : Hilt_VideoPickerActivity(), VideoAction.VideoActionHandler {

    /**
     * Forwards to currentPage.
     */
    override var pageNumber: Int
        get() = currentPage
        set(value) { currentPage = value }

    override var brandKitContext: BrandKitContext? = null
    var folderId = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        // -1 means no context was passed. Otherwise the value is used as an index into
        // BrandKitContext.values().
        intent.getIntExtra("argBrandKitContext", -1).let {
            if (it > -1) {
                brandKitContext = BrandKitContext.values()[it]
                folderId = intent.getLongExtra("argFolderId", 0L)
            }
        }

        super.onCreate(savedInstanceState)
    }

    override fun insertPage(index: Int, screen: PagerScreen, pageFragment: ScreenFragment) {
        super.insertPage(index, screen, pageFragment)
        if (brandKitContext != null) {
            // Every page gets the context's ordinal. Only USER_VIDEOS also gets the folder ID.
            pageFragment.argumentsBundle()
                .putInt("argBrandKitContext", brandKitContext!!.ordinal)
            if (screen == Screen.USER_VIDEOS)
                pageFragment.argumentsBundle()
                    .putLong("argFolderId", folderId)
        }
        // The three flags are copied into every page and default to false when the intent lacks
        // them.
        pageFragment.argumentsBundle()
            .putBoolean("argDisableOnlineOptions", intent.getBooleanExtra("argDisableOnlineOptions", false))
        pageFragment.argumentsBundle()
            .putBoolean("argOfferVideoTransitions", intent.getBooleanExtra("argOfferVideoTransitions", false))
        pageFragment.argumentsBundle()
            .putBoolean("argOfferSeparateGifOption", intent.getBooleanExtra("argOfferSeparateGifOption", false))
    }

    override var mediaPickingFlow = MediaPickingFlow.VIDEO

    override val label get() = super<VideoAction.VideoActionHandler>.label

    /**
     * Library logo and icon flows open on the "more" page. Every other flow opens on tab 0.
     */
    override fun getDefaultTab(): Int =
        if (mediaPickingFlow != MediaPickingFlow.LIBRARY_LOGO && mediaPickingFlow != MediaPickingFlow.LIBRARY_ICON) 0
        else pickerCount

    /**
     * "ADD_EXTRA" starts on the "more" page.
     */
    override val initialPage get() =
        if (itemName == "ADD_EXTRA") pickerCount
        else super.initialPage

    // Index of the "more" page, which is always added last
    val pickerCount: Int get() =
        if (mediaPickingFlow.name.startsWith("LIBRARY"))
            /**
             * Matches onPagesReset. Library flows with saved projects have projects, gallery,
             * more, so the index is 2. Without projects the index is 1. A null context in the
             * company flow has gallery, my assets, workspace, more, so the index is 3.
             */
            if (getUserPreferences().getObject("prefsKeyVideoProjects", object : TypeToken<Collection<String>>() {}).isEmpty()) 1 else 2
        else if (brandKitContext == null && isInCompanyFlow)
            3
        else
            2

    override fun onPagesReset() {
        if (mediaPickingFlow.name.startsWith("LIBRARY")
            && getUserPreferences().getObject("prefsKeyVideoProjects", object : TypeToken<Collection<String>>() {}).isNotEmpty())
            addPage(Screen.USER_VIDEOS, R.string.my_projects, testKey = videoPicker.button.myProjects.key)
        addPage(Screen.DEVICE_VIDEO_PICKER, R.string.gallery, testKey = videoPicker.button.gallery.key)
        if (!mediaPickingFlow.name.startsWith("LIBRARY")) {
            // A null context shows my assets, and also workspace in the company flow. A company
            // context shows only workspace, and a non-company context only my assets.
            if (brandKitContext?.isCompany != true)
                addPage(Screen.BRAND_KIT_VIDEOS, R.string.my_assets, testKey = videoPicker.button.brandKit.key)
            if (brandKitContext?.isCompany != false && isInCompanyFlow)
                addPage(Screen.BRAND_KIT_VIDEOS, R.string.workspace_assets, testKey = videoPicker.button.companyAssets.key)
        }
        addPage(Screen.MEDIA_SOURCE_PICKER, R.string.more, testKey = videoPicker.button.more.key)
    }

    fun onPickerReset() = Unit
}
