/*
 * Shows two font sources, adding a Google font or uploading a font file, and routes the choice by
 * brandKitContext, which onCreate reads from the argBrandKitContext argument as an enum ordinal.
 * Choosing Google opens either a picker dialog or GoogleFontsActivity and closes the sheet at
 * once. Choosing upload goes through an unlock check, then login, then a storage permission
 * request. The file picker starts right away or from onRequestPermissionsResult with code 5002.
 * The sheet closes once result 9004 comes back with RESULT_OK, after the data and this fragment's
 * arguments are handed to uploadFont.
 */
package com.dorderio.app.widget

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.GoogleFontsActivity
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.isLibraryFreeForGuest
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.isPresentationsUnlocked
import com.dorderio.app.utilities.selectFontFile as pickFontFile
import com.dorderio.app.utilities.promptUnlock
import com.dorderio.app.utilities.requestLogin as showLogin
import com.dorderio.app.utilities.handleTtf as uploadFont
import com.dorderio.app.utilities.test.TestKey
import com.dorderio.app.utilities.test.fontPicker
import com.dorderio.core.base.getTextResource
import com.dorderio.core.fragment.OptionsDialogFragment
import com.dorderio.core.fragment.RecyclerItem
import com.dorderio.core.util.permissionsDenied
import com.dorderio.core.util.requestPermissionsIfNeeded
import com.dorderio.core.util.showFragmentToast
import com.dorderio.core.util.toolbarActivity
import com.dorderio.presentations.R
import com.dorderio.core.util.withArgs
import org.jetbrains.anko.internals.AnkoInternals.createIntent
import com.dorderio.presentations.R.color as CoreColors

class FontSources : OptionsDialogFragment<FontSources.FontSource>() {
    /**
     * Views found by id are kept here until clearViews empties the map; see findCachedView.
     */
    private val viewCache = LinkedHashMap<Int, View>()
    override val title = "Font Sources"
    
    /**
     * Which brand kit the fonts are for; its ordinal is passed to both Google font screens.
     */
    var brandKitContext = BrandKitContext.assetsContext

    override val titleRes get() = R.string.font

    override fun getTextColorId() = R.color.iconActive

    override fun getCache() = FontSource.values().toList()

    /**
     * Google gets 0 instead of a color resource, and every other source uses the active icon
     * color.
     */
    override fun getIconTint(item: FontSource) = if (item == FontSource.GOOGLE) 0 else CoreColors.iconActive

    override fun clearViews() {
        viewCache.clear()
    }

    override fun onItemClick(i: Int, v: View) {
        val item = items[i]

        when (item) {
            FontSource.GOOGLE -> {
                // Placeholder setups open the picker as a dialog on the toolbar activity, and all
                // others start GoogleFontsActivity. If the needed activity is null nothing opens,
                // but the sheet still dismisses.
                if (brandKitContext.isPlaceholderSetup) {
                    toolbarActivity?.let {
                        val fragment = DialogScreen.GOOGLE_FONT_PICKER.create()
                        fragment.withArgs("argBrandKitContext" to brandKitContext.ordinal)
                        it.showDialogFragment(fragment, false)
                    }
                } else {
                    activity?.let {
                        createIntent(it, GoogleFontsActivity::class.java, "argBrandKitContext" to brandKitContext.ordinal)
                    }?.let { startActivity(it) }
                }

                dismiss()
            }
            FontSource.UPLOAD -> {
                // Upload is allowed for placeholder setups, unlocked presentations or guest-free
                // libraries; otherwise the unlock prompt shows and the sheet closes. On the
                // allowed path the sheet stays open, so the permission and file results can come
                // back to it.
                if (brandKitContext.isPlaceholderSetup || isPresentationsUnlocked || isLibraryFreeForGuest) {
                    if (!isLoggedIn) {
                        showLogin(3)
                    } else if (requestPermissionsIfNeeded(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 5002)) {
                        pickFontFile()
                    }
                } else {
                    activity.promptUnlock("Upload font file")
                    dismiss()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            9004 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The upload receives this sheet's own arguments bundle, including
                    // argBrandKitContext when it was given.
                    toolbarActivity?.uploadFont(data, arguments)
                    dismiss()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.run {
            if (containsKey("argBrandKitContext"))
                // The stored ordinal must be a valid index into BrandKitContext.values(); without
                // the key the default assetsContext stays.
                brandKitContext = BrandKitContext.values()[getInt("argBrandKitContext")]
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            5002 -> {
                val permissionDenied = permissionsDenied(grantResults)

                if (permissionDenied)
                    showFragmentToast(
                        com.dorderio.core.base.getString(
                            R.string.s_needs_access_to_your_external_storage_for_you_to_upload_a_font,
                            getTextResource(R.string.app_name_full)
                        )
                    )
                else if (grantResults.isNotEmpty())  // If empty, the user cancelled and didn't answer
                    pickFontFile()
            }
        }
    }

    /**
     * A lookup that finds no view is not stored, so it is searched again on the next call.
     */
    override fun findCachedView(id: Int): View? = viewCache[id] ?: view?.findViewById<View>(id)?.also { viewCache[id] = it }

    enum class FontSource(
        key: TestKey,
        private val flow: String,
        @DrawableRes override val iconId: Int,
        @StringRes override val titleId: Int
    ) : RecyclerItem {
        GOOGLE(fontPicker.button.addGoogleFont, "google", R.drawable.source_google, R.string.add_google_font),
        UPLOAD(fontPicker.button.uploadFont, "cc", R.drawable.ic_file_upload_24dp, R.string.upload_true_font_file);

        override var icon: Drawable? = null
        override var title: String? = null
        /**
         * The test key string also serves as each option's content description.
         */
        override val contentDescription: String? = key.key
    }
}
