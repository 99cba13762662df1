/*
 * Base activity that shows a preference screen inside a toolbar layout. onCreate either reuses the
 * fragment tagged PREFERENCE_FRAGMENT after recreation or adds a new one whose argument is the
 * subclass's preferences XML. The fragment inflates that XML and then calls
 * onPreferenceScreenReady with the activity's configuration-change flag. The fragment's scroll
 * listener is shared with the activity, which re-runs it in updateUiState. Helpers find
 * preferences by string-resource keys and retitle them.
 */
package com.dorderio.core.activity

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.annotation.XmlRes
import androidx.preference.DialogPreference
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceDialogFragmentCompat
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.ScrollListener2
import com.dorderio.core.util.fragmentArgs
import com.dorderio.core.util.removeScrollListener
import com.dorderio.core.view.CheckBox
import com.dorderio.core.view.CheckedTextView
import com.dorderio.core.view.RadioButton
import com.dorderio.core.view.Switch
import com.dorderio.core.view.TextView
import com.google.android.material.textfield.TextInputEditText
import androidx.preference.EditTextPreferenceDialogFragmentCompat as EditTextPreferenceDialog
import androidx.preference.ListPreferenceDialogFragmentCompat as ListPreferenceDialog
import androidx.preference.MultiSelectListPreferenceDialogFragmentCompat as MultiSelectListPreferenceDialog
import com.dorderio.core.util.withArgs
import com.dorderio.core.R.id as Id
import com.dorderio.core.R.layout as Layout

/**
 * Base class for an Activity that represents settings which also need a toolbar.
 */
abstract class ToolbarPreferenceActivity : ToolbarActivity() {

    companion object {

        const val DEFAULT_VALUE = 0

        /**
         * Replaces any click listener with one that runs the callback, if given, and always
         * reports the click as handled; a null receiver is ignored.
         */
        fun Preference?.setOnPreferenceClick(onPreferenceClick: (() -> Unit)?) {
            this?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                onPreferenceClick?.invoke()
                true
            }
        }

