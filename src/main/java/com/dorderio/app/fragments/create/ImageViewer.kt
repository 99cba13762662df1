/*
 * Displays one image in a fragment. A quick preview loads first, sized from known dimensions or
 * from a measured bitmap, and when it completes the loadLargerVersion callback loads the larger
 * version through loadPreview. The size shown is kept in previewSize, whose setter re-enables the
 * fabRemoveBackground button. That button is disabled while a network preview loads and re-enabled
 * when the larger load finishes. In the add or background-remover flows the button opens the image
 * in the editor, first making sure sizeRepository holds standard sizes, so both repositories must
 * be assigned before it is clicked.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.model.DesignRepository
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.utilities.fitInto
import com.dorderio.app.utilities.openInEditor
import com.dorderio.app.utilities.pingForLinkThatIsGeneratingWithCallback
import com.dorderio.app.utilities.placeholderDrawable
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.truncateAt
import com.dorderio.core.base.getResourcesConfiguration
import com.dorderio.core.base.getScreenSizeDp
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.TooltipLongClickListener
import com.dorderio.core.util.fetch
import com.dorderio.core.util.getExtra
import com.dorderio.core.util.intoWithCallback
import com.dorderio.core.util.loadFile
import com.dorderio.core.util.loadPath
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.withBrokenImageFallback
import com.dorderio.core.view.ExtendedFloatingActionButton
import com.dorderio.core.view.FloatingActionButton
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import kotlinx.coroutines.launch
import java.io.File
import java.net.URL

/**
 * Shows an image, first as a quick preview and then in its best available large version.
 *
 * The image comes from the `argLicenseable` or `item` argument; `argUrlString` is used when no URL can be derived from it.
 */
class ImageViewer : ScreenFragment() {

    /**
     * Its categories and sizeLimits decide whether standard sizes are fetched before or alongside
     * an editor open.
     */
    lateinit var sizeRepository: SizeRepository
    /**
     * Used only as an argument to openInEditor, so it must be assigned before any editor open
     * runs.
     */
    lateinit var designRepository: DesignRepository

    /**
     * Size the editor is opened with; it is read at click time, so later loads can still change
     * it.
     */
    var previewSize: Size? = null
        set(value) {
            field = value

            // The setter only ever enables the button and never disables it, so assigning null
            // leaves the button as it was.
            if (value != null)
                view?.findViewById<View>(ViewIds.fabRemoveBackground)?.isEnabled = true
        }

    override fun getLayoutId() = R.layout.dialog_image_viewer
    override fun getTitle() = "Image Viewer"

