package app.create;

import static app.create.HomeTest.openMain;
import static app.create.HomeTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import app.editor.EditorFlow;
import app.editor.StandIn;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.Dorderio;
import com.dorderio.app.activity.main.DesignEditorActivity;
import com.dorderio.app.activity.main.FormatOrderActivity;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.fragments.create.FormatOrder;
import com.dorderio.app.model.FormatCategory;
import com.dorderio.app.model.LayoutFormat;
import com.dorderio.app.utilities.ProcessLoginInfoKt;
import com.dorderio.core.base.recycler.Recycler;
import com.dorderio.core.base.recycler.RecyclerItemAdapter;
import com.dorderio.presentations.R;
import com.google.android.material.tabs.TabLayout;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppRunner.class)
public class CustomFormatTest {

    /** Fault found: the custom format dialog had no name field and no unit buttons, so "Add format" saved nothing. The
     *  Templates tab's "add your own format" adds the entered format: its "custom" tab shows beside the categories and lists it,
     *  its page the blank template of that size, which opens a new design of that size in the editor. */
    @Test
    public void addYourOwnFormatAddsTheCustomTab() throws Exception {
        SignedIn.signUp("custom-" + System.nanoTime() + "@example.org");
        MainActivity main = openMain();
        TabLayout tabs = main.findViewById(R.id.tl);
        SignedIn.waitFor(() -> texts(tabs).containsAll(Arrays.asList("social media", "add your own format")));
        AlertDialog dialog = addFormat(tabs, "Banner", "1200", "600");
        SignedIn.waitFor(() -> !dialog.isShowing() && texts(tabs).containsAll(Arrays.asList("custom", "social media", "print")));
        // The custom tab's page lists the new format (its category is known by its id, CUSTOM_FORMATS, which is its key).
        int custom = 0;
        while (!texts(tabs.getTabAt(custom).view).contains("custom")) custom++;
        tabs.getTabAt(custom).view.performClick();
        SignedIn.waitFor(() -> texts(main.findViewById(R.id.vp)).contains("banner"));
        // Its page lists the blank template of the new size (the server has no templates of it); a tap opens a new
        // design of that size in the editor.
        View[] blank = new View[1];
        SignedIn.waitFor(() -> (blank[0] = shownWithText(main.findViewById(R.id.vp), "1200 \u00d7 600 px")) != null);
        View cell = blank[0];
        while (!cell.isClickable()) cell = (View) cell.getParent();
        cell.performClick();
        Object design = EditorFlow.nextStarted(DesignEditorActivity.class).getExtras().get("argProjectId");
        JSONObject size = StandIn.design(String.valueOf(design)).getJSONObject("project_format");
        assertEquals(1200, size.getInt("width"));
        assertEquals(600, size.getInt("height"));
    }

