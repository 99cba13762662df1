package com.dorderio.app.model

/** A Facebook photo album (id "me" stands for the photos the user is tagged in) and its cover picture. */
data class FacebookAlbum(val id: String, val name: String, val picture: String)
