package com.dorderio.app.activity.main

/** Sets the injected fields of a [EditProfileActivity] (Hilt_EditProfileActivity). */
interface EditProfileActivity_GeneratedInjector {
    fun injectEditProfileActivity(activity: EditProfileActivity)
}
