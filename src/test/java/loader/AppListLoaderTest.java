/*
 * Robolectric test of AppListLoader, which gathers the class names of a package's components for a
 * class picker. A fake package with an exported activity, an unexported activity and an exported
 * receiver is installed in the shadow PackageManager. load() then runs the loader and collects
 * each entry's label. Background work is forced onto the calling thread and idling the main looper
 * delivers the result callback, so labels is filled by the time load returns.
 */
package loader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppListLoaderTest {
    /**
     * All fake components share the package com.example.mail; only the class name and the exported
     * flag differ.
     */
    private static ActivityInfo component(String name, boolean exported) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = "com.example.mail";
        info.name = name;
        info.exported = exported;
        return info;
    }

    private static List<String> load(Context context, String packageName) {
        List<String> labels = new ArrayList<>();
        // The callback copies each entry's label, which for this loader is the full class name.
        new AppListLoader(appList -> appList.forEach(a -> labels.add(a.label)), context, packageName).execute();
        // Runs the posted result delivery; without it, labels would still be empty when returned.
        ShadowLooper.idleMainLooper();
        return labels;
    }

    // The class picker offers what setClassName can start: exported activities and receivers of
    // another package, every component of this app, nothing for an unknown package.
    @Test
    public void listsStartableClassNames() {
        // This must come before any load, because it makes AsyncTask background work run
        // synchronously inside execute().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.mail";
        PackageManager pm = context.getPackageManager();
        // The package has to be installed before components are added to it.
        shadowOf(pm).installPackage(pkg);
        shadowOf(pm).addOrUpdateActivity(component("com.example.mail.Compose", true));
        shadowOf(pm).addOrUpdateActivity(component("com.example.mail.Internal", false));
        shadowOf(pm).addOrUpdateReceiver(component("com.example.mail.SyncReceiver", true));

        List<String> labels = load(context, "com.example.mail");
        // The count is two, not three, because the unexported Internal activity is left out for
        // another package.
        assertEquals(2, labels.size());
        assertTrue(labels.contains("com.example.mail.Compose"));
        assertTrue(labels.contains("com.example.mail.SyncReceiver"));
        // An unknown package yields an empty list rather than an error.
        assertTrue(load(context, "com.example.missing").isEmpty());
        // The app's own components come from its manifest as Robolectric loads it, not from the
        // shadow installs above.
        assertTrue(load(context, context.getPackageName()).contains("jp.garlevio.mukacho.overlaybutton.SettingsActivityForSelectArea"));
    }
}
