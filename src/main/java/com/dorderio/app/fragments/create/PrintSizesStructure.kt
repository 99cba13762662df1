package com.dorderio.app.fragments.create

import kotlin.collections.n0_2

internal val Create.printSizesStructure: List<String>
    get() = n0_2.q(sizeRepository.getPrintSizes()).flatMap { (sizeType, sizes) -> sizes.map { "${it.currentWidth}x${it.currentHeight}$sizeType" } }
