/*
 * Shows a list dialog, either single-choice with radio buttons or a plain list, that reports the
 * clicked position or a cancel to the host's RadioButtonDialogListener with the tag. Each
 * onCreateDialog builds a BillingHelper with this dialog as its callback, and onDestroy releases
 * it. onResume queries purchases when the helper's state is 0. onPurchasesQueried acknowledges
 * unacknowledged premium purchases, and when none is found it appends one banner ad sized to the
 * dialog width. A static tag map guards against duplicate shows, and title, items, mode and
 * default survive recreation.
 */
package dialog;

import billing.BillingHelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import jp.garlevio.mukacho.overlaybutton.R;
import jp.garlevio.mukacho.overlaybutton.util.CrashlyticsException;
import app.intent.AppUtils;

public class RadioButtonDialogFragment extends DialogFragment implements BillingHelper.PurchaseCallback {
    /**
     * Shared across instances. A tag present here blocks show() from showing another dialog with that
     * tag.
     */
    private static final HashMap<String,Integer> sShownTags = new HashMap<>();

    /**
     * Set in onAttach from the host context and cleared in onDetach.
     */
    private RadioButtonDialogListener listener;

    private String title = "";
    /**
     * The click position passed to the listener is an index into this array.
     */
    private String[] items = {};
    /**
     * The row checked when the dialog opens in radio mode. A negative value leaves every row
     * unchecked.
     */
    private int defaultItem = 0;
    private boolean radioMode = true;
    /**
     * The container the banner ad is appended to. It is assigned in onCreateDialog before any
     * purchase query can finish.
     */
    private LinearLayout rootLayout;
    private BillingHelper billingManager;
    /**
     * Set to true once an ad listener is registered, so later queries on each resume add no second
     * ad.
     */
    private boolean adAdded = false;

    public void setRadioMode(boolean radioMode) {
        this.radioMode = radioMode;
    }

    public void setTitleAndItems(String title, String[] items) {
        this.title = title;
        this.items = items;
    }