    /**
     * Reads all arguments once; the large-version logic and click handlers below capture these
     * locals.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        requireView().findViewById<FrameLayout>(ViewIds.flPreview).setOnClickListener(CreateClickListener(this, 2))

        val argWaitForUpload = arguments?.getBoolean("argWaitForUpload", false) ?: false
        // Falls back to a Media stored under "item", so argLicenseable may be a Media, which the
        // local-file and More-button paths test for.
        val argLicenseable = arguments?.getExtra<Licenseable>("argLicenseable", object : TypeToken<Licenseable>() {})
            ?: arguments?.getExtra<Media>("item", object : TypeToken<Media>() {})
        val screenSize = getScreenSizeDp(getResourcesConfiguration(), false, null).let { Size(it.x, it.y) }
        // The licenseable's thumb size takes precedence over the argPreviewBlankSize argument.
        val argPreviewBlankSize = argLicenseable?.thumbSize ?: arguments?.getExtra<Size>("argPreviewBlankSize", object : TypeToken<Size>() {})

        // This initial size allows watermarked versions, while loadLargerVersion asks for the best
        // large version without that flag.
        previewSize = argLicenseable?.getBestLargeVersion(allowWatermarked = true)?.size
            ?: argPreviewBlankSize

        // Runs as the completion callback of the preview load, or directly when no preview bitmap
        // could be fetched; success tells loadPreview whether the shown preview can serve as the
        // fallback drawable.
        fun loadLargerVersion(viewer: ImageViewer, success: Boolean) {
            val bestLargeVer = argLicenseable?.getBestLargeVersion()
            val previewBlankSize = (bestLargeVer?.size ?: argLicenseable?.thumbSize)?.fitInto(screenSize)
            // URL priority is the best large version, then the licenseable URL cut at "/tab/",
            // then the argUrlString argument.
            val url = bestLargeVer?.url ?: argLicenseable?.url?.truncateAt("/tab/") ?: viewer.arguments?.getString("argUrlString")

            // Ends every larger-load path: it hides the progress shown before the preview load and
            // re-enables the button whatever the outcome.
            fun onLoad(viewer: ImageViewer, success: Boolean) {
                viewer.setProgressVisibility(View.GONE)
                viewer.view?.findViewById<View>(ViewIds.fabRemoveBackground)?.isEnabled = true
            }

            // With no URL there is nothing larger to load, so the loading state ends at once.
            if (url.isNullOrEmpty()) {
                onLoad(viewer, false)
            } else if (argWaitForUpload) {
                // While an upload is pending, the link is pinged until it exists, with a liveness
                // check on this fragment, and only then loaded.
                url.pingForLinkThatIsGeneratingWithCallback(
                    viewer,
                    45,
                    { Logger2.isAlive(this) },
                    {
                        viewer.loadPreview(previewBlankSize, viewer, url, success, ::onLoad, argLicenseable, screenSize, argPreviewBlankSize)
                    }
                )
            } else {
                viewer.loadPreview(previewBlankSize, viewer, url, success, ::onLoad, argLicenseable, screenSize, argPreviewBlankSize)
            }
        }

        val previewBlankSize = argPreviewBlankSize?.fitInto(screenSize)
        // During an upload wait an explicit argPreviewUrl wins; otherwise the thumb URL, the best
        // thumb for the screen, then argPreviewUrl are tried in turn.
        val previewUrl =
            if (argWaitForUpload && arguments?.containsKey("argPreviewUrl") == true)
                arguments?.getString("argPreviewUrl")
            else
                argLicenseable?.thumbUrl
                    ?: argLicenseable?.getBestThumbVersion(screenSize)?.url
                        ?: arguments?.getString("argPreviewUrl")

        // A Media with no preview URL is shown from its local file: a "file:" URL is converted
        // through its URI to a File, any other path is used as is, and a null path passes null to
        // loadFile.
        val picasso = if (previewUrl == null && argLicenseable is Media) {
            val filePath = argLicenseable.fileUrl
            val mediaFile =  if (filePath != null && filePath.startsWith("file:")) {
                File(URL(filePath).toURI())
            } else {
                filePath?.let { File(it) }
            }
            loadFile(mediaFile)
        } else {
            loadPath(previewUrl, priority = Picasso.Priority.HIGH)
        }

        // When a positive target size is known the request is sized up front; otherwise the bitmap
        // is fetched first so it can be measured.
        if (previewBlankSize != null && previewBlankSize.currentWidth > 0f && previewBlankSize.currentHeight > 0f) {
            picasso
                .withBrokenImageFallback(
                    requireActivity().placeholderDrawable(previewBlankSize, null),
                    true
                )
                .resizeTo(previewBlankSize.currentWidth, previewBlankSize.currentHeight)
                .centerCrop(Gravity.TOP or Gravity.START)

            // Only a network preview chains into loadLargerVersion; a local file is shown once,
            // with no larger load and no progress indicator.
            if (previewUrl != null) {
                view?.findViewById<View>(ViewIds.fabRemoveBackground)?.isEnabled = false
                setProgressVisibility(View.VISIBLE)
                picasso.intoWithCallback(requireView().findViewById(ViewIds.ivImage), this, ::loadLargerVersion)
            } else {
                picasso.into(requireView().findViewById<ImageView>(ViewIds.ivImage))
            }
        } else {
            // The fetch exists to learn the bitmap's dimensions: paid items are sized by
            // resolveSize, others fit the bitmap's own size into the screen.
            picasso.fetch(this) { _, bitmap ->
                val viewer = this
                if (bitmap != null) {
                    val previewSize = if (argLicenseable != null && argLicenseable.paid)
                        Licenseable.ImageVersion.resolveSize(bitmap, screenSize, argLicenseable)
                    else
                        Size(bitmap.width, bitmap.height).fitInto(screenSize)

                    // Keeps any size already taken from the large version or the arguments.
                    if (viewer.previewSize == null)
                        viewer.previewSize = previewSize

                    // The OFFLINE policy reuses the bitmap just fetched instead of downloading it
                    // again; nothing is shown if the fragment is no longer attached to an
                    // activity.
                    viewer.activity?.let { activity ->
                        picasso
                            .networkPolicy(NetworkPolicy.OFFLINE)
                            .withBrokenImageFallback(
                                activity.placeholderDrawable(previewSize, null),
                                true
                            )
                            .resizeTo(previewSize.currentWidth, previewSize.currentHeight)
                            .centerCrop(Gravity.TOP or Gravity.START)

                        if (previewUrl != null)
                            viewer.view?.findViewById<ImageView>(ViewIds.ivImage)?.let {
                                picasso.intoWithCallback(it, viewer, ::loadLargerVersion)
                            }
                        else
                            viewer.view?.findViewById<ImageView>(ViewIds.ivImage)?.let {
                                picasso.into(it)
                            }
                    }
                } else {
                    // Even without a preview bitmap the larger version is tried, with success
                    // false so the placeholder becomes its fallback.
                    loadLargerVersion(viewer, false)
                }
            }
        }

        val backRemoverFlow = arguments?.getBoolean("argBackRemoverFlow") == true
        // Outside the add and background-remover flows the viewer only displays the image, so no
        // editor controls are set up.
        if (!backRemoverFlow && arguments?.getBoolean("argAddFlow") != true)
            return

        // Reads the previewSize property when called, so a size set by a load that finished later
        // is the one used.
        suspend fun loadImage(item: Licenseable?, previewUrl: String?, backRemoverFlow: Boolean) {
            openInEditor(designRepository, sizeRepository, item, previewUrl, previewSize, backRemoverFlow)
        }

        argLicenseable?.let { item ->
            view?.findViewById<ExtendedFloatingActionButton>(ViewIds.fabRemoveBackground)?.apply {
                // In the add flow the same button is relabelled to open the editor; in the
                // background-remover flow it keeps its layout label and icon.
                if (!backRemoverFlow) {
                    setText(R.string.open_in_editor)
                    setIconResource(R.drawable.ic_edit_24dp)
                }
                setOnClickListener { clickedView ->
                    lifecycleScope.launch {
                        // The standard sizes are needed before the image can be opened
                        if (sizeRepository.categories.any())
                            loadImage(item, previewUrl, backRemoverFlow)
                        else {
                            // Disabled for the duration of the fetch so further taps cannot start
                            // another fetch and open meanwhile.
                            clickedView.isEnabled = false
                            val success = sizeRepository.fetchStandardSizes().success
                            clickedView.isEnabled = true

                            // On failure an error is shown and the editor is not opened.
                            if (success)
                                loadImage(item, previewUrl, backRemoverFlow)
                            else
                                this@ImageViewer.showError()
                        }
                    }
                }
                show()
            }

            if (!backRemoverFlow && item is Media) {
                view?.findViewById<FloatingActionButton>(ViewIds.bMore)?.apply {
                    setOnClickListener(MoreClickListener(this@ImageViewer, item, 0))
                    setOnLongClickListener(TooltipLongClickListener(R.string.more_options, this))
                    // The root's minimum height reserves twice the height of both buttons, for
                    // example buttons of 56 and 48 px give 2·56 + 2·48 = 208.
                    onLaidOut { view?.minimumHeight = height * 2 + (view?.findViewById<View>(ViewIds.fabRemoveBackground)?.height ?: 0) * 2 }
                    show()
                }
            } else {
                // Without the More button only the editor button's height is doubled.
                view?.findViewById<ExtendedFloatingActionButton>(ViewIds.fabRemoveBackground)?.onLaidOut {
                    view?.minimumHeight = height * 2
                }
            }

            // Prefetches standard sizes in the background when no size limits are loaded,
            // separately from the click path, which checks categories instead.
            if (sizeRepository.sizeLimits.isEmpty())
                lifecycleScope.launch { sizeRepository.fetchStandardSizes() }
        }
    }

    /** Opens [item] in the editor as a new design, with its background removed when [backRemoverFlow]. */
    fun openImage(item: Licenseable, backRemoverFlow: Boolean) {
        // Uses only the argPreviewUrl argument, not the thumb-derived URL that onCreateView
        // computes.
        val previewUrl = arguments?.getString("argPreviewUrl")
        lifecycleScope.launch {
            openInEditor(designRepository, sizeRepository, item, previewUrl, previewSize, backRemoverFlow)
        }
    }

