/*
 * In doInBackground, queries PackageManager for activities that answer ACTION_MAIN with
 * CATEGORY_LAUNCHER. The first match of each package is kept and given the application's label and
 * icon; the list is then sorted and passed through onPostExecute to the listener on the main
 * thread. A context that has been collected gives an empty list.
 */
package loader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import dialog.ResolverListDialog;

/**
 * Loads the launchable apps (MAIN/LAUNCHER activities) off the main thread, one item per package
 * sorted by label, and hands them to the listener on the main thread.
 */
public class ResolverLoader extends AsyncTask<Void, Void, List<ResolverListDialog.ResolverItem>> {
    public interface ResolverLoaderListener {
        void onResolversLoaded(List<ResolverListDialog.ResolverItem> appList);
    }

    private final ResolverLoaderListener listener;
    private final WeakReference<Context> contextRef;

    public ResolverLoader(ResolverLoaderListener listener, Context context) {
        this.listener = listener;
        this.contextRef = new WeakReference<>(context.getApplicationContext());
    }

    @Override
    protected List<ResolverListDialog.ResolverItem> doInBackground(Void... params) {
        List<ResolverListDialog.ResolverItem> appList = new ArrayList<>();
        Context context = contextRef.get();
        if (context == null) {
            return appList;
        }
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        Set<String> packages = new HashSet<>();
        // The HashSet remembers the packages already listed, so only the first activity of each
        // package counts.
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            String packageName = info.activityInfo.packageName;
            // A package with several launcher activities is listed once.
            if (!packages.add(packageName)) {
                continue;
            }
            ResolverListDialog.ResolverItem item = new ResolverListDialog.ResolverItem();
            // The label and icon are the application's, not the activity's, so one entry stands
            // for the whole package.
            item.label = info.activityInfo.applicationInfo.loadLabel(pm).toString();
            item.icon = info.activityInfo.applicationInfo.loadIcon(pm);
            item.packageName = packageName;
            appList.add(item);
        }
        // Case-insensitive order, so "apple" comes before "Banana"; equal labels keep their query
        // order because Collections.sort is stable.
        Collections.sort(appList, (a, b) -> a.label.compareToIgnoreCase(b.label));
        return appList;
    }

    @Override
    protected void onPostExecute(List<ResolverListDialog.ResolverItem> appList) {
        // The listener is held strongly, so it is called even if its screen has gone.
        listener.onResolversLoaded(appList);
    }
}
