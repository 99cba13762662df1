/*
 * Defines the filter tabs of a layer list. Each constant holds test keys for its tab button and
 * its list, a title string resource, a search flag and the element types it shows. background is
 * listed under both IMAGES and OTHER, and ALL names no types.
 */
package com.dorderio.app.model;

import com.dorderio.app.utilities.test.TestKey;
import com.dorderio.app.utilities.test.layers;
import com.dorderio.presentations.R;

public enum LayerType {
    /**
     * ALL's type array is empty, and varargs gives each other constant a non-null array too.
     */
    ALL(layers.button.all.INSTANCE, layers.layerList.all.INSTANCE, R.string.all, true, new ElementType[0]),

    TEXT(layers.button.text.INSTANCE, layers.layerList.text.INSTANCE, R.string.text, true, ElementType.text, ElementType.textInsideSticker),
    IMAGES(layers.button.images.INSTANCE, layers.layerList.images.INSTANCE, R.string.images, false, ElementType.image, ElementType.background),
    OTHER(layers.button.other.INSTANCE, layers.layerList.other.INSTANCE, R.string.other, false, ElementType.video, ElementType.qrCode, ElementType.sticker, ElementType.logo, ElementType.icon, ElementType.shape, ElementType.background),
    ;

    private final int title;
    private final ElementType[] elementTypes;
    private final TestKey tabTestKey;
    private final TestKey listTestKey;
    private final boolean supportsSearch;

    LayerType(TestKey tabTestKey, TestKey listTestKey, int title, boolean supportsSearch, ElementType... elementTypes) {
        this.tabTestKey = tabTestKey;
        this.listTestKey = listTestKey;
        this.title = title;
        this.supportsSearch = supportsSearch;
        this.elementTypes = elementTypes;
    }

    public final int getTitle() {
        return title;
    }

    /**
     * Returns the shared array itself, so a change made by one caller is seen by all later
     * callers.
     */
    public final ElementType[] getElementTypes() {
        return elementTypes;
    }

    public final TestKey getTabTestKey() {
        return tabTestKey;
    }

    public final TestKey getListTestKey() {
        return listTestKey;
    }

    public final boolean getSupportsSearch() {
        return supportsSearch;
    }

}
