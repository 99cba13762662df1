package com.dorderio.app.utilities

/** The url with [folder] (e.g. "/tab/") put before its file name: ".../images/a.png" -> ".../images/tab/a.png". */
fun String.withDeviceFolder(folder: String): String {
    val slash = lastIndexOf('/')
    if (slash < 0) return this
    return substring(0, slash) + folder + substring(slash + 1)
}
