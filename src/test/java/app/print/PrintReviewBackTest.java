package app.print;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import app.editor.EditorFlow;
import app.start.AppRunner;
import com.dorderio.app.activity.main.DesignEditorActivity;
import com.dorderio.app.activity.main.OrderPrintActivity;
import com.dorderio.presentations.R;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class PrintReviewBackTest {

    /**
     * Fault found: back on the print review's proof step (Skip's pull-out) closed the picker but left the proof in it,
     * so every later back closed the picker again and the user could not leave the editor; now back drops the proof
     * (as the picker's other screens), and the next back leaves the editor.
     */
    @Test
    public void backLeavesTheProofStepAndThenTheEditor() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("print.back@example.test", "fair flyer", 201);
        EditorFlow.pageLoaded(editor);
        editor.print();
        Intent print = EditorFlow.nextStarted(OrderPrintActivity.class);
        long pageId = editor.getProject().getPages().get(0).getId();
        shadowOf(editor).receiveResult(print, Activity.RESULT_OK, new Intent().putExtra("argProject", print.getStringExtra("argProject"))
                .putExtra("argEditorCurrentPage", 1).putExtra("argPrintPages", new int[] {0})
                .putExtra("argPrintOrder", "{\"id\":\"order-3\",\"project\":{\"pages\":[" + pageId + "]}}"));
        editor.getEventBus().onEvent("editor.printing.opened", "{}", null, null);
        EditorFlow.await(() -> editor.findViewById(R.id.bSkip).getVisibility() == View.VISIBLE);
        editor.findViewById(R.id.bSkip).performClick();
        EditorFlow.await(() -> editor.findViewById(R.id.tvStep) != null);

        editor.onBackPressed();
        EditorFlow.await(() -> editor.findViewById(R.id.tvStep) == null);
        editor.onBackPressed();
        EditorFlow.await(editor::isFinishing);
    }
}
