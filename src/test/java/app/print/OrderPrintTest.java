package app.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.editor.EditorFlow;
import app.start.AppRunner;
import com.dorderio.app.activity.main.DesignEditorActivity;
import com.dorderio.app.activity.main.OrderPrintActivity;
import com.dorderio.app.activity.main.OrderPrintDeliveryActivity;
import com.dorderio.app.activity.main.OrderPrintPaymentActivity;
import com.dorderio.app.activity.main.OrderPrintProofActivity;
import com.dorderio.app.activity.main.OptionPickerListener;
import com.dorderio.app.model.PrintOptions;
import java.util.List;
import org.robolectric.fakes.RoboMenuItem;
import com.dorderio.presentations.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class OrderPrintTest {

    /**
     * Print in the editor on a flyer opens the print order, which the stand-in quotes: the first paper and the
     * smallest quantity are chosen and priced (25 copies at 0.84), and Continue opens the proof of that order; the
     * delivery step takes that order on: a typed address is saved and put into the order, which then lists its
     * shipping methods; with Express picked, Done goes on to the payment of that order, whose card form's Done pays.
     */
    @Test
    public void printOrderIsQuotedAndContinuesToTheProof() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("print.order@example.test", "party flyer", 201);
        EditorFlow.pageLoaded(editor);
        editor.print();
        OrderPrintActivity order = Robolectric.buildActivity(OrderPrintActivity.class, EditorFlow.nextStarted(OrderPrintActivity.class)).setup().get();
        EditorFlow.await(() -> order.findViewById(R.id.bContinue).isEnabled());
        assertEquals("130-gsm", order.getPrintOrder().getPaperType());
        assertEquals(Integer.valueOf(25), order.getPrintOrder().getQuantity());
        assertTrue(((TextView) order.findViewById(R.id.tvPrice)).getText().toString().contains("21.00"));
        // Fault found: each paper option's name took the name view's own line count (0 before layout), so no name
        // showed; now it takes the lines of the options' names.
        RecyclerView papers = order.findViewById(R.id.rvCoatingType);
        papers.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        papers.layout(0, 0, 1000, 400);
        TextView paperName = papers.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvName);
        assertTrue(paperName.getText().length() > 0 && paperName.getHeight() > 0);

        order.findViewById(R.id.bContinue).performClick();
        Intent proof = shadowOf(order).getNextStartedActivity();
        assertEquals(OrderPrintProofActivity.class.getName(), proof.getComponent().getClassName());
        assertTrue(proof.getStringExtra("argPrintOrder").contains("\"id\":\"" + order.getPrintOrder().getId() + "\""));

        // Delivery, started with the order as the proof pull-out hands it on: the address form shows, and the order
        // brings the stand-in's shipping methods (listed once an address is given).
        OrderPrintDeliveryActivity delivery = Robolectric.buildActivity(OrderPrintDeliveryActivity.class, new Intent(order, OrderPrintDeliveryActivity.class)
                .putExtra("argPrintOrder", proof.getStringExtra("argPrintOrder")).putExtra("argUrlString", "http://localhost/proof.pdf")).setup().get();
        assertEquals(View.VISIBLE, delivery.findViewById(R.id.etAddress).getVisibility());
        assertEquals("Standard", delivery.getShippingMethods().get(0).getName());
        assertEquals("Express", delivery.getShippingMethods().get(1).getName());

        delivery.findViewById(R.id.bEnterFullAddress).performClick();
        // Fault found: an address with its first line left empty was saved (the stand-in took a blank line as given);
        // now it is refused and the user told, and no address goes into the order.
        TextView postcode = delivery.findViewById(R.id.etPostcode);
        postcode.setText("12345");
        int toasts = ShadowToast.shownToastCount();
        postcode.onEditorAction(EditorInfo.IME_ACTION_DONE);
        EditorFlow.await(() -> ShadowToast.shownToastCount() > toasts);
        assertNull(delivery.getAddress());
        ((TextView) delivery.findViewById(R.id.etAddressLine1)).setText("1 Main Street");
        postcode.onEditorAction(EditorInfo.IME_ACTION_DONE);
        RecyclerView methods = delivery.findViewById(R.id.rv);
        EditorFlow.await(() -> delivery.getAddress() != null && methods.getAdapter().getItemCount() == 2);
        // Fault found: the saved address the form is then filled in with was looked up as if typed, so the suggestions
        // opened over the form; now nothing is looked up for it (a lookup shows its progress from the typing pause on).
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(350));
        assertEquals(View.GONE, delivery.findViewById(R.id.progressAutocomplete).getVisibility());
        assertEquals(order.getPrintOrder().getId(), delivery.getOrder().getId());
        assertEquals(Long.valueOf(delivery.getAddress().getId()), delivery.getOrder().getRecipientAddressId());
        methods.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        methods.layout(0, 0, 1000, 400);
        methods.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Express", delivery.getShippingMethod().getName());

        // A second address typed instead is saved as another one and goes into the order.
        long firstAddress = delivery.getAddress().getId();
        ((TextView) delivery.findViewById(R.id.etAddressLine1)).setText("2 Side Street");
        postcode.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Intent paymentIntent = EditorFlow.nextStarted(OrderPrintPaymentActivity.class);
        assertEquals(OrderPrintPaymentActivity.class.getName(), paymentIntent.getComponent().getClassName());
        OrderPrintPaymentActivity payment = Robolectric.buildActivity(OrderPrintPaymentActivity.class, paymentIntent).setup().get();
        assertTrue(!payment.isFinishing());
        assertEquals(order.getPrintOrder().getId(), payment.getOrder().getId());
        assertEquals("Express", payment.getShippingMethod().getName());
        assertEquals("2 Side Street", payment.getAddress().getLine1());
        assertTrue(payment.getAddress().getId() != firstAddress);
        // Fault found: nothing handed the card form on (Done on its last field, the CVC, did nothing); now it submits
        // the address and the card, and a card not filled in is refused.
        int shown = ShadowToast.shownToastCount();
        ((TextView) payment.findViewById(R.id.et_cvc)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        EditorFlow.await(() -> ShadowToast.shownToastCount() > shown);
        assertEquals(payment.getString(R.string.please_make_sure_all_form_fields_are_valid), ShadowToast.getTextOfLatestToast());

        // Fault found: a confirmed proof closed the order screen with the proof's own answer, the order left
        // behind; now the order goes back to its caller as the editor's print intent (PrintOrderResultCallback).
        shadowOf(order).receiveResult(proof, Activity.RESULT_OK, new Intent());
        assertTrue(order.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(order).getResultCode());
        Intent back = shadowOf(order).getResultIntent();
        assertEquals(DesignEditorActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getStringExtra("argPrintOrder").contains("\"id\":\"" + payment.getOrder().getId() + "\""));
    }

    /** Double-sided picked from the printed sides' menu: the order is quoted again and its price follows (the stand-in
     *  charges double-sided 0.10 a copy more: 25 copies at 0.94); the picker only redrew the old price. */
    @Test
    public void aPickedOptionIsQuotedAgain() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("print.sides@example.test", "party flyer", 201);
        EditorFlow.pageLoaded(editor);
        editor.print();
        OrderPrintActivity order = Robolectric.buildActivity(OrderPrintActivity.class, EditorFlow.nextStarted(OrderPrintActivity.class)).setup().get();
        EditorFlow.await(() -> order.findViewById(R.id.bContinue).isEnabled());
        List<String> sides = order.getPrintOrder().getOptions().getSideTypes();
        new OptionPickerListener(sides, "single-sided", order, PrintOptions.Type.SIDE_TYPE, null, order.findViewById(R.id.etSideType), sides)
                .onMenuItemClick(new RoboMenuItem(sides.indexOf("double-sided")));
        TextView price = order.findViewById(R.id.tvPrice);
        EditorFlow.await(() -> price.getText().toString().contains("23.50"));
    }

    /**
     * The order goes back to the editor, whose review's Skip opens the proof step (3 of 3) in the pull-out. Fault
     * found: the pull-out took the step's height while the handle row stands above it, so Continue was cut off under
     * the screen's edge; now the step shows whole, Continue with it.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp-port-xhdpi")
    public void theProofStepShowsWholeInThePullOut() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("print.step@example.test", "party flyer", 201);
        EditorFlow.pageLoaded(editor);
        editor.print();
        Intent orderIntent = EditorFlow.nextStarted(OrderPrintActivity.class);
        OrderPrintActivity order = Robolectric.buildActivity(OrderPrintActivity.class, orderIntent).setup().get();
        EditorFlow.await(() -> order.findViewById(R.id.bContinue).isEnabled());
        order.findViewById(R.id.bContinue).performClick();
        shadowOf(order).receiveResult(shadowOf(order).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        shadowOf(editor).receiveResult(orderIntent, shadowOf(order).getResultCode(), shadowOf(order).getResultIntent());
        // The page answers the print mode the editor asked it to open: the review shows, with its Skip.
        editor.getEventBus().onEvent("editor.printing.opened", "{}", null, null);
        EditorFlow.await(() -> editor.findViewById(R.id.bSkip).isShown());
        editor.findViewById(R.id.bSkip).performClick();

        // The step reports its height and the pull-out takes it (before that, it has half the screen).
        View sheet = editor.findViewById(R.id.flPullOutWrapper);
        EditorFlow.await(() -> editor.getPullOutState().getCurrentHeight() != null && !sheet.isLayoutRequested()
                && sheet.getHeight() == editor.getPullOutState().getCurrentHeight());
        View proceed = editor.findViewById(R.id.rlPullOutContainer).findViewById(R.id.bContinue);
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(proceed.isShown() && proceed.getGlobalVisibleRect(shown));
        assertEquals(proceed.getHeight(), shown.height());
    }

    /** A phone number typed on the delivery step overflowed the stack (the sanitizer was told to keep the "+" it puts
     *  in front, so each pass added one): the field takes it with one "+", its dash a space. */
    @Test
    public void aPhoneNumberTypedOnDeliveryIsTaken() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderPrintDeliveryActivity.class).putExtra("argPrintOrder", "{\"country\":\"us\"}");
        OrderPrintDeliveryActivity delivery = Robolectric.buildActivity(OrderPrintDeliveryActivity.class, intent).setup().get();
        TextView phone = delivery.findViewById(R.id.etPhoneNumber);
        phone.setText("+1 555-0100");
        assertEquals("+1 555 0100", phone.getText().toString());
    }
}
