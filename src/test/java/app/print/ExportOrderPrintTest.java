/*
 * Takes a design from the editor's Done to the export screen, taps Order print, and plays the
 * print order and its proof through by hand. Each screen's result is passed to the screen that
 * started it, with the export screen passing it to the editor last. The test then checks that the
 * editor holds the same print order with its print review on.
 */
package app.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.editor.EditorFlow;
import app.start.AppRunner;
import com.dorderio.app.activity.main.DesignEditorActivity;
import com.dorderio.app.activity.main.ExportActivity;
import com.dorderio.app.activity.main.OrderPrintActivity;
import com.dorderio.presentations.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

@RunWith(AppRunner.class)
public class ExportOrderPrintTest {

    /**
     * Fault found: the export screen's Order print opened the print order as a screen of its own, so the order a
     * confirmed proof hands back went nowhere (the user was left on the export screen). Now the export screen hands it
     * on to the editor, which reviews it for printing, as after the editor's own Print.
     */
    @Test
    public void exportsOrderPrintHandsTheOrderToTheEditor() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("export.print@example.test", "garage flyer", 201);
        EditorFlow.pageLoaded(editor);
        editor.done();
        Intent exportIntent = EditorFlow.nextStarted(ExportActivity.class);
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class, exportIntent).setup().get();
        // The one-slot array lets the polling lambda hand back the found view, since a lambda
        // captures only effectively final locals.
        View[] orderPrint = new View[1];
        EditorFlow.await(() -> {
            ViewGroup actions = export.findViewById(R.id.llMainActions);
            // The actions container may not be laid out on an early poll; a null container leaves
            // the slot empty and the wait tries again.
            for (int i = 0; actions != null && i < actions.getChildCount(); i++)
                if (((TextView) actions.getChildAt(i)).getText().toString().equals("Order print")) orderPrint[0] = actions.getChildAt(i);
            return orderPrint[0] != null;
        });
        orderPrint[0].performClick();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Only screens launched for a result show up here, so a plain start of the order screen
        // would keep this wait from ending.
        EditorFlow.await(() -> (started[0] = shadowOf(export).getNextStartedActivityForResult()) != null);
        assertEquals(9001, started[0].requestCode);

        OrderPrintActivity order = Robolectric.buildActivity(OrderPrintActivity.class, started[0].intent).setup().get();
        EditorFlow.await(() -> order.findViewById(R.id.bContinue).isEnabled());
        order.findViewById(R.id.bContinue).performClick();
        Intent proof = shadowOf(order).getNextStartedActivity();
        shadowOf(order).receiveResult(proof, Activity.RESULT_OK, new Intent());
        // Robolectric does not pass results between screens, so the order screen's result is
        // relayed to the export screen under the intent it was launched with.
        shadowOf(export).receiveResult(started[0].intent, shadowOf(order).getResultCode(), shadowOf(order).getResultIntent());
        assertTrue(export.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(export).getResultCode());

        shadowOf(editor).receiveResult(exportIntent, Activity.RESULT_OK, shadowOf(export).getResultIntent());
        assertEquals(order.getPrintOrder().getId(), editor.getPrintOrder().getId());
        assertTrue(editor.getPrintReview());
    }
}
