package com.dorderio.app.model

import androidx.compose.runtime.internal.StabilityInferred
import com.dorderio.core.util.Logger2
import org.json.JSONObject
import java.io.Serializable

@StabilityInferred(parameters = 0)
class Media(
    var type: Int
) : Licenseable(), Serializable {

    companion object {
        private const val serialVersionUID = 1L

        var typeEmpty = -1
        var typeAsset = 0
        var typeLocalUrl = 1
        var typeLibrary = 2
        var typeFacebook = 3
        var typeInstagram = 4

        var typeOnlineUrl = 5
        var typeYouTubeVideo = 6

        /**
         * A photo of the user's Instagram feed, from an item of its "data" list: "id", "created_time"
         * and "images" ("standard_resolution" for the photo, "low_resolution"/"thumbnail" for the thumbnail).
         */
        fun photoFromInstagramMedia(jo: JSONObject): Media = Media(typeInstagram).apply {
            val images = jo.optJSONObject("images")
            val standard = images?.optJSONObject("standard_resolution")
            val small = images?.optJSONObject("low_resolution") ?: images?.optJSONObject("thumbnail")
            mediaId = jo.optString("id").takeIf { it.isNotEmpty() }
            url = standard?.optString("url")?.takeIf { it.isNotEmpty() }
            thumbUrl = small?.optString("url")?.takeIf { it.isNotEmpty() } ?: url
            if (standard != null && standard.optInt("width") > 0 && standard.optInt("height") > 0)
                size = Size(standard.optInt("width"), standard.optInt("height"))
            epochDate = jo.optLong("created_time")
        }
    }

    // region Class
    var size: Size

    init {
        this.size = Size(300, 300)
    }

    /** The width of [size] (px), as a picker sets it from the file's metadata. */
    var width: Int
        get() = size.width.toInt()
        set(value) { size.width = value.toFloat() }

    /** The height of [size] (px), as a picker sets it from the file's metadata. */
    var height: Int
        get() = size.height.toInt()
        set(value) { size.height = value.toFloat() }
    // endregion

    // region Members
    var mediaId : String? = null
    var fileUrl : String? = null
    var assetId : String? = null

    // Asynch upload response
    var uploadAsyncResponse : String? = null

    var epochDate = 0L
    var platformPhotoSizes: String? = null

    var selected = false
    var svgString: String? = null

    // The data of a remove background
    var backgroundRemoved: Boolean = false
    var flippedHorizontally = false
    var flippedVertically = false

    var confirmedExtension: String? = null

    /** The file's extension in lower case ("svg", "png" ...): the confirmed one, else the file's or link's; null when it has none. */
    val fileExtension: String?
        get() = confirmedExtension ?: (fileUrl ?: url)?.substringBefore('?')?.substringAfterLast('/')
            ?.substringAfterLast('.', "")?.lowercase()?.takeIf { it.isNotEmpty() }

    var assetName: String? = null
    var checkedExif = false

    @Transient
    var progress = 0f
    @Transient
    var platformPhotoId: String? = null
    var orientation = 0
    @Transient
    var justCreated = false
    // endregion

    // region Function
    override var thumbSize: Size?
        get() = size
        set(size) {
            // A null assignment is ignored so size is never null.
            if(size != null)
                this.size = size
        }

    override var licenseId: String
        get() = mediaId ?: ""
        set(value) {
            this.mediaId = value
        }

    override fun copyLicenseDataFrom(other: Licenseable) {
        super.copyLicenseDataFrom(other)
        // Keeps a null licenseId on the other side from overwriting with an empty string only if
        // its getter returns one; here the value is taken as given.
        mediaId = other.licenseId
        // A null thumbSize from the other licenseable leaves the current size unchanged.
        size = other.thumbSize ?: size
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || Media::class.java != other::class.java)
            return false
        val that = other as Media
        // Two media are equal only when both type and URL match, so the same URL from two sources
        // stays distinct.
        return type == that.type && url == that.url
    }

    override fun hashCode(): Int {
        // Hashes the URL only, matching equals; a null url hashes to 0.
        return url.hashCode()
    }

    fun isUploadable(): Boolean {
        return type == typeAsset || type == typeYouTubeVideo
    }

    fun isOnlinePhoto(): Boolean {
        return type == typeFacebook || type == typeInstagram || type == typeLibrary || type == typeOnlineUrl
    }

    fun prepareOnlinePhotoDictionaryForSending(): JSONObject {
        val photoDictionary = JSONObject()
        // Starts as ANDROID and is overwritten below for library items and for items carrying
        // platformPhotoSizes.
        photoDictionary.put("type", "ANDROID")
        photoDictionary.put("id", mediaId)
        photoDictionary.put("date", epochDate.toString())

        val description = this.description
        // Comment is only sent when the description has non-blank text.
        if (!description.isNullOrBlank())
            photoDictionary.put("comment", description)

        when (type) {
            typeLibrary ->
                photoDictionary.put("type", "INKIVE")
            else ->
                if (platformPhotoSizes != null) {
                    Logger2.log("desc: $platformPhotoSizes")
                    Logger2.log("platformPS to string: $platformPhotoSizes")
                    Logger2.log("platformPS to string2: ${JSONObject(platformPhotoSizes!!)}")
                    // platformPhotoSizes must hold a JSON object string, otherwise the JSONObject
                    // constructor throws.
                    photoDictionary.put("data", JSONObject(platformPhotoSizes!!))
                    // Any type other than Facebook with sizes is labelled INSTAGRAM, including
                    // online URLs.
                    photoDictionary.put("type", if (type == typeFacebook) "FACEBOOK" else "INSTAGRAM")
                }

        }
        return photoDictionary
    }
    // endregion
}
