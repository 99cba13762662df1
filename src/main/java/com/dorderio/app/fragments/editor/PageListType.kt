/*
 * Gson type token capturing PageOrderData as the target type for deserialization.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.PageOrderData
import com.google.gson.reflect.TypeToken

class PageListType : TypeToken<PageOrderData>()
