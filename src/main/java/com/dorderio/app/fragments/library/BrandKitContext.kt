package com.dorderio.app.fragments.library

import androidx.fragment.app.Fragment
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitContent
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.FontFamily
import com.dorderio.app.model.getBrandKitContentMap
import com.dorderio.app.model.getBrandKitContents
import com.dorderio.app.model.getBrandKitFonts
import com.dorderio.app.model.getBrandKitList
import com.dorderio.app.model.getBrandKitLookupMap
import com.dorderio.app.model.getBrandKitLogoMap
import com.dorderio.app.utilities.hasPermission
import com.dorderio.app.utilities.isLibraryUnlocked
import com.dorderio.app.model.getBrandKitPalettes
import com.dorderio.app.model.getBrandKitSectionMap
import com.dorderio.core.util.normalizedUrl as fontSourceUrl
import com.dorderio.app.utilities.fontVariantKey
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.isShowingCompanyAssets
import com.dorderio.core.base.formatString
import com.dorderio.core.base.getString
import com.dorderio.core.util.logIfDebug
import com.dorderio.core.util.reportIfDebug
import com.dorderio.presentations.R
import org.json.JSONObject

enum class BrandKitContext(
    /**
     * `true` for items belonging to the company vs. the user's personal collection
     */
    val isCompany: Boolean = false,
    /**
     * `true` if new items can/should be added
     */
    val isManager: Boolean = false,
    /**
     * `true` if items are to be "picked" for the editor
     */
    val isEditor: Boolean = false,
    /**
     * `true` only when integrated into placeholders setup
     */
    val isPlaceholderSetup: Boolean = false
) {
    USER_ASSETS,
    COMPANY_ASSETS(isCompany = true),
    EDITOR_USER_ASSETS(isEditor = true),
    EDITOR_COMPANY_ASSETS(isCompany = true, isEditor = true),
    USER_PLACEHOLDERS(isPlaceholderSetup = true),
    COMPANY_PLACEHOLDERS(isCompany = true, isPlaceholderSetup = true),
    MANAGE_USER_ASSETS(isManager = true),
    MANAGE_COMPANY_ASSETS(isCompany = true, isManager = true),
    SETUP(isManager = true);

    /** Items are picked to fill a placeholder (the placeholder setup): choosing one ends the picker. */
    val isPicker: Boolean get() = isPlaceholderSetup

    /** [isEditor] in the function form the sticker editor asks with. */
    fun isForEditor(): Boolean = isEditor

    /** Texts here are the placeholders' default content, which managers edit in place. */
    fun editsContent(): Boolean = isPlaceholderSetup

    /** A company kit this user may not change (no "assets_manage" team permission): its lists offer no add rows. */
    val readOnly: Boolean get() = isCompany && !hasPermission("assets_manage")

    /** [readOnly] in the function form. */
    fun isReadOnly(): Boolean = readOnly

    /** The library is not unlocked for this user, so nothing can be added to the kit. */
    fun isLocked(): Boolean = !isLibraryUnlocked()

    /** The kit holds at least one logo (in any folder). */
    val hasLogo: Boolean get() = getBrandKitLogoMap(this).values.any { it.isNotEmpty() }

    fun createPalette(): BrandKitPalette? {
        val colors = getBrandKitList(this)

        // Null or empty color lists both give null, so the !! below cannot fail unless the list
        // changes in between.
        if (colors?.isEmpty() != false)
            return null

        return BrandKitPalette().apply {
            // The title names the source ("workspace" vs "my" assets) only when both kinds can
            // appear, in a company context or company flow.
            name = if (isCompany || isInCompanyFlow)
                formatString(R.string.s1_s2_in_brackets, getString(R.string.brand_kit_colors), getString(if (isCompany) R.string.workspace_assets else R.string.my_assets))
            else
                getString(R.string.brand_kit_colors)

            this.colors = getBrandKitList(this@BrandKitContext)!!.toMutableList()
        }
    }

    fun buildFontItems(fonts: List<BrandKitFont>): ArrayList<FontFamily> {
        val fontItems = ArrayList<FontFamily>()

        fonts.forEach { font ->
            val fontItem = FontFamily(font.family).apply { fontId = font.id }
            // Fonts that compare equal to an existing FontFamily merge into it, so each family
            // appears once and gathers the variants of all its fonts. Only ttf sources become
            // variants, keyed by variant.
            val item = if (fontItems.contains(fontItem)) fontItems[fontItems.indexOf(fontItem)] else fontItem.also { fontItems += it }
            item.brandKit = this
            item.isLocal = font.embeddedFont || font.systemFont
            font.sources.filter { it.type == "ttf" }.forEach { f ->
                item.urlsByVariant[f.variant.fontVariantKey] = f.source.fontSourceUrl
            }
        }

        fontItems.sortBy { it.name }
        return fontItems
    }

    fun hasUnlinkedLogo() =
        getBrandKitLookupMap(this)[0L]?.any {
            it.assetType.equals("LOGO", true)
        } == true || getBrandKitContentMap(this)[0L]?.any { logo ->
            getBrandKitContents(this)?.none {
                it.libraryResourceId == logo.id && it.assetType == BrandKitAssetType.LOGO
            } == true
        } == true

    fun getCachedAssets(type: BrandKitAssetType): List<BrandKitAsset>? {
        return when (type) {
            BrandKitAssetType.COLOR -> getBrandKitList(this)
            BrandKitAssetType.FONT -> getBrandKitFonts(this)
            BrandKitAssetType.PALETTE -> getBrandKitPalettes(this)
            BrandKitAssetType.CONTENT -> getBrandKitContents(this)
            else -> null
        }
    }

    /**
     * With several contents sharing a key, the one with the highest id wins; null when none match
     * or contents are not loaded.
     */
    fun getContentByKey(key: String) = getBrandKitContents(this)?.filter { it.key == key }?.maxByOrNull { it.id }

    fun toVariant(company: Boolean): BrandKitContext = when {
        // SETUP maps to itself regardless of company. Otherwise flags are tested in order manager,
        // editor, placeholder setup, so a context with several flags keeps the first.
        this == SETUP -> this
        company && isManager -> MANAGE_COMPANY_ASSETS
        company && isEditor -> EDITOR_COMPANY_ASSETS
        company && isPlaceholderSetup -> COMPANY_PLACEHOLDERS
        company -> COMPANY_ASSETS
        isManager -> MANAGE_USER_ASSETS
        isEditor -> EDITOR_USER_ASSETS
        isPlaceholderSetup -> USER_PLACEHOLDERS
        else -> USER_ASSETS
    }

    fun addToCache(items: Collection<BrandKitAsset>, onlyIfNew: Boolean = false) {
        val assetsByLicenseId = LinkedHashMap<String, MutableList<BrandKitAsset>>()
        // The sequence is lazy; distinct() and the forEach below are what run the inserts, adding
        // each item at root id 0 once and sending one update event per distinct type returned.
        val typesAdded = items.asSequence().map {
            // Only items with a licenseId get this context and enter the section map and the
            // by-license grouping used to relink cached stock results.
            it.licenseId?.let { licenseId ->
                it.context = this
                getBrandKitSectionMap(this)?.run {
                    getOrPut(licenseId) { mutableListOf() }.add(it)
                }
                assetsByLicenseId.getOrPut(licenseId) { mutableListOf() }.add(it)
            }

            it.insertInto(this, 0L, onlyIfNew)
        }.distinct()

        typesAdded.forEach { type ->
            Event("cmdBrandKitItemsUpdated", null, 0, null, type, null, null, null, null, true).postDelayed(0L)
        }

        if (assetsByLicenseId.isNotEmpty()) {
            // Stock images that are also in the brand kit get linked to their asset
            for ((key, value) in Cache.brandKitFontsCache) {
                if (!key.startsWith("business/marketplace/search/Image") && !key.startsWith("business/marketplace/search/Illustration"))
                    continue

                val iterator = value.listIterator()
                var anyUpdate = false

                while (iterator.hasNext()) {
                    // Entries without a licenseId, or whose license is not among the new items,
                    // are left untouched.
                    val linkedAssets = iterator.next().licenseId?.let { assetsByLicenseId[it] } ?: continue
                    // An IMAGE-typed asset is preferred; otherwise the first asset with that
                    // license is used.
                    val asset = linkedAssets.firstOrNull { BrandKitAssetType.parseType(it.kind) == BrandKitAssetType.IMAGE } ?: linkedAssets.first()
                    iterator.set(asset.toMedia().apply { this.asset = asset })
                    anyUpdate = true
                }

                if (anyUpdate)
                    Event("cmdImagesCacheUpdated", key).postDelayed(0L)
            }

            // Stock vectors get linked to a logo or icon asset, other assets with the same license are added after it
            for ((key, value) in Cache.pickerElements) {
                if (key.startsWith("business/marketplace/search/Vector")) {
                    val iterator = value.listIterator()
                    var anyUpdate = false

                    while (iterator.hasNext()) {
                        val linkedAssets = iterator.next().licenseId?.let { assetsByLicenseId[it] } ?: continue
                        val asset = linkedAssets.firstOrNull {
                            val type = BrandKitAssetType.parseType(it.kind)
                            type == BrandKitAssetType.LOGO || type == BrandKitAssetType.ICON
                        } ?: linkedAssets.first()
                        iterator.set(asset.toMedia().apply { this.asset = asset })

                        // Extra assets sharing the license are inserted right after the replaced
                        // entry, so one vector search hit may grow into several entries.
                        for (otherAsset in linkedAssets.asSequence().minus(asset)) {
                            iterator.add(otherAsset.toMedia().apply { this.asset = otherAsset })
                        }

                        anyUpdate = true
                    }

                    if (anyUpdate)
                        Event("cmdElementsCacheUpdated", key).postDelayed(0L)
                }
            }
        }
    }

    fun showByKey(key: String, fragment: Fragment?, action: (asset: BrandKitAsset?) -> Unit) {
        val activity = fragment?.activity

        // The action always runs, with null when no content matches the key or getAsset returns
        // null.
        getContentByKey(key)?.getAsset(this, fragment, activity, action) ?: action(null)
    }

    /**
     * Throws when fonts for this context are not loaded.
     */
    fun getFontItems() = buildFontItems(getBrandKitFonts(this)!!)

    companion object {
        val assetsContext get() = if (isShowingCompanyAssets) COMPANY_ASSETS else USER_ASSETS
        val editorContext get() = if (isShowingCompanyAssets) EDITOR_COMPANY_ASSETS else EDITOR_USER_ASSETS
        val placeholdersContext get() = if (isShowingCompanyAssets) COMPANY_PLACEHOLDERS else USER_PLACEHOLDERS

        /** The brand kit shown now ([assetsContext]), as callers that start from it name it. */
        val defaultContext get() = assetsContext

        /** [assetsContext] in the function form. */
        fun current() = assetsContext

        /** The brand kit the editor picks from now ([editorContext]). */
        fun defaultForEditor() = editorContext

        /** [context]'s fonts grouped into families (see the member form). */
        fun getFontItems(context: BrandKitContext) = context.getFontItems()

        fun logBrokenItem(joElement: JSONObject, e: Throwable) {
            // Items that have a "data" field but still fail are reported; items missing it are
            // only logged.
            if (joElement.has("data"))
                reportIfDebug(Exception("Broken library item: $joElement", e))
            else
                logIfDebug(Exception("Broken library item, missing data: $joElement", e))
        }
    }
}
