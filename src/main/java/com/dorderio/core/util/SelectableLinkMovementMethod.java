/*
 * Makes links in a TextView clickable while keeping text selectable. applyTo rewraps URL spans so
 * that clicks go to a caller-supplied handler, then installs this movement method. On a finger
 * lift, the touch handling fires the link under the finger and then passes the same event to the
 * arrow-key method.
 */
package com.dorderio.core.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SelectableLinkMovementMethod extends ArrowKeyMovementMethod {
    public static final SelectableLinkMovementMethod INSTANCE = new SelectableLinkMovementMethod();

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Converts the touch point to layout coordinates. For example, a tap at x 120 in a
            // view with 16 px left padding and no scroll gives 104.
            int x = ((int) event.getX()) - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = ((int) event.getY()) - widget.getTotalPaddingTop() + widget.getScrollY();

            Layout layout = widget.getLayout();
            int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);

            final int fOff = off;
            // A zero-length range returns the spans that cover that offset, and only the first one
            // found is clicked.
            ClickableSpan[] link = buffer.getSpans(fOff, fOff, ClickableSpan.class);
            if (!(link.length == 0))
                link[0].onClick(widget);
        }

        // Always delegated, so selection handling still sees every event, including the up event
        // that just triggered a click.
        return super.onTouchEvent(widget, buffer, event);
    }

    public final void applyTo(final TextView tv, boolean addLinks, final Function1<? super String, Unit> handleUrlClick) {
        if (tv.getText() == null) return;

        //Make link clickable
        SpannableString s = tv.getText() instanceof SpannableString ? (SpannableString) tv.getText() :
                new SpannableString(tv.getText());

        // Linkify works on s itself, so the spans it adds are found below whether or not s is the
        // view's own text.
        if (addLinks)
            Linkify.addLinks(s, Linkify.WEB_URLS);

        // Collected after linkifying and before any replacement, so the array holds the original
        // spans, and its length decides the movement method set below.
        final URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = s.getSpanStart(span), end = s.getSpanEnd(span);

            if (start > -1 && end > -1) {
                s.removeSpan(span);

                // Each replacement keeps the same URL and range but sends onClick to
                // handleUrlClick.
                s.setSpan(new URLSpan(span.getURL()) {
                    @Override
                    public void onClick(View widget) {
                        String url = getURL();

                        handleUrlClick.invoke(url);
                    }
                }, start, end, 0);
            }
        }

        // Text that was already a SpannableString was edited in place. Otherwise the new copy has
        // to be set on the view.
        if (!(tv.getText() instanceof SpannableString))
            tv.setText(s);

        // With no URL spans, the plain arrow-key method is installed, so taps do no link lookup.
        tv.setMovementMethod(spans.length == 0 ? ArrowKeyMovementMethod.getInstance() : this);
    }
}
