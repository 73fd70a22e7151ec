/*
 * Launches the activity named by the package manager's launch intent, just as a launcher would,
 * and renders it with native graphics. setup() lays the activity out, then its decor view is drawn
 * into an ARGB_8888 bitmap of the same size. That bitmap is written as a PNG to a path relative to
 * the working directory.
 */
package com.brarinor.andalarmad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the app as the launcher does and writes its screen to target/main-screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());  // the phone's clock: now
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Resolving the class by name lets the test follow whichever activity the launch intent
        // names.
        Class<?> cls = Class.forName(launch.getComponent().getClassName());
        View decor = Robolectric.buildActivity(cls.asSubclass(android.app.Activity.class), launch)
                .setup().get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory is missing. For PNG the quality value
        // 100 is ignored, since the format is lossless.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