        /**
         * The callback's Boolean goes back to the framework, which stores the new value only when
         * it is true; a null receiver is ignored.
         */
        fun Preference?.setOnPreferenceChange(onPreferenceChange: (Any?) -> Boolean) {
            this?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                onPreferenceChange(newValue)
            }
        }

        /**
         * Removes only when both the group and the preference are non-null, so callers can pass
         * lookups that found nothing.
         */
        fun PreferenceGroup?.removePreferenceFrom(preference: Preference?) {
            if (preference != null && this != null) {
                removePreference(preference)
            }
        }
    }

    class ToolbarPreferenceFragment : PreferenceFragmentCompat() {

        /**
         * Set in onCreateRecyclerView and read by the activity's updateUiState; it stays null
         * until the list is created.
         */
        var scrollListener: ScrollListener2? = null

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // Reads the XML resource id from the "item" argument, which the activity's onCreate
            // supplies.
            addPreferencesFromResource(fragmentArgs().getInt("item"))
        }

        /**
         * The host must be a ToolbarPreferenceActivity or the cast throws; by this point the
         * activity's onCreate has run, so the flag is already set.
         */
        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)
            (activity as ToolbarPreferenceActivity).onPreferenceScreenReady((activity as ToolbarPreferenceActivity).fromConfigurationChange)
        }

        override fun onCreateRecyclerView(inflater: LayoutInflater, parent: ViewGroup, savedInstanceState: Bundle?): RecyclerView {
            return super.onCreateRecyclerView(inflater, parent, savedInstanceState).apply {
                itemAnimator = null
                layoutAnimation = null

                val scrollListener = ScrollListener2(this@ToolbarPreferenceFragment)
                addOnScrollListener(scrollListener)
                // Called once with zero deltas so the listener works out the initial scroll state
                // before any user scroll.
                scrollListener.onScrolled(this@apply, 0, 0)
                // Kept so onDestroyView can detach it and the activity can trigger it again.
                this@ToolbarPreferenceFragment.scrollListener = scrollListener
            }
        }

        override fun onDestroyView() {
            // The list is found again by id; either argument may be null if the view or the
            // listener is absent.
            removeScrollListener(view?.findViewById<View>(Id.recycler_view) as? RecyclerView, scrollListener)

            super.onDestroyView()
        }

        override fun onDisplayPreferenceDialog(preference: Preference) {
            // When the activity claims the dialog, or a dialog with the library's tag already
            // exists, the base implementation handles the request.
            if ((activity as? PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback)?.onPreferenceDisplayDialog(this, preference) == true
                || parentFragmentManager.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") != null
            ) {
                super.onDisplayPreferenceDialog(preference)
            } else {
                // Only these three preference types get a dialog built here; any other type falls
                // back to the base implementation.
                val f: PreferenceDialogFragmentCompat = when (preference) {
                    is EditTextPreference -> EditTextPreferenceDialog()
                    is ListPreference -> ListPreferenceDialog()
                    is MultiSelectListPreference -> MultiSelectListPreferenceDialog()
                    else -> {
                        super.onDisplayPreferenceDialog(preference)
                        return
                    }
                }

                // The library dialogs read the preference key from the "key" argument and resolve
                // the preference through the target fragment, so both must be set before show.
                f.withArgs("key" to preference.key)
                f.setTargetFragment(this, 0)
                // Uses the same tag as the check above, so a repeat request while this dialog
                // exists goes to the base implementation.
                f.show(parentFragmentManager, "androidx.preference.PreferenceFragment.DIALOG")
            }
        }
    }

    /**
     * Holds the restored or newly added fragment; commit is asynchronous, so its view may not
     * exist yet right after onCreate.
     */
    var preferenceFragment: ToolbarPreferenceFragment? = null

    @XmlRes
    abstract fun getPreferencesXml(): Int

    /**
     * This layout must contain the Id.container view that the fragment is added into.
     */
    final override val layoutRes = Layout.activity_container_toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // True only when the saved state holds FROM_CONFIGURATION_CHANGE set to true; false on a
        // fresh start.
        fromConfigurationChange = savedInstanceState?.getBoolean("FROM_CONFIGURATION_CHANGE") == true

        preferenceFragment =
            (if (savedInstanceState != null) {
                // After recreation the fragment manager has already restored the tagged fragment,
                // so reusing it avoids adding a duplicate.
                supportFragmentManager.findFragmentByTag("PREFERENCE_FRAGMENT") as ToolbarPreferenceFragment?
            } else {
                null
            }) ?: ToolbarPreferenceFragment().apply {
                // The preference screen is the subclass's settings XML
                withArgs("item" to getPreferencesXml())
                supportFragmentManager.beginTransaction().add(
                    Id.container, this, "PREFERENCE_FRAGMENT"
                ).commit()
            }
    }

    /**
     * For these tag names, inflation uses the core view classes only when the base factory returns
     * null; other names stay null.
     */
    final override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? =
        super.onCreateView(name, context, attrs) ?: when (name) {
            "TextView" -> TextView(this, attrs)
            "CheckedTextView" -> CheckedTextView(this, attrs)
            "CheckBox" -> CheckBox(this, attrs)
            "EditText" -> TextInputEditText(this, attrs)
            "RadioButton" -> RadioButton(this, attrs)
            "Switch" -> Switch(this, attrs)
            else -> null
        }

    /**
     * Called from the fragment's onActivityCreated each time the fragment is attached to a newly
     * created activity.
     */
    abstract fun onPreferenceScreenReady(fromConfigurationChange: Boolean)

    /**
     * Re-runs the scroll listener with zero deltas against the current list; nothing happens when
     * the fragment, the listener or the list view is missing.
     */
    final override fun updateUiState() {
        super.updateUiState()

        (preferenceFragment?.scrollListener)?.onScrolled(
            preferenceFragment?.view?.findViewById<View>(Id.recycler_view) as? RecyclerView ?: return,
            0,
            0
        )
    }

    /**
     * Both arguments are string resources, and the key resource resolves to the preference's key
     * string.
     */
    fun <T : Preference> findPreferenceWithTitleRes(@StringRes key: Int, @StringRes titleRes: Int): T? =
        findPreferenceAndSetTitle(key, getTextResource(titleRes))

    /**
     * Returns null when no fragment is set or no preference has the key; a null title leaves the
     * existing titles unchanged.
     */
    fun <T : Preference> findPreferenceAndSetTitle(@StringRes key: Int, title: String?): T? =
        preferenceFragment?.findPreference<Preference>(getTextResource(key))?.apply {
            if (title != null) {
                setTitle(title)
                
                // Dialog preferences also get the same text as their dialog title.
                if (this is DialogPreference) {
                    dialogTitle = title
                }
            }
        } as? T
}
