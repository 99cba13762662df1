package com.dorderio.app.model

/** The icon list of the brand kit names its items BrandKitIconItem: they are brand kit icons. */
typealias BrandKitIconItem = BrandKitIcon
