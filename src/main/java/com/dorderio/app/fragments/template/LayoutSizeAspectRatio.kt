package com.dorderio.app.fragments.template

import com.dorderio.app.model.Template
import com.dorderio.app.model.Template2

private object LayoutSizeAspectRatio : (Template2) -> Long? {
    /**
     * Non-Template instances map to null.
     */
    override fun invoke(p1: Template2): Long? = (p1 as? Template)?.formatId
}
