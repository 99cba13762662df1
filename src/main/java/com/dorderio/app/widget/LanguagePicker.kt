/*
 * A full-height sheet that lists languages by native name, with a search field that narrows the
 * list as the user types. The list loads once through Language.getAll and is kept in languages,
 * which both getCache and the search filter read. Choosing a row posts a cmdLanguageSelected event
 * carrying the Language, then closes the sheet.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.model.Event
import com.dorderio.app.model.Language
import com.dorderio.app.utilities.test.languagePicker
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.RecyclerDialogFragment
import com.dorderio.core.util.addAfterTextListener
import com.dorderio.core.util.clearFocusOnImeAction
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.core.view.ImageView
import com.dorderio.core.view.TextInputEditText
import com.dorderio.presentations.R

class LanguagePicker : RecyclerDialogFragment<Language>() {
    private val viewCache = LinkedHashMap<Int, View>()

    private var languages: List<Language>? = null

    override val title = "Language Picker"
    override val dialogType: DialogScreenFragment.Type = DialogScreenFragment.Type.SHEET
    override val isSheetFullHeight: Boolean get() = true

    override val layoutRes: Int get() = R.layout.dialog_language_picker
    override val isDimmed: Boolean get() = false

    override fun getCache(): List<Language> {
        // A loaded list is reused. If getAll yields null, languages stays null and an empty list
        // shows, so the next call tries again. The failure lambda shows an error toast and closes
        // the sheet.
        return languages ?: Language.getAll(activity, true, true) {
            showFragmentToastRes(R.string.terrible_failure)
            dismiss()
        }.also { languages = it } ?: emptyList()
    }

    override fun getItemLayoutId(viewType: Int) = R.layout.item_language

    override val emptyViewEnabled: Boolean get() = false

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)

        // Registers the close button and search field with the test key hooks.
        languagePicker.button.close.set(findCachedView(ViewIds.bClose) as ImageView?)
        
        languagePicker.textField.search.set(findCachedView(ViewIds.etSearch) as TextInputEditText?)

        // Keeps the keyboard hidden when the sheet opens, even though the sheet has a text field.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        (findCachedView(ViewIds.etSearch) as TextInputEditText).addAfterTextListener { s, _, _, _ ->
            val query = s.toString()
            // A local copy of the mutable property, so the null check below smart-casts it.
            val languages = languages

            // Matching ignores case and checks the name, the native name or any extra name, so
            // typing esp keeps a language whose native name is Español. An empty query, or no list
            // loaded yet, restores the full list.
            if (query.isNotEmpty() && languages != null)
                setItems(languages.filter { language ->
                    language.name.contains(query, true) ||
                        language.nativeName.contains(query, true) ||
                        language.extraNames?.any { it.contains(query, true) } == true
                })
            else
                refreshFromCache()
        }
        (findCachedView(ViewIds.etSearch) as TextInputEditText).clearFocusOnImeAction()

        (findCachedView(ViewIds.bClose) as ImageView).setOnClickListener { dismiss() }
    }

    override fun clearViews() {
        viewCache.clear()
    }

    override fun onItemClick(i: Int, v: View) {
        Event("cmdLanguageSelected", items[i]).postDelayed(0L)
        dismiss()
    }

    override fun findCachedView(id: Int): View? = viewCache[id] ?: view?.findViewById<View>(id)?.also { viewCache[id] = it }

    override fun createViewHolder(viewType: Int, view: View) = LanguageViewHolder(view)

    inner class LanguageViewHolder(v: View) : RecyclerDialogFragment<Language>.ViewHolder(v) {
        private val nameView: TextView = v.findViewById(R.id.tvName)

        override fun bind(i: Int, item: Language) = nameView.run {
            // Tags each row for tests by its language code.
            languagePicker.button.set(itemView, item.code)

            text = item.nativeName
        }
    }
}
