/*
 * A concrete TypeToken subclass that gives Gson the OnDownload type.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.OnDownload
import com.google.gson.reflect.TypeToken

class OnDownloadTypeToken : TypeToken<OnDownload>()
