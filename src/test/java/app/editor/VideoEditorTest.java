package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import android.widget.CompoundButton;
import androidx.appcompat.app.AlertDialog;
import com.dorderio.app.model.Size;
import org.robolectric.shadows.ShadowDialog;
import com.dorderio.app.activity.MediaPickingFlow;
import com.dorderio.app.widget.stickerView.DrawableSticker;
import com.dorderio.app.widget.stickerView.Sticker;
import com.dorderio.app.widget.stickerView.StickerView;
import java.io.File;
import java.io.FileOutputStream;
import org.robolectric.shadows.ShadowToast;
import app.start.AppRunner;
import com.dorderio.app.model.EditorElement;
import com.dorderio.app.model.ElementType;
import com.dorderio.app.model.Event;
import com.dorderio.app.utilities.PickedMediaKt;
import com.dorderio.app.utilities.RedirectTarget;
import com.dorderio.dynamic.VideoEditorActivity;
import com.dorderio.presentations.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppRunner.class)
public class VideoEditorTest {

    /** The video redirect opens the sticker-based video editor on its canvas, with its bars; Done closes it. */
    @Test
    public void videoRedirectOpensTheVideoEditorAndDoneClosesIt() {
        EditorFlow.signUp("video.editor@example.test");
        // The video redirect screens start it from themselves (an activity).
        RedirectTarget.OPEN_VIDEO.invoke(Robolectric.buildActivity(Activity.class).setup().get(), "video-1", null);
        Intent intent = EditorFlow.nextStarted(VideoEditorActivity.class);
        assertEquals(-1, intent.getIntExtra("argPart", 0));

        VideoEditorActivity editor = Robolectric.buildActivity(VideoEditorActivity.class, intent).setup().get();
        assertNotNull(editor.findViewById(R.id.stickerView));
        // its bars stay (the editor layout took the place of the whole activity layout)
        assertNotNull(editor.findViewById(R.id.cvEditorTopBar));
        assertNotNull(editor.findViewById(R.id.cvEditorBottomBar));
        editor.done();
        assertTrue(editor.isFinishing());
    }

    /** Text (the bottom bar's) opens its pull-out with the presets above the canvas (the editor layout took the pull-out's place: it threw). */
    @Test
    public void textOpensItsPullOut() {
        VideoEditorActivity editor = opened("video.text@example.test", "video-3");

        editor.showTextPicker(null, false, false);
        String heading = editor.getString(R.string.add_heading);
        EditorFlow.await(() -> DesignEditorTest.shows(editor.findViewById(R.id.rlPullOutContainer), heading));
        assertTrue(editor.findViewById(R.id.stickerView).isShown());
    }

    /** A picked photo larger than the canvas goes to its middle, within it (it was put at the corner at full size, covering it). */
    @Test
    public void aPickedPhotoGoesToTheMiddleOfTheCanvas() throws Exception {
        VideoEditorActivity editor = opened("video.place@example.test", "video-4");

        File file = png(editor, "wide.png", 2000, 1000);
        PickedMediaKt.onMediaPicked(editor, file.getPath(), MediaPickingFlow.EDITOR_IMAGE);
        StickerView canvas = editor.getStickerView();
        EditorFlow.await(() -> canvas.getStickers().size() == 1);
        Sticker photo = canvas.getStickers().get(0);
        assertEquals(canvas.getWidth() / 2f, photo.centerPoint().x, 1f);
        assertEquals(canvas.getHeight() / 2f, photo.centerPoint().y, 1f);
        assertTrue(photo.width * photo.getScale() <= canvas.getWidth());
    }

