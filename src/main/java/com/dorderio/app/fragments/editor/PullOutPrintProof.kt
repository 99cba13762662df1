/*
 * Shows the state of a print-proof PDF download and allows continuing to delivery only once the
 * proof has been reviewed, marked satisfactory and the terms accepted. requestProofCheck asks for
 * storage permission and sends cmdCheckProof. Download progress, completion and failure then
 * arrive through onEventMainThread, which sets the shared success flag (null in progress, false
 * failed, true downloaded) and calls updateUi to redraw the status panel and report the content
 * height. The Continue button checks the three conditions and starts OrderPrintDeliveryActivity.
 * State is saved in onSaveInstanceState and restored in onCreate, so recreation does not request
 * the proof again.
 */
package com.dorderio.app.fragments.editor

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
import android.view.View
import androidx.core.util.set
import com.dorderio.app.Screen
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.activity.main.OrderPrintDeliveryActivity
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.model.FileAction
import com.dorderio.app.utilities.showFeedbackFormAppendingData as help
import com.dorderio.app.utilities.open as viewPDF
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.SelectableLinkMovementMethod
import com.dorderio.core.util.anyDenied
import com.dorderio.core.util.doOnNextLayout
import com.dorderio.core.util.getObject
import com.dorderio.core.util.isValidWebUrl
import com.dorderio.core.util.putObject
import com.dorderio.core.util.requestPermissions
import com.dorderio.core.util.snackbar
import com.dorderio.core.util.tint
import com.dorderio.core.util.toHtml
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toast
import com.dorderio.core.util.updateVisibility
import com.dorderio.presentations.R
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.fragment_pull_out_print_proof.*
import com.dorderio.app.ServerConfig
import com.dorderio.core.base.Config
import com.dorderio.app.model.DownloadStatus
import com.dorderio.app.model.PrintOrder
import com.dorderio.core.util.handleActivityReturn
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.base.colorOf
import com.dorderio.core.base.formatOf
import com.dorderio.core.base.resString
import com.dorderio.core.util.runningActivities
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import com.dorderio.core.base.waitFor
import java.io.File
import com.dorderio.app.activity.main.PrintOrderTypeToken

class PullOutPrintProof : ScreenFragment() {

    /**
     * Read from arguments in onCreate; its id filters download events, and its fileUrl is set just
     * before it is sent to delivery.
     */
    private lateinit var order: PrintOrder
    /**
     * Last height sent with cmdSetPullOutPickerHeight; the event is sent only when the measured
     * height differs, so repeat layouts send nothing.
     */
    private var pickerHeight = 0
    private var mirrorEdges = false
    private var reviewed = false
    /**
     * Tri-state: null means in progress or not started, false means failed or permission denied,
     * true means the PDF is downloaded.
     */
    private var success: Boolean? = null
    private var urlString: String? = null
    /**
     * Local path of the downloaded PDF; review opens it with File(item), and onStop counts a
     * review only when it is set.
     */
    private var item: String? = null
    private var status: DownloadStatus? = null
    override val screen = Screen.PULL_OUT_PRINT_PROOF
    /**
     * Running pulse animators keyed by view id, so a second tap cancels the earlier pulse on the
     * same view before starting a new one.
     */
    private val highlightAnimators = SparseArray<Animator>()

    override fun getLayoutRes(): Int =
        R.layout.fragment_pull_out_print_proof