    /** Taps the Templates tab "add your own format" and adds the format [name] of [width] x [height] px; the dialog is returned. */
    private static AlertDialog addFormat(TabLayout tabs, String name, String width, String height) throws Exception {
        int add = 0;
        while (!texts(tabs.getTabAt(add).view).contains("add your own format")) add++;
        tabs.getTabAt(add).view.performClick();
        Dialog[] shown = new Dialog[1];
        SignedIn.waitFor(() -> (shown[0] = ShadowDialog.getLatestDialog()) instanceof AlertDialog && shown[0].isShowing());
        AlertDialog dialog = (AlertDialog) shown[0];
        ((EditText) dialog.findViewById(R.id.etName)).setText(name);
        ((EditText) dialog.findViewById(R.id.etWidth)).setText(width);
        ((EditText) dialog.findViewById(R.id.etHeight)).setText(height);
        RadioGroup units = dialog.findViewById(R.id.rgUnit);
        for (int i = 0; i < units.getChildCount(); i++)
            if (((TextView) units.getChildAt(i)).getText().toString().equals("px")) units.getChildAt(i).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** Fault found: the format screens read a pager's activity, which is none, so a second format never reached the custom
     *  tab; its format tabs then stayed hidden. A second format is listed beside the first on the custom tab. */
    @Test
    public void aSecondFormatIsListedBesideTheFirst() throws Exception {
        SignedIn.signUp("custom2-" + System.nanoTime() + "@example.org");
        MainActivity main = openMain();
        TabLayout tabs = main.findViewById(R.id.tl);
        SignedIn.waitFor(() -> texts(tabs).contains("add your own format"));
        AlertDialog first = addFormat(tabs, "Banner", "1500", "500");
        SignedIn.waitFor(() -> !first.isShowing() && texts(tabs).contains("custom"));
        int custom = 0;
        while (!texts(tabs.getTabAt(custom).view).contains("custom")) custom++;
        tabs.getTabAt(custom).view.performClick();
        SignedIn.waitFor(() -> texts(main.findViewById(R.id.vp)).contains("banner"));
        addFormat(tabs, "Tall", "500", "1500");
        SignedIn.waitFor(() -> texts(main.findViewById(R.id.vp)).containsAll(Arrays.asList("banner", "tall")));
    }

    /** Fault found: a row's box on "My formats", set to its category's state as the row was drawn, ran a tap's code: a
     *  category with one of its formats switched off switched them all on again when the screen drew it. Drawn there,
     *  Social media leaves its switched-off Instagram story off. */
    @Test
    public void myFormatsLeavesASwitchedOffFormatOff() {
        SignedIn.signUp("myformats-" + System.nanoTime() + "@example.org");
        MainActivity main = openMain();
        TabLayout tabs = main.findViewById(R.id.tl);
        SignedIn.waitFor(() -> texts(tabs).containsAll(Arrays.asList("social media", "add your own format")));
        LayoutFormat story = null;
        for (LayoutFormat format : Dorderio.Companion.getFormatsRepository().getFormats())
            if (format.getFormat().equals("instagram_story")) story = format;
        story.setEnabled(false);
        tabs.getTabAt(0).view.performClick(); // the settings icon opens My formats
        FormatOrderActivity order = Robolectric.buildActivity(FormatOrderActivity.class, EditorFlow.nextStarted(FormatOrderActivity.class)).setup().get();
        RecyclerView[] list = new RecyclerView[1];
        SignedIn.waitFor(() -> (list[0] = order.findViewById(R.id.rv)) != null && list[0].getAdapter() instanceof RecyclerItemAdapter
                && !((RecyclerItemAdapter<?>) list[0].getAdapter()).getRecycler().getItems().isEmpty());
        Recycler<?> rows = ((RecyclerItemAdapter<?>) list[0].getAdapter()).getRecycler();
        int social = 0;
        while (!"social_media".equals(((FormatCategory) rows.getItems().get(social)).getKey())) social++;
        int position = rows.getHeaderCount() + social;
        list[0].scrollToPosition(position);
        SignedIn.waitFor(() -> list[0].findViewHolderForAdapterPosition(position) != null);
        assertFalse("Instagram story was switched on again as My formats drew Social media", story.isEnabled());
    }

    /** Fault found: a category dragged on "My formats" while another one's formats were open counted those formats as
     *  categories, so its new place was not stored (a failed move) or stored wrongly. With the first category open, the
     *  third one dragged onto the second (as its handle drags it) comes second in the stored order. */
    @Test
    public void aCategoryDraggedWithAnotherOpenTakesItsPlace() {
        SignedIn.signUp("dragformats-" + System.nanoTime() + "@example.org");
        MainActivity main = openMain();
        TabLayout tabs = main.findViewById(R.id.tl);
        SignedIn.waitFor(() -> texts(tabs).containsAll(Arrays.asList("social media", "add your own format")));
        tabs.getTabAt(0).view.performClick(); // the settings icon opens My formats
        FormatOrderActivity order = Robolectric.buildActivity(FormatOrderActivity.class, EditorFlow.nextStarted(FormatOrderActivity.class)).setup().get();
        RecyclerView list = order.findViewById(R.id.rv);
        SignedIn.waitFor(() -> list.getAdapter() instanceof RecyclerItemAdapter
                && ((RecyclerItemAdapter<?>) list.getAdapter()).getRecycler().getItems().size() >= 3);
        FormatOrder screen = (FormatOrder) ((RecyclerItemAdapter<?>) list.getAdapter()).getRecycler();
        int header = screen.getHeaderCount();
        java.util.List<FormatCategory> roots = new java.util.ArrayList<>();
        for (Object item : screen.getItems()) roots.add((FormatCategory) item);
        SignedIn.waitFor(() -> holderAt(list, header) != null);
        holderAt(list, header).itemView.findViewById(R.id.bExpand).performClick();
        SignedIn.waitFor(() -> screen.getSelectedPosition() != null && screen.getItems().size() > roots.size());
        int third = header + screen.getItems().indexOf(roots.get(2));
        SignedIn.waitFor(() -> holderAt(list, third) != null);
        RecyclerView.ViewHolder dragged = holderAt(list, third);
        FormatOrder.DragAndDrop drag = screen.new DragAndDrop();
        drag.onSelectedChanged(dragged, ItemTouchHelper.ACTION_STATE_DRAG);
        int[] second = new int[1];
        SignedIn.waitFor(() -> holderAt(list, second[0] = header + screen.getItems().indexOf(roots.get(1))) != null);
        drag.onMove(list, dragged, holderAt(list, second[0]));
        drag.clearView(list, dragged);
        SignedIn.waitFor(() -> {
            java.util.List<String> stored = ProcessLoginInfoKt.getFormatOrderPrefs("");
            return stored.size() >= 3 && stored.subList(0, 3).equals(Arrays.asList(roots.get(0).getId(), roots.get(2).getId(), roots.get(1).getId()));
        });
    }

    /** The row at adapter position [position] of [list], scrolled to. */
    private static RecyclerView.ViewHolder holderAt(RecyclerView list, int position) {
        if (list.findViewHolderForAdapterPosition(position) == null) list.scrollToPosition(position);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static View shownWithText(View v, String text) {
        if (v.isShown() && v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v.isShown() && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shownWithText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
