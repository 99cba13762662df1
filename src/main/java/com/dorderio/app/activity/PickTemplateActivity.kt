/*
 * Hosts the template picker, choosing a title and a first fragment from the layout format,
 * restricted template or project passed in the intent. The title depends on the format and the app
 * language. The fragment and its arguments are chosen only on first creation, so a restored
 * activity keeps its existing fragment. The screen closes when a child activity started with
 * request code 9200 returns OK or when an editor close-and-go event arrives; all other events go
 * to handleEvent.
 */
package com.dorderio.app.activity

import android.content.Intent
import android.os.Bundle
import androidx.compose.runtime.internal.StabilityInferred
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.utilities.getAppLocale
import com.dorderio.app.utilities.handleEvent
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.projectFromIntent
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.setWindowInsetPaddingSimple
import com.dorderio.core.util.getExtra
import com.dorderio.core.util.getOrCreateArguments
import com.dorderio.core.util.putJson
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import java.util.Locale
import com.dorderio.app.model.LayoutFormatTypeToken

@StabilityInferred(parameters = 0)
class PickTemplateActivity : ContainerActivity() {

  override fun isMainScreenShown(): Boolean = false

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // Other request codes and non-OK results leave the picker open.
    if (requestCode == 9200 && resultCode == RESULT_OK)
      finish()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val intent = intent

    val format = intent.extras?.let { bundle ->
      bundle.getExtra("argLayoutFormat", LayoutFormatTypeToken())
    }

    if (format == null)
      setTitle(R.string.select_a_template)
    else if (format.format == "logo" || getAppLocale().language != Locale.ENGLISH.language)
      title = format.title?.takeIf { it.isNotEmpty() } ?: format.dimensionsText
    else {
      // In English, a format titled Poster becomes "Poster" followed by the templates text.
      title = buildString {
        append("${format.title?.takeIf { it.isNotEmpty() } ?: format.dimensionsText} ${getTextResource(R.string.templates)}")
      }
    }

    appBarLayout?.setWindowInsetPaddingSimple(false)

    if (savedInstanceState == null) {
      val showSet = intent.getBooleanExtra("argShowSet", false)

      val f = when {
        // A format with id 0 outside the company flow opens the grid, while the same format inside
        // the company flow falls through to the templates list.
        format != null && !isInCompanyFlow() && (format.id == "0" || format.campaign == null) -> Screen.GRID_TEMPLATES
        showSet || format != null                                                            -> Screen.TEMPLATES
        else                                                                                 -> Screen.CREATE
      }.create()

      // The new fragment receives all intent extras, and the chosen layout format is then written
      // over them as JSON.
      f.arguments = intent.extras

      if (format != null)
        f.getOrCreateArguments().putJson("argLayoutFormat", format)
      else if (showSet) {
        // Without an explicit format, the layout format comes from a restricted template extra,
        // otherwise from the project in the intent; if neither yields one, no format argument is
        // set.
        val layoutFormat = intent.extras?.getExtra("argRestrictedTemplate", RestrictedTemplateTypeToken())?.layoutFormat
          ?: projectFromIntent(intent)?.layoutFormat

        if (layoutFormat != null)
          f.getOrCreateArguments().putJson("argLayoutFormat", layoutFormat)
      } else {
        // In the create case only a format id is passed, taken from the restricted template or
        // detected from the project.
        val formatId = intent.extras?.getExtra("argRestrictedTemplate", RestrictedTemplateIdTypeToken())?.id?.toString()
          ?: projectFromIntent(intent)?.detectFormat()

        if (formatId != null)
          f.getOrCreateArguments().putString("argFormatToOpen", formatId)
      }

      showFragment(f)
    }
  }

  override fun onEventMainThread(event: Event) {
    when (event.command) {
      "cmdEditorCloseAndGo" -> finish()
      else -> handleEvent(event)
    }
  }

  /**
   * Each subclass fixes the generic type so that getExtra can read the extra with Gson's full type
   * information.
   */
  class LayoutFormatTypeToken : TypeToken<LayoutFormat>()
  class RestrictedTemplateTypeToken : TypeToken<RestrictedTemplate>()
  class RestrictedTemplateIdTypeToken : TypeToken<RestrictedTemplate>()
}
