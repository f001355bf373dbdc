/*
 * Runs as an AsyncTask. doInBackground asks PackageManager for one package's activities and
 * receivers, addComponents turns each one allowed into an AppListDialog.AppInfo, and onPostExecute
 * passes the finished list to the listener. The context is held weakly, and only as the
 * application context. A context that has been collected, or a failed package lookup, ends in an
 * empty list rather than an error. The listener is held strongly until the task is done.
 */
package loader;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import dialog.AppListDialog;

/**
 * Loads the exported activities and receivers of one package off the main thread and hands them
 * to the listener on the main thread. Each item's label is the full class name, which the class
 * picker stores as CUSTOM_INTENT_CLASS for Intent.setClassName. An unknown package gives an empty
 * list.
 */
public class AppListLoader extends AsyncTask<Void, Void, List<AppListDialog.AppInfo>> {
    public interface AppListLoaderListener {
        void onAppListLoaded(List<AppListDialog.AppInfo> appList);
    }

    private final AppListLoaderListener listener;
    private final WeakReference<Context> contextRef;
    private final String packageName;

    public AppListLoader(AppListLoaderListener listener, Context context, String packageName) {
        this.listener = listener;
        this.contextRef = new WeakReference<>(context.getApplicationContext());
        this.packageName = packageName;
    }

    @Override
    protected List<AppListDialog.AppInfo> doInBackground(Void... params) {
        List<AppListDialog.AppInfo> appList = new ArrayList<>();
        Context context = contextRef.get();
        if (context == null) {
            return appList;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            // One lookup with both flags fills activities and receivers. Receivers also come as
            // ActivityInfo, so one helper handles both.
            packageInfo = pm.getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            return appList;
        }
        // When the package is this app itself, its unexported components are listed too.
        boolean ownPackage = packageName.equals(context.getPackageName());
        // Activities come before receivers in the result, each group in PackageManager's order.
        addComponents(pm, packageInfo.activities, ownPackage, appList);
        addComponents(pm, packageInfo.receivers, ownPackage, appList);
        return appList;
    }

    // Only exported components of another package can be started from here, so the others are
    // left out; this app's own components are all listed.
    private static void addComponents(PackageManager pm, ActivityInfo[] components, boolean ownPackage, List<AppListDialog.AppInfo> appList) {
        // A package without activities, or without receivers, has a null array here.
        if (components == null) {
            return;
        }
        for (ActivityInfo info : components) {
            if (!info.exported && !ownPackage) {
                continue;
            }
            AppListDialog.AppInfo appInfo = new AppListDialog.AppInfo();
            // label and activityName both hold the full class name, for example
            // com.example.app.MainActivity.
            appInfo.label = info.name;
            // loadIcon falls back to the application's icon when the component has none.
            appInfo.icon = info.loadIcon(pm);
            appInfo.packageName = info.packageName;
            appInfo.activityName = info.name;
            appList.add(appInfo);
        }
    }

    @Override
    protected void onPostExecute(List<AppListDialog.AppInfo> appList) {
        // Runs on the main thread, and is not called if the task was cancelled.
        listener.onAppListLoaded(appList);
    }
}
