package com.dorderio.app.model

/**
 * How one template placeholder is filled: its [key], the [assetType] it takes, the [label] shown for
 * it and its [order] within its group. [groupId] names the group it is shown in, [mlsKey] the
 * listing field that fills it, [brandKitKey] the brand kit or user detail key that fills it.
 */
class PlaceholderConfig(
    val key: String,
    val assetType: TemplateAssetType,
    val label: String?,
    val order: Int,
    max_length: Int? = null,
    keep_if_empty: Boolean = false,
    val tooltip: String? = null,
    group: String? = null,
    mls: String? = null,
    user_profile: String? = null,
    val folders: List<BrandKitFolder>? = null,
    val isBrand: Boolean = false
) {
    /** The most characters the value may have; null for no limit. */
    val maxLength: Int? = max_length
    val keepIfEmpty: Boolean = keep_if_empty
    val groupId: String? = group
    val mlsKey: String? = mls
    val brandKitKey: String? = user_profile
}
