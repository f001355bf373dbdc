/*
 * Renders one activity of the app on the host. It resolves an activity component from a system
 * property or from the launcher entry and drives it through Robolectric's lifecycle with native
 * graphics. It then lets the main looper run for a while, draws the decor view into a bitmap and
 * writes it out as a PNG.
 */
package jp.garlevio.mukacho.overlaybutton;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part of a start: opens the activity named by -Dactivity (default: the launcher
 * activity of the manifest) as Android's launcher does, and writes a PNG of its window to
 * target/start-NAME.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Firebase is initialised through its content provider before the activity is built.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "jp.garlevio.mukacho.overlaybutton.firebaseinitprovider");
        Context context = RuntimeEnvironment.getApplication();
        String name = System.getProperty("activity", "");
        // A name beginning with a dot is relative to the package, so ".Main" becomes the package
        // name followed by ".Main"; any other name is used as given.
        Intent intent = name.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent().setClassName(context, name.startsWith(".") ? context.getPackageName() + name : name);
        // NEW_TASK is the flag a start from outside an activity carries.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Twenty rounds of 100 ms advance the main looper by 2 s in all, so delayed posts run
        // before drawing.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        View root = activity.getWindow().getDecorView().getRootView();
        // The bitmap takes the laid-out size of the window root, which setup() produced;
        // createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The output directory comes from outDir, defaulting to target, and the file is named
        // after the activity's simple class name.
        File out = new File(System.getProperty("outDir", "target"), "start-" + type.getSimpleName() + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Wrote " + out.getAbsolutePath());
    }
}
