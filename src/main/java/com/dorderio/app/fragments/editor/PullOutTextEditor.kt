/*
 * Gives a text field for editing one element's text, plus a keyboard-close button and a font
 * button. onCreate reads the restrictions JSON and the element type from the arguments, and
 * onScreenCreated later uses them to decide whether the font button shows. Each edit posts a
 * cmdTextChanged event; an empty field is reported as the placeholder text. Views are looked up
 * through a cache that clearViewCache empties. isScreenResumed tracks whether the pane is between
 * onResume and onPause.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.isFeatureAllowed
import com.dorderio.app.utilities.showKeyboard
import com.dorderio.app.utilities.test.textEditor
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.isRtl
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.TooltipLongClickListener
import com.dorderio.core.util.addAfterTextListener
import com.dorderio.core.util.catchAndLog
import com.dorderio.core.util.extras
import com.dorderio.core.util.textArg
import com.dorderio.core.view.ImageView
import com.dorderio.presentations.R
import org.json.JSONObject

class PullOutTextEditor : ScreenFragment() {

    /**
     * True only between onResume and onPause.
     */
    var isScreenResumed = false

    /**
     * Caches views by id; a missing root view or id returns null and stores nothing.
     */
    private val viewCache = mutableMapOf<Int, View>()
    override val screen: Screen = Screen.PULL_OUT_TEXT_EDITOR

    override fun getLayoutRes(): Int = R.layout.fragment_pull_out_text_editor

    /**
     * Stays empty unless the argRestrictions argument is present; font permission is read from its
     * object under ElementType.text.inEditor.
     */
    private var restrictions = JSONObject()
    /**
     * Defaults to text; onCreate replaces it by ordinal from argElementType.
     */
    private var elementType: ElementType = ElementType.text

    override fun onScreenCreated(state: Bundle?) {
        // Hands the two buttons and the field to the textEditor holders.
        textEditor.button.font.set(findViewById(ViewIds.ivEditorShowFont) as ImageView)
        textEditor.button.close.set(findViewById(ViewIds.ivEditorHideKeyboard) as ImageView)
        textEditor.textField.text.set(findViewById(ViewIds.editText) as EditTextWithOnBack)

        val initialText: String = textArg
        (findViewById(ViewIds.editText) as EditTextWithOnBack).setText(initialText)

        // When the text is the placeholder, all of it is selected so that typing replaces it;
        // catchAndLog wraps the selection call.
        if (initialText == getTextResource(R.string.double_tap_on_text_to_edit))
            catchAndLog { (findViewById(ViewIds.editText) as EditTextWithOnBack).setSelection(0, initialText.length) }

        (findViewById(ViewIds.editText) as EditTextWithOnBack).addAfterTextListener { s, _, _, _ ->
            Event("cmdTextChanged", if (!s.isNullOrEmpty()) s.toString() else getTextResource(R.string.double_tap_on_text_to_edit)).postDelayed(0L)
        }

        (findViewById(ViewIds.editText) as EditTextWithOnBack).setOnEditTextImeBackListener(object : EditTextWithOnBack.OnImeBackListener {
            // The first back press only clears focus; a back press while the field is unfocused
            // closes the pane.
            override fun onImeBack(ctrl: EditTextWithOnBack?, text: String?) {
                if (ctrl?.hasFocus() == true)
                    ctrl.clearFocus()
                else {
                    goBack2()
                }
            }
        })

        (findViewById(ViewIds.editText) as EditTextWithOnBack).setOnFocusChangeListener { _, hasFocus ->
            (findViewById(ViewIds.ivEditorShowFont) as ImageView).visibility =
                if (hasFocus && (!isRtl() || !elementType.isNativeSticker) && (elementType.isNativeSticker || isFeatureAllowed(
                        "text_font_family", restrictions.optJSONObject(ElementType.text.inEditor)
                    ))
                ) View.VISIBLE else View.GONE
        }

        (findViewById(ViewIds.ivEditorHideKeyboard) as ImageView).run {
            // A long press shows the done tooltip.
            setOnLongClickListener(TooltipLongClickListener(com.stripe.android.R.string.done, this))
        }

        (findViewById(ViewIds.ivEditorShowFont) as ImageView).run {
            setOnLongClickListener(TooltipLongClickListener(R.string.action_font, this))
        }


        (findViewById(ViewIds.ivEditorHideKeyboard) as ImageView).setOnClickListener {
            goBack2()
        }

        // This is the same font rule the focus listener applies, except that the listener also
        // hides the button for native stickers in right-to-left layouts and when the field is
        // unfocused.
        if (elementType.isNativeSticker || isFeatureAllowed(
                "text_font_family", restrictions.optJSONObject(ElementType.text.inEditor)
            )
        )
            (findViewById(ViewIds.ivEditorShowFont) as ImageView).setOnClickListener {
                // The font picker is opened by posting an event rather than directly.
                Event("cmdShowFontPicker").postDelayed(0L)
            }
        else
            (findViewById(ViewIds.ivEditorShowFont) as ImageView).visibility = View.GONE

        // Shows the keyboard for the field once all listeners are attached.
        activity?.let { it.showKeyboard(findViewById(ViewIds.editText) as EditTextWithOnBack) }
    }


    override fun clearViewCache() {
        viewCache.clear()
    }

    fun findViewById(id: Int): View? = viewCache.getOrPut(id) { view?.findViewById(id) ?: return null }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if(arguments?.containsKey("argRestrictions") == true) {
            val restrictionsString = extras.getString("argRestrictions")
            // The JSON is parsed only when the key exists.
            restrictions = JSONObject(restrictionsString!!)
        }

        if(arguments?.containsKey("argElementType") == true) {
            // The stored int is an ordinal into ElementType.values().
            elementType = ElementType.values()[extras.getInt("argElementType")]
        }
    }

    override fun onPause() {
        isScreenResumed = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        isScreenResumed = true
    }

}
