package com.dorderio.app.utilities

import com.dorderio.core.base.getString
import com.dorderio.core.base.prefs
import com.dorderio.core.util.decrypt

/** The account password kept with "remember me" (see [savePassword]); empty when none is kept. */
fun storedPassword(): String = decrypt(prefs(null).getString("password"))
