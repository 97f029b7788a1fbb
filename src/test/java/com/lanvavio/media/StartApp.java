package com.lanvavio.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test (the default test run leaves it out): runs the app as its host would,
 * against the backend stand-in, and writes screenshots of what it shows under target/.
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp extends AppTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // the launcher activity named in the manifest, created, started, resumed and shown
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity first = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        screenshot(first, "start-login.png");

        // sign in with the stand-in's demo user, as a user would, and show the post list
        ((EditText) first.findViewById(R.id.username)).setText(EMAIL);
        ((EditText) first.findViewById(R.id.password)).setText(PASSWORD);
        first.findViewById(R.id.login).performClick();
        waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
        Activity list = Robolectric.buildActivity(PostListe.class, shadowOf(first).getNextStartedActivity()).setup().visible().get();
        waitFor(() -> list.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        screenshot(list, "start-post-liste.png");
    }

    static void screenshot(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
