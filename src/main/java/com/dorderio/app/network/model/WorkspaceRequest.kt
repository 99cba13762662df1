package com.dorderio.app.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/** The body that renames a workspace or changes its description (PATCH brand/companies/{id}). */
@Keep
data class WorkspaceRequest(
    @SerializedName("id") val workspaceId: String,
    @SerializedName("name") val name: String,
    @SerializedName("description") val description: String
)
