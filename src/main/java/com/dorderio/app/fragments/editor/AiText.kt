package com.dorderio.app.fragments.editor

import com.google.gson.Gson
import javax.inject.Inject

/** What the AI text pull-out asks its view model to do. */
sealed class AiTextIntent {
    object Start : AiTextIntent()
    object Generate : AiTextIntent()
    object Send : AiTextIntent()
    object Retry : AiTextIntent()
    object Stop : AiTextIntent()
    object Cancel : AiTextIntent()
    object Insert : AiTextIntent()
    object Clear : AiTextIntent()
    object ContactUs : AiTextIntent()
    object MentalConcernOk : AiTextIntent()
    object ErrorDetails : AiTextIntent()
    object Expand : AiTextIntent()
    object Collapse : AiTextIntent()
    object Toggle : AiTextIntent()
    object Open : AiTextIntent()
    object Reset : AiTextIntent()

    /** The text typed into the prompt field changed. */
    class InputChanged(val prompt: String) : AiTextIntent()
}

/**
 * The AI text pull-out's state: the prompt being typed, the request sent, the response and the
 * overlay shown. The view reads the derived values below.
 */
data class AiTextState(
    /** The text in the prompt field; written directly as it is typed. */
    var prompt: String = "",
    /** The text last sent. */
    val request: String = "",
    val response: String = "",
    val isLoading: Boolean = false,
    val isInputEnabled: Boolean = true,
    val isCancelled: Boolean = false,
    val hasResult: Boolean = false,
    val isExpanded: Boolean = false,
    val overlays: Overlays = Overlays()
) {
    /** Which of the pull-out's overlays apply. */
    data class Overlays(
        val collapsed: Boolean = false,
        val writing: Boolean = false,
        val overloaded: Boolean = false,
        val error: Boolean = false,
        val mentalError: Boolean = false,
        val screenshotEdited: Boolean = false,
        val formatResponse: Boolean = false
    )

    /** Which action buttons are shown. */
    data class Buttons(
        val generate: Boolean,
        val stopGenerating: Boolean,
        val ok: Boolean,
        val retry: Boolean,
        val clear: Boolean,
        val insert: Boolean,
        val contactUs: Boolean
    )

    val userRequest: String get() = prompt
    val userRequestVisible: Boolean get() = isInputEnabled
    val showSendIcon: Boolean get() = isInputEnabled && prompt.isNotBlank()

    val currentUserRequest: String get() = request
    val currentUserRequestVisible: Boolean get() = request.isNotEmpty()

    val aiResponse: String get() = response
    val responseViewVisible: Boolean get() = hasResult || response.isNotEmpty()

    private val failed: Boolean get() = overlays.overloaded || overlays.error || overlays.mentalError
    private val answered: Boolean get() = response.isNotEmpty() && !failed

    val buttons: Buttons
        get() = Buttons(
            generate = !isLoading && request.isEmpty() && prompt.isNotBlank(),
            stopGenerating = isLoading && response.isEmpty(),
            ok = overlays.mentalError,
            retry = overlays.overloaded || isCancelled && request.isNotEmpty(),
            clear = answered,
            insert = answered,
            contactUs = overlays.error
        )
}

/** One-off actions the AI text pull-out performs. */
sealed class AiTextEffect {
    object CloseScreen : AiTextEffect()
    object HideKeyboard : AiTextEffect()
    object ExpandPicker : AiTextEffect()
    object ClearSelection : AiTextEffect()

    /** Adds [text] to the design as a text element. */
    class InsertText(val text: String) : AiTextEffect()

    /** Keeps [result] as the last AI answer. */
    class SaveResult(val result: String) : AiTextEffect()

    /** Offers to report the error [code] with its [message]. */
    class ShowError(val code: String, val message: String) : AiTextEffect()
}

/** The AI backend's requests (see sendAiRequest). */
class AiRepository @Inject constructor() {
    val gson = Gson()
}