    public void setTitleItemsAndDefault(String title, String[] items, int defaultItem) {
        this.title = title;
        this.items = items;
        this.defaultItem = defaultItem;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("TAG_TITLE")) {
                title = savedInstanceState.getString("TAG_TITLE");
            }
            if (savedInstanceState.containsKey("TAG_ITEMS")) {
                items = savedInstanceState.getStringArray("TAG_ITEMS");
            }
            if (savedInstanceState.containsKey("TAG_IS_RADIOBUTTON")) {
                radioMode = savedInstanceState.getBoolean("TAG_IS_RADIOBUTTON");
            }
            if (savedInstanceState.containsKey("TAG_DEFAULT_ITEM")) {
                defaultItem = savedInstanceState.getInt("TAG_DEFAULT_ITEM");
            }
        }

        // A new BillingHelper is made each time the dialog is built. onDestroy releases it.
        billingManager = new BillingHelper(requireContext(), this);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle(title);

        LayoutInflater inflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.dialog_singlechoice, null);
        rootLayout = contentView.findViewById(R.id.single_choice_dialog_root);
        ListView listView = contentView.findViewById(R.id.singleChoiceListView);
        if (radioMode) {
            // Radio mode uses the single-choice row layout and CHOICE_MODE_SINGLE, so one row
            // shows as checked.
            listView.setAdapter(new ArrayAdapter<>(requireActivity(),
                    android.R.layout.simple_list_item_single_choice,
                    items));
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            if (defaultItem >= 0) {
                listView.setItemChecked(defaultItem, true);
            }
        } else {
            listView.setAdapter(new ArrayAdapter<>(requireActivity(), android.R.layout.simple_list_item_1,
                    items));
        }
        // In both modes a click closes the dialog right away. No confirmation button is shown.
        listView.setOnItemClickListener(((parent, view, position, id) ->
                RadioButtonDialogFragment.this.onItemClicked(parent, view, position, id)));

        alertDialogBuilder.setView(contentView);
        alertDialogBuilder.setNegativeButton(getString(R.string.btn_dialog_negative),
                (dialog, which) -> onNegativeClicked(dialog, which));
        return alertDialogBuilder.create();
    }

    private void onItemClicked(AdapterView parent, View view, int position, long id) {
        // The tag is freed first, then the dialog closes, then the host is told. The host can
        // therefore reshow the same tag from its callback.
        sShownTags.remove(getTag());
        // requireNonNull turns a missing dialog into an immediate NullPointerException.
        Objects.requireNonNull(getDialog()).dismiss();
        listener.onItemSelected(getTag(), position);
    }

    private void onNegativeClicked(DialogInterface dialog, int which) {
        sShownTags.remove(getTag());
        dialog.dismiss();
        listener.onCancelled(getTag());
    }

    private void updateAdVisibility(boolean purchased) {
        if (!purchased && !adAdded) {
            // The ad is only added when no premium purchase was found, and once per dialog
            // although each resume queries again. Its width depends on the laid-out root, so it
            // waits for a global layout pass.
            adAdded = true;
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing this listener first means later layout passes cannot add more ads.
                    rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int margins = (int) getResources().getDimension(R.dimen.activity_horizontal_margin_dialog);
                    // The ad width is the root's pixel width minus both horizontal margins,
                    // converted to dp. For example, a 1000 px root with 40 px margins gives 920 px
                    // before conversion.
                    int adWidth = (int) AppUtils.pxToDp(rootLayout.getWidth() - 2 * margins, requireActivity());
                    AdView adView = new AdView(requireActivity());
                    // AUTO_HEIGHT lets the ad's height follow the chosen width.
                    adView.setAdSize(new AdSize(adWidth, AdSize.AUTO_HEIGHT));
                    adView.setAdUnitId(getString(R.string.banner_ad_unit_id_radiobutton_dialog));
                    adView.loadAd(new AdRequest.Builder().build());
                    rootLayout.addView(adView);
                }
            });
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The marker is stored before super.show, so a repeat call with a tag that is still
        // present is ignored.
        if (sShownTags.get(tag) == null) {
            sShownTags.put(tag, 1);
            super.show(manager, tag);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be the attaching context itself. Any other context throws a
        // RuntimeException at attach.
        if (context instanceof RadioButtonDialogListener) {
            listener = (RadioButtonDialogListener) context;
        } else {
            throw new RuntimeException(context
                    + " must implement RadioButtonDialogListener");
        }
    }

    @Override
    public void onDestroy() {
        // This is null when onCreateDialog never ran, so release is skipped.
        if (billingManager != null) {
            billingManager.release();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPurchasesQueried(List<? extends Purchase> purchases) {
        boolean purchased = false;
        final String PREMIUM_KEY = "premium";

        // Only the first string of getSkus() is checked for "premium". A match counts as purchased
        // whether or not it still needed acknowledging.
        for (Purchase purchase : purchases) {
            // Example: a first product id of "premium_upgrade" contains "premium" and counts as
            // purchased.
            if (purchase.getSkus().get(0).contains(PREMIUM_KEY)) {
                // When isAcknowledged() is false, the purchase is passed to acknowledgePurchase with params
                // built from getPurchaseToken().
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    billingManager.acknowledgePurchase(params);
                }
                purchased = true;
            }
        }
        // This runs even for an empty list, which counts as not purchased and leads to an ad.
        updateAdVisibility(purchased);
    }

    @Override
    public void onPurchasesUpdated(List<? extends Purchase> list) {
    }

    @Override
    public void onConsumeFinished(String purchaseToken, BillingResult billingResult) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Purchases are only queried when getState() returns 0. Otherwise the ad decision waits
        // for a later onResume.
        if (billingManager != null && billingManager.getState() == 0) {
            // Results arrive asynchronously in onPurchasesQueried.
            billingManager.queryPurchases();
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Any response code other than OK is recorded as an exception carrying the code and the
        // text from getDebugMessage().
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                break;
            default:
                AppUtils.CrashlyticsLogger.recordException(
                        new CrashlyticsException("Billing Error. ResponseCode="
                                + billingResult.getResponseCode() + ": " + billingResult.getDebugMessage()));
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("TAG_TITLE", title);
        // All four settings are saved under the keys onCreateDialog reads back.
        outState.putStringArray("TAG_ITEMS", items);
        outState.putBoolean("TAG_IS_RADIOBUTTON", radioMode);
        outState.putInt("TAG_DEFAULT_ITEM", defaultItem);
    }

    @Override
    public void onAcknowledgeFinished(BillingResult billingResult) {
    }

    public interface RadioButtonDialogListener extends EventListener {
        void onItemSelected(final String tag, final int position);
        void onCancelled(final String tag);
    }
}
