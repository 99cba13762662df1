package com.dorderio.app.utilities

import com.dorderio.app.model.UnitFilter

/**
 * The paper unit filter is one the user chose (not the automatic one): format lists keep to it
 * even when it leaves only pixel formats, where the automatic filter falls back to all formats.
 */
val isUnitFilterStrict: Boolean
    get() = paperUnitFilter != UnitFilter.AUTO
