package jp.garlevio.mukacho.overlaybutton.tasker;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.Objects;

import jp.garlevio.mukacho.overlaybutton.R;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnKeySelectedListener}
 * interface.
 */
public class KeyListFragment extends ListFragment {

    /**
     * keyNames and keyValues are parallel: the name at an index belongs to the value at the same
     * index.
     */
    private ArrayList<String> keyNames;
    private ArrayList<String> keyValues;
    private OnKeySelectedListener listener;

    // The first entry of the key arrays is skipped.
    private void loadKeyLists() {
        String[] allKeyNames = getResources().getStringArray(R.array.key_list);
        String[] allKeyValues = getResources().getStringArray(R.array.key_list_values);
        keyNames = new ArrayList<>();
        keyValues = new ArrayList<>();

        // FireReceiver skips the same first entry, so both map names to values over the same
        // range. key_list_values needs at least as many entries as key_list.
        for (int i = 1; i < allKeyNames.length; i++) {
            keyNames.add(allKeyNames[i]);
            keyValues.add(allKeyValues[i]);
        }
    }

    public static KeyListFragment newInstance() {
        return new KeyListFragment();
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public KeyListFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run before the adapter is built, because the adapter holds keyNames.
        loadKeyLists();
        Context context = getContext();
        Objects.requireNonNull(context);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                context, android.R.layout.simple_list_item_1, keyNames);
        setListAdapter(adapter);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter shows keyNames in list order, so position indexes both lists.
                listener.onKeySelected(keyNames.get(position), keyValues.get(position));
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails when attached rather than on the first click, so listener is set before any item
        // can be chosen.
        if (context instanceof OnKeySelectedListener) {
            listener = (OnKeySelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnKeySelectedListener");
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnKeySelectedListener {
        /**
         * text is the shown name; value is the matching entry of key_list_values.
         */
        void onKeySelected(String text, String value);
    }
}
