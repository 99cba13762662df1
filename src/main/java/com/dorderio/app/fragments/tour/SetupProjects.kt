/*
 * A tour dialog step where the user ticks the kinds of projects they have, with optional free text
 * for the other-projects choice. The choices are saved through updateUserDetails, and on success
 * the dialog moves to the formats step. initViews restores ticks from cached user details by using
 * each enum ordinal as a child index of llUserProjects. submit reads the children back by index
 * into UserProjectsType.values(), so both directions need the checkboxes laid out in enum order.
 * View lookups go through a map cache that clearViews empties.
 */
package com.dorderio.app.fragments.tour

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.dorderio.app.DialogScreen
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.model.Cache
import com.dorderio.app.model.UserProjectsType
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.util.getTrimmedText
import com.dorderio.core.util.log
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.setOnImeAction
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.core.util.stackTraceOf
import com.dorderio.core.util.toUpperCaseUS
import com.dorderio.core.view.TextInputEditText
import com.dorderio.presentations.R
import java.util.concurrent.CancellationException

class SetupProjects : TourDialogFragment() {
  private val screen = DialogScreen.SETUP_PROJECTS
  private val style = 1

  override val layoutId: Int
    get() = R.layout.dialog_setup_projects

  override fun getStyle(): Int = style

  override fun addButtons(builder: AlertDialog.Builder) {
    with(builder) {
      // The real click handling is attached in setupDialog so the dialog stays open
      setPositiveButton(R.string.next) { _, _ -> }
      setNegativeButton(R.string.back) { _, _ -> activity?.onBackPressed() }
    }
  }

  override fun initViews(savedInstanceState: Bundle?) {
    super.initViews(savedInstanceState)

    (getViewById(ViewIds.cbOther) as com.dorderio.core.view.CheckBox).setOnCheckedChangeListener { _, isChecked ->
      getViewById(ViewIds.etOther)?.isVisible = isChecked
    }

    (getViewById(ViewIds.etOther) as TextInputEditText).setOnImeAction { submit() }

    // Each stored value is uppercased and passed to valueOf, and the matching constant's ordinal
    // picks the checkbox to tick. A value with extra text, such as one holding the other-projects
    // entry, is not a constant name, so valueOf throws and the catch below handles it.
    val details = Cache.DETAILS
    if (details != null) {
      @Suppress("UNCHECKED_CAST")
      val list = details["dorderio_specific_use"] as Collection<String>?
      list?.forEach { item ->
        try {
          ((getViewById(ViewIds.llUserProjects) as LinearLayout)
            .getChildAt(UserProjectsType.valueOf(item.toUpperCaseUS()).ordinal) as CheckBox).isChecked = true
        } catch (t: Throwable) {
          // CancellationException is rethrown so that catching Throwable does not swallow
          // cancellation; every other failure is only logged.
          if (t is CancellationException) throw t
          log(2, stackTraceOf(t))
          // A value that is no known type carries the text entered for other projects
          if (item.startsWith(UserProjectsType.OTHER_PROJECTS.nameLowercase)) {
            (getViewById(ViewIds.etOther) as TextInputEditText)
              .setText(item.removePrefix(UserProjectsType.OTHER_PROJECTS.nameLowercase).trim())
            (getViewById(ViewIds.cbOther) as com.dorderio.core.view.CheckBox).isChecked = true
          }
        }
      }
    }

  }

  /**
   * Emptying the cache makes later lookups search the current view hierarchy instead of returning
   * views from an earlier one.
   */
  override fun clearViews() {
    viewCache.clear()
  }

  override fun getScreen() = screen

  override fun setupDialog(d: AlertDialog) {
    super.setupDialog(d)

    // Replacing the button's listener after setup stops the dialog from closing on its own, so
    // submit alone decides whether to stay or go on.
    d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { submit() }
  }

  fun submit() {
    // Child i maps to UserProjectsType.values()[i], so llUserProjects must not have more children
    // than the enum has constants.
    val numChildren = (getViewById(ViewIds.llUserProjects) as LinearLayout).childCount
    val selectedItems = ArrayList<UserProjectsType>().apply {
      for (i in 0 until numChildren) {
        val v = (getViewById(ViewIds.llUserProjects) as LinearLayout).getChildAt(i)
        if ((v as CheckBox).isChecked)
          add(UserProjectsType.values()[i])
      }
    }

    // With nothing ticked, nothing is sent and the dialog stays open.
    if (selectedItems.isEmpty()) {
      showFragmentToastRes(R.string.please_select_at_least_one_option)
      return
    } else {

      // A visible progress bar means a save is already running, so a second tap or IME action
      // returns here instead of sending twice.
      if (getViewById(ViewIds.progressMain)?.isVisible == true)
        return

      setProgressVisibility(View.VISIBLE)
      // OTHER_PROJECTS gets the trimmed field text after a space when that text is not empty. For
      // example, "  games " becomes the lowercase name plus " games", which is the prefix form
      // initViews parses back. On error the progress bar is hidden again so the user can retry.
      val setupProjectsList = selectedItems.map { item ->
        item.nameLowercase + if (item == UserProjectsType.OTHER_PROJECTS &&
          (getViewById(ViewIds.etOther) as TextInputEditText).getTrimmedText().isNotEmpty())
          " ${(getViewById(ViewIds.etOther) as TextInputEditText).getTrimmedText()}"
        else ""
      }

      // Every selection is sent under the same "dorderio_specific_use" key, one pair per item.
      activity?.updateUserDetails(
        *setupProjectsList.map { "dorderio_specific_use" to it }.toTypedArray(),
        onError = {
          setProgressVisibility(View.GONE)
          true
        },
        onSuccess = {
          setupProjectsList.forEach { setupItem ->
            Analytics.track("dorderio_specific_use", mapOf("value" to setupItem))
          }
          showScreen(DialogScreen.SETUP_FORMATS, false)
        }
      )
    }
  }

  // Compatibility -----------------------------------------------------------------------------

  private val viewCache = mutableMapOf<Int, View>()

  /**
   * Only views that are found get cached. A miss returns null and is looked up again on the next
   * call.
   */
  fun getViewById(id: Int) =
      viewCache[id] ?: view?.findViewById<View>(id)?.also { viewCache[id] = it }
}
