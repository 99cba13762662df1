/*
 * Hosts a screen where the user types a request and receives generated text: it renders the view
 * model's state and reacts to its one-off effects. Each view is looked up lazily on first read,
 * and its click listener is attached then. Every view is first read inside the state collector, so
 * each is wired on the first state render. Every user action becomes an AiTextIntent passed to
 * viewModel.handle, and results come back only through the state and effect flows. Start is sent
 * after both flows are being collected, and onStop stops the hint animation before sending Stop.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.text.InputType
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.StandardText
import com.dorderio.app.utilities.showFeedbackForm
import com.dorderio.app.utilities.showKeyboard
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.hideKeyboardFromFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.addAfterTextListener
import com.dorderio.core.util.launchOnMain
import com.dorderio.presentations.R
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@AndroidEntryPoint
class PullOutAiText : Hilt_PullOutAiText() {

    override val screen = Screen.PULL_OUT_AI_TEXT
    override fun getLayoutRes() = R.layout.fragment_ai_text

    private val viewModel: PullOutAiTextViewModel by viewModels()

    private val etUserInput: AppCompatEditText by lazy {
        requireView().findViewById<AppCompatEditText>(R.id.etUserInput).apply {
            // Every text change forwards the whole current text to the view model as InputChanged.
            addAfterTextListener { s, _, _, _ ->
                viewModel.handle(AiTextIntent.InputChanged(s.toString()))
            }
        }
    }

    private val tvUserRequest: TextView by lazy {
        requireView().findViewById<TextView>(R.id.tvUserRequest)
    }

    private val tvAiResponse: TextView by lazy {
        requireView().findViewById<TextView>(R.id.tvAiResponse).apply {
            // Lets a long response scroll inside the TextView instead of growing it.
            movementMethod = ScrollingMovementMethod()
        }
    }

    private val bGenerate: View by lazy {
        requireView().findViewById<View>(R.id.bGenerateContent).apply {
            setOnClickListener { viewModel.handle(AiTextIntent.Generate) }
        }
    }

    private val bStopGenerating: View by lazy {
        requireView().findViewById<View>(R.id.bStopGenerating).apply {
            setOnClickListener { viewModel.handle(AiTextIntent.Cancel) }
        }
    }

    private val bRetry: View by lazy {
        requireView().findViewById<View>(R.id.bRetry).apply {
            setOnClickListener { viewModel.handle(AiTextIntent.Retry) }
        }
    }

    private val bContactUs: View by lazy {
        requireView().findViewById<View>(R.id.bContactUs).apply {
            setOnClickListener { viewModel.handle(AiTextIntent.ContactUs) }
        }
    }

    private val bClear: View by lazy {
        requireView().findViewById<View>(R.id.bClear).apply {
            setOnClickListener { viewModel.handle(AiTextIntent.Clear) }
        }
    }

    private val bInsert: View by lazy {
        requireView().findViewById<View>(R.id.bInsert).apply {
            setOnClickListener { viewModel.handle(AiTextIntent.Insert) }
        }
    }

    private val bMentalConcernOk: View by lazy {
        requireView().findViewById<View>(R.id.bMentalConcernOk).apply {
            setOnClickListener { viewModel.handle(AiTextIntent.MentalConcernOk) }
        }
    }

    private val ivSend: View by lazy {
        requireView().findViewById<View>(R.id.ivSend).apply {
            setOnClickListener { viewModel.handle(AiTextIntent.Send) }
        }
    }

    /**
     * Twice the height of the view's grandparent, computed once on first use and then cached. For
     * example, a grandparent 300 px tall gives 600, so only an input taller than 600 px sends
     * Expand.
     */
    private val bottomSheetCollapseThreshold by lazy {
        (requireView().parent.parent as View).height * 2
    }

    /**
     * Holds the coroutine that animates the waiting hint. Non-null means an animation is running,
     * which keeps the collector from launching a second one.
     */
    var generationJob: Job? = null

    override fun onCreateView(savedInstanceState: Bundle?) {
    }

    override fun onStop() {
        // The reference is cleared as well as cancelled, so a later empty-response state can start
        // a fresh animation.
        generationJob?.cancel()
        generationJob = null
        viewModel.handle(AiTextIntent.Stop)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs on every layout pass, so Expand can be sent repeatedly while the input stays taller
        // than the threshold.
        etUserInput.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            if (v.height > bottomSheetCollapseThreshold) viewModel.handle(AiTextIntent.Expand)
        }
        etUserInput.setRawInputType(InputType.TYPE_CLASS_TEXT)
        // Any editor action, whatever its id or key event, is treated as Send. It is consumed by
        // returning true.
        etUserInput.setOnEditorActionListener { _, _, _ ->
            viewModel.handle(AiTextIntent.Send)
            true
        }

        viewModel.state
                .onEach { state ->
                    etUserInput.isVisible = state.userRequestVisible
                    etUserInput.setText(state.userRequest)
                    // setText leaves the caret at the start, so it is moved to the end of the text
                    // just set.
                    etUserInput.setSelection(state.userRequest.length)
                    tvUserRequest.text = state.currentUserRequest
                    ivSend.isVisible = state.showSendIcon
                    tvAiResponse.isVisible = state.responseViewVisible
                    tvAiResponse.text = state.aiResponse
                    if (state.responseViewVisible) {
                        // The response becomes selectable only once there is text to select.
                        tvAiResponse.setTextIsSelectable(state.aiResponse.isNotEmpty())
                        // The animation starts only while no response text has arrived and none is
                        // already running.
                        if (state.aiResponse.isEmpty() && generationJob == null) {
                            // Cycle the trailing dots of the "writing" hint while waiting for a response
                            generationJob = launchOnMain(viewLifecycleOwner.lifecycleScope) {
                                // The last character of the string resource is replaced by a
                                // single dot, so the cycle below starts from one dot.
                                var s = getTextResource(R.string.ai_is_writing).dropLast(1) + "."
                                tvAiResponse.hint = s
                                while (true) {
                                    delay(500L)
                                    // Every 500 ms the hint grows by a dot until it ends in three,
                                    // and then drops two: one dot, two, three, then back to one.
                                    s = if (s.endsWith("...")) s.dropLast(2) else "$s."
                                    tvAiResponse.hint = s
                                }
                            }
                        } else {
                            // Reached when the response has text or an animation is already
                            // running. Either way the animation is stopped and its reference
                            // cleared.
                            generationJob?.cancel()
                            generationJob = null
                        }
                    }
                    tvUserRequest.isVisible = state.currentUserRequestVisible
                    // Each action button's visibility follows its own flag, so several buttons can
                    // show at once.
                    state.buttons.let { b ->
                        bGenerate.isVisible = b.generate
                        bStopGenerating.isVisible = b.stopGenerating
                        bMentalConcernOk.isVisible = b.ok
                        bRetry.isVisible = b.retry
                        bClear.isVisible = b.clear
                        bInsert.isVisible = b.insert
                        bContactUs.isVisible = b.contactUs
                    }
                }
                .launchIn(viewLifecycleOwner.lifecycleScope)

        // Effects are one-off actions such as navigation, posting events, keyboard handling and
        // error reporting, not rendered state.
        viewModel.effectFlow
                .onEach { effect ->
                    when (effect) {
                        is AiTextEffect.InsertText -> {
                            // Wraps the generated text in a body-text element and posts it as
                            // cmdElementSelected with zero delay.
                            EditorElement(StandardText.BODY.name, ElementType.text).apply {
                                text = effect.text
                                Event("cmdElementSelected", this).postDelayed(0L)
                            }
                        }
                        AiTextEffect.CloseScreen -> {
                            goBack2()
                        }
                        AiTextEffect.HideKeyboard -> {
                            hideKeyboardFromFragment(etUserInput)
                        }
                        AiTextEffect.ExpandPicker -> {
                            Event("cmdExpandPullOutPicker").postDelayed(0L)
                        }
                        is AiTextEffect.ShowError -> {
                            (activity ?: return@onEach).showFeedbackForm { 
                                it.put("reason", effect.code)
                                it.put("error", effect.message)
                            }
                        }
                        AiTextEffect.ClearSelection -> {
                            activity?.showKeyboard(etUserInput)
                            // The caret position comes from the current state value at the moment
                            // the effect arrives.
                            etUserInput.setSelection(viewModel.state.value.userRequest.length)
                        }
                        is AiTextEffect.SaveResult -> {
                            Event("cmdSaveAiSearchResult", effect.result).postDelayed(0L)
                        }
                    }
                }
                .launchIn(viewLifecycleOwner.lifecycleScope)

        // Sent only after both collectors are running in the view lifecycle scope.
        viewModel.handle(AiTextIntent.Start)
    }
}
