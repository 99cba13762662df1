/*
 * A second named TypeToken subclass for Margins, capturing the same type as MarginsTypeToken.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Margins
import com.google.gson.reflect.TypeToken

class MarginsTypeTokenAlt : TypeToken<Margins>()
