package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.UserType
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.util.toKey
import com.dorderio.presentations.R
import com.google.android.material.button.MaterialButtonToggleGroup

/**
 * The user type step as a set-up dialog: the chosen type is sent with the user details, then the
 * flow goes on to the projects step (personal use) or the business step.
 */
class SetupUserTypeDialog : SetupDialogFragment() {
    override val screen = DialogScreen.SETUP_USER_TYPE

    override val layoutResId: Int
        get() = R.layout.dialog_setup_user_type

    private val rgUserType get() = view?.findViewById<MaterialButtonToggleGroup>(R.id.rgUserType)

    override fun setupButtons(builder: AlertDialog.Builder) {
        builder.setPositiveButton(R.string.next, null)
    }

    override fun onDialogCreated(d: AlertDialog) {
        super.onDialogCreated(d)
        val next = d.getButton(AlertDialog.BUTTON_POSITIVE)
        next?.setOnClickListener { submit() }
        // Next is enabled only while a type is chosen.
        rgUserType?.let { group ->
            next?.isEnabled = group.checkedButtonIds.isNotEmpty()
            group.addOnButtonCheckedListener { g, _, _ -> next?.isEnabled = g.checkedButtonIds.isNotEmpty() }
        }
    }

    fun submit() {
        val group = rgUserType ?: return
        val checked = group.findViewById<View>(group.checkedButtonId) ?: return
        // The button's position in the group is the UserType ordinal (the layout keeps that order).
        val selection = UserType.values()[group.indexOfChild(checked)]

        setProgressVisibility(View.VISIBLE)
        activity?.updateUserDetails(
            "dorderio_general_use" to selection.toKey(),
            onError = SetupUserTypeSubmitError(this)
        ) {
            SetupUserTypeSubmitDone(selection, this).invoke()
            dismiss()
        }
    }
}
