/*
 * Runs the app the way a launcher would, with one back camera registered, and reports what the
 * first screen shows. The launcher activity is resolved from the package manager's launch intent
 * and built through its full lifecycle. The test then prints every visible text in its view tree
 * and the next screen it requests. Native graphics mode lets the decor view be drawn into a PNG.
 */
package com.bralalin.babycamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralalin.util.BitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android does, on a back camera, and shows what it shows (see README).
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        CameraCaptureActivityTest.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(MyApplication.packageName);
        // The class named by the launch intent is loaded reflectively; asSubclass throws
        // ClassCastException if that class is not an Activity.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println(activity.getApplication().getClass().getName() + " started " + activity.getClass().getName() + ", which shows:");
        View window = activity.getWindow().getDecorView();
        print(window);
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("It asks for the screen " + (next == null ? "none" : next.getComponent().getClassName()));
        Bitmap bitmap = BitmapUtils.getViewCache(window);
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist. The quality argument is ignored for lossless PNG.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the tree depth first, parent before children. A TextView is printed only when isShown
     * is true, which needs the view and all its ancestors to be visible. The loop condition runs
     * zero times for views that are not a ViewGroup.
     */
    static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  \"" + ((TextView) view).getText() + '"');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
