/*
 * Gson TypeToken that keeps the full List<InAppNotification> type for deserializing generic lists.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.InAppNotification
import com.google.gson.reflect.TypeToken

class PdfNotificationListType : TypeToken<List<InAppNotification>>()