    /**
     * Loads url into the image view and calls onLoad when done; at every call site here viewer is
     * this same fragment.
     */
    private fun loadPreview(
        previewBlankSize: Size?,
        viewer: ImageViewer,
        url: String?,
        success: Boolean,
        onLoad: ImageViewer.(success: Boolean) -> Unit,
        argLicenseable: Licenseable?,
        screenSize: Size,
        argPreviewBlankSize: Size?,
    ) {
        // Same split as the preview: a known positive size loads directly, an unknown size fetches
        // first to measure the bitmap.
        if (previewBlankSize != null && previewBlankSize.currentWidth > 0f && previewBlankSize.currentHeight > 0f) {
            // After a successful preview its current drawable is the fallback, so a failed larger
            // load keeps the preview visible; otherwise a placeholder of the target size is used.
            viewer.activity?.let { activity ->
                val picasso = loadPath(url, Picasso.Priority.HIGH)
                    .withBrokenImageFallback(
                        if (success)
                            viewer.view?.findViewById<ImageView>(ViewIds.ivImage)?.drawable
                        else
                            activity.placeholderDrawable(previewBlankSize, null),
                        true
                    )
                    .resizeTo(previewBlankSize.currentWidth, previewBlankSize.currentHeight)
                    .centerCrop(Gravity.TOP or Gravity.START)

                viewer.view?.findViewById<ImageView>(ViewIds.ivImage)?.let { picasso.intoWithCallback(it, viewer, onLoad) }
            }
        } else {
            // Measures the larger bitmap, then loads the same URL again into the view at the
            // derived size.
            loadPath(url, Picasso.Priority.HIGH).fetch(viewer) { _, bitmap ->
                if (bitmap != null) {
                    this.activity?.let { activity ->
                        val previewSize = if (argLicenseable != null && argLicenseable.paid)
                            Licenseable.ImageVersion.resolveSize(bitmap, screenSize, argLicenseable)
                        else
                            Size(bitmap.width, bitmap.height).fitInto(screenSize)

                        // Overwrites previewSize only when neither a large-version size nor an
                        // argument size supplied the initial value.
                        if (argLicenseable?.getBestLargeVersion(allowWatermarked = true) == null && argPreviewBlankSize == null)
                            this.previewSize = previewSize

                        val picasso = loadPath(url, Picasso.Priority.HIGH)
                            .withBrokenImageFallback(
                                if (success)
                                    this.view?.findViewById<ImageView>(ViewIds.ivImage)?.drawable
                                else
                                    activity.placeholderDrawable(previewSize, null),
                                true
                            )
                            .resizeTo(previewSize.currentWidth, previewSize.currentHeight)
                            .centerCrop(Gravity.TOP or Gravity.START)

                        this.view?.findViewById<ImageView>(ViewIds.ivImage)?.let { picasso.intoWithCallback(it, this, onLoad) }
                    }
                } else {
                    // A failed fetch still ends the loading state through onLoad.
                    viewer.onLoad(false)
                }
            }
        }
    }
}
