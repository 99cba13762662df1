package com.dorderio.dynamic;

import android.view.View;

import com.dorderio.app.activity.main.StickerViewEditorActivity;
import com.dorderio.app.model.EditorElement;


import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * An editor with no content: nothing loads, no element is ever added, and it reports zero pages at
 * scale 1.
 */
public final class VideoEditorActivity extends StickerViewEditorActivity {
    @Override
    public void loadEditorContent() {
    }

    @Override
    public boolean addElementToPage(EditorElement item, int nextPosition, EditorElement loadedElement, int position, boolean intoExistingElement, List<EditorElement> elements, Function0<Unit> reloadCell) {
        // Always false, so no element is ever placed on a page.
        return false;
    }

    @Override
    public float getScale() {
        return 1;
    }

    @Override
    public int getPageCount() {
        return 0;
    }

    @Override
    public void prepareEditor() {
        // Do nothing
    }

    @Override
    public void releaseEditor() {
        // Do nothing
    }

    @Override
    public void refreshEditor() {
        // Do nothing
    }

    public HashMap viewCache;

    @Override
    public View findCachedViewById(int id) {
        // The cache is created lazily on first lookup.
        if (viewCache == null)
            viewCache = new HashMap();

        View view = (View) viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            // A null result is also cached, but the null check above still triggers a fresh lookup
            // for that id next time.
            viewCache.put(id, view);
        }

        return view;
    }
}
