/*
 * Before each test, writes a 16x16 red JPEG named in the selfie_date_time form into the public
 * Pictures folder, next to a text file and an empty photo.jpg. One test expects only the named
 * picture to be listed. It then waits for the thumbnail, opens the full picture dialog, cancels
 * one delete and confirms another. The other test replaces the folder with a plain file and
 * expects an empty grid. Native graphics mode lets the JPEG be encoded and decoded for real.
 */
package net.valretra.smartscreenlockprotector;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The selfie gallery lists, shows and deletes the saved pictures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelfiesActivityTest {
    /**
     * Kept so the delete steps can check the file on disk.
     */
    private File selfie;

    @Before
    public void saveSelfie() throws Exception {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), Preferences.STORAGE_FOLDER);
        folder.mkdirs();
        // A non-picture file that the listing must leave out.
        new File(folder, "notes.txt").createNewFile();
        // A picture the app did not name: it is not a selfie and must not stop the gallery.
        new File(folder, "photo.jpg").createNewFile();
        selfie = new File(folder, "selfie_2026-12-12_20-15-03.jpg");
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(selfie)) {
            // A real JPEG encode, so both the thumbnail and the full view have something to
            // decode.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void listsShowsAndDeletesSelfies() throws Exception {
        SelfiesActivity activity = Robolectric.buildActivity(SelfiesActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.selfiesGV);
        // Only the selfie_ file counts: notes.txt and photo.jpg are not listed.
        assertEquals(1, grid.getAdapter().getCount());

        // Glide decodes the thumbnail on its own threads and posts it to the main thread.
        ImageView thumbnail = grid.getChildAt(0).findViewById(R.id.imageView);
        // Polls up to 100 times, 20 ms apart (about two seconds), idling the looper each round so
        // the posted thumbnail gets applied.
        for (int i = 0; i < 100 && thumbnail.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(thumbnail.getDrawable());

        View item = grid.getChildAt(0);
        // Clicking item 0 is expected to open the picture dialog, with the date and time parts
        // joined by a space.
        grid.performItemClick(item, 0, 0);
        Dialog picture = ShadowDialog.getLatestDialog();
        assertTrue(picture.isShowing());
        assertEquals("2026-12-12 20-15-03", ((TextView) picture.findViewById(R.id.dateTimeTV)).getText().toString());
        assertNotNull(((ImageView) picture.findViewById(R.id.selfieIV)).getDrawable());

        grid.getOnItemLongClickListener().onItemLongClick(grid, item, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(selfie.exists());

        grid.getOnItemLongClickListener().onItemLongClick(grid, item, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the delete posted to the main looper before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(selfie.exists());
        // After deleting, the activity is expected to finish and start a new SelfiesActivity.
        assertTrue(activity.isFinishing());
        assertEquals(SelfiesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void opensEmptyWhenTheFolderCannotBeListed() throws Exception {
        File folder = selfie.getParentFile();
        // The folder has to be emptied before delete() can remove it.
        for (File file : folder.listFiles()) {
            file.delete();
        }
        folder.delete();
        // A plain file where the folder should be: it exists, so it is not created, and listing it fails.
        folder.createNewFile();

        SelfiesActivity activity = Robolectric.buildActivity(SelfiesActivity.class).setup().get();
        // The listing of a plain file fails, and the gallery is still expected to open with no
        // items.
        assertEquals(0, ((GridView) activity.findViewById(R.id.selfiesGV)).getAdapter().getCount());
    }
}
