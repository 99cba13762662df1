/*
 * Runs the proof step of a print order: two looping tutorial videos in a view switcher, a status
 * box for getting a PDF proof of the ordered pages, and, in final review, "satisfied" and "terms"
 * check boxes that must be ticked before confirming. onCreate fills the fields from the intent and
 * any saved state before calling super.onCreate, and onCreateFromBundle wires the views.
 * requestPrintProof starts DownloadProjectService, whose progress, download and failure events
 * arrive in onEventMainThread; these set proofSuccess, status and the URL and redraw the box
 * through updateStatusView. Confirming returns RESULT_OK, while finish otherwise reports
 * RESULT_CANCELED with the final-review flag.
 */
package com.dorderio.app.activity.main

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.VideoView
import com.dorderio.app.ServerConfig
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Margins
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.Project
import com.dorderio.app.model.updateProject
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.Format
import com.dorderio.app.network.NotificationService
import com.dorderio.app.utilities.canDownloadFreePdf
import com.dorderio.app.utilities.getProject
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isPresentationsApp
import com.dorderio.app.utilities.showFeedbackForm
import com.dorderio.app.utilities.showUpgradeDialog as showUpgradeDialogFor
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.appPackageName
import com.dorderio.core.base.formatColorHex
import com.dorderio.core.base.getAccentOrCustomColor
import com.dorderio.core.base.getActivity
import com.dorderio.core.base.getColorRes
import com.dorderio.core.base.getIconActiveColor
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.LinkSpanHelper
import com.dorderio.core.util.anyDenied
import com.dorderio.core.util.fromHtml
import com.dorderio.core.util.getJson
import com.dorderio.core.util.hasPermissionsOrRequest
import com.dorderio.core.util.isValidUrl
import com.dorderio.core.util.parseUri
import com.dorderio.core.util.putJson
import com.dorderio.core.util.serialized
import com.dorderio.core.util.setVisibilityWithTint
import com.dorderio.core.util.showToastMessage
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.startServiceSafely
import com.dorderio.core.util.tintView
import com.dorderio.core.view.CheckBox
import com.dorderio.presentations.R
import com.google.android.material.snackbar.Snackbar
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_order_print_proof.*
import org.jetbrains.anko.startActivity

/**
 * Request code 9002 serves both the storage permission request and the proof viewer opened from
 * the status box.
 */
class OrderPrintProofActivity : ToolbarActivity() {
    companion object {}

    private lateinit var project: Project
    /**
     * Indices into project.pages; requestPrintProof fills the project's pages first whenever this
     * is empty.
     */
    private lateinit var pages: IntArray
    private lateinit var order: PrintOrder

    /**
     * Passed to the download service as bleed and slug unless mirrorEdges is set, in which case
     * both go as null.
     */
    private var bleedMargins: Margins? = null
    private var slugMargins: Margins? = null
    private var mirrorEdges: Boolean = false

    /** Set when the status is clicked before the proof is ready, so that it gets opened once downloaded */
    private var requestedProof = false

    /** Whether this is the final review before continuing with the order */
    private var finalReview = false

    /**
     * True from starting the download service until a download or failure event arrives; while
     * set, requestPrintProof starts nothing, and the flag survives recreation through the saved
     * state.
     */
    private var pendingProof = false

    /**
     * Set when Continue is pressed while an upgrade is required, so Continue is pressed again
     * after the proof downloads if dismissProgressDialog returns true.
     */
    private var continueAfterProof = false

    /**
     * Keeps finish from overwriting an OK result with RESULT_CANCELED.
     */
    private var proofConfirmed = false

    /**
     * Three states: true once the proof is downloaded, false after a failure or a denied
     * permission, null while nothing is known or a download is in progress.
     */
    private var proofSuccess: Boolean? = null

    /**
     * Filled from the download event's text or a failure status's valid URL; it is opened in
     * WebContainerActivity and passed back to the service as argUrlString.
     */
    private var urlString: String? = null

    /** The item belonging to [urlString] */
    private var itemName2: String? = null

    /**
     * Latest progress or failure status; its notificationId is used in finish to cancel the
     * download notification.
     */
    private var status: ConversionStatus? = null
    /**
     * Indices whose video is loading; videoReady holds the indices already prepared, so later
     * plays start at once.
     */
    private val videoPrepared = SparseBooleanArray()
    private val videoReady = SparseBooleanArray()
    /**
     * Pulse animators keyed by view id, so a second pulse on the same box cancels the first.
     */
    private val animators = SparseArray<Animator>()

