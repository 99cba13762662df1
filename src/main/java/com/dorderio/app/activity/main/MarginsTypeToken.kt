/*
 * A named Gson TypeToken subclass that captures the Margins type for Gson.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Margins
import com.google.gson.reflect.TypeToken

class MarginsTypeToken : TypeToken<Margins>()
