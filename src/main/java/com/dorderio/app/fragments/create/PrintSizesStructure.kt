/*
 * Flattens print sizes into width x height plus type strings; for example, width 10, height 15 and
 * type cm give "10x15cm".
 */
package com.dorderio.app.fragments.create

internal val Create.printSizesStructure: List<String>
    get() = sizeRepository.getPrintSizes().toList().flatMap { (sizeType, sizes) -> sizes.map { "${it.currentWidth}x${it.currentHeight}$sizeType" } }
