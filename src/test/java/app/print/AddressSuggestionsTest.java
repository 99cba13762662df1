package app.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import app.editor.EditorFlow;
import app.start.AppRunner;
import com.dorderio.app.activity.main.OrderPrintDeliveryActivity;
import com.dorderio.presentations.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppRunner.class)
public class AddressSuggestionsTest {

    /**
     * Typing in the delivery step's address field asks the geocoder stand-in for the text once typing pauses; the
     * addresses it matches fill the field's drop-down, which opens.
     */
    @Test
    public void typedAddressOffersSuggestions() {
        EditorFlow.signUp("address.suggestions@example.test");
        OrderPrintDeliveryActivity delivery = Robolectric.buildActivity(OrderPrintDeliveryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderPrintDeliveryActivity.class)
                        .putExtra("argPrintOrder", "{\"id\":\"1\",\"country\":\"us\"}")).setup().visible().get();
        AutoCompleteTextView field = delivery.findViewById(R.id.etAddress);
        field.setText("main st");
        EditorFlow.await(() -> field.getAdapter() != null);
        assertEquals(2, field.getAdapter().getCount());
        assertEquals("USA, NY, New York, Main St 12", field.getAdapter().getItem(0).toString());
        assertEquals("USA, IL, Springfield, Main St 1", field.getAdapter().getItem(1).toString());
        assertTrue(field.isPopupShowing());

        // A suggestion picked is the address the form gives on Done (nothing took it: Done asked for shipping details).
        ListView rows = ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        assertEquals("Main St 12", delivery.typedAddress().getLine1());
        assertEquals("11201", delivery.typedAddress().getPostcode());
    }
}
