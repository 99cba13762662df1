package com.dorderio.app.fragments

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.viewmodel.qrcode.QrAction
import com.dorderio.app.viewmodel.qrcode.QrEffect
import com.dorderio.app.viewmodel.qrcode.QrState
import com.dorderio.app.viewmodel.qrcode.QrViewModel
import com.dorderio.app.viewmodel.qrcode.QrViewMode
import com.dorderio.app.viewmodel.qrcode.QrViewTextField
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.toolbarActivity
import com.dorderio.presentations.R
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import java.util.Calendar

/**
 * The QR code screen of the editor: the user types a link (plain code) or the fields of a contact
 * card and inserts the code. State and effects live in [QrViewModel], which is shared with the
 * hosting activity, so the host renders previews and inserts the result.
 */
class QrCode : ScreenFragment() {

    override val screen = Screen.QR_CODE

    private val viewModel: QrViewModel by activityViewModels()

    /** The text inputs currently shown, by the field they edit. */
    private val inputs = LinkedHashMap<QrViewTextField, EditText>()

    private var shownMode: QrViewMode? = null

    override fun getLayoutRes() = R.layout.fragment_qr_code

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        val view = view ?: return
        shownMode = null

        view.findViewById<View>(R.id.bModeQr).setOnClickListener { viewModel.handle(QrAction.ModeChanged(QrViewMode.Qr)) }
        view.findViewById<View>(R.id.bModeContactCard).setOnClickListener { viewModel.handle(QrAction.ModeChanged(QrViewMode.ContactCard)) }
        view.findViewById<View>(R.id.bInsert).setOnClickListener { viewModel.handle(QrAction.Insert) }

        if (savedInstanceState == null)
            viewModel.handle(QrAction.ViewCreated)

        viewModel.uiState.onEach { render(it) }.launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.readOnlyEffects.onEach { effect ->
            when (effect) {
                is QrEffect.Finished -> toolbarActivity?.handleBackPress()
                is QrEffect.ShowMessage -> Toast.makeText(requireContext(), effect.message, Toast.LENGTH_SHORT).show()
                // Previews, downloads and results are handled by the host.
                else -> {}
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun render(state: QrState) {
        val view = view ?: return

        if (state.mode != shownMode) {
            shownMode = state.mode
            showFields(view.findViewById(R.id.llFields), state)
        }

        for ((field, input) in inputs) {
            val fieldState = state.fields[field] ?: continue
            if (input.text.toString() != fieldState.text)
                input.setText(fieldState.text)
            input.error = if (fieldState.isInvalid) getString(R.string.qr_invalid_value) else null
        }

        view.findViewById<View>(R.id.bInsert).isEnabled = state.hasContent
    }

    /** Replaces the inputs with those of [state]'s mode: the link alone, or the contact card fields. */
    private fun showFields(container: LinearLayout, state: QrState) {
        container.removeAllViews()
        inputs.clear()

        val fields = if (state.mode == QrViewMode.Qr) listOf(QrViewTextField.Url)
            else QrViewTextField.values().filter { it != QrViewTextField.Url }

        for (field in fields) {
            val input = EditText(requireContext()).apply {
                setHint(hintRes(field))
                inputType = inputTypeOf(field)
                setText(state.fields[field]?.text.orEmpty())
            }

            if (field == QrViewTextField.Birthday) {
                input.isFocusable = false
                input.setOnClickListener { pickBirthday() }
            } else {
                input.setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) viewModel.handle(QrAction.FieldFocused(field))
                }
                input.doAfterTextChanged { text ->
                    val value = text?.toString().orEmpty()
                    if (value != viewModel.uiState.value.fields[field]?.text)
                        viewModel.handle(QrAction.TextChanged(field, value))
                }
            }

            container.addView(input, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            inputs[field] = input
        }
    }

    private fun pickBirthday() {
        val now = Calendar.getInstance()
        DatePickerDialog(requireContext(), { _, year, month, day ->
            viewModel.handle(QrAction.BirthdayChanged(day, month + 1, year))
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun hintRes(field: QrViewTextField) = when (field) {
        QrViewTextField.Url -> R.string.website_url
        QrViewTextField.FirstName -> R.string.first_name
        QrViewTextField.LastName -> R.string.last_name
        QrViewTextField.Phone -> R.string.phone_number
        QrViewTextField.Email -> R.string.qr_email
        QrViewTextField.JobTitle -> R.string.job_title
        QrViewTextField.Company -> R.string.qr_company
        QrViewTextField.Address -> R.string.address
        QrViewTextField.WebsiteLink -> R.string.website_url
        QrViewTextField.Birthday -> R.string.qr_birthday
    }

    private fun inputTypeOf(field: QrViewTextField) = when (field) {
        QrViewTextField.Url, QrViewTextField.WebsiteLink -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        QrViewTextField.Email -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        QrViewTextField.Phone -> InputType.TYPE_CLASS_PHONE
        QrViewTextField.Address -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
        else -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
    }
}
