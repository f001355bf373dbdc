/*
 * Shows a dialog listing the app entries that AppListLoader finds for packageName. onCreateDialog
 * first shows a one-row "now loading" list, and onStart starts the loader. onAppListLoaded then
 * either swaps in a real adapter or shows an error toast and dismisses. The host context must
 * implement AppListListener, which onAttach enforces, and picks and cancels go there with the
 * dialog's tag. The static sShownTags map stops a second show of the same tag until a cancel, a
 * pick or an empty result clears it.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import jp.garlevio.mukacho.overlaybutton.R;
import loader.AppListLoader;

public class AppListDialog extends DialogFragment implements AppListLoader.AppListLoaderListener {
    /**
     * Shared by all instances and keyed by the tag given to show. A tag with an entry is not shown
     * again until that entry is removed. The stored value 1 is only a marker.
     */
    private static HashMap<String,Integer> sShownTags = new HashMap<>();

    /**
     * This is set in onAttach from the host and cleared in onDetach. A null value also tells
     * onAppListLoaded that the dialog is gone.
     */
    private AppListListener listener = null;
    /**
     * Created in onCreateDialog with a placeholder adapter. onAppListLoaded replaces its adapter
     * and adds the click handler.
     */
    private ListView listView;
    private String title = "";
    /**
     * Passed both to the loader and to the error toast text.
     */
    private String packageName = "";

    /**
     * Caches a row's three child views in the row's tag, so findViewById runs only when a row is
     * first inflated.
     */
    private static class AppListViewHolder {
        TextView label;
        TextView packageName;
        ImageView icon;
    }

    private static class AppListAdapter extends ArrayAdapter<AppInfo> {
        private final LayoutInflater inflater;

        private AppListAdapter(Context context, List<AppInfo> appList) {
            super(context, R.layout.applist_contents);
            inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // The adapter starts empty, because the super constructor gets no list, and is filled
            // here in list order.
            addAll(appList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh holder is allocated on every call but thrown away when a recycled row
            // supplies its own.
            AppListViewHolder holder = new AppListViewHolder();
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.applist_contents, parent, false);
                holder.label = convertView.findViewById(R.id.app_label);
                holder.icon = convertView.findViewById(R.id.app_icon);
                holder.packageName = convertView.findViewById(R.id.app_pname);
                convertView.setTag(holder);
            } else {
                holder = (AppListViewHolder) convertView.getTag();
            }
            AppInfo item = getItem(position);
            // A null entry leaves the recycled row showing whatever it last showed.
            if (item != null) {
                holder.label.setText(item.label);
                holder.icon.setImageDrawable(item.icon);
                holder.packageName.setText(item.packageName);
            }
            return convertView;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // title and packageName come back from the keys written in onSaveInstanceState. Without them, a recreated
        // dialog would fall back to empty strings.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("TAG_TITLE")) {
                title = savedInstanceState.getString("TAG_TITLE");
            }
            if (savedInstanceState.containsKey("TAG_PACKAGE_NAME")) {
                packageName = savedInstanceState.getString("TAG_PACKAGE_NAME");
            }
        }
        // A single placeholder row stays visible until the load completes.
        final String[] items = {getString(R.string.msg_now_loading)};
        @SuppressWarnings("ConstantConditions")
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        listView = new ListView(getContext());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(Objects.requireNonNull(getContext()),
                android.R.layout.simple_list_item_1, items);
        listView.setAdapter(adapter);
        builder.setView(listView);
        builder.setNegativeButton(getString(R.string.btn_dialog_negative),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tag is removed before the callback so the host can show a dialog
                        // with the same tag again from inside onCancelled.
                        sShownTags.remove(getTag());
                        listener.onCancelled(getTag());
                    }
                });
        builder.setTitle(title);
        return builder.create();
    }

    @Override
    public void onAppListLoaded(List<AppInfo> appList) {
        // onDetach sets listener to null. A load that finishes after that point is dropped without
        // touching the views.
        if (listener == null) {
            return;
        }
        // An empty result counts as failure: the user gets a toast naming packageName and the
        // dialog closes with its tag freed.
        if (appList.size() > 0) {
            ArrayAdapter<AppInfo> adapter = new AppListAdapter(getContext(), appList);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The click position indexes appList directly, which matches the adapter
                    // because the adapter was filled from the same list in order.
                    AppListDialog.AppInfo appInfo = appList.get(position);
                    sShownTags.remove(getTag());
                    // Only the label is reported, not packageName or activityName.
                    listener.onAppSelected(getTag(), appInfo.label);
                    dismiss();
                }
            });
        } else {
            Toast.makeText(getContext(), getString(
                    R.string.custom_intent_error_to_get_activities_receivers, packageName), Toast.LENGTH_SHORT).show();
            sShownTags.remove(getTag());
            dismiss();
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The marker is stored before super.show, so a second call with the same tag is ignored
        // while the first dialog's entry remains.
        if (sShownTags.get(tag) == null) {
            sShownTags.put(tag, 1);
            super.show(manager, tag);
        }
    }

    /**
     * Call this before show. Otherwise the title is empty and the loader receives an empty package
     * name.
     */
    public void setTitleAndPackage(String title, String packageName) {
        this.title = title;
        this.packageName = packageName;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be the attaching context itself. Any other context fails at attach time
        // with a RuntimeException.
        if (context instanceof AppListDialog.AppListListener) {
                listener = (AppListListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement AppListListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("TAG_TITLE", title);
        outState.putString("TAG_PACKAGE_NAME", packageName);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new load starts on every onStart, so the list is reloaded each time the dialog becomes
        // visible again.
        new AppListLoader(this, Objects.requireNonNull(getContext()),
                packageName).execute();
    }

    public interface AppListListener extends EventListener {
        void onAppSelected(final String tag, final String appLabel);
        void onCancelled(final String tag);
    }

    public static class AppInfo {
        public Drawable icon;
        public String label;
        public String packageName;
        public String activityName;
    }
}
