/*
 * Shows the saved clipboard history as a list and copies a tapped entry back to the system
 * clipboard, then closes. onCreate builds the layout in code and reads a JSON array stored under
 * CLIPBOARD_LIST in the default shared preferences. It lists the array in reverse order and
 * creates a BillingHelper, whose connection onResume starts. When onPurchasesQueried is called
 * back, it decides whether a premium purchase exists, and showAdBanner adds a banner ad sized to
 * the layout width only if none does. onDestroy releases the billing helper.
 */
package jp.garlevio.mukacho.overlaybutton;

import billing.BillingHelper;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;

import app.intent.AppUtils;

import java.util.ArrayList;
import java.util.List;

import jp.garlevio.mukacho.overlaybutton.util.CrashlyticsException;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;

import org.json.JSONArray;
import org.json.JSONException;

import com.android.billingclient.api.AcknowledgePurchaseParams;

public class ShowClipBoardActivity extends Activity implements BillingHelper.PurchaseCallback{

    private LinearLayout             rootLayout;
    private ClipboardManager         clipboardManager;
    private BillingHelper            billing;

    /**
     * Copies the string at the tapped position as plain text labelled VirtualKey, confirms with a
     * toast quoting it and finishes the activity, so one tap ends the screen. The adapter, view
     * and id arguments are unused.
     */
    private void copyItem(List<String> itemList, AdapterView<?> adapter, View v, int position, long id) {

        String item = itemList.get(position);

        ClipData clip = ClipData.newPlainText("VirtualKey", item);
        clipboardManager.setPrimaryClip(clip);

        Toast.makeText(this, "'" + item + "' " + getString(R.string.msg_copied), Toast.LENGTH_SHORT).show();

        finish();
    }

    /**
     * Returns at once for premium users. The banner is built in a global layout listener because
     * rootLayout has no width until it is laid out. The listener removes itself on its first run,
     * so each call adds one ad view.
     */
    private void showAdBanner(boolean isPremium) {

        if(isPremium)
            return;

        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        int adMargin = (int)getResources().getDimension(R.dimen.activity_horizontal_margin_dialog);
                        // Ad width is the root width minus the horizontal margin on both sides,
                        // then converted with AppUtils.pxToDp. For example, a 1080 px root with a
                        // 32 px margin passes 1016 px to the conversion.
                        int adWidth  = (int)AppUtils.pxToDp(rootLayout.getWidth() - adMargin * 2, ShowClipBoardActivity.this);

                        rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        MobileAds.initialize(ShowClipBoardActivity.this);
                        AdView adView = new AdView(ShowClipBoardActivity.this);
                        // 高さは自動
                        adView.setAdSize(new AdSize(adWidth, AdSize.AUTO_HEIGHT));
                        adView.setAdUnitId(getString(R.string.banner_ad_unit_id_clipboard));
                        adView.loadAd(new AdRequest.Builder().build());
                        rootLayout.addView(adView);

                    }
                }
        );
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 課金処理の初期化
        billing = new BillingHelper(this, this);

        // Root View
        rootLayout = new LinearLayout(this);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        // クリップボードサービスへの参照を取得
        clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);

        // クリップボードの履歴を表示するリストを作成
        ListView listView = new ListView(this);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1);
        listView.setLayoutParams(layoutParams);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String json = pref.getString("CLIPBOARD_LIST", "[]");

        try {

            JSONArray array = new JSONArray(json);

            // リストアダプタに文字列(クリップボードの内容)をセット
            if (array.length() > 0) {

                List<String> itemList = new ArrayList<>();
                // Walks from the last element to the first, so the entry stored last is the top
                // row. For example, [a, b, c] is listed as c, b, a. Each element is shown through
                // its toString.
                for (int i=array.length()-1;i>=0;i--) {
                    itemList.add(array.get(i).toString());
                }
                ArrayAdapter<String> adapter =
                        new ArrayAdapter<String>(this,
                                android.R.layout.simple_list_item_1,
                                itemList);
                listView.setAdapter(adapter);
                // Only real history rows get a click listener, so the placeholder rows set below
                // cannot be copied.
                listView.setOnItemClickListener((AdapterView<?> adapter_view, View v, int position, long id) -> {

                    copyItem(itemList, adapter_view, v, position, id);

                    });
            }
            else {
                // An empty array shows a single message row instead of an empty list.
                String[] itemStringArray = { getString(R.string.msg_no_history)};
                ArrayAdapter<String> adapter =
                        new ArrayAdapter<String>(this,
                                android.R.layout.simple_list_item_1,
                                itemStringArray);
                listView.setAdapter(adapter);
            }
        }
        catch(JSONException ex) {
            // Malformed JSON shows a single load-error row instead of failing the activity, and
            // nothing is logged.
            String errorMessage = getString(R.string.msg_load_error);
            String[] itemStringArray = { errorMessage};
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(this,
                            android.R.layout.simple_list_item_1,
                            itemStringArray);
            listView.setAdapter(adapter);
        }

        // The list is added before any banner, so a banner appended later by showAdBanner sits
        // below it in the vertical layout.
        rootLayout.addView(listView);

        setContentView(rootLayout);
    }

    @Override
    public void onDestroy() {
        // Releases the billing helper before the activity is torn down.
        if(billing != null)
            billing.release();

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The connection starts only when getConnectionState() returns 0. Resuming while the
        // helper reports any other state leaves it as it is.
        if((null != billing) && (billing.getConnectionState() == 0))
            billing.startConnection();
    }

    /**
     * This screen takes no action when a consume finishes. The same holds below for acknowledge
     * results and purchase updates.
     */
    @Override
    public void onConsumeFinished(String purchaseToken, BillingResult billingResult) {

    }

    @Override
    public void onPurchasesQueried(List<? extends Purchase> list) {
        boolean isPremium = false;
        for(Purchase p : list) {
            // A purchase counts as premium when the first string in getSkus() contains "premium".
            // Unacknowledged ones are acknowledged here before being counted.
            if (p.getSkus().get(0).contains("premium")){
                if(!p.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgeParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(p.getPurchaseToken())
                                    .build();
                    // Acknowledgement is only requested here. The purchase counts as premium at
                    // once, without waiting for onAcknowledgeFinished.
                    billing.acknowledgePurchase(acknowledgeParams);
                }
                isPremium = true;
            }
        }
        // Runs for every query result. A list with no premium purchase, an empty one included,
        // leads to the banner being shown.
        showAdBanner(isPremium);

    }

    @Override
    public void onAcknowledgeFinished(BillingResult billingResult) {

    }

    @Override
    public void onPurchasesUpdated(List<? extends Purchase> list) {

    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Any response code other than OK is only recorded to Crashlytics. Nothing is shown to the user.
        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
            AppUtils.CrashlyticsLogger.recordException(new CrashlyticsException("Billing Error. ResponseCode=" + billingResult.getResponseCode() + ": " + billingResult.getDebugMessage()));
    }
}
