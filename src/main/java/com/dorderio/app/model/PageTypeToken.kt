package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

/**
 * Lets Gson deserialize a single Page via this token.
 */
class PageTypeToken : TypeToken<Page>()
