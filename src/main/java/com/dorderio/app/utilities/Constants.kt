package com.dorderio.app.utilities

import android.webkit.MimeTypeMap
import com.dorderio.app.ServerConfig

/** Shared keys and lookups of the app. */
object Constants {

    /** Screen argument: the id of the folder to open. */
    const val ARG_FOLDER_ID = "argFolderId"

    /** Screen argument: the folder to open. */
    const val ARG_FOLDER = "argFolder"

    /**
     * The upload address of each storage region, with "%s" for the bucket's host, served as a
     * folder of the configured server (as [AppInfo.bucketFolders]): the part after the last slash
     * is the prefix of the uploaded files' keys ("uploads", GUESS).
     */
    val bucketHosts: Map<String, String> get() = mapOf(
        "singapore" to ServerConfig.serverUrl + "%s/uploads",
        "virginia" to ServerConfig.serverUrl + "%s/uploads"
    )

    /**
     * The statuses of an automation message (the pending-designs socket sends "progress" while
     * the server builds and "done" once it finished; a message without one counts as done).
     */
    object Automation {
        const val FINISHED = "done"
        val IN_PROGRESS: Set<String> = setOf("progress")
        /** Every status that is not a failure. */
        val NOT_FAILED: Set<String> = IN_PROGRESS + FINISHED
    }

    /** Members a workspace plan includes besides its owner (see [SkuLists.includedSeats]). */
    val includedMemberCount: Int get() = SkuLists.includedSeats()

    /** Whom users contact for help (the "Contact %s" texts; see [AppInfo.supportEmail]). */
    fun contactAddress(): String = AppInfo.supportEmail

    /** The subscription products of the pro plus plans, as base ids (see [SkuLists.getSkus]). */
    fun subscriptionSkus(): List<String> = SkuLists.getSkus()

    /** The longest video users may upload, in milliseconds (see [Limits.maxVideoDuration]); 0 = no limit. */
    fun getMaxVideoSeconds(): Long = Limits.maxVideoDuration()

    /** The base address the app's own API requests go to (from [ServerConfig]'s one setting). */
    val apiVersion: String get() = ServerConfig.getApiBaseUrl()

    /**
     * The base a versioned endpoint is served from: VersionedEndpointsRepository.resolveEndpoint
     * pairs a known versioned key with it, an unknown endpoint with the plain base address.
     */
    val versionedApi: String get() = ServerConfig.cacheBustApiVersion()

    /** The web site (design links such as "create/..."), with a trailing slash. */
    val webBaseUrl: String get() = ServerConfig.baseHttpsUrl

    /** The help centre's address from the launch data; null when the server named none. */
    val helpCenterUrl: String? get() = AppInfo.helpUrl()

    /** MIME types by lower-case file extension, as the system knows them (null when unknown). */
    object mimeTypes {
        operator fun get(extension: String): String? = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }
}
