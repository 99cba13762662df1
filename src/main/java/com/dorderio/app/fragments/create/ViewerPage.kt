/*
 * Shows one page of a project: a zoomable photo view for image pages, or a separate PDF layout
 * when the project is a raw PDF and the build is not the PDF flavor. onCreate rebuilds the project
 * from the fragment arguments, onScreenCreated sets up the photo view and starts the first load,
 * and later loads come from visibility changes or an on-the-fly JPEG event. Each load fetches a
 * small thumbnail first, then a larger preview while the page is visible, and reports missing
 * previews to the project when a load fails. The loading flag and viewCache are shared by all
 * these paths.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.brokenImageDrawable
import com.dorderio.app.utilities.fittedSize
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.pdfMutex
import com.dorderio.app.utilities.runIfOnlineForFragment
import com.dorderio.app.utilities.scaledToFit
import com.dorderio.app.utilities.toProject
import com.dorderio.core.base.screenSize
import com.dorderio.core.base.showBrokenAttachment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.into
import com.dorderio.core.util.isAvailable
import com.dorderio.core.util.loadPath
import com.dorderio.core.util.log
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.resizeToScreen
import com.dorderio.core.util.withBrokenImageFallback
import com.dorderio.core.view.TextView
import com.dorderio.presentations.R
import com.github.chrisbanes.photoview.PhotoView
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import java.util.concurrent.CancellationException

class ViewerPage : ScreenFragment() {
    companion object {}

    lateinit var project: Project
    @JvmField
    var loading = false
    @JvmField
    val viewCache = LinkedHashMap<Int, View>()

    /**
     * Reads project, so it must not run before onCreate has assigned it, or the lateinit access
     * throws.
     */
    override fun getLayoutRes() = if (project.isRawPdf && !isPdfFlavor) R.layout.fragment_viewer_page_pdf else R.layout.fragment_viewer_page
    override val screen = Screen.VIEWER_PAGE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments fall back to an empty Project.
        project = arguments?.toProject() ?: Project()
    }

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        // Resets the flag so a load left from an earlier view cannot block reloads in
        // onUserVisibilityChanged.
        loading = false

        // PhotoView takes minimum, medium and maximum zoom here; raw PDF pages have no photo view
        // to set up.
        if (!project.isRawPdf) {
            (findViewCached(ViewIds.photoView) as PhotoView?)?.setScaleLevels(1f, 2f, 5f)
            (findViewCached(ViewIds.photoView) as PhotoView?)?.setOnClickListener(CreateClickListener(this, 5))
        }

        // An empty encoded id skips the initial load.
        if (project.getEncodedId().isNotEmpty())
            loadImage(false)
    }

    override fun onUserVisibilityChanged(visible: Boolean) {
        // Reloads on becoming visible, but not while a load is already running, so repeated
        // visibility changes do not stack requests.
        if (visible && !project.isRawPdf && !project.matchesPrintProduct(page) && !loading)
            loadImage(false)
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    /** Looks up a view of this fragment once and keeps it in [viewCache]. */
    fun findViewCached(id: Int): View? {
        // A view that is missing, or a fragment with no view yet, returns null without caching, so
        // a later call tries the lookup again.
        var view = viewCache[id]
        if (view == null) {
            view = getView()?.findViewById(id) ?: return null
            viewCache[id] = view
        }
        return view
    }

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdOnTheFlyJpegIsNowThere" -> {
                // The event matches only when its text is this project's encoded id and its delay
                // field is the id of this fragment's page.
                if (
                    event.text == project.encodedId &&
                    event.delay == project.pages.getOrNull(page)?.id
                ) {
                    // Only an explicit false flag counts as a failed ping; a null or true flag
                    // passes false.
                    loadImage(event.flag == false)
                }
            }
        }
    }

    /**
     * Loads the preview of the current page into the photo view and returns the error that stopped it, if any.
     * @param pingFailed If `true`, a broken image fallback is shown and the missing preview is not requested again.
     */
    fun loadImage(pingFailed: Boolean): Throwable? = try {
        if (project.isRawPdf) {
            if (findViewCached(ViewIds.pdfView) != null) {
                project
                pdfMutex
            }
        } else if (project.matchesPrintProduct(page)) {
            (findViewCached(ViewIds.tvStatus) as TextView?)?.setVisibility(View.GONE)
            loadPath(null, Picasso.Priority.HIGH)
                .into(findViewCached(ViewIds.photoView) as PhotoView?)
        } else {
            // Set before the requests and cleared in every completion branch below.
            loading = true
            (findViewCached(ViewIds.tvStatus) as TextView?)?.setVisibility(View.GONE)

            // An out-of-range page throws here; the catch logs the error and returns it.
            val pageItem = project.pages[page]
            val s = Size(pageItem.width, pageItem.height)
            // The bound is twice the screen in each direction, so a 1080 by 1920 screen allows up
            // to 2160 by 3840.
            val displaySize = Size(screenSize.widthPixels * 2f, screenSize.heightPixels * 2f)
            val size = scaledToFit(s, displaySize)

            // Applied to both the thumbnail and the larger request so they share cache policy,
            // resize and fallback.
            val decorate: RequestCreator.() -> Unit = {
                if (project.wasCreatedWithoutOpening()) {
                    networkPolicy(NetworkPolicy.NO_STORE)
                    memoryPolicy(MemoryPolicy.NO_STORE)
                }

                project.printProduct?.transformRequest(this, page)

                if (size.currentWidth > 0f && size.currentHeight > 0f) {
                    resizeTo(size.currentWidth, size.currentHeight).centerInside()

                    if (pingFailed) {
                        withBrokenImageFallback(
                            brokenImageDrawable(activity, size, null),
                            true
                        )
                    }
                } else {
                    // Without a usable page size the request is sized to the screen, and the
                    // fallback drawable is fitted to the page's width and height inside that
                    // result.
                    val resizedTo = resizeToScreen()

                    if (pingFailed) {
                        withBrokenImageFallback(
                            brokenImageDrawable(
                                activity,
                                fittedSize(pageItem.width, pageItem.height, resizedTo.x, resizedTo.y),
                                null
                            ),
                            true
                        )
                    }
                }
            }

            // Small thumbnail first, then a larger preview once it is in
            loadPath(pageItem.getUrl("/344/"), Picasso.Priority.HIGH)
                .also(decorate)
                .into(findViewCached(ViewIds.photoView) as PhotoView, this) { thumbLoaded ->
                    val desiredSize = if (screenSize.widthPixels < 1024) "/877/" else "/1754/"
                    // Screens narrower than 1024 pixels ask for the "/877/" preview, wider ones
                    // for "/1754/". A failed thumbnail on a hidden page ends the load here; on a
                    // visible page the larger preview is still tried.
                    if (!thumbLoaded && !userVisible && isAvailable(this)) {
                        loading = false

                        if (!pingFailed) {
                            runIfOnlineForFragment {
                                // The page is passed as its index plus one.
                                project.pingMissing(activity ?: return@runIfOnlineForFragment, page + 1, pageItem, desiredSize)
                            }
                        }
                    } else if (userVisible && isAvailable(this)) {
                        // The thumbnail already shown becomes the placeholder, so the view keeps
                        // an image while the larger preview loads.
                        val creator = loadPath(pageItem.getUrl(desiredSize), Picasso.Priority.HIGH)
                            .also(decorate)
                        (findViewCached(ViewIds.photoView) as PhotoView?)?.drawable?.let { creator.placeholder(it) }
                        (findViewCached(ViewIds.photoView) as PhotoView?)?.let {
                            creator.into(it, this) { loaded ->
                                loading = false

                                if (!loaded && !pingFailed && isAvailable(this)) {
                                    runIfOnlineForFragment {
                                        // The broken-attachment status is skipped when the
                                        // fragment was started with the "auto_create" action.
                                        if (arguments?.getString("argAction") != "auto_create")
                                            (findViewCached(ViewIds.tvStatus) as TextView?)?.showBrokenAttachment()

                                        project.pingMissing(activity ?: return@runIfOnlineForFragment, page + 1, pageItem, desiredSize)
                                    }
                                }
                            }
                        }
                    } else {
                        // Covers a loaded thumbnail on a hidden page or a fragment that is no
                        // longer available: no larger preview is requested.
                        loading = false
                    }
                }
        }
        // Null means no exception was thrown while the requests were set up.
        null
    } catch (t: Throwable) {
        // Cancellation is rethrown so it propagates to the caller; any other error is logged and
        // returned.
        if (t is CancellationException) throw t else t.apply { log(6, this) }
    }
}
