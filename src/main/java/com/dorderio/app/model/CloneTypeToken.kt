/*
 * Gives Gson the LayoutFormat type so that LayoutFormat.clone can parse its copy.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

class CloneTypeToken : TypeToken<LayoutFormat>()
