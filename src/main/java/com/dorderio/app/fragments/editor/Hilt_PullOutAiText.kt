package com.dorderio.app.fragments.editor

import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.ResourceProvider
import com.dorderio.core.fragment.ScreenFragment

/**
 * The base Hilt gives the @AndroidEntryPoint fragment [PullOutAiText]: its view model, [PullOutAiTextViewModel],
 * is made from the app's objects (AiRepository, Analytics, ResourceProvider) with its saved state.
 */
abstract class Hilt_PullOutAiText : ScreenFragment() {
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = object : AbstractSavedStateViewModelFactory(this, arguments) {
            override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T =
                modelClass.cast(PullOutAiTextViewModel(handle, AiRepository(), Analytics, ResourceProvider(requireContext().applicationContext)))!!
        }
}
