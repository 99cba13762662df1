/*
 * Holds the state of a QR code editor screen and turns user actions into state changes, one-off
 * effects and preview requests. Each action goes through handle, which updates the state flow,
 * often re-validates a text field through updateTextField and asks refreshPreview to emit a
 * preview mapped by the mapper. After most actions the whole state is written as JSON into the
 * SavedStateHandle. ViewCreated reads that snapshot back, and insertQrCode removes it once a
 * result has been emitted.
 */
package com.dorderio.app.viewmodel.qrcode

import android.util.Patterns
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.toJson
import com.google.gson.reflect.TypeToken
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class QrViewModel(
    private val savedStateHandle: SavedStateHandle,
    private val mapper: QrStateToCreateQrMapper
) : ViewModel() {

    /**
     * Key of the JSON snapshot in the SavedStateHandle. It is rewritten after most actions and
     * removed by insertQrCode.
     */
    private val stateKey = "QR_CODE_STATE"
    private val stateFlow = MutableStateFlow(QrState())

    val uiState: StateFlow<QrState> = stateFlow.asStateFlow()

    /**
     * This shared flow has no replay or buffer, so an emitted effect reaches only collectors that
     * are active at that moment, and emit suspends until they take it.
     */
    private val effects = MutableSharedFlow<QrEffect>()

    val readOnlyEffects = effects.asSharedFlow()

    /**
     * In Qr mode this needs a non-empty, valid Url field, and the !! throws if the Url key is
     * missing. In every other mode it needs no invalid non-Url field and at least one non-Url
     * field with text. The Url field is ignored there, even when it is filled.
     */
    fun hasContent(): Boolean {
        val state = uiState.value

        if (state.mode == QrViewMode.Qr) {
            val urlState = state.fields[QrViewTextField.Url]!!
            val hasText = urlState.text.isNotEmpty()

            if (!hasText) {
                return false
            }

            if (urlState.isInvalid) {
                return false
            }
        } else {
            for (pair in state.fields) {
                if (pair.key != QrViewTextField.Url) {
                    val fieldState = pair.value

                    if (fieldState.isInvalid) {
                        return false
                    }
                }
            }

            if (state.fields.isEmpty()) {
                return false
            }

            if (state.fields.none { it.key != QrViewTextField.Url && it.value.text.isNotEmpty() }) {
                return false
            }
        }

        return true
    }

    /**
     * After the when, every branch except the two that return early saves a snapshot of the
     * current state on a background dispatcher.
     */
    fun handle(event: QrAction) {
        when (event) {
            is QrAction.ClearUrl -> stateFlow.update {
                it.copy(url = "")
            }.also {
                refreshPreview(refresh = true)
            }

            is QrAction.BrightnessChanged -> stateFlow.update {
                it.copy(brightness = event.value, modal = null)
            }.also {
                refreshPreview(refresh = true)
            }
            is QrAction.Close -> stateFlow.update {
                // Only these two flags are reset. Fields, mode and colors stay as they are.
                it.copy(isContactCardSaved = false, isUsingCustomColor = false)
            }
            is QrAction.ContentChanged -> viewModelScope.launch(Dispatchers.Default) {
                // Strip the surrounding quotes and unescape the content before using it as a URL
                stateFlow.update {
                    // This drops the first and last characters, then unescapes and percent-encodes
                    // '#'. For example "a#b" with its quotes becomes a%23b. Content shorter than
                    // two characters makes substring throw.
                    it.copy(displayUrl = event.content.substring(
                        startIndex = 1,
                        endIndex = event.content.lastIndex
                    ).replace(
                        "\\u003C",
                        "<"
                    ).replace("\\\"", "\"").replace("#", "%23"))
                }
            }
            is QrAction.FieldFocused -> {
                val field = event.field
                val text = uiState.value.fields[field]?.text.orEmpty()
                // Adding the focused field leaves the collection non-empty, so hasSelection is
                // always set to true here.
                val selectedFields = uiState.value.selectedFields + field
                // Re-runs validation on the focused field's current text, which also marks that
                // field as modified.
                updateTextField(field, text)
                stateFlow.update {
                    it.copy(selectedFields = selectedFields, hasSelection = selectedFields.isNotEmpty(), modal = null)
                }
            }
            QrAction.Done -> {
                viewModelScope.launch {
                    effects.emit(QrEffect.Finished)
                }
            }
            QrAction.Dismiss -> {
                setModal(null)
            }
            QrAction.PickBackgroundColor -> {
                setModal(QrViewModal.BackgroundColorPicker)
            }
            QrAction.PickCodeColor -> {
                // While a custom color is in use, a message is shown and the code color picker
                // does not open.
                if (uiState.value.isUsingCustomColor) {
                    viewModelScope.launch {
                        effects.emit(QrEffect.ShowMessage("Pick QR code color"))
                    }
                } else {
                    setModal(QrViewModal.CodeColorPicker)
                }
            }
            QrAction.Insert -> {
                // A saved contact card in ContactCard mode only shows a message. In every other
                // case the code is inserted.
                if (uiState.value.mode == QrViewMode.ContactCard && uiState.value.isContactCardSaved) {
                    viewModelScope.launch {
                        effects.emit(QrEffect.ShowMessage("Insert QR code"))
                    }
                } else {
                    viewModelScope.launch {
                        insertQrCode(this@QrViewModel)
                    }
                    // The saved state is cleared by the insert, so it is not stored again
                    return
                }
            }
            QrAction.Preview -> {
                viewModelScope.launch {
                    effects.emit(QrEffect.Download)
                }
            }
            QrAction.ToggleExpanded -> stateFlow.update {
                it.copy(isExpanded = !it.isExpanded)
            }
            QrAction.MoreInfo -> setModal(QrViewModal.MoreInfoSheet)
            is QrAction.BirthdayChanged -> {
                // Day 5, month 3 and year 1990 become "5/3/1990". Birthday text is never marked
                // invalid, because only Url, WebsiteLink and Email are validated.
                updateTextField(QrViewTextField.Birthday, "${event.day}/${event.month}/${event.year}")
            }
            is QrAction.LicenseSelected -> stateFlow.update {
                it.copy(url = event.licensable?.url.orEmpty())
            }.also {
                refreshPreview(refresh = true)
            }
            is QrAction.ModeChanged -> stateFlow.update {
                it.copy(mode = event.mode)
            }.also {
                // Re-validates the main field of the new mode: Url for Qr, FirstName for any other
                // mode.
                val field = if (event.mode == QrViewMode.Qr) QrViewTextField.Url else QrViewTextField.FirstName
                val text = uiState.value.fields[field]?.text.orEmpty()
                updateTextField(field, text)
                refreshPreview(refresh = true)
            }
            is QrAction.SaturationChanged -> stateFlow.update {
                it.copy(saturation = event.value, modal = null)
            }.also {
                refreshPreview(refresh = true)
            }
            is QrAction.LogoSizeChanged -> stateFlow.update {
                // Clamps the size to 0..24, so 30 becomes 24 and -5 becomes 0.
                it.copy(logoSize = min(max(0, event.value), 24))
            }.also {
                refreshPreview(refresh = true)
            }
            is QrAction.TextChanged -> updateTextField(event.field, event.text)
            QrAction.Back -> {
                setModal(null)
            }
            QrAction.ViewCreated -> {
                stateFlow.update {
                    // The state is reset and a preview of the defaults is requested before any
                    // saved snapshot is read back.
                    QrState()
                }
                refreshPreview(refresh = true)
                savedStateHandle.get<String>(stateKey)?.let {
                    viewModelScope.launch(Dispatchers.Default) {
                        // A snapshot that cannot be decoded falls back to a fresh default state.
                        val state = fromJsonOrNull(it, object : TypeToken<QrState>() {}, "") ?: QrState()
                        stateFlow.update { _ ->
                            state
                        }
                    }
                    // The snapshot already holds the state being restored, so it is not stored again
                    return
                }
            }
        }.also {
            viewModelScope.launch(Dispatchers.Default) {
                savedStateHandle[stateKey] = uiState.value.toJson()
            }
        }
    }

    private fun refreshPreview(refresh: Boolean) {
        // With refresh set, a preview is emitted even when hasContent is false. The mapper reads
        // uiState.value when the coroutine runs, not when it is launched.
        if (hasContent() || refresh) {
            viewModelScope.launch {
                effects.emit(QrEffect.Preview(mapper.map(uiState.value, previewMode = true)))
            }
        }
    }

    private fun setModal(modal: QrViewModal?) {
        stateFlow.update {
            it.copy(modal = modal)
        }
    }

    /**
     * Only keys already in the fields map are updated. A field missing from the map is not added,
     * so its text is dropped.
     */
    private fun updateTextField(field: QrViewTextField, text: String) {
        stateFlow.update { state ->
            val updatedFields = state.fields.mapValues { entry ->
                if (entry.key == field) {
                    // Empty text is never invalid. URL and website fields are checked against
                    // WEB_URL and the email field against EMAIL_ADDRESS.
                    val isInvalid = text.isNotEmpty() && when {
                        field == QrViewTextField.Url || field == QrViewTextField.WebsiteLink -> {
                            !Patterns.WEB_URL.matcher(text).matches()
                        }
                        field == QrViewTextField.Email -> {
                            !Patterns.EMAIL_ADDRESS.matcher(text).matches()
                        }
                        else -> {
                            false
                        }
                    }

                    QrFieldState(
                        text,
                        isModified = true,
                        isInvalid = isInvalid
                    )
                } else {
                    entry.value
                }
            }

            state.copy(fields = updatedFields)
        }.also {
            stateFlow.update {
                // The hasContent flag is recomputed in a second update, so it reflects the fields
                // that were just written.
                it.copy(hasContent = hasContent())
            }.also {
                refreshPreview(refresh = false)
            }
        }
    }

    /**
     * Emits the final mapping as a Result, then deletes the saved snapshot, then emits Finished.
     * The collector therefore sees Result before Finished.
     */
    private suspend fun insertQrCode(model: QrViewModel) {
        val mapped = model.mapper.map(model.uiState.value, previewMode = false)

        model.effects.emit(QrEffect.Result(mapped))
        model.savedStateHandle.remove<String>(model.stateKey)

        model.effects.emit(QrEffect.Finished)
    }
}
