/*
 * Drives an AI text-writing picker in the editor. The screen sends intents to handle, which keeps
 * one AiTextState flow current and emits one-shot effects: hiding the keyboard, resizing the
 * picker, clearing the selection, inserting text and showing errors. Send moves the prompt into
 * request, runs the request through aiRepository in sendJob, and turns the outcome into response
 * text plus overlay flags; Cancel and Clear cancel that job. Several intents reuse others by
 * calling handle again. A failed response is kept in lastResponse so that ErrorDetails can report
 * it later.
 */
package com.dorderio.app.fragments.editor

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorderio.app.network.model.ai.AiTextResponse
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.ResourceProvider
import com.dorderio.app.utilities.toDisplayText
import com.dorderio.core.util.launchOnMain
import com.dorderio.presentations.R
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PullOutAiTextViewModel(
    private val savedState: SavedStateHandle,
    private val aiRepository: AiRepository,
    private val analytics: Analytics,
    private val resourceProvider: ResourceProvider
) : ViewModel() {

    /**
     * The coroutine running the current request. Send cancels any earlier one before launching a
     * new one, and Cancel, Clear and MentalConcernOk cancel it too.
     */
    private var sendJob: Job? = null
    private val mutableState = MutableStateFlow(AiTextState())
    val state: StateFlow<AiTextState> = mutableState.asStateFlow()

    /**
     * Created with no replay and no extra buffer. If nothing is collecting, an emitted effect is
     * dropped; if a collector is present, emit suspends until the effect is delivered.
     */
    private val effects = MutableSharedFlow<AiTextEffect>()
    val effectFlow: SharedFlow<AiTextEffect> = effects.asSharedFlow()

    /**
     * Set only when a response reports failure, and read only by ErrorDetails.
     */
    private var lastResponse: AiTextResponse? = null

    fun handle(event: AiTextIntent) {
        when (event) {
            AiTextIntent.Start -> {
                // Restore the last response passed in through the saved state, if there is one
                val lastAiWriteResponse = savedState.get<String>("argLastAiWriteResponse")?.trim().orEmpty()

                if (lastAiWriteResponse.isBlank()) {
                    viewModelScope.launchOnMain {
                        effects.emit(AiTextEffect.ClearSelection)
                    }
                } else {
                    viewModelScope.launchOnMain {
                        effects.emit(AiTextEffect.ExpandPicker)
                        // A restored answer gets the same overlays as a successful Send, but
                        // isLoading stays true and input stays disabled.
                        mutableState.update {
                            it.copy(
                                response = lastAiWriteResponse,
                                isLoading = true,
                                isInputEnabled = false,
                                isCancelled = false,
                                overlays = AiTextState.Overlays(
                                    screenshotEdited = true,
                                    formatResponse = true
                                )
                            )
                        }
                    }
                }
            }

            // Send has already emptied the prompt, so Retry falls back to the stored request. For
            // example, prompt "" and request "poem" resend "poem".
            AiTextIntent.Retry -> handle(AiTextIntent.Send)

            AiTextIntent.Reset -> {
                mutableState.update {
                    it.copy(
                        isExpanded = true,
                        isInputEnabled = true,
                        overlays = AiTextState.Overlays()
                    )
                }
            }

            AiTextIntent.Open -> {
                mutableState.update {
                    it.copy(
                        isExpanded = false,
                        isInputEnabled = false,
                        overlays = AiTextState.Overlays(collapsed = true)
                    )
                }
            }

            AiTextIntent.Toggle -> {
                mutableState.update {
                    val expanded = it.isExpanded

                    // Builds a fresh state rather than copying, so prompt, request, response and
                    // isExpanded take the constructor's defaults. Only input and collapse follow
                    // the old expansion: expanded true gives enabled input and no collapse, and
                    // false gives disabled input and a collapsed overlay.
                    AiTextState(
                        isInputEnabled = expanded,
                        overlays = AiTextState.Overlays(collapsed = !expanded)
                    )
                }

                viewModelScope.launchOnMain {
                    effects.emit(AiTextEffect.ClearSelection)
                }
            }

            AiTextIntent.Collapse -> handle(AiTextIntent.Toggle)

            is AiTextIntent.InputChanged -> {
                // Writes straight into the current state object instead of going through update,
                // so no new state is emitted; Send still reads the value from state.value.
                state.value.prompt = event.prompt
            }

            AiTextIntent.Insert -> {
                analytics.logEvent("Ai text inserted", true, true)
                viewModelScope.launchOnMain {
                    // Both effects are emitted in one coroutine, so the text is inserted before
                    // the screen closes.
                    effects.emit(AiTextEffect.InsertText(state.value.response))
                    effects.emit(AiTextEffect.CloseScreen)
                }
            }

            AiTextIntent.Stop -> viewModelScope.launchOnMain {
                effects.emit(AiTextEffect.SaveResult(state.value.response))
            }

            AiTextIntent.Cancel -> {
                sendJob?.cancel()

                mutableState.update {
                    // writing is true only while a Send is in progress, so cancelling mid-request
                    // collapses the picker and keeps input disabled. Otherwise input is
                    // re-enabled.
                    val writing = it.overlays.writing

                    // The sent request goes back into prompt so it can be edited and sent again.
                    it.copy(
                        prompt = state.value.request,
                        request = "",
                        isLoading = false,
                        isInputEnabled = !writing,
                        isCancelled = true,
                        hasResult = false,
                        overlays = AiTextState.Overlays(collapsed = writing)
                    )
                }

                viewModelScope.launchOnMain {
                    effects.emit(AiTextEffect.ClearSelection)
                }
            }

            AiTextIntent.ErrorDetails -> {
                // Does nothing when no failure has been recorded or it has no error. An error code
                // of 42, for example, is shown as "ai_write_42".
                lastResponse?.error?.let {
                    viewModelScope.launchOnMain {
                        effects.emit(
                            AiTextEffect.ShowError(
                                code = "ai_write_${it.code}",
                                message = toDisplayText(it.message)
                            )
                        )
                    }
                }
            }

            // The generate button sends the typed prompt, as the keyboard's action does.
            AiTextIntent.Generate -> handle(AiTextIntent.Send)

            // Contact us shows on a failed answer: it offers to report that error.
            AiTextIntent.ContactUs -> handle(AiTextIntent.ErrorDetails)

            // Clearing an answer, or confirming the mental health notice, starts over with an
            // empty prompt; the picker keeps its size.
            AiTextIntent.Clear, AiTextIntent.MentalConcernOk -> {
                sendJob?.cancel()

                // Starts from a default state and keeps only isExpanded.
                mutableState.update { AiTextState(isExpanded = it.isExpanded) }

                viewModelScope.launchOnMain {
                    effects.emit(AiTextEffect.ClearSelection)
                }
            }

            // The prompt grew past the collapsed picker's height.
            AiTextIntent.Expand -> {
                // The guard means only the first Expand while collapsed emits ExpandPicker; later
                // ones do nothing.
                if (!state.value.isExpanded) {
                    mutableState.update { it.copy(isExpanded = true) }

                    viewModelScope.launchOnMain {
                        effects.emit(AiTextEffect.ExpandPicker)
                    }
                }
            }

            is AiTextIntent.Send -> {
                // Send is ignored when both prompt and the previous request are empty.
                val hasPromptOrRequest = state.value.prompt.isNotEmpty() || state.value.request.isNotEmpty()

                if (hasPromptOrRequest) {
                    // request reads state.value, not the lambda's it, and prefers the new prompt:
                    // prompt "hi" with request "old" sends "hi".
                    mutableState.update {
                        it.copy(
                            prompt = "",
                            request = state.value.prompt.ifEmpty { state.value.request },
                            isLoading = true,
                            isInputEnabled = false,
                            isCancelled = false,
                            hasResult = true,
                            overlays = AiTextState.Overlays(writing = true)
                        )
                    }

                    // Cancelling before reassigning keeps a single request in flight.
                    sendJob?.cancel()
                    sendJob = viewModelScope.launchOnMain {
                        effects.emit(AiTextEffect.HideKeyboard)
                        effects.emit(AiTextEffect.ExpandPicker)

                        // Runs after the update above, so state.value.request already holds the
                        // text being sent.
                        val aiTextResponse = try {
                            aiRepository.sendAiRequest(state.value.request)
                        } catch (e: IOException) {
                            mutableState.update {
                                it.copy(
                                    response = resourceProvider.getString(R.string.terrible_failure) + "\n" +
                                            resourceProvider.getString(R.string.please_try_again_soon),
                                    overlays = AiTextState.Overlays(overloaded = true, screenshotEdited = true)
                                )
                            }

                            return@launchOnMain
                        }

                        if (!aiTextResponse.success) {
                            // The checks run in order: connection issue, then retryable error,
                            // then mental-health error, then everything else. The first two set
                            // overloaded, the third sets mentalError, and only the last sets
                            // error. The last message formats AppInfo.supportEmail into its
                            // placeholder.
                            val (r, isOverloaded, isMentalError) =
                                    if (aiTextResponse.isConnectionIssue)
                                        Triple(resourceProvider.getString(R.string.please_check_your_connection), true, false)
                                    else if (aiTextResponse.error?.retryable == true)
                                        Triple(resourceProvider.getString(R.string.terrible_failure) + "\n" +
                                                resourceProvider.getString(R.string.please_try_again_soon), true, false)
                                    else if (aiTextResponse.error?.isMentalError == true)
                                        Triple(resourceProvider.getString(R.string.mental_health_response), false, true)
                                    else
                                        Triple(resourceProvider.context.getString(R.string.please_try_again_later_or_contact_support_at_s, AppInfo.supportEmail), false, false)

                            mutableState.update {
                                it.copy(
                                    response = r,
                                    overlays = AiTextState.Overlays(
                                        overloaded = isOverloaded,
                                        error = !isOverloaded && !isMentalError,
                                        mentalError = isMentalError
                                    )
                                )
                            }

                            // Stored only after the failure text is shown, so ErrorDetails and
                            // ContactUs can use its error code.
                            lastResponse = aiTextResponse
                        } else {
                            // A missing answer is shown as empty text.
                            mutableState.update {
                                it.copy(
                                    response = aiTextResponse.aiAnswer.orEmpty(),
                                    overlays = AiTextState.Overlays(
                                        screenshotEdited = true,
                                        formatResponse = true
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