    override val layoutRes get() = R.layout.activity_order_print_proof

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateFromBundle(savedInstanceState: Bundle?) {
        // Highlights the indicator dot that matches the initially shown tutorial.
        llIndicator.getChildAt(vsTutorials.displayedChild).isSelected = true

        vsTutorials.currentView.findViewWithTag<VideoView>("video")?.let {
            playTutorialVideo(it, vsTutorials.displayedChild)
        }

        // The current video is paused before switching, then every dot's selection is recomputed
        // and the newly shown video started.
        vsTutorials.setOnClickListener {
            vsTutorials.currentView.findViewWithTag<VideoView>("video")?.pause()
            vsTutorials.showNext()

            (0 until llIndicator.childCount).forEach { i ->
                llIndicator.getChildAt(i).isSelected = i == vsTutorials.displayedChild
            }

            vsTutorials.currentView.findViewWithTag<VideoView>("video")?.let {
                playTutorialVideo(it, vsTutorials.displayedChild)
            }
        }

        // Any fling with non-zero horizontal velocity advances to the next tutorial whatever its
        // direction; only such flings are reported as consumed.
        val gestureDetector = GestureDetector(getActivity(), object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                if (velocityX != 0f)
                    vsTutorials.performClick()

                return velocityX != 0f
            }
        })

        vsTutorials.setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event) }
        llIndicator.setOnClickListener { vsTutorials.performClick() }

        // The terms text links to the print-order terms page; tapping a link opens it in
        // WebContainerActivity with the URL as "text".
        tvTerms.text = fromHtml(getString(R.string.i_agree_to_the_s_terms_of_use, "${ServerConfig.baseUrl}legal/print-order-terms/?app=1"))
        LinkSpanHelper.setLinkHandler(this, tvTerms) {
            tvTerms.context?.startActivity<WebContainerActivity>("text" to it)
        }

        // Briefly scales a check box up and back down to draw attention to it
        fun CheckBox.pulse() {
            // A running pulse is cancelled and the scale reset to 1, so the new pulse does not
            // start from a half-grown size.
            animators[id]?.let {
                it.cancel()
                scaleX = 1f
                scaleY = 1f
            }
            // Grows to 1.2 over 200 ms, then one reverse repeat shrinks it back over another 200
            // ms.
            val animator = ObjectAnimator.ofPropertyValuesHolder(this,
                    PropertyValuesHolder.ofFloat("scaleX", 1.2f), PropertyValuesHolder.ofFloat("scaleY", 1.2f))
            animator.duration = 200L
            animator.repeatCount = 1
            animator.repeatMode = ValueAnimator.REVERSE
            animators.put(id, animator)
            animator.start()
        }

        // The check boxes and the review button appear only in final review.
        llSatisfied.visibility = if (finalReview) View.VISIBLE else View.GONE
        llTerms.visibility = if (finalReview) View.VISIBLE else View.GONE
        bReview.visibility = if (!finalReview) View.GONE else View.VISIBLE
        // Outside final review the button reads "let's double check"; in final review it reads
        // "upgrade" when an upgrade is required, else "confirm and continue".
        bContinue.setText(when {
            !finalReview -> R.string.lets_double_check
            isUpgradeRequired() -> R.string.upgrade
            else -> R.string.confirm_and_continue
        })
        llSatisfied.setOnClickListener { ivCheckSatisfied.performClick() }
        llTerms.setOnClickListener { ivCheckTerms.performClick() }
        rlStatus.setOnClickListener {
            // true opens the proof (or the upgrade screen when locked); false retries; null also
            // marks the proof as requested, so it opens by itself once the download event arrives.
            when (proofSuccess) {
                true -> {
                    if (isUpgradeRequired())
                        showUpgradeDialog(Event("cmdUpgradeToDownloadPdf"))
                    else
                        startActivityForResult(Intent(this, WebContainerActivity::class.java)
                                .putExtra("text", urlString).putExtra("item", itemName2), 9002)
                }
                false -> requestPrintProof()
                null -> {
                    requestedProof = true
                    requestPrintProof()
                }
            }
        }
        bClose.setOnClickListener { onBackPressed() }
        bRetry.setOnClickListener {
            requestPrintProof()
        }
        bContinue.setOnClickListener {
            // Checks run in order: upgrade first, then the satisfied box, then the terms box. For
            // example, in final review with "satisfied" ticked but "terms" not, only the terms box
            // pulses; with both ticked the activity returns RESULT_OK with its own intent.
            if (isUpgradeRequired()) {
                continueAfterProof = true
                showUpgradeDialog(Event("cmdUpgradeToDownloadPdf"))
            } else if (finalReview && !ivCheckSatisfied.isChecked) {
                ivCheckSatisfied.pulse()
            } else if (finalReview && !ivCheckTerms.isChecked) {
                ivCheckTerms.pulse()
            } else {
                setResult(Activity.RESULT_OK, intent)
                proofConfirmed = true
                finish()
            }
        }
        // Leaves without confirming, so finish reports RESULT_CANCELED with argPrintFinalReview
        // true.
        bReview.setOnClickListener { finish() }

        updateStatusView()

        // An automatic request happens only on a fresh start in final review with no known result
        // and no upgrade needed; a recreated activity keeps its saved state instead.
        if (proofSuccess == null && savedInstanceState == null && finalReview && !isUpgradeRequired())
            requestPrintProof()
    }

    /**
     * Without pages, the project's pages are filled asynchronously, pages becomes every index and
     * the method calls itself again; a null result marks failure. With pages, it starts only when
     * nothing is pending and either the download is free or storage permission is held; otherwise
     * the permission result under 9002 calls it again.
     */
    private fun requestPrintProof() {
        if (pages.isEmpty())
            project.fillPages(this, false) {
                if (it != null) {
                    project = it
                    pages = it.pages.indices.toList().toIntArray()
                    updateProject(it)
                    requestPrintProof()
                } else {
                    proofSuccess = false
                    status = null
                    updateStatusView()
                }
            }
        else if (!pendingProof && (isFreeDownloadAllowed() || hasPermissionsOrRequest(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 9002))) {
            pendingProof = true

            val format = Format.PDF
            val highQuality = format.highQuality

            // Indices of the ordered pages within the project
            val args = DownloadProjectService.createIntent(this, project, format, highQuality, false,
                    order.project!!.pages!!.map { project.pages.indexOfFirst { p -> p.id == it } }.toIntArray())

            if (mirrorEdges)
                DownloadProjectService.putBleed(args, null, null)
            else
                DownloadProjectService.putBleed(args, bleedMargins, slugMargins)

            // A non-empty URL is passed on along with the order id as "item".
            urlString?.takeIf { it.isNotEmpty() }?.let {
                args.putExtra("argUrlString", it)
                args.putExtra("item", order.id)
            }

            // The download event carries a PrintOrder whose id onEventMainThread compares with
            // this order's.
            args.putExtra("print_order", order.serialized)

            startServiceSafely(args)
        }
    }

    /**
     * Needs a PDF project, no free PDF download right and no free proof download. Example: a PDF
     * project outside the PDF flavor and with a free PDF download right is never locked.
     */
    private fun isUpgradeRequired(): Boolean =
            project.isPdf() && !canDownloadFreePdf() && !isFreeDownloadAllowed()

    /** True if downloading the PDF proof of this [order] is free */
    private fun isFreeDownloadAllowed(): Boolean =
            isPdfFlavor() || (isPresentationsApp() && order.project?.parsedPdf == true && !canDownloadFreePdf())

    /**
     * A video not on screen is paused; a prepared one starts directly; otherwise its listeners are
     * set, its source loaded and playback started.
     */
    private fun playTutorialVideo(videoView: VideoView, index: Int) {
        if (index != vsTutorials.displayedChild)
            videoView.pause()
        else if (videoReady[index]) {
            videoView.start()
        } else {
            videoPrepared.put(index, true)
            // Once prepared, the index moves from loading to ready and the method runs again,
            // starting playback only if the video is still on screen.
            videoView.setOnPreparedListener {
                videoPrepared.delete(index)
                videoReady.put(index, true)
                playTutorialVideo(videoView, index)
            }
            // Returning true marks the error as handled after dropping the loading mark.
            videoView.setOnErrorListener { _, _, _ ->
                videoPrepared.delete(index)
                true
            }
            // Calling back on completion makes the shown video loop and pauses one that has been
            // switched away.
            videoView.setOnCompletionListener {
                playTutorialVideo(videoView, index)
            }

            // Only indices 0 and 1 have a video; any other index throws.
            val video = when (index) {
                0 -> R.raw.print_bleed_area
                1 -> R.raw.print_safe_area
                else -> throw IllegalArgumentException("Must define new video resource for index $index")
            }

            videoView.setVideoURI(parseUri("android.resource://$appPackageName/$video"))
            videoView.start()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateStatusView() {
        var background = R.drawable.rectangle_info_rounded

        if ((!requestedProof && (!finalReview || (proofSuccess == null && !pendingProof))) || proofSuccess == true) {
            val locked = isUpgradeRequired()
            setVisibilityWithTint(View.GONE, progressLoading)
            progressLoading.visibility = View.GONE
            bRetry.visibility = View.GONE
            ivLocked.visibility = if (locked) View.VISIBLE else View.GONE
            ivIcon.visibility = View.VISIBLE
            // A locked proof shows a lock and a download icon in the active icon color; an
            // unlocked one shows the info icon in the accent color.
            ivIcon.tintView(if (locked) getIconActiveColor() else getAccentOrCustomColor())
            ivIcon.setImageResource(if (locked) R.drawable.ic_file_download_24dp else R.drawable.ic_info_24dp)
            // The enumeration pattern has every run of non-space characters removed, leaving only
            // its spaces between the question and the accent-coloured prompt.
            tvMessage.text = fromHtml(getTextResource(R.string.best_way_to_ensure_your_design_is_print_ready_q) +
                    getString(R.string.syntax_enumeration, "").replace(Regex("[^ ]+"), "") +
                    "<font color=\"${getAccentOrCustomColor().formatColorHex()}\">${getTextResource(R.string.download_a_print_proof_pdf_to_review)}</font>")
        } else {
            // Failure shows Retry, an error icon, the failure background, and a message that
            // depends on whether the download is free.
            if (proofSuccess == false) {
                setVisibilityWithTint(View.GONE, progressLoading)
                progressLoading.visibility = View.GONE
                bRetry.visibility = View.VISIBLE
                ivLocked.visibility = View.GONE
                ivIcon.visibility = View.VISIBLE
                ivIcon.tintView(getColorRes(R.color.error, this))
                ivIcon.setImageResource(R.drawable.ic_exclamation_24dp)
                tvMessage.text = getString(if (isFreeDownloadAllowed()) R.string.failed_to_process_s else R.string.failed_to_download_s, "PDF")
                background = R.drawable.rectangle_failure_rounded
            } else {
                // In progress, the spinner shows with the status message, or, when that is missing
                // or empty, a "preparing" text; a paid download adds a hint to check
                // notifications.
                setVisibilityWithTint(View.VISIBLE, progressLoading)
                bRetry.visibility = View.GONE
                ivLocked.visibility = View.GONE
                ivIcon.visibility = View.INVISIBLE
                tvMessage.text = status?.message?.ifEmpty { null }
                        ?: if (isFreeDownloadAllowed()) getTextResource(R.string.preparing_file) else getString(R.string.preparing_file) + '\n' + getString(R.string.check_your_notifications_for_requested_download)
            }
        }

        rlStatus.setBackgroundResource(background)
    }

    @SuppressLint("SetTextI18n")
    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdPrintPdfDownloaded" -> {
                val order = event.payload as? PrintOrder
                // Events for any other order are ignored.
                if (order?.id == this.order.id) {
                    proofSuccess = true
                    status = null
                    urlString = event.text
                    itemName2 = event.extra
                    pendingProof = false
                    updateStatusView()

                    // A pending user request opens the proof through the status box's success
                    // path; otherwise a Continue left waiting for the proof is pressed again.
                    if (requestedProof) {
                        requestedProof = false
                        rlStatus.callOnClick()
                    } else if (continueAfterProof && dismissProgressDialog())
                        bContinue.callOnClick()
                }
            }
            "cmdPrintPdfDownloadFail" -> {
                // Failure handling waits one second, and pendingProof is cleared only then, so
                // requests within that second start nothing.
                runDelayed(1000L) {
                    proofSuccess = false
                    status = event.payload as? ConversionStatus
                    // A valid URL from the status wins over the event's text.
                    urlString = status?.url?.takeIf { isValidUrl(it) } ?: event.text

                    // A failure without a status counts as a cancellation: it gets a toast along
                    // with the refreshed status view.
                    if (status == null) {
                        updateStatusView()
                        showToastRes(R.string.request_cancelled)
                    } else {
                        updateStatusView()

                        // For a CONTACT action an indefinite error snackbar offers Help, which
                        // opens the feedback form with the reason "download_timeout".
                        if (status?.action == FileAction.CONTACT)
                            showSnackbarText(status!!.message, Snackbar.LENGTH_INDEFINITE, getColorRes(R.color.error, this), getTextResource(R.string.help)) {
                                showFeedbackForm(params = { it.put("reason", "download_timeout") })
                            }
                    }

                    pendingProof = false
                }
            }
            "cmdPrintPdfDownloadProgress" -> {
                // A null result with pendingProof set shows the spinner in final review or after a
                // user request; otherwise the info view stays.
                proofSuccess = null
                status = event.payload as? ConversionStatus
                updateStatusView()
            }
        }
    }

    /**
     * A denial shows the failure view and a toast; a grant resets the state and retries; an empty
     * result changes nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 9002) {
            if (anyDenied(grantResults)) {
                proofSuccess = false
                status = null
                updateStatusView()
                showToastMessage(getString(R.string.s_need_access_to_your_downloads_folder_to_save_your_file, getTextResource(R.string.app_name_full)))
            } else if (grantResults.isNotEmpty()) {
                proofSuccess = null
                status = null
                updateStatusView()
                requestPrintProof()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Accepting in the proof viewer confirms the proof and returns RESULT_OK without extras.
        if (requestCode == 9002 && resultCode == Activity.RESULT_OK) {
            proofConfirmed = true

            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * Reports cancellation with the final-review flag unless confirmed, and cancels the download
     * notification of the current status.
     */
    override fun finish() {
        if (!proofConfirmed) {
            setResult(Activity.RESULT_CANCELED, Intent().putExtra("argPrintFinalReview", finalReview))
        }

        status?.let {
            NotificationService.cancelNotification<DownloadProjectService>(this, it.notificationId)
        }

        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Missing extras fall back to an empty Project, every page index, an empty PrintOrder and
        // no margins.
        project = intent?.extras?.getProject() ?: Project()
        pages = intent?.getIntArrayExtra("argPrintPages") ?: project.pages.indices.toList().toIntArray()
        order = intent?.extras?.getJson("argPrintOrder", object : TypeToken<PrintOrder>() {}) ?: PrintOrder()
        bleedMargins = intent?.extras?.getJson("argPrintBleed", object : TypeToken<Margins>() {})
        slugMargins = intent?.extras?.getJson("argPrintSlug", object : TypeToken<Margins>() {})
        mirrorEdges = intent?.getBooleanExtra("argPrintMirrorEdges", false) ?: false
        finalReview = intent?.getBooleanExtra("argPrintFinalReview", false) ?: false
        pendingProof = savedInstanceState?.getBoolean("PENDING_PROOF") ?: false
        requestedProof = savedInstanceState?.getBoolean("REQUESTED_PROOF") ?: false
        // Saved state wins over the intent for the URL and the item.
        urlString = savedInstanceState?.getString("argUrlString") ?: intent.getStringExtra("argUrlString")
        itemName2 = savedInstanceState?.getString("item") ?: itemName
        // A saved result wins; otherwise a known item, or a URL with a free download, counts as
        // success; else the value stays null.
        proofSuccess = when {
            savedInstanceState != null && savedInstanceState.containsKey("SUCCESS") -> savedInstanceState.getBoolean("SUCCESS")
            itemName2 != null || (urlString != null && isFreeDownloadAllowed()) -> true
            else -> proofSuccess
        }
        status = savedInstanceState?.getJson("STATUS", object : TypeToken<ConversionStatus>() {})

        super.onCreate(savedInstanceState)
    }

    /**
     * Null values remove their keys, so a restore falls back to the intent or to null; a missing
     * SUCCESS key restores proofSuccess as null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("PENDING_PROOF", pendingProof)
        outState.putBoolean("REQUESTED_PROOF", requestedProof)
        proofSuccess?.let { outState.putBoolean("SUCCESS", it) } ?: outState.remove("SUCCESS")
        urlString?.let { outState.putString("argUrlString", it) } ?: outState.remove("argUrlString")
        itemName2?.let { outState.putString("item", it) } ?: outState.remove("item")
        status?.let { outState.putJson("STATUS", it) } ?: outState.remove("STATUS")
    }
}

/** Opens the upgrade screen for the feature [event] stands for; its command names the reason. */
private fun android.content.Context.showUpgradeDialog(event: Event) = showUpgradeDialogFor(event.command)
