/*
 * Editor activity with no content. It uses the video editor layout, reports zero pages and a scale
 * of 1, refuses every element add and action, and leaves the other editor hooks empty. done closes
 * the activity, logEvent writes one line to Logger2, and view lookups are cached by id.
 */
package com.dorderio.dynamic;

import android.view.View;

import com.dorderio.app.activity.main.StickerViewEditorActivity;
import com.dorderio.app.model.EditorElement;


import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import com.dorderio.app.model.ElementAction;
import com.dorderio.core.util.Logger2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class VideoEditorActivity extends StickerViewEditorActivity {
    @Override
    public void loadEditorContent() {
    }

    @Override
    public boolean addElementToPage(EditorElement item, int nextPosition, EditorElement loadedElement, int position, boolean intoExistingElement, List<EditorElement> elements, Function0<Unit> reloadCell) {
        // Returning false for each add means no element ever reaches the page.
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

    @Override
    public int getEditorLayoutRes() {
        return com.dorderio.app.R.layout.editor_video;
    }

    @Override
    public void onPullOutHidden() {
    }

    @Override
    public void print() {
        // Nothing to print: the editor holds no pages.
    }

    @Override
    public void save(String reason, boolean autoSave) {
        // Nothing to save: the editor holds no content.
    }

    @Override
    public void done() {
        finish();
    }

    @Override
    public void showMore() {
    }

    @Override
    public void openPagesPanel() {
        // No pages to show.
    }

    @Override
    public void logEvent(String event, String message, JSONObject data) {
        // A null message or null data prints as empty text. For example, event "save" with message
        // "ok" and no data logs "save: ok ".
        Logger2.INSTANCE.log(event + ": " + (message != null ? message : "") + " " + (data != null ? data : ""));
    }

    @Override
    public boolean handleElementAction(ElementAction item, int value, boolean fromUser, List<EditorElement> elements, Function0<Unit> reloadCell) {
        // No element is ever placed, so no action has anything to act on.
        return false;
    }

    @Override
    public void onLicenseChanged() {
    }

    @Override
    public void onElementsChanged() {
    }

    @Override
    public void onPickerShown() {
    }

    @Override
    public void onSelectionChanged() {
    }

    @Override
    public void onLayersChanged() {
    }

    @Override
    public void clearActionState() {
    }

    public HashMap viewCache;

    @Override
    public View findCachedViewById(int id) {
        // The map is created on first use.
        if (viewCache == null)
            viewCache = new HashMap();

        View view = (View) viewCache.get(id);
        if (view == null) {
            // A missing view is stored as null. Since get then returns null again, the next call
            // repeats the findViewById lookup.
            view = findViewById(id);
            viewCache.put(id, view);
        }

        return view;
    }
}
