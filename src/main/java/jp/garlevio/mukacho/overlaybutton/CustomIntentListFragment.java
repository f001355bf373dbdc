/*
 * Shows the saved custom intents as a list and passes taps on them to the host activity. onAttach
 * stores the context and requires it to implement OnIntentSelectedListener. onActivityCreated then
 * reads the JSON array stored under JSON_FOR_INTENTS into two parallel lists, one of names and one
 * of parameter strings, binds the names to the list view and sets the click and long-click
 * handlers. The two lists stay index-aligned, so a row position picks the matching parameters, and
 * removeIntent deletes one entry from both.
 */
package jp.garlevio.mukacho.overlaybutton;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import app.intent.AppUtils;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomIntentListFragment extends ListFragment {

    private OnIntentSelectedListener    listener;
    private Context                     context;
    private ListView                    listView;
    private ArrayList<String>           intentNames;
    private ArrayList<String>           intentParameters;


    /**
     * Rebuilds both lists on each call. Each array element must have CUSTOM_INTENT_NAME and
     * CUSTOM_INTENT_PARAMETERS strings. While fewer than 8 intents are stored, a last row with the
     * create-new label and parameters "{}" is appended. For example, 3 stored intents give 4 rows,
     * while 8 give 8 rows and no create row. On a parse error, the entries read so far stay, a
     * toast is shown and the exception is logged.
     */
    private void loadIntents() {
        String json = AppUtils.getStringPref(getContext(), "JSON_FOR_INTENTS", "[]");

        this.intentNames      = new ArrayList<>();
        this.intentParameters = new ArrayList<>();

        try{
            JSONArray jArray = new JSONArray(json);
            for(int i=0;i<jArray.length();i++) {
                JSONObject jObject = jArray.getJSONObject(i);

                String name       = jObject.getString("CUSTOM_INTENT_NAME");
                String parameters = jObject.getString("CUSTOM_INTENT_PARAMETERS");

                intentNames.add(name);
                intentParameters.add(parameters);
            }

            if(intentNames.size() < 8 ) {
                intentNames.add(getString(R.string.custom_intent_lbl_create_new_intent));
                intentParameters.add("{}");
            }
        }
        catch(Exception e) {
            // Uses the context field set in onAttach, which runs before onActivityCreated calls
            // loadIntents.
            Toast toast = Toast.makeText(context, context.getString(R.string.msg_occur_error), Toast.LENGTH_SHORT);
            toast.show();
            AppUtils.CrashlyticsLogger.recordException(e);
        }

    }

    public static CustomIntentListFragment newInstance() {

        // このFragmentのインスタンスを生成
        CustomIntentListFragment fragment = new CustomIntentListFragment();

        return fragment;
    }

    /**
     * The adapter was built over the intentNames list itself, so removing from that list and
     * calling notifyDataSetChanged updates the rows. The index is taken before the name is removed
     * so that the parameter entry at the same position is dropped too.
     */
    void removeIntent(String intentName) {

        ArrayAdapter adapter = (ArrayAdapter)listView.getAdapter();

        int index = intentNames.indexOf(intentName);
        intentNames.remove(intentName);
        adapter.notifyDataSetChanged();

        intentParameters.remove(index);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadIntents();

        // Activityを取得
        FragmentActivity activity = getActivity();
        Objects.requireNonNull(activity);

        // リストアダプタを作成
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                activity,
                android.R.layout.simple_list_item_1,
                this.intentNames);

        // リストアダプタをListFragmentに登録
        setListAdapter(adapter);

        // The handlers below read both lists by the clicked position, relying on rows and list
        // entries sharing indexes.
        listView = getListView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // アイテムを選択
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any row, the create-new row included, hands the host its name and parameters at
                // that position.
                CustomIntentListFragment.this.listener.onIntentClick(CustomIntentListFragment.this.intentNames.get(position), CustomIntentListFragment.this.intentParameters.get(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            // アイテムを長押し
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // The create-new row is recognized by its label text. For it, false is returned,
                // so the long press is not consumed and the host is not called.
                if(!CustomIntentListFragment.this.intentNames.get(position).equals(getString(R.string.custom_intent_lbl_create_new_intent))) {
                    CustomIntentListFragment.this.listener.onIntentLongClick(CustomIntentListFragment.this.intentNames.get(position), CustomIntentListFragment.this.intentParameters.get(position));
                    return true;
                }
                else {
                    return false;
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for loadIntents' error toast. The host check below throws a RuntimeException if the
        // host can't take the callbacks, because both item handlers call the listener without a
        // null check.
        this.context = context;

        // 親アクティビティからの通信（リスナー）として使えるようにする
        if (context instanceof OnIntentSelectedListener) {
            // コンテキストをリスナーとして保持する
            this.listener = (OnIntentSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnIntentSelectedListener");
        }

    }


    /**
     * このFragmentを含むActivityに実装されるべきインターフェースです。<br/>
     */
    public interface OnIntentSelectedListener {
        void onIntentClick(String intentName, String intentParameters);
        void onIntentLongClick(String intentName, String intentParameters);
    }
}
