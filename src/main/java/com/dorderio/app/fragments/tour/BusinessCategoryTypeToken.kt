/*
 * Gson type token for reading a BusinessCategory back from JSON.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.model.BusinessCategory
import com.google.gson.reflect.TypeToken

class BusinessCategoryTypeToken : TypeToken<BusinessCategory>()