    /** A photo picked from the Images pull-out leaves its stock page without a "no photos" text (the editor's empty action list showed the page's). */
    @Test
    public void aPickedPhotoLeavesTheImagesPageAsItWas() throws Exception {
        VideoEditorActivity editor = opened("video.images@example.test", "video-5");

        editor.showPhotoPicker(null, false, false, null);
        View pullOut = editor.findViewById(R.id.rlPullOutContainer);
        ArrayList<View> stock = new ArrayList<>();
        EditorFlow.await(() -> {
            stock.clear();
            pullOut.findViewsWithText(stock, "imagePicker.imageList.royaltyFree", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return !stock.isEmpty() && ((RecyclerView) stock.get(0)).getChildCount() > 0;
        });
        File file = png(editor, "small.png", 40, 20);
        PickedMediaKt.onMediaPicked(editor, file.getPath(), MediaPickingFlow.EDITOR_IMAGE);
        EditorFlow.await(() -> editor.getStickerView().getStickers().size() == 1 && editor.getPendingDownloads().isEmpty());
        EditorFlow.await(() -> true);
        assertTrue(((RecyclerView) stock.get(0)).isShown());
        assertTrue(!DesignEditorTest.shows(pullOut, editor.getString(R.string.you_seem_to_have_no_photos_try_another_source)));
    }

    /**
     * A photo picked in the video editor is placed on its canvas, one that can't be read shows its error and stops
     * loading (it stayed loading), and a vector sticker whose colours are not to be changed is added as its PNG, one
     * whose colours are to be changed is fetched as SVG.
     */
    @Test
    public void pickedPhotosAndStickersArePlacedOnTheCanvas() throws Exception {
        VideoEditorActivity editor = opened("video.picks@example.test", "video-2");

        File file = png(editor, "picked.png", 40, 20);
        PickedMediaKt.onMediaPicked(editor, file.getPath(), MediaPickingFlow.EDITOR_IMAGE);
        EditorFlow.await(() -> editor.getStickerView().getStickers().size() == 1 && editor.getPendingDownloads().isEmpty());
        assertTrue(editor.getStickerView().getStickers().get(0) instanceof DrawableSticker);

        String server = System.getProperty("dorderio.server.url");
        int toasts = ShadowToast.shownToastCount();
        EditorElement gone = new EditorElement("gone", ElementType.sticker);
        gone.setUrl(server + "stickers/files/gone.jpg");
        gone.setSize(new Size(100f, 100f));
        new Event("cmdElementSelected", gone).postDelayed(0L);
        EditorFlow.await(() -> editor.getPendingDownloads().isEmpty() && ShadowToast.shownToastCount() > toasts);
        assertEquals(1, editor.getStickerView().getStickers().size());

        // A vector sticker whose colours are not to be changed is added as its PNG version, found at the server.
        EditorElement sun = new EditorElement("501", ElementType.sticker);
        sun.setUrl(server + "stickers/files/501.svg");
        sun.setSize(new Size(100f, 100f));
        new Event("cmdElementSelected", sun).postDelayed(0L);
        EditorFlow.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditorFlow.await(() -> editor.getStickerView().getStickers().size() == 2 && editor.getPendingDownloads().isEmpty());
        DrawableSticker png = (DrawableSticker) editor.getStickerView().getStickers().get(1);
        assertEquals(server + "stickers/files/501.png", png.getMedia().getUrl());
        assertEquals(DrawableSticker.Type.ELEMENT, png.getType());

        // One whose colours are to be changed is fetched as SVG: the server has none, so the download's error shows.
        int shown = ShadowToast.shownToastCount();
        new Event("cmdElementSelected", sun).postDelayed(0L);
        EditorFlow.await(() -> ShadowDialog.getLatestDialog().isShowing());
        ((CompoundButton) ShadowDialog.getLatestDialog().findViewById(android.R.id.checkbox)).setChecked(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditorFlow.await(() -> editor.getPendingDownloads().isEmpty() && ShadowToast.shownToastCount() > shown);
        assertEquals(2, editor.getStickerView().getStickers().size());

        // A vector sticker given with its SVG text is added with the colour read from the SVG (its fill).
        EditorElement red = new EditorElement("red", ElementType.sticker);
        red.setSvgString("<svg viewBox=\"0 0 10 10\"><path d=\"M0 0h10v10z\" fill=\"#FF0000\"/></svg>");
        red.setSize(new Size(10f, 10f));
        new Event("cmdElementSelected", red).postDelayed(0L);
        EditorFlow.await(() -> editor.getStickerView().getStickers().size() == 3 && editor.getPendingDownloads().isEmpty());
        DrawableSticker svg = (DrawableSticker) editor.getStickerView().getStickers().get(2);
        assertEquals(DrawableSticker.Type.SVG, svg.getType());
        assertTrue(svg.getMainFillColor(), svg.getMainFillColor().toUpperCase().endsWith("FF0000"));
    }

    /** Signs [email] up and opens the video editor on [video] through the video redirect. */
    private static VideoEditorActivity opened(String email, String video) {
        EditorFlow.signUp(email);
        RedirectTarget.OPEN_VIDEO.invoke(Robolectric.buildActivity(Activity.class).setup().get(), video, null);
        return Robolectric.buildActivity(VideoEditorActivity.class, EditorFlow.nextStarted(VideoEditorActivity.class)).setup().get();
    }

    /** A [width] x [height] PNG named [name] in the editor's cache, as a picker hands it back. */
    private static File png(Activity editor, String name, int width, int height) throws Exception {
        File file = new File(editor.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
