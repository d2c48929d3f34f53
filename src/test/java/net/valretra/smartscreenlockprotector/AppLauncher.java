/*
 * Finds the app's launcher activity by resolving a MAIN/LAUNCHER intent limited to this package,
 * then has Robolectric create, start and resume that activity with the same intent. It walks the
 * window's view tree and prints toolbar titles, switch states and visible text. Then it draws the
 * decor view into an ARGB bitmap and writes it out as a PNG. If a dialog is still showing
 * afterwards, that dialog's views are printed too. Native graphics mode is what makes the drawing
 * produce real pixels.
 */
package net.valretra.smartscreenlockprotector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, which stands in for the Android device: does what the
 * launcher does when the app's icon is tapped, prints what the screen shows and saves it as
 * target/screen.png. Run it with the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // Flags 0 means no extra filtering: the first matching launcher activity is used.
        ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
        // Sets an explicit component, so the activity receives the same intent a real launch would
        // give it.
        intent.setClassName(context, launcher.activityInfo.name);
        // setup() runs create, start, postCreate, resume and visible, so the views are laid out
        // and have a size before they are measured below.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent).setup().get();

        View root = activity.getWindow().getDecorView();
        System.out.println("Started " + launcher.activityInfo.name);
        print(root);

        // The size comes from that layout; a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/screen.png");

        // The dialog sits in its own window, so it isn't part of the saved picture and is printed
        // on its own.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog over it:");
            print(dialog.getWindow().getDecorView());
        }
    }

    /**
     * Prints depth-first in child order. A Switch is a TextView, so its branch must come before
     * the TextView branch, and its state is padded to three characters ("on " or "off"). Toolbars
     * print only their title and are not descended into, which keeps their inner title text from
     * being printed twice.
     */
    private static void print(View view) {
        if (view instanceof Toolbar) {
            System.out.println("Toolbar: " + ((Toolbar) view).getTitle());
        } else if (view instanceof Switch) {
            Switch sw = (Switch) view;
            System.out.println("[" + (sw.isChecked() ? "on " : "off") + "] " + sw.getText() + (sw.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup && !(view instanceof Toolbar)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
