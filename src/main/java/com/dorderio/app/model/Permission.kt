package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/** A share of a project with one person, as the server returns it when a project is shared */
class Permission(
    @SerializedName("id")
    val id: Long = 0L,
    @SerializedName("email")
    val email: String? = null
)

/** The project's permissions are the same share records */
typealias ProjectPermission = Permission
