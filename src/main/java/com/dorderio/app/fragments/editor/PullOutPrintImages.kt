/*
 * Shows the image-quality check for a print order's last page as a status box with a loading,
 * high-quality or low-quality state. onCreate reads the order from arguments and restores the
 * saved result. onCreateView draws the UI and, when no result exists yet, sends
 * cmdCheckImageQuality. Results come back through onEventMainThread, which updates the shared
 * passed flag and redraws. After each redraw, updateUi reports the content height to the picker
 * through cmdSetPullOutPickerHeight, skipping heights it has already sent.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.applyVisibility
import com.dorderio.core.util.doAfterLayoutChanges
import com.dorderio.core.util.getObject
import com.dorderio.core.util.setImageTint
import com.dorderio.presentations.R
import kotlinx.android.synthetic.main.fragment_pull_out_print_images.*
import com.dorderio.app.model.PrintOrder
import com.dorderio.core.util.isReady
import com.dorderio.core.base.colorOf
import com.dorderio.core.base.formatString
import com.dorderio.core.base.runDelayed

class PullOutPrintImages : ScreenFragment() {
    override val screen: Screen = Screen.PULL_OUT_PRINT_IMAGES

    private lateinit var order: PrintOrder
    /**
     * Three states: null while the check is pending, true for high quality, false for low quality;
     * every branch of updateUi depends on it.
     */
    private var passed: Boolean? = null
    /**
     * Height last sent to the picker; starting at 0 means the first nonzero measurement is always
     * sent, and a repeat of the same height is not.
     */
    private var lastHeight = 0

    private fun updateUi() {
        // The spinner is visible only while the result is unknown.
        progressLoading?.applyVisibility(if (passed == null) View.VISIBLE else View.GONE)

        if (passed != null)
            progressLoading?.visibility = View.GONE

        rlStatus?.run {
            setBackgroundResource(
                when (passed) {
                    null -> {
                        ivIcon?.visibility = View.INVISIBLE
                        bSkip?.visibility = View.GONE
                        bContinue?.visibility = View.INVISIBLE
                        tvMessage?.setText(R.string.loading)

                        R.drawable.rectangle_neutral_rounded
                    }
                    true -> {
                        ivIcon?.visibility = View.VISIBLE
                        bSkip?.visibility = View.GONE
                        bContinue?.run {
                            visibility = View.VISIBLE
                            // After a pass, Continue triggers whatever click handler bSkip holds,
                            // so both buttons lead to the same action.
                            setOnClickListener { bSkip?.callOnClick() }
                            setText(R.string.action_continue)
                        }
                        tvMessage?.setText(R.string.your_images_are_high_quality_and_will_look_clear_and_sharp_when_printed)
                        ivIcon?.run {
                            setImageTint(colorOf(R.color.green))
                            setImageResource(R.drawable.ic_done_24dp)
                        }

                        R.drawable.rectangle_success_rounded
                    }
                    false -> {
                        ivIcon?.visibility = View.VISIBLE
                        bSkip?.visibility = View.VISIBLE
                        bContinue?.run {
                            visibility = View.VISIBLE
                            setOnClickListener { }
                            setText(R.string.fix)
                        }
                        tvMessage?.setText(R.string.your_images_are_low_quality_and_will_look_blurry_or_pixelated_when_printed)
                        ivIcon?.run {
                            setImageTint(colorOf(R.color.error))
                            setImageResource(R.drawable.ic_exclamation_24dp)
                        }

                        R.drawable.rectangle_failure_rounded
                    }
                }
            )
        }

        // Report the content height so the picker can resize to fit it
        if (passed == null) {
            // While loading, the height is read inside the callback that doAfterLayoutChanges
            // runs, tied to this fragment, rather than immediately.
            rlContent?.run {
                doAfterLayoutChanges(this@PullOutPrintImages) {
                    val newHeight = height

                    if (newHeight != lastHeight) {
                        lastHeight = newHeight
                        Event("cmdSetPullOutPickerHeight", newHeight).send(0L)
                    }
                }
            }
        } else {
            // Result states read the height after 100 ms; if rlContent is null by then, nothing is
            // sent and lastHeight is unchanged.
            runDelayed(100L) {
                rlContent?.height?.let { newHeight ->
                    if (newHeight != lastHeight) {
                        lastHeight = newHeight
                        Event("cmdSetPullOutPickerHeight", newHeight).send(0L)
                    }
                }
            }
        }
    }

    override fun getLayoutRes() = R.layout.fragment_pull_out_print_images

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without an argPrintOrder argument, an empty PrintOrder is used.
        order = arguments?.getObject("argPrintOrder", PrintOrderToken()) ?: PrintOrder()

        // The value is restored only when the key exists, so a pending check stays null instead of
        // becoming false through getBoolean's default.
        if (savedInstanceState != null && savedInstanceState.containsKey("PASSED"))
            passed = savedInstanceState.getBoolean("PASSED")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        // With no step arguments this formats step 1 of 3.
        tvStep.text = formatString(R.string.step_d1_of_d2,
            arguments?.getInt("argPrintStepCurrent", 1) ?: 1,
            arguments?.getInt("argPrintStepTotal", 3) ?: 3)

        updateUi()

        // A restored result skips a new check; otherwise the last page id is sent, or null text
        // when the page list is empty.
        if (passed == null) {
            val images = order.project!!.pageIds!!
            val image = images.lastOrNull()
            Event("cmdCheckImageQuality", text = image?.toString()).send(0L)
        }

        bSkip.setOnClickListener { }
    }

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdCheckImageQualityFinished" -> {
                // Events that arrive when the fragment is not ready are dropped, so passed keeps
                // its old value.
                if (isReady()) {
                    Event("cmdPrintPullOutPickerStillAlive").send(0L)
                    // A null flag counts as a failure.
                    passed = event.flag == true
                    updateUi()
                }
            }
            "cmdCheckImageQualityStarted" -> {
                // A new check leaves a pass alone; after a failure it resets to the loading state,
                // and while loading it only shows the spinner again and hides the icon.
                if (isReady() && passed != true) {
                    progressLoading?.applyVisibility(View.VISIBLE)
                    ivIcon?.visibility = View.INVISIBLE

                    if (passed == false) {
                        passed = null
                        updateUi()
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The key is removed when the result is null, so onCreate finds no key and the fragment
        // restores into the loading state.
        passed?.let { outState.putBoolean("PASSED", it) } ?: outState.remove("PASSED")
    }
}
