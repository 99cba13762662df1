/*
 * Shows a dialog of project actions and, for design projects, an editable project name. onCreate
 * reads the project, restricted template, restrictions and editor page from the arguments;
 * createItems filters Action values against them, getItemViewType marks some rows as locked, and a
 * click posts a cmdExecuteAction event and dismisses. While a rename awaits its reply the progress
 * dots are visible, and a click made then is held in pendingAction and replayed by
 * onProjectRenamed. A cmdNotifyProUnlocked event calls refresh.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.FixedRecyclerView
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.main.ProjectSettingsActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.updateProject
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.canDownloadFreePdf
import com.dorderio.app.utilities.canImportFreePdf
import com.dorderio.app.utilities.canUseProFeatures
import com.dorderio.app.utilities.hasCompanySubscriptionDate
import com.dorderio.app.utilities.isFunctionEnabled
import com.dorderio.app.utilities.isPresentationsApp
import com.dorderio.app.utilities.projectFromArguments
import com.dorderio.app.utilities.showConnectionError
import com.dorderio.app.utilities.test.projects
import com.dorderio.core.base.dpAsPx
import com.dorderio.core.fragment.OptionsDialogFragment
import com.dorderio.core.util.addAfterTextListener
import com.dorderio.core.util.clearFocusOnImeAction
import com.dorderio.core.util.getExtra
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.setBottomPadding
import com.dorderio.core.util.setVisibilityWithTint
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.core.util.uniqueId
import com.dorderio.core.view.TextInputEditText
import com.dorderio.core.view.TextView
import com.dorderio.presentations.R
import com.dots.abedalkareem.amdotsview.AMDots
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.reflect.TypeToken
import org.jetbrains.anko.intentFor
import org.json.JSONObject

class ProjectOptions : OptionsDialogFragment<Action>() {
  companion object

  /**
   * Carries the generic type to getExtra so the restricted template argument can be read back.
   */
  class TemplateTypeToken : TypeToken<RestrictedTemplate>()

  override val layoutRes: Int = R.layout.dialog_project_options

  override val screenName = "Project Options"

  private lateinit var project: Project

  /**
   * Null only when no restrictions argument exists and the project is template linked; otherwise
   * an empty JSONObject is used.
   */
  private var restrictions: JSONObject? = null

  private var restrictedTemplate: RestrictedTemplate? = null

  /**
   * Action clicked while a rename was in flight; run and cleared in onProjectRenamed.
   */
  private var pendingAction: Action? = null

  /**
   * Above zero means the dialog came from the editor; it switches the filter in createItems and is
   * compared with the restricted template's page count.
   */
  private var currentPage: Int = 0

  override fun createItems(): List<Action> = ArrayList<Action>().apply {
    for (action in Action.values()) {
      // With currentPage above zero an action is kept only if isAvailableInEditor returns false,
      // otherwise only if isAvailableInProjectOptions returns false; it must also pass its
      // predicate, which gets the project, restrictions and the editor flag.
      if ((if (currentPage > 0) !action.isAvailableInEditor() else !action.isAvailableInProjectOptions()) && action.predicate()(project, restrictions, currentPage > 0)) {
        // Template-linked projects keep CHANGE_TEMPLATE only with a restricted template plus page
        // reordering enabled, or plus page adding enabled and currentPage past its page count;
        // with 3 template pages and adding enabled it shows from page 4.
        if (action == Action.CHANGE_TEMPLATE && project.isTemplateLinked() && (restrictedTemplate == null || !isFunctionEnabled("function_change_page_order", restrictions)) && (!isFunctionEnabled("function_add_page", restrictions) || restrictedTemplate == null || currentPage <= restrictedTemplate!!.pages.size))
          continue
        add(action)
      }
    }
  }

  /**
   * View type 1, set by getItemViewType, selects the locked-option row layout.
   */
  override fun getItemLayout(viewType: Int) = if (viewType == 1) R.layout.item_locked_option else super.getItemLayout(viewType)

  override fun getDialogTitle(): CharSequence? = project.title

  override fun initViews(savedInstanceState: Bundle?) {
    super.initViews(savedInstanceState)

    projects.textField.projectName.set(requireView().findViewById<TextInputEditText>(R.id.etProjectName))

    setBottomPadding(8.dpAsPx.toInt(), recyclerView as FixedRecyclerView)

    // Other projects get a static title instead of the name field, so none of the rename wiring
    // below is set up.
    if (!project.isDesign()) {
      requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
      requireView().findViewById<TextInputEditText>(R.id.etProjectName).visibility = View.GONE
      return
    }

    requireView().findViewById<TextInputLayout>(R.id.tilName).counterMaxLength = 255

    // The counter appears only once the text reaches the 255 maximum: 254 characters hides it, 255
    // shows it.
    requireView().findViewById<TextInputEditText>(R.id.etProjectName).addAfterTextListener { s, _, _, _ ->
      view?.findViewById<TextInputLayout>(R.id.tilName)?.isCounterEnabled = (s?.length ?: 0) >= (view?.findViewById<TextInputLayout>(R.id.tilName)?.counterMaxLength
        ?: 0)
    }

    requireView().findViewById<TextInputEditText>(R.id.etProjectName).setText(project.title)
    requireView().findViewById<TextInputEditText>(R.id.etProjectName).clearFocus()
    requireView().findViewById<TextInputEditText>(R.id.etProjectName).clearFocusOnImeAction()
    // Leaving the field blank restores the current title rather than keeping an empty name; a
    // changed name is sent, and onProjectRenamed takes the reply.
    requireView().findViewById<TextInputEditText>(R.id.etProjectName).setOnFocusChangeListener { _, hasFocus ->
      val title = view?.findViewById<TextInputEditText>(R.id.etProjectName)?.text?.toString()?.trim()
      if (!hasFocus && title.isNullOrBlank())
        view?.findViewById<TextInputEditText>(R.id.etProjectName)?.setText(project.title)
      else if (!hasFocus && title != project.title) {
        view?.findViewById<AMDots>(R.id.progress)?.let { setVisibilityWithTint(View.VISIBLE, it) }
        // title is non-null here because a null or blank title took the branch above.
        project.rename(requireActivity(), Dorderio.repository, title!!) { onProjectRenamed(it, title) }
      }
    }
  }

  // Handles the server's reply to renaming the project
  fun onProjectRenamed(response: ApiResponse<*>, title: String) {
    // Only code 200 commits the new title locally; any other code keeps the old one and shows a
    // connection error.
    if (response.code == 200) {
      project.title = title
      updateProject(activity, project = project)
      showFragmentToastRes(R.string.finished)
    } else
      showConnectionError()

    view?.findViewById<AMDots>(R.id.progress)?.let { setVisibilityWithTint(View.GONE, it) }
    // Resets the field from project.title, which after a failure puts the old name back.
    view?.findViewById<TextInputEditText>(R.id.etProjectName)?.setText(project.title)
    pendingAction?.let {
      when (it) {
        // SETTINGS opens the settings screen with the project's cache key; every other held action
        // is posted as the same event onItemClick sends.
        Action.SETTINGS -> activity?.intentFor<ProjectSettingsActivity>("argProject" to project.getCacheKey())?.let { intent -> startActivity(intent) }
        else -> Event("cmdExecuteAction", restrictions?.toString(), uniqueId(this).toInt(), null, it).postDelayed(0L)
      }

      // The dialog stays open after a rename unless an action was waiting.
      dismiss()
    }
    pendingAction = null
  }

  /**
   * Returns 1 for SCHEDULE without pro features, for ORDER_PRINT of a non-raw PDF outside the
   * presentations app without free PDF download, for EDIT of a raw PDF without free PDF import,
   * and for TEAM_UP when a company subscription date exists; all else is 0.
   */
  override fun getItemViewType(position: Int): Int {
    val action = items[position]

    return when {
      action == Action.SCHEDULE && !canUseProFeatures() -> 1

      action == Action.ORDER_PRINT && project.isPdf() && !project.isRawPdf() && !isPresentationsApp() && !canDownloadFreePdf() -> 1

      action == Action.EDIT && project.isRawPdf() && !canImportFreePdf() -> 1

      action == Action.TEAM_UP && hasCompanySubscriptionDate() -> 1

      else -> 0
    }
  }

  override fun onItemClick(position: Int, v: View) {
    val action = items[position]

    Analytics.logEvent("Project option clicked", mapOf("option" to action.nameLowercase))

    // Clearing focus first runs the name field's focus listener, which may start a rename and show
    // the progress dots checked next.
    view?.findViewById<TextInputEditText>(R.id.etProjectName)?.clearFocus()

    // Locked rows take this same path; the view type changes only their layout.
    if (view?.findViewById<AMDots>(R.id.progress)?.visibility == View.VISIBLE)
      pendingAction = items[position]
    else {
      Event("cmdExecuteAction", restrictions?.toString(), uniqueId(this).toInt(), null, action).postDelayed(0L)
      dismiss()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Without a project argument an empty Project is used.
    project = arguments?.projectFromArguments() ?: Project()

    restrictedTemplate = arguments?.getExtra("argRestrictedTemplate", TemplateTypeToken())

    restrictions = arguments?.getString("argRestrictions")?.let { JSONObject(it) }
      ?: if (!project.isTemplateLinked()) JSONObject() else null

    // Stays 0 without arguments; getInt also gives 0 when the key is absent.
    currentPage = arguments?.getInt("argEditorCurrentPage") ?: currentPage
  }

  @Suppress("unused")
  fun onEventMainThread(event: Event) {
    when (event.command) {
      "cmdNotifyProUnlocked" -> refresh()
    }
  }

}
