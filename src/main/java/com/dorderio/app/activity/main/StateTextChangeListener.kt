/*
 * Normalises text typed into the state field to an entry of activity.stateOptions, which maps
 * codes to names, or clears the field. The text is matched first as an exact code and then as a
 * name equal under the collator. Only when county is non-null does it fall back to word matching.
 * On a match the tag becomes the code and the text is rewritten through s1_s2_in_brackets;
 * otherwise the tag and text are cleared. The watcher is detached around the rewrite, so the
 * change does not trigger it.
 */
package com.dorderio.app.activity.main

import android.text.Editable
import android.widget.EditText
import com.dorderio.core.base.getString
import com.dorderio.presentations.R
import java.text.Collator
import kotlin.text.Regex

private class StateTextChangeListener(
    private val activity: OrderPrintAddressActivity,
    private val splitRegex: Regex,
    private val stateView: EditText,
    private val county: String?,
    private val collator: Collator
) : (Editable) -> Unit {
    override fun invoke(eState: Editable) {
        activity.stateTextWatcher?.let { slw ->
            val typedState = eState.toString()
            // Split once up front for the word-matching fallback below.
            val typedParts = typedState.split(splitRegex)

            stateView.run {
                // Reattached after the rewrite on every path, so setText here never re-enters the
                // watcher.
                removeTextChangedListener(slw)

                val validState = when {
                    typedState.isNotEmpty() && activity.stateOptions.containsKey(typedState) -> {
                        tag = typedState

                        java.util.AbstractMap.SimpleEntry(typedState, activity.stateOptions.getValue(typedState))
                    }
                    // Empty input clears both the tag and the text.
                    typedState.isEmpty() -> null
                    else -> {
                        activity.stateOptions.asSequence().firstOrNull { (_, value) ->
                            collator.equals(value, typedState)
                        } ?: if (county != null) {
                            activity.stateOptions.asSequence().firstOrNull { (_, value) ->
                                val valueParts = value.split(splitRegex)
                                // A match needs a word of the name and a typed word that both
                                // start with an uppercase letter and are equal under the collator;
                                // e.g. if the split gives "North","Carolina" for a name and
                                // "carolina","North" for the input, "North" matches and "carolina"
                                // is ignored.
                                valueParts.any { valuePart ->
                                    valuePart.firstOrNull()?.isUpperCase() == true && typedParts.any { typedPart ->
                                        typedPart.firstOrNull()?.isUpperCase() == true && collator.equals(valuePart, typedPart)
                                    }
                                }
                            }
                        } else
                            null
                    }
                }

                if (validState != null) {
                    val (code, name) = validState
                    tag = code
                    setText(getString(R.string.s1_s2_in_brackets, name, code))
                } else {
                    tag = null
                    // Input that matches nothing is wiped, so free text never stays in the field.
                    setText(null)
                }

                addTextChangedListener(slw)
            }
        }
    }
}
