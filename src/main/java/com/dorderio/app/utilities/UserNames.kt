package com.dorderio.app.utilities

import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.Cache

/**
 * The signed-in user's full name as the account details (or the user's brand kit) hold it; empty
 * when there is none.
 */
val userFullName: String
    get() = BrandKitField.FULL_NAME.getValue(Cache.getDetails() ?: emptyMap()).orEmpty()
