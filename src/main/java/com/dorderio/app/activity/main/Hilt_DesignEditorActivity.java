/*
 * Runs Hilt member injection for the design editor once. The constructor forwards the top bar
 * action types to EditorActivity, then registers the listener that triggers injection once a
 * context is available.
 */
package com.dorderio.app.activity.main;

import com.dorderio.app.ui.compose.editor.EditorTopBarActionType;

public abstract class Hilt_DesignEditorActivity extends EditorActivity {
    @Override
    public final void injectIfNeeded() {
        if (!this.injected) {
            this.injected = true;
            ((DesignEditorActivity_GeneratedInjector) generatedComponent()).injectDesignEditorActivity((DesignEditorActivity) this);
        }
    }

    public boolean injected = false;

    public Hilt_DesignEditorActivity(EditorTopBarActionType[] editorTopBarActionTypeArr) {
        // The superclass receives the action types before the injection listener is registered.
        super(editorTopBarActionTypeArr);
        addOnContextAvailableListener(new DesignEditorActivityInjectionListener(this));
    }
}
