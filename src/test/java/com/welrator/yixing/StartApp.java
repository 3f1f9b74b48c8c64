/*
 * One Robolectric test. It finds the launcher activity through the package manager, drives it to
 * visible, then walks the view tree to draw it and print its texts. NATIVE graphics mode is what
 * makes the drawn bitmap hold real pixels.
 */
package com.welrator.yixing;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import backend.BackendServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way the host does: the Application from the manifest, then the manifest's
 * launcher activity through create/start/resume. Saves target/start.png and prints the texts on
 * screen. The backend stand-in runs, so the login screen can really log in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Called first, so the yixing.server property is set before any app code runs.
        BackendServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        // The class name from the manifest fills the launch intent and is also loaded by
        // reflection for buildActivity.
        launch.setClassName(app, launcher.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        // visible() attaches and lays out the window. Without it the decor view could have zero
        // size, and createBitmap throws on a zero width or height.
        Activity activity = Robolectric.buildActivity(type, launch).create().start().resume().visible().get();
        shadowOf(getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path needs a target directory in the working directory; otherwise the
        // stream cannot be opened and the test fails.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + app.getClass().getName() + ", showing " + type.getName() + ":");
        printTexts(decor);
    }

    private static void printTexts(View view) {
        // Only shown TextViews are printed, buttons included. An empty one prints its hint in
        // brackets, and a null hint prints as [null].
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println("  " + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        // Recurses depth first, so the texts come out in view-tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
