/*
 * Gson type token for reading a DownloadStatus back through getObject.
 */
package com.dorderio.app.fragments.editor

import com.google.gson.reflect.TypeToken

import com.dorderio.app.model.DownloadStatus

class DownloadStatusTypeToken : TypeToken<DownloadStatus>()
