/*
 * Checks that each editor showcase passes a tap on its highlighted area on to the action
 * underneath. Each test opens a design through EditorFlow, reports the page as loaded, and then
 * starts a showcase or waits for one. It finds the overlay as a direct child of the window's decor
 * view whose class simple name is ShowcaseOverlay and which holds a TextView with the hint text. A
 * down and up pair is sent at the centre of the target's bounds. The test then waits until the
 * overlay is gone and the action's result shows, such as a fragment, a new screen or a change in
 * getCanEdit.
 */
package app.editor;

import static org.junit.Assert.assertNotNull;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import app.start.AppRunner;
import com.dorderio.app.activity.main.DesignEditorActivity;
import com.dorderio.app.ui.compose.editor.EditorBottomBarAction;
import com.dorderio.app.ui.compose.editor.EditorTopBarActionType;
import com.dorderio.presentations.R;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class EditorShowcaseTest {

    /**
     * A tap on the animations showcase opens the animations, and a tap on the Pages showcase opens the pages (each only
     * ended its showcase); the Pages showcase shows once.
     */
    @Test
    public void showcaseTapsOpenAnimationsAndPages() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.showcase@example.test", "tour flyer");
        EditorFlow.pageLoaded(editor);
        editor.showcaseAnimation();
        String animations = editor.getString(R.string.set_transitions_between_pages_animate_elements_together_etc);
        EditorFlow.await(() -> overlay(editor, animations) != null);
        // The bounds come from the editor's map keyed by top bar action type; tap asserts they are
        // not null, so a missing entry fails the test at this point.
        tap(overlay(editor, animations), editor.getTopBarActionBounds().get(EditorTopBarActionType.ANIMATION));
        EditorFlow.await(() -> overlay(editor, animations) == null
                && editor.getSupportFragmentManager().findFragmentByTag(com.dorderio.app.Screen.PULL_OUT_ANIMATIONS.name()) != null);

        editor.showcasePagesAndExport();
        String pages = editor.getString(R.string.view_edit_add_and_remove_pages);
        EditorFlow.await(() -> overlay(editor, pages) != null);
        tap(overlay(editor, pages), editor.getBottomBarActionRects().get(EditorBottomBarAction.PAGES));
        EditorFlow.await(() -> overlay(editor, pages) == null && pageOrder(editor) != null);

        // Pages is highlighted once (its key): asked again, the showcase goes on to Export instead.
        editor.showcasePagesAndExport();
        EditorFlow.await(() -> overlay(editor, editor.getString(R.string.export)) != null);
        // With the Pages key already used, only the Export overlay should appear; a Pages overlay
        // here would mean it showed twice.
        org.junit.Assert.assertNull(overlay(editor, pages));
    }

    /** The editor shown highlights its Layers (layers are on, ShowEditorShowcase): a tap on it opens the layers. */
    @Test
    public void layersShowcaseTapOpensLayers() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.layers.showcase@example.test", "tour flyer");
        EditorFlow.pageLoaded(editor);
        String hint = editor.getString(R.string.for_simple_and_quick_text_editing_try_it_now);
        // No showcase call is made in this test: the layers hint is expected to appear by itself
        // once the page has loaded.
        EditorFlow.await(() -> overlay(editor, hint) != null);
        tap(overlay(editor, hint), editor.getTopBarActionBounds().get(EditorTopBarActionType.LAYERS));
        EditorFlow.await(() -> overlay(editor, hint) == null && editor.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof com.dorderio.app.fragments.editor.SimpleEditor));
    }

    /**
     * An element selected turns the tool menu on, which highlights Add once; a tap on it with nothing selected any more
     * turns the tool menu off (ToolMenuOnAction).
     */
    @Test
    public void addShowcaseTapTogglesToolMenu() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.add.showcase@example.test", "tour flyer");
        EditorFlow.pageLoaded(editor);
        editor.onSelected(java.util.Collections.singletonList(new com.dorderio.app.model.EditorElement("circle", com.dorderio.app.model.ElementType.shape)), false);
        String hint = editor.getString(R.string.editor_add_button_hint);
        EditorFlow.await(() -> overlay(editor, hint) != null);
        // getCanEdit being true is how the test sees that the tool menu is on after the selection.
        org.junit.Assert.assertTrue(editor.getCanEdit());
        // Cleared before the tap, so the tap on Add finds nothing selected and turns the tool menu
        // off.
        editor.clearSelection();
        View add = editor.findViewById(R.id.bAdd);
        // Add has no bounds map, so its rectangle is built from its window position and size: at
        // (40, 900) with size 120 by 120 it becomes Rect(40, 900, 160, 1020), and the tap lands at
        // (100, 960).
        int[] at = new int[2];
        add.getLocationInWindow(at);
        tap(overlay(editor, hint), new Rect(at[0], at[1], at[0] + add.getWidth(), at[1] + add.getHeight()));
        EditorFlow.await(() -> overlay(editor, hint) == null && !editor.getCanEdit());
    }

    /** A tap on the order-print showcase orders a print, as the top bar's Print does: the print order opens. */
    @Test
    public void orderPrintShowcaseTapOpensThePrintOrder() throws Exception {
        // Uses format 201 instead of the default 101 that openDesign passes.
        DesignEditorActivity editor = EditorFlow.openDesign("editor.showcase.print@example.test", "party flyer", 201);
        EditorFlow.pageLoaded(editor);
        editor.showcaseOrderPrint();
        String print = editor.getString(R.string.print_professionally_at_the_lowest_prices_etc);
        EditorFlow.await(() -> overlay(editor, print) != null);
        tap(overlay(editor, print), editor.getTopBarActionBounds().get(EditorTopBarActionType.PRINT));
        // nextStarted skips any other started screens and waits until OrderPrintActivity is
        // started.
        assertNotNull(EditorFlow.nextStarted(com.dorderio.app.activity.main.OrderPrintActivity.class));
    }

    /**
     * Both events share one down time and event time with meta state 0, and they go to the overlay
     * itself rather than the activity; each one is recycled back to the pool after dispatch.
     */
    private static void tap(View overlay, Rect target) {
        assertNotNull(target);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, target.exactCenterX(), target.exactCenterY(), 0);
            overlay.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The showcase overlay on the editor's window that shows [text], if any. */
    private static View overlay(DesignEditorActivity editor, String text) {
        // Only the decor view's direct children are searched, so an overlay placed deeper in the
        // tree would not be found.
        ViewGroup root = (ViewGroup) editor.getWindow().getDecorView();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child.getClass().getSimpleName().equals("ShowcaseOverlay") && shows(child, text)) return child;
        }
        return null;
    }

    /**
     * Searches depth first; contentEquals compares by characters, so styled or spanned text still
     * matches plain text.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * Returns the first PageOrder among the fragment manager's top-level fragments, or null when
     * none is attached.
     */
    private static com.dorderio.app.fragments.editor.PageOrder pageOrder(DesignEditorActivity editor) {
        for (androidx.fragment.app.Fragment f : editor.getSupportFragmentManager().getFragments())
            if (f instanceof com.dorderio.app.fragments.editor.PageOrder) return (com.dorderio.app.fragments.editor.PageOrder) f;
        return null;
    }
}
