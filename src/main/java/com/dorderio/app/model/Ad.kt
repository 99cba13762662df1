package com.dorderio.app.model

import com.dorderio.app.utilities.App
import com.google.gson.annotations.SerializedName

/**
 * An entry of the "our ads" list: another app of ours, a feature, or the upgrade offer. The list
 * comes from the server; the upgrade offer may also be built on the device.
 */
class Ad {

    @SerializedName("id")
    var id: String? = null

    /** "upgrade", "ai_write", "dorderio" ... */
    @SerializedName("type")
    var type: String? = null

    @SerializedName("feature")
    var feature: String? = null

    @SerializedName("title")
    var title: String? = null

    @SerializedName("text")
    var text: String? = null

    @SerializedName("description")
    var description: String? = null

    /** The advertised app's name and the caption under it (more-apps tour) */
    @SerializedName("app_name")
    var appName: String? = null

    @SerializedName("caption")
    var caption: String? = null

    @SerializedName("button_text")
    var buttonText: String? = null

    @SerializedName("url")
    var url: String? = null

    @SerializedName("image")
    var image: String? = null

    @SerializedName("logo")
    var logo: String? = null

    @SerializedName("package_name")
    var packageName: String? = null

    /** Ads of this very app */
    @SerializedName("is_own")
    var isOwn: Boolean = false

    @SerializedName("is_business")
    var isBusiness: Boolean = false

    @SerializedName("is_subscription")
    var isSubscription: Boolean = false

    /** Offers the plus subscription */
    @SerializedName("is_plus")
    var isPlus: Boolean = false

    /** The app of ours this ad is for, matched by package name (debug builds included) */
    val app: App?
        get() = packageName?.removeSuffix(".debug")?.let { pkg -> App.values().firstOrNull { it.packageName.isNotEmpty() && it.packageName == pkg } }

    /** Makes this the upgrade offer; callers set its texts */
    fun setUpgradeDefaults() {
        type = "upgrade"
        isPlus = true
        isSubscription = true
    }

    /** The upgrade offer shown at the front of the list to users without a subscription */
    fun setDefaults() = setUpgradeDefaults()
}
