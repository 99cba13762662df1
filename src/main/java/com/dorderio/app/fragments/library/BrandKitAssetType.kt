/*
 * Lists the kinds of brand kit asset, marking which ones are cacheable and giving each a display
 * name and a plural. It builds the REST path that lists a type, parses one JSON item into the
 * matching model, and maps a type string back to its entry. Items that fail to parse are logged
 * through BrandKitContext and become null.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.model.BrandKitContent
import com.dorderio.app.model.BrandKitFile
import com.dorderio.app.model.BrandKitFolder
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.BrandKitIcon
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.BrandKitLogo
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.BrandKitText
import com.dorderio.app.utilities.activeCompanyIdString
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.core.base.ItemIdentifiable
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.reportIfDebug
import com.dorderio.core.util.snakeToTitle
import com.dorderio.core.util.toUpperCaseUS
import java.util.concurrent.CancellationException
import org.json.JSONObject

enum class BrandKitAssetType(
    val isCacheable: Boolean = false
) : ItemIdentifiable {
    COLOR(isCacheable = true),
    IMAGE,
    LOGO,
    ICON {
        override val pluralName: String
            get() = "elements"
    },
    VIDEO,
    TEXT,
    FONT(isCacheable = true),
    FOLDER,
    PALETTE(isCacheable = true),
    CONTENT(isCacheable = true) {
        override val pluralName: String
            get() = "fields"

        override fun toString() = "Placeholder$toDisplay"
    };

    override val toDisplay: String
        get() = name.snakeToTitle()
    /**
     * Lowercased name plus "s", for example LOGO gives "logos"; ICON and CONTENT replace it with
     * their own word.
     */
    open val pluralName: String
        get() = nameLowercase.plus('s')

    /** The type's key as the media pickers are handed it ("item"): its name, e.g. "IMAGE". */
    val key: String
        get() = name

    /**
     * The path segment adds an "s" to the type, so IMAGE for company 42, licensed, with ids 5 and
     * 7 gives "brand/companies/42/assets/images?in[]=5&in[]=7".
     */
    fun buildEndpoint(isLicensed: Boolean = isInCompanyFlow, vararg getIds: Long, userInputTypes: Array<String>? = null): String {
        val companyId = activeCompanyIdString
        // With input types, the segment is "user-inputs" and the real type moves into the query
        // string.
        val type = if (userInputTypes != null) "user-input" else nameLowercase
        // FONT takes the assets path whenever isLicensed is set, while other types take it only
        // for company ids other than the two compared here; everything else goes to the library
        // path.
        val url = StringBuilder(
            if (isLicensed && (this == FONT || companyId != "dorderio" && companyId != "1"))
                "brand/companies/%1\$s/assets/%2\$ss".format(companyId, type)
            else
                "brand/companies/%1\$s/library/%2\$ss".format(companyId, type)
        )

        if (userInputTypes != null) {
            url.append("?type=")
            url.append(nameLowercase)

            for (it in userInputTypes) {
                url.append("&input_types[]=")
                url.append(it)
            }
        } else {
            // Ids are only added when no input types are given. The first id opens the query with
            // "?" and each later id is joined with "&".
            getIds.forEachIndexed { i, id ->
                url.append(if (i == 0) '?' else '&')
                url.append("in[]=")
                url.append(id)
            }
        }

        return url.toString()
    }

    /** This type's list address for the brand kit of [context] (the company's assets when [isLicensed]). */
    fun endpoint(context: BrandKitContext, isLicensed: Boolean = context.isCompany): String = buildEndpoint(isLicensed)

    fun parseAsset(joAsset: JSONObject, cache: Boolean): BrandKitAsset? {
        return try {
            val asset = when (this) {
                COLOR -> BrandKitColor(joAsset)
                IMAGE -> BrandKitImage(joAsset)
                LOGO -> BrandKitLogo(joAsset)
                ICON -> BrandKitIcon(joAsset)
                VIDEO -> BrandKitFile(joAsset)
                TEXT -> BrandKitText(joAsset)
                FONT -> BrandKitFont(joAsset)
                FOLDER -> BrandKitFolder(joAsset)
                PALETTE -> BrandKitPalette(joAsset)
                CONTENT -> BrandKitContent(joAsset)
            }

            // The cache flag comes from the caller, not from isCacheable.
            asset.isCached = cache

            asset
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            BrandKitContext.logBrokenItem(joAsset, e)
            null
        }
    }

    override fun toString() = toDisplay

    companion object {
        const val SECTION = "SECTION"
        const val ADD = "ADD"
        const val ADD_EXTRA = "ADD_EXTRA"

        /**
         * CONTENT's toString isn't its enum name, so it is checked first. Other strings are
         * uppercased and looked up by name, so "image" gives IMAGE. An unknown string is reported
         * in debug builds and returns null.
         */
        fun parseType(type: String): BrandKitAssetType? = if (type == CONTENT.toString())
            CONTENT
        else try {
            valueOf(type.toUpperCaseUS())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            reportIfDebug(Exception("Unknown brand asset type $type"))
            null
        }
    }
}