    fun requestProofCheck() {
        // cmdCheckProof goes out only when requestPermissions returns true; after a grant,
        // onRequestPermissionsResult calls this method again.
        if (requestPermissions(
                9002,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) {
            Event(
                "cmdCheckProof",
                urlString,
                flag = mirrorEdges
            ).send()
        }
    }

    @SuppressLint("SetTextI18n")
    fun updateUi() {
        progressLoading?.updateVisibility(if (success == null) View.VISIBLE else View.GONE)

        if (success != null)
            progressLoading?.visibility = View.GONE

        // Three panel states follow success: null shows the neutral background with the status or
        // preparing message, false shows the error icon and a Retry action, and true shows the
        // green icon and Review. Only the true branch enables the checkboxes and Continue.
        rlStatus?.run {
            if (success == null) {
                ivIcon?.visibility = View.GONE
                bAction?.visibility = View.GONE
                // Falls back to a two-line preparing message when no DownloadStatus has arrived
                // yet.
                tvMessage?.text = status?.message ?: "${resString(R.string.preparing_file)}\n${resString(R.string.check_your_notifications_for_requested_download)}"
                tvSatisfied?.isEnabled = false
                // tvTerms takes the colour that tvSatisfied's colour list gives for the
                // not-checkable state, falling back to its default colour.
                tvTerms?.setTextColor(tvSatisfied.textColors.getColorForState(intArrayOf(-android.R.attr.state_checkable), tvSatisfied.textColors.defaultColor))
                cbSatisfied?.isEnabled = false
                cbTerms?.isEnabled = false
                bContinue?.isEnabled = false

                setBackgroundResource(R.drawable.rectangle_neutral_rounded)
            } else if (success == false) {
                ivIcon?.visibility = View.VISIBLE
                bAction?.run {
                    visibility = View.VISIBLE
                    setText(R.string.retry)
                    setOnClickListener {
                        // Retry clears reviewed, so a proof downloaded again must be opened again
                        // before Continue passes.
                        reviewed = false
                        success = null
                        requestProofCheck()
                    }
                }
                tvMessage?.text = formatOf(R.string.failed_to_download_s, "PDF")
                ivIcon?.tint(colorOf(R.color.error))
                ivIcon?.setImageResource(R.drawable.ic_exclamation_24dp)
                tvSatisfied?.isEnabled = false
                tvTerms?.setTextColor(tvSatisfied.textColors.getColorForState(intArrayOf(-android.R.attr.state_checkable), tvSatisfied.textColors.defaultColor))
                cbSatisfied?.isEnabled = false
                cbTerms?.isEnabled = false
                bContinue?.isEnabled = false

                setBackgroundResource(R.drawable.rectangle_failure_rounded)
            } else {
                ivIcon?.visibility = View.VISIBLE
                // Only this branch sets rlTerms visible; the other branches do not hide it again.
                rlTerms?.visibility = View.VISIBLE
                bAction?.run {
                    visibility = View.VISIBLE
                    setText(R.string.review_pdf_proof)
                    setOnClickListener {
                        item?.let { item ->
                            val originallyRunningActivities = runningActivities
                            activity?.viewPDF(File(item))
                            // Another activity showing up means the PDF was opened, so the proof counts as reviewed
                            waitFor(1000) {
                                if (runningActivities != originallyRunningActivities && success == true && this@PullOutPrintProof.item != null)
                                    reviewed = true
                            }
                        }
                    }
                }
                tvMessage?.setText(R.string.download_complete)
                ivIcon?.tint(colorOf(R.color.green))
                ivIcon?.setImageResource(R.drawable.ic_done_24dp)
                tvSatisfied?.isEnabled = true
                tvTerms?.setTextColor(tvSatisfied.textColors)
                cbSatisfied?.isEnabled = true
                cbTerms?.isEnabled = true
                bContinue?.isEnabled = true

                setBackgroundResource(R.drawable.rectangle_success_rounded)
            }
        }

        // On a fresh start, the height is read on the next layout pass; otherwise it is read 100
        // ms later. Example: a first layout of 480 changes pickerHeight from 0 to 480 and sends
        // it, and a later reading of 480 sends nothing.
        if (success == null && status == null) {
            rlContent?.doOnNextLayout(this) {
                val newHeight = it.height
                if (newHeight != pickerHeight) {
                    pickerHeight = newHeight
                    Event("cmdSetPullOutPickerHeight", newHeight).send()
                }
            }
        } else {
            waitFor(100) {
                rlContent?.height?.let { newHeight ->
                    if (newHeight != pickerHeight) {
                        pickerHeight = newHeight
                        Event("cmdSetPullOutPickerHeight", newHeight).send()
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 9002 here is the result from OrderPrintDeliveryActivity started by Continue; only
        // RESULT_OK ends the print flow, and any other result leaves this screen as it was.
        when (requestCode) {
            9002 -> {
                handleActivityReturn()
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        Event("cmdCancelPrintFlow").send()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without the argument, an empty PrintOrder is used, and its id is then the one compared
        // against download events.
        order = arguments?.getObject("argPrintOrder", PrintOrderTypeToken()) ?:
                PrintOrder()
        mirrorEdges = arguments?.getBoolean("argPrintMirrorEdges") == true
        reviewed = savedInstanceState?.getBoolean("REVIEWED") == true
        // containsKey is needed because getBoolean returns false for a missing key, which would
        // turn "in progress" into "failed".
        success = if (savedInstanceState?.containsKey("SUCCESS") == true)
            savedInstanceState.getBoolean("SUCCESS")
        else
            success
        urlString = savedInstanceState?.getString("argUrlString")
        item = savedInstanceState?.getString("item")
        status = savedInstanceState?.getObject("STATUS", DownloadStatusTypeToken())
    }

    @SuppressLint("SetTextI18n")
    fun onEventMainThread(event: Event) {
        when (event.key) {
            "cmdPrintPdfDownloaded" -> {
                // Events are ignored unless isAlive is true; each handled event also answers with
                // cmdPrintPullOutPickerStillAlive.
                if (isAlive) {
                    val downloadedOrder = event.data as? PrintOrder
                    if (downloadedOrder?.id == order.id) {
                        Event("cmdPrintPullOutPickerStillAlive").send()

                        success = true
                        // event.text carries the proof URL and event.extra the local file path.
                        urlString = event.text
                        item = event.extra
                        updateUi()

                        // If the activity is not being recreated, a newly arrived proof has not
                        // been reviewed yet.
                        if (toolbarActivity?.isChangingConfigurations != true)
                            reviewed = false
                    }
                }
            }

            "cmdPrintPdfDownloadFail" -> {
                if (isAlive) {
                    Event("cmdPrintPullOutPickerStillAlive").send()

                    success = false
                    status = event.data as? DownloadStatus
                    // A status URL that is a valid web URL takes priority over the event text.
                    urlString = if (status?.url?.isValidWebUrl == true) status!!.url else event.text
                    // A failure event without a DownloadStatus is treated as a cancellation: a
                    // snackbar is shown and the screen goes back instead of showing the failed
                    // panel.
                    if (status != null) {
                        updateUi()

                        // For the CONTACT action, an indefinite snackbar offers Help, which opens
                        // the feedback form with reason download_timeout.
                        if (status?.action == FileAction.CONTACT) {
                            showSnackbar(
                                status!!.errorMessage,
                                Snackbar.LENGTH_INDEFINITE,
                                colorOf(R.color.error),
                                resString(R.string.help),
                                null
                            ) {
                                activity?.help { it.put("reason", "download_timeout") }
                            }
                        }
                    } else {
                        snackbar(R.string.request_cancelled)
                        goBack2()
                    }
                }
            }

            "cmdPrintPdfDownloadProgress" -> {
                if (isAlive) {
                    Event("cmdPrintPullOutPickerStillAlive").send()

                    // A progress event puts the panel back into the in-progress state and shows
                    // the status message.
                    success = null
                    status = event.data as? DownloadStatus
                    updateUi()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            9002 -> {
                // Denial shows the failed panel with Retry plus a toast; a grant shows the
                // progress panel and sends the check again.
                if (grantResults.anyDenied) {
                    success = false
                    updateUi()
                    toast(formatOf(R.string.s_need_access_to_your_downloads_folder_to_save_your_file, AppInfo.brandName()))
                } else {
                    success = null
                    updateUi()
                    requestProofCheck()
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean("REVIEWED", reviewed)
        // Null values are removed instead of stored, so onCreate finds no key and keeps them null.
        success?.let { outState.putBoolean("SUCCESS", it) } ?: outState.remove("SUCCESS")
        urlString?.let { outState.putString("argUrlString", it) } ?: outState.remove("argUrlString")
        item?.let { outState.putString("item", it) } ?: outState.remove("item")
        status?.let { outState.putObject("STATUS", it) } ?: outState.remove("STATUS")
    }

    override fun onStop() {
        // Leaving the screen while a downloaded file exists, for example when a viewer comes to
        // the front, counts as reviewing the proof.
        if (success == true && item != null)
            reviewed = true

        super.onStop()
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        // Defaults to step 3 of 3 when the step arguments are absent.
        tvStep.text =
            formatOf(
                R.string.step_d1_of_d2,
                arguments?.getInt("argPrintStepCurrent", 3) ?: 3,
                arguments?.getInt("argPrintStepTotal", 3) ?: 3
            )

        tvTerms.apply {
            text = formatOf(
                R.string.i_agree_to_the_s_terms_of_use,
                "${ServerConfig.baseUrl}legal/print-order-terms/?app=1"
            ).toHtml()

            // Links in the terms text open WebContainerActivity, passing the clicked link as
            // "text".
            SelectableLinkMovementMethod.INSTANCE.applyTo(this, false) {
                context?.startActivity<WebContainerActivity>("text" to it)
            }
        }

        llSatisfied.setOnClickListener(CheckBoxToggleListener(0, this))
        llTerms.setOnClickListener(CheckBoxToggleListener(1, this))

        bContinue.setOnClickListener {
            // The pulse scales the view to 1.2 over 200 ms and reverses once, about 400 ms in
            // total; cancelling first and resetting the scale keeps a repeat tap from starting at
            // an enlarged size.
            fun View.highlight() {
                val animator = highlightAnimators[id]
                if (animator != null) {
                    animator.cancel()
                    scaleX = 1f
                    scaleY = 1f
                }
                ObjectAnimator.ofPropertyValuesHolder(this,
                    PropertyValuesHolder.ofFloat("scaleX", 1.2f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.2f)).apply {
                    duration = 200
                    repeatCount = 1
                    repeatMode = ValueAnimator.REVERSE
                    highlightAnimators[id] = this
                    start()
                }
            }

            // All three checks run without stopping early, so every missing condition is
            // highlighted at once; only unchecked terms also shows a snackbar.
            val hasErrors = fun (): Boolean {
                var hasErrors = false

                // Has the proof been reviewed?
                if (!reviewed) {
                    hasErrors = true
                    bAction?.highlight()
                }

                // Is it satisfactory?
                if (cbSatisfied?.isChecked != true) {
                    hasErrors = true
                    cbSatisfied?.highlight()
                }

                // Have the conditions been checked?
                if (cbTerms?.isChecked != true) {
                    snackbar(R.string.terms_must_be_accepted_to_proceed)
                    hasErrors = true
                    cbTerms?.highlight()
                }

                return hasErrors
            }()

            if (!hasErrors) {
                val url = urlString

                // Without a proof URL, Continue does nothing even when every check passes.
                if (url != null) {
                    // The URL is written into the order before it is serialized, so the delivery
                    // screen gets it both inside the order and as argUrlString.
                    order.fileUrl = url

                    activity?.intentFor<OrderPrintDeliveryActivity>(
                        "argPrintOrder" to toJson(order),
                        "argUrlString" to url
                    )?.let { startActivityForResult(it, 9002) }
                }
            }
        }

        // Draws the panel from the state restored in onCreate before any new event arrives.
        updateUi()

        // The proof is requested only on first creation; a restored result, or a recreated
        // fragment that is still in progress, waits for events instead.
        if (success == null && savedInstanceState == null)
            requestProofCheck()
    }
}
