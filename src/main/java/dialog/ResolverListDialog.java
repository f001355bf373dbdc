/*
 * Shows a dialog listing the resolver entries that ResolverLoader returns. It opens with a one-row
 * "now loading" list, starts a load on every onStart, and replaces the adapter when
 * onResolversLoaded delivers the list. A click reports the entry's label and package name, and the
 * negative button reports a cancel. Both go with the tag to the host context, which must implement
 * ResolverListener. A static tag map blocks duplicate shows until one of those two paths removes
 * the tag.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.EventListener;
import java.util.HashMap;
import java.util.List;

import jp.garlevio.mukacho.overlaybutton.R;
import loader.ResolverLoader;

public class ResolverListDialog extends DialogFragment implements ResolverLoader.ResolverLoaderListener {
    /**
     * One entry per tag across all instances. While an entry exists, show ignores further requests
     * for that tag.
     */
    private static final HashMap<String,Integer> sShownTags = new HashMap<>();

    /**
     * Set in onAttach and nulled in onDetach. A null value makes late loader results a no-op.
     */
    private ResolverListener listener = null;
    /**
     * Created in onCreateDialog and given a new adapter by onResolversLoaded.
     */
    private ListView listView;
    private String title = "";

    /**
     * Caches each row's views in the row's tag, so lookups happen only when a row is inflated.
     */
    private static class ResolverViewHolder {
        TextView label;
        TextView packageName;
        ImageView icon;
    }

    private static class ResolverAdapter extends ArrayAdapter<ResolverItem> {
        private final LayoutInflater inflater;

        private ResolverAdapter(Context context, List<ResolverItem> appList) {
            super(context, R.layout.applist_contents);
            inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // The super constructor gets no list, so the entries are added here in list order.
            addAll(appList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The new holder is discarded when convertView already carries one.
            ResolverViewHolder holder = new ResolverViewHolder();
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.applist_contents, parent, false);
                holder.label = convertView.findViewById(R.id.app_label);
                holder.icon = convertView.findViewById(R.id.app_icon);
                holder.packageName = convertView.findViewById(R.id.app_pname);
                convertView.setTag(holder);
            } else {
                holder = (ResolverViewHolder) convertView.getTag();
            }
            ResolverItem item = getItem(position);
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
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("TAG_TITLE")) {
                title = savedInstanceState.getString("TAG_TITLE");
            }
        }
        // The placeholder row stays until results arrive.
        final String[] items = {getString(R.string.msg_now_loading)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        listView = new ListView(getContext());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireActivity(),
                android.R.layout.simple_list_item_1, items);
        listView.setAdapter(adapter);
        builder.setView(listView);
        builder.setNegativeButton(getString(R.string.btn_dialog_negative),
                (dialog, which) -> {
                    // The tag is freed before the callback, so the host may reshow the same tag
                    // from onCancelled.
                    sShownTags.remove(getTag());
                    listener.onCancelled(getTag());
                });
        builder.setTitle(title);
        return builder.create();
    }

    @Override
    public void onResolversLoaded(final List<ResolverItem> appList) {
        // listener is cleared in onDetach. Results that arrive after that are ignored.
        if (listener == null) {
            return;
        }
            // There is no empty check, so an empty result leaves an empty list with only the
            // negative button.
            ArrayAdapter<ResolverItem> adapter = new ResolverAdapter(getContext(), appList);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(((parent, view, position, id) -> {
                // Position indexes appList directly, which matches the adapter's order since the
                // adapter was filled from it.
                ResolverItem appInfo = appList.get(position);
                sShownTags.remove(getTag());
                listener.onItemSelected(getTag(), appInfo.label, appInfo.packageName);
                dismiss();
            }));
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The marker is stored before super.show, so a repeat show with a tag that is still
        // present does nothing.
        if (sShownTags.get(tag) == null) {
            sShownTags.put(tag, 1);
            super.show(manager, tag);
        }
    }

    /**
     * Call this before show. Only the title is kept across recreation.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be the attaching context. Otherwise attaching throws a RuntimeException.
        if (context instanceof ResolverListDialog.ResolverListener) {
            listener = (ResolverListener) context;
        } else {
            throw new RuntimeException(context
                    + " must implement ResolverListener");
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
    }

    @Override
    public void onStart() {
        super.onStart();
        // The resolver list is loaded each time onStart runs, and results arrive in onResolversLoaded.
        new ResolverLoader(this, requireActivity()).execute();
    }

    public interface ResolverListener extends EventListener {
        void onItemSelected(final String tag, final String appLabel, final String packageName);
        void onCancelled(final String tag);
    }

    public static class ResolverItem {
        public String label;
        public Drawable icon;
        public String packageName;
    }
}
