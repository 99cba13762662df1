/*
 * Holds the selection state of a media picker that fills a fixed set of target slots and reports
 * them when done. One slot is built per entry of the int array under argTargetMediaIndices. A JSON
 * copy of the whole state is written under argSelectedMedia in the SavedStateHandle after each
 * pick or unpick, and read back once at creation. handleEvent is the single entry point: Select
 * fills or clears one slot, Deselect empties the slots carrying a key, and Done emits the
 * index-to-media pairs on eventFlow. The UI reads uiStateFlow, and only this class writes uiState.
 */
package com.dorderio.app.fragments.create

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.dorderio.app.coroutines.CoroutineDispatchers as AppDispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MediaPickerViewModel(
    private val savedStateHandle: SavedStateHandle,
    private val dispatchers: AppDispatchers,
    private val gson: Gson = com.dorderio.core.base.gson
) : ViewModel() {
    /**
     * Backing state, assigned in init because its first value depends on the saved indices.
     */
    private val uiState: MutableStateFlow<MediaPickerState>
    val uiStateFlow: StateFlow<MediaPickerState>

    /**
     * With no replay and no buffer, a Result emitted while no collector is subscribed is lost.
     */
    private val events = MutableSharedFlow<MediaPickerEffect>()
    val eventFlow = events.asSharedFlow()

    init {
        // A missing argument yields no slots, so every Select then returns early and Done emits an
        // empty list.
        val indices: IntArray = savedStateHandle["argTargetMediaIndices"] ?: intArrayOf()

        uiState = MutableStateFlow(MediaPickerState(indices.map { MediaPickerState.Item(it) }))
        uiStateFlow = uiState.asStateFlow()

        // Runs after the initial state is set, so a restored selection replaces the empty slots
        // built from the indices once it has been read, unless a pick has changed them first.
        val initialState = uiState.value
        viewModelScope.launch(dispatchers.io) {
            // Nothing is restored when no selection has been saved yet, as on a first open.
            savedStateHandle.get<String?>("argSelectedMedia")?.let { json ->
                val savedState = gson.fromJson(json, MediaPickerState::class.java)
                uiState.compareAndSet(initialState, savedState)
            }
        }
    }

    fun handleEvent(event: MediaPickerEvent) {
        when (event) {
            is MediaPickerEvent.Select -> {
                val key = event.key
                val media = event.media
                val position = event.position

                // A match needs the same key, position and media, so the same media under another
                // key or position counts as a new pick.
                val previousItem = uiStateFlow.value.items.firstOrNull {
                    it.key == key && it.position == position && it.media == media
                }

                // Picking media that is already selected toggles it off again
                if (previousItem == null) {
                    // Takes the first free slot in list order, and when every slot holds media the
                    // pick is ignored. Example: slots for indices 3 and 5 with 3 filled, so the
                    // pick goes into slot 5.
                    val item = uiStateFlow.value.items.firstOrNull { it.media == null }
                        ?: return

                    uiState.update { state ->
                        MediaPickerState(
                            selectedCount = state.selectedCount + 1,
                            items = state.items.map {
                                if (it != item)
                                    it
                                else
                                    it.copy(media = media, key = key, position = position)
                            }
                        )
                    }

                    viewModelScope.launch(dispatchers.io) {
                        // Serialized on the io dispatcher after the update, so it stores whatever
                        // state is current when the coroutine runs.
                        savedStateHandle["argSelectedMedia"] =
                            gson.toJson(uiStateFlow.value, MediaPickerState::class.java)
                    }
                } else {
                    uiState.update { state ->
                        MediaPickerState(
                            selectedCount = state.selectedCount - 1,
                            items = state.items.map {
                                // Clears only the slot holding this pick, so the count drops by
                                // exactly one.
                                if (it != previousItem)
                                    it
                                else {
                                    // Key and position are left as they were, since only media
                                    // decides whether a slot counts as filled.
                                    it.copy(media = null)
                                }
                            }
                        )
                    }

                    // Writes the state back for restoring, as a fresh pick does above.
                    viewModelScope.launch(dispatchers.io) {
                        savedStateHandle["argSelectedMedia"] =
                            gson.toJson(uiStateFlow.value, MediaPickerState::class.java)
                    }
                }
            }
            MediaPickerEvent.Done -> {
                viewModelScope.launch {
                    // Order follows the slots and empty slots report null media, e.g. indices [3,
                    // 5] with only 5 filled give [(3, null), (5, media)].
                    events.emit(MediaPickerEffect.Result(uiStateFlow.value.items.map {
                        it.index to it.media
                    }))
                }
            }
            is MediaPickerEvent.Deselect -> {
                val key = event.key

                // selectedCount is recomputed from the slots rather than decremented, since any
                // number of slots, including none, may carry this key.
                uiState.update { state ->
                    MediaPickerState(
                        selectedCount =
                            state.items.count { it.key != key && it.media != null },
                        items = state.items.map {
                            if (it.key != key)
                                it
                            else
                                it.copy(media = null)
                        }
                    )
                }
            }
        }
    }

    /**
     * Counts slots, not picked media: true for a picker opened with two or more target indices,
     * whose clicks fill slots (MediaPicker.selectItem) instead of returning one pick at once.
     */
    fun hasMultipleSelected() = uiStateFlow.value.items.size > 1
}
