/*
 * Drives the design editor through a lost and then restored connection, reading what the editor
 * tells the user from the Material snackbar on its window. The test opens a design through
 * EditorFlow and waits for the lost-connection message. It then finds the editor's own
 * EditorNetworkCallback among the callbacks registered with the shadow ConnectivityManager and
 * calls its onAvailable directly. Last, it checks the restored message, and that the snackbar's
 * Refresh action swaps the event bus object while loading the same URL again.
 */
package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;
import app.start.AppRunner;
import com.dorderio.app.activity.main.DesignEditorActivity;
import com.dorderio.app.activity.main.EditorNetworkCallback;
import com.dorderio.presentations.R;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class EditorConnectionTest {

    /**
     * The editor watches the connection (EditorNetworkCallback): with no checked network it tells the user the
     * connection is lost; once a network is back while the page loads, it says so, and its Refresh loads the
     * design's editor page again (a new bridge to the page).
     */
    @Test
    public void lostConnectionIsToldAndRefreshReloadsTheDesign() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.connection@example.test", "offline flyer");
        // Taken before anything else happens, so the last assertion can check that Refresh reloads
        // this exact address and not another design's.
        String url = shadowOf(editor.getEditorWebView()).getLastLoadedUrl();
        // No network capabilities are set up here, so the editor is expected to report the loss on
        // its own as it loads.
        EditorFlow.await(() -> editor.getString(R.string.you_have_lost_your_internet_connection).equals(snackbarText(editor)));

        ConnectivityManager cm = editor.getSystemService(ConnectivityManager.class);
        // The callback may be registered after the editor opens, so this polls until one of that
        // type shows up; other callbacks may sit in the same list, hence the type filter.
        EditorFlow.await(() -> shadowOf(cm).getNetworkCallbacks().stream().anyMatch(c -> c instanceof EditorNetworkCallback));
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().stream()
                .filter(c -> c instanceof EditorNetworkCallback).findFirst().get();
        Thread.sleep(150);
        // Plays the part of the system: onAvailable is called by hand with the active network.
        callback.onAvailable(cm.getActiveNetwork());
        EditorFlow.await(() -> editor.getString(R.string.connection_restored).equals(snackbarText(editor)));

        // Only identity is compared later: assertNotSame proves that Refresh made a new bus
        // object.
        Object bridge = editor.getEventBus();
        TextView refresh = editor.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(editor.getString(R.string.refresh), refresh.getText().toString());
        refresh.performClick();
        assertNotSame(bridge, editor.getEventBus());
        assertEquals(url, shadowOf(editor.getEditorWebView()).getLastLoadedUrl());
    }

    /**
     * Returns null when no view with that id is on the window, because the instanceof check is
     * false for a null lookup; await then keeps polling.
     */
    private static String snackbarText(DesignEditorActivity editor) {
        View text = editor.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text instanceof TextView ? ((TextView) text).getText().toString() : null;
    }
}
