package com.dorderio.app.fragments.template

import com.dorderio.app.model.Template
import com.dorderio.app.model.Template2

private object LayoutSizeAspectRatio : (Template2) -> String? {
    /**
     * Non-Template instances map to null.
     */
    override fun invoke(p1: Template2): String? = (p1 as? Template)?.formatId
}
