package com.dorderio.app.model

import com.dorderio.app.network.ApiClient

/** Reads designs (projects) from the server. */
class DesignRepository(val api: ApiClient) {

    val apiClient: ApiClient get() = api

    /** This repository, as the service that loads designs. */
    val repository: DesignRepository get() = this
    val service: DesignRepository get() = this

    /** The design with this (encoded) id, or null when it could not be loaded. */
    suspend fun getProject(projectId: String): Project? = api.fetchProject(projectId)
}
