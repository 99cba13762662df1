package com.dorderio.app.model

/** A project's list thumbnail image. */
class ProjectThumbnail(val url: String)
