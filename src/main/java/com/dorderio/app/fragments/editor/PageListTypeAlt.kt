/*
 * A second Gson type token capturing the same PageOrderData type.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.PageOrderData
import com.google.gson.reflect.TypeToken

class PageListTypeAlt : TypeToken<PageOrderData>()
