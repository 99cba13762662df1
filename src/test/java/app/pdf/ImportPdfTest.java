package app.pdf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.activity.CreditPacksActivity;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.DrawerItem;
import com.dorderio.app.model.FileSource;
import com.dorderio.app.widget.FilePicker;
import com.dorderio.presentations.R;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Job 15: the drawer's "+ PDF" opens the choice of a PDF to import (the main screen's PDF picker, as for
 * cmdShowPdfImportOptions); the picked PDF goes to the import, which the stand-in's config makes a paid tool
 * (pdf.free_imports off): an unpaid user, with credits on in the config, is offered the credit packs for it.
 */
@RunWith(AppRunner.class)
public class ImportPdfTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aPdfPickedForImportAsksAnUnpaidUserToUpgrade() throws Exception {
        SignedIn.signUp("import-" + System.nanoTime() + "@example.org");
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        ComponentName documents = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(documents);
        IntentFilter openDocument = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
        openDocument.addCategory(Intent.CATEGORY_OPENABLE);
        openDocument.addCategory(Intent.CATEGORY_DEFAULT);
        openDocument.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(documents, openDocument);
        File pdf = new File(app.getExternalFilesDir(null), "flyer.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write("%PDF-1.4\n%%EOF\n".getBytes());
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("argStartSession", true).putExtra("argAutoEnter", false)).setup().get();
        main.requestItem(DrawerItem.IMPORT_PDF);

        FilePicker[] picker = new FilePicker[1];
        SignedIn.waitFor(() -> (picker[0] = find(main, FilePicker.class)) != null && picker[0].getView() != null);
        int files = picker[0].getItemList().indexOf(FileSource.FILES);
        RecyclerView sources = picker[0].getView().findViewById(R.id.rv);
        SignedIn.waitFor(() -> sources.findViewHolderForAdapterPosition(files) != null);
        sources.findViewHolderForAdapterPosition(files).itemView.performClick();
        ShadowActivity.IntentForResult pick = null;
        while (pick == null || !Intent.ACTION_OPEN_DOCUMENT.equals(pick.intent.getAction())) {
            SignedIn.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
            pick = shadowOf(main).getNextStartedActivityForResult();
        }
        assertEquals("application/pdf", pick.intent.getType());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));

        Intent[] next = new Intent[1];
        SignedIn.waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null
                && next[0].getComponent() != null && CreditPacksActivity.class.getName().equals(next[0].getComponent().getClassName()));
        assertEquals("PDF credits", next[0].getStringExtra("argReason"));
    }

    private static <T> T find(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }
}
