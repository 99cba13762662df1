package com.dorderio.app.fragments.editor

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.isVideoFlavor
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.core.base.PagerScreen
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.args
import com.dorderio.presentations.R

/**
 * The editor's pull-out image picker: the image sources of the photo picker as pages, for the
 * picking flow given in "argMediaPickingFlow".
 */
class PullOutPhotoPicker : PickerPagerFragment() {

    override val screen = Screen.PULL_OUT_PHOTO_PICKER

    override fun getLayoutRes() = R.layout.fragment_pull_out_picker

    private val flow: MediaPickingFlow
        get() = args.getString("argMediaPickingFlow")?.let { MediaPickingFlow.valueOf(it) } ?: MediaPickingFlow.EDITOR_IMAGE

    override fun onPagesReset() {
        // The background page is offered only for backgrounds, and not when the caller disabled it.
        if (flow == MediaPickingFlow.EDITOR_BACKGROUND && !args.getBoolean("argDisableBackgroundPicker"))
            addPageWithTitle(Screen.BACKGROUND_PICKER, R.string.backgrounds)

        addPageWithTitle(Screen.ONLINE_PHOTO_PICKER, R.string.stock, imagePicker.button.stock.key)
        addPageWithTitle(Screen.DEVICE_PHOTO_PICKER, R.string.gallery, imagePicker.button.gallery.key)

        addPageWithTitle(Screen.BRAND_KIT_IMAGES, R.string.my_assets, imagePicker.button.brandKit.key)
        if (isInCompanyFlow)
            addPageWithTitle(Screen.BRAND_KIT_IMAGES, R.string.workspace_assets, imagePicker.button.companyAssets.key)

        addPageWithTitle(Screen.FACEBOOK_PHOTO_PICKER, R.string.facebook, imagePicker.button.facebook.key)

        if (!isVideoFlavor)
            addPageWithTitle(Screen.PLATFORM_PHOTO_PICKER, R.string.previously_uploaded, imagePicker.button.previouslyUploaded.key)

        addPageWithTitle(Screen.MEDIA_SOURCE_PICKER, R.string.more, imagePicker.button.more.key)
    }

    override fun onEventMainThread(event: Event) {
        onSearchBoxEventMainThread(event)
        // A silent update merges the new arguments (flow, restrictions, reference) into these.
        if (event.command == "cmdSilentUpdate")
            args.putAll(event.payload as Bundle)
    }

    override fun insertPage(index: Int, pagerScreen: PagerScreen, page: ScreenFragment) {
        super.insertPage(index, pagerScreen, page)

        // Each page starts from a copy of this picker's arguments, so it sees the same flow and
        // restrictions.
        page.args.putAll(args)

        // The second brand kit page is the workspace page.
        if (pagerScreen == Screen.BRAND_KIT_IMAGES)
            page.args.putInt(
                "argBrandKitContext",
                (if (index > indexOfPage(pagerScreen)) BrandKitContext.EDITOR_COMPANY_ASSETS else BrandKitContext.EDITOR_USER_ASSETS).ordinal
            )
    }
}
