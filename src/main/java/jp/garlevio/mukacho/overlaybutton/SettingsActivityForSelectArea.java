/*
 * Settings screen where the user chooses how many touch areas (1 to 4) the overlay button has, and
 * which function each area runs on a main touch and, when long touch is enabled, on a long touch.
 * The custom view DrawForFunctionsArea reports the area being set through showKeyDialog, which
 * remembers that slot's preference key in currentKeyType and opens a function list. The first
 * onItemSelected either stores the chosen function under that key or opens a follow-up dialog (app
 * list, custom intent list, color reverse choice or seconds), whose answer is saved under keys
 * derived from the same slot. After each change the view's selection is reset, and onReset
 * rebuilds the summary text from preferences. Non-premium users get an interstitial that is loaded
 * here and shown when the activity finishes.
 */
package jp.garlevio.mukacho.overlaybutton;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

import app.intent.AppUtils;
import app.intent.OverlayConstants;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dialog.ConfirmDialogFragment;
import dialog.MessageDialogFragment;
import dialog.RadioButtonDialogFragment;
import dialog.ResolverListDialog;

import com.google.android.gms.ads.initialization.InitializationStatus;

import app.ads.InterstitialAdLoader;
import app.ads.LoadCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import jp.garlevio.mukacho.overlaybutton.util.DrawForFunctionsArea;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Receives the callbacks of the confirm, radio button and app list dialogs and of the drawing
 * view; the dialog callbacks are told apart by the tag string each dialog was shown with.
 */
public class SettingsActivityForSelectArea extends AppCompatActivity implements ConfirmDialogFragment.ConfirmDialogListener, RadioButtonDialogFragment.RadioButtonDialogListener, ResolverListDialog.ResolverListener, DrawForFunctionsArea.SelectionListener {
	/**
	 * Read from ENABLE_LONG_TOUCH in onCreate; when true, refreshFunctionInfo adds a second block
	 * listing the long-touch functions.
	 */
	boolean longTouchEnabled = false;
	/**
	 * Taken from intent extras or saved state; when true no ad is loaded or shown, and
	 * CUSTOM_INTENT can be assigned instead of showing the upgrade message.
	 */
	boolean isPremiumUpgrade = false;
	/**
	 * Gates the BACK, HOME and RECENTS functions in onItemSelected; it is only set from intent
	 * extras or saved state, never rechecked here.
	 */
	boolean accessibilityPermitted = false;
	/**
	 * Preference key of the slot being edited, such as "KEY_TYPE_2" for area 2 or "KEY_TYPE_1_2"
	 * for area 1's long touch; dialog answers carry only a tag and position, so every save uses
	 * this to pick the target keys.
	 */
	private String currentKeyType;
	private FirebaseAnalytics analytics;
	private DrawForFunctionsArea drawArea;
	/**
	 * Holds "1" to "4"; a dialog position p maps to the area count p + 1.
	 */
	private ArrayList<String> areaNumbers;
	/**
	 * Stays null until the load succeeds and is reset to null on failure, so onDestroy shows an ad
	 * only if one is ready at that moment.
	 */
	private InterstitialAdLoader interstitialAd;
	private TextView infoText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_for_select_area);

		// Intentの受け取り (プレミアム状態とアクセシビリティ権限)
		if (savedInstanceState == null) {
			// First launch: state comes from the launching intent; currentKeyType stays null until
			// a drag opens a dialog.
			Intent intent = getIntent();
			isPremiumUpgrade = intent.getBooleanExtra("IS_PREMIUM_UPGRADE", false);
			accessibilityPermitted = intent.getBooleanExtra("IS_PERMIT_ACCESSIBILITY", false);
		} else {
			// Recreation: the intent is not read again; each value is restored only if its key was
			// written by onSaveInstanceState.
			if (savedInstanceState.containsKey("TAG_TMP_KEYNAME")) {
				currentKeyType = savedInstanceState.getString("TAG_TMP_KEYNAME");
			}
			if (savedInstanceState.containsKey("TAG_IS_PREMIUM_UPGRADE")) {
				isPremiumUpgrade = savedInstanceState.getBoolean("TAG_IS_PREMIUM_UPGRADE");
			}
			if (savedInstanceState.containsKey("TAG_IS_PERMIT_ACCESSIBILITY")) {
				accessibilityPermitted = savedInstanceState.getBoolean("TAG_IS_PERMIT_ACCESSIBILITY");
			}
		}

		if (!isPremiumUpgrade) {
			// 初期化
			MobileAds.initialize(this, SettingsActivityForSelectArea::onAdsInitialized);
			// Volume 0 mutes ad audio for this app.
			MobileAds.setAppVolume(0f);
			// 広告のリクエスト
			AdRequest adRequest = new AdRequest.Builder().build();
			// インタースティシャルのリクエスト
			InterstitialAdLoader.load(
					this,
					getString(R.string.interstitial_ad_unit_id),
					adRequest,
					new LoadCallback() {
						@Override
						public void onAdLoaded(@NonNull InterstitialAdLoader interstitialAd) {
							SettingsActivityForSelectArea.this.interstitialAd = interstitialAd;
						}

						@Override
						public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
							// インタースティシャルがロードできなかった場合は保持しない
							SettingsActivityForSelectArea.this.interstitialAd = null;
						}
					}
			);
		}

		// Obtain the FirebaseAnalytics instance.
		analytics = FirebaseAnalytics.getInstance(this);
		// Analytics collection follows the PERMISSION_LOGGING preference, which defaults to
		// enabled when it was never set.
		boolean enableLogging = AppUtils.getBooleanPref(getApplicationContext(), "PERMISSION_LOGGING", true);
		analytics.setAnalyticsCollectionEnabled(enableLogging);
		if (enableLogging) {
			// Crashlyticsのログを有効化
			FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
			AppUtils.ensureInstanceId(this);
		}

		// ロングタッチ設定
		longTouchEnabled = AppUtils.getBooleanPref(getApplicationContext(), "ENABLE_LONG_TOUCH", false);
		if (longTouchEnabled) {
			// ロングタッチが有効な場合はヒントを表示する
			Toast.makeText(this, getString(R.string.msg_hint_to_set_long_touch_function), Toast.LENGTH_SHORT).show();
		}

		// 設定済みの機能の表示
		// Must be assigned before refreshFunctionInfo, which writes its text into this view.
		infoText = findViewById(R.id.functions_information);
		// Runs before drawArea exists; refreshFunctionInfo reads only preferences and resources.
		refreshFunctionInfo();

		// 設定画面の描画を担当するカスタムViewの初期化
		drawArea = findViewById(R.id.draw_for_functions_area);
		// From here on, drags in the view call back into showKeyDialog and onReset.
		drawArea.setListener(this);

		// エリア個数指定用にString化
		areaNumbers = new ArrayList<>();
		// Fixes the selectable area count at 1 to 4, matching the four cases handled in
		// refreshFunctionInfo and the save switches.
		for (int i = 1; i <= 4; i++) {
			areaNumbers.add(String.valueOf(i));
		}

		// 「エリア個数を選びましょう」showcaseViewの予約
		scheduleAreaNumberShowcase();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// onDestroy also runs after the finish() calls in onConfirmed, so the ad can appear
		// right after another screen is launched. A recreation, which does not finish, shows none.
		if (!isPremiumUpgrade && interstitialAd != null && isFinishing()) {
			// インタースティシャルを表示する
			interstitialAd.show(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// 再構築時に情報を保存する
		super.onSaveInstanceState(outState);
		// Written under the same keys that onCreate's restore branch checks with containsKey, so a
		// dialog answered after recreation still writes to the slot that opened it.
		outState.putString("TAG_TMP_KEYNAME", currentKeyType);
		outState.putBoolean("TAG_IS_PREMIUM_UPGRADE", isPremiumUpgrade);
		outState.putBoolean("TAG_IS_PERMIT_ACCESSIBILITY", accessibilityPermitted);
	}

	// 初期化完了
	private static void onAdsInitialized(final InitializationStatus initializationStatus) {
	}

	// エリア個数を選びましょうのshowcase
	private void scheduleAreaNumberShowcase(){
		// Posting defers the showcase until after onCreate and the current main-thread message
		// finish, so the target button is attached when the showcase is built.
		new Handler().post(this::showAreaNumberShowcase);
	}

	private void showAreaNumberShowcase() {
		ShowcaseConfig config = ShowcaseConfig.create(this)
				.setContentTextPadding(30)
				.setMaskColorRes(R.color.colorPrimaryDark)
				.setContentText(getString(R.string.showcase_set_number));
		new MaterialShowcaseView.Builder(this)
				.setTarget(findViewById(R.id.button_for_area_num))
				.setConfig(config)
				.withRectangleShape()
				.setShapePadding(30)
				.setDelay(10)
				.setDismissOnTouch(true)
				.singleUse("TAG_SHOWCASE_AREA_NUMBER")
				.show();
	}

	// 設定済みの機能を表示する
	private void refreshFunctionInfo() {
		// AREA_NUMBER is the area count chosen in the SAFSA dialog, 1 if never set; the loops
		// below emit one line per area.
		int number = AppUtils.getIntPref(this, "AREA_NUMBER", 1);
		String key;
		String openApp;
		String seconds;
		String customIntent;
		StringBuilder sb = new StringBuilder();

		// 機能キーの配列を取り出し
		Resources r = getResources();
		String[] keyNames = r.getStringArray(R.array.key_list);
		String[] keyValue = r.getStringArray(R.array.key_list_values);
		Map<String, String> dictionary = new HashMap<>();
		// Maps each stored function value to its display label by index, so key_list and
		// key_list_values must have the same order, and key_list must be at least as long or this
		// loop throws.
		for(int i = 0; i < keyValue.length; i++){
			dictionary.put(keyValue[i], keyNames[i]);
		}

		// メインタッチで起動する機能
		for (int i = 1; i <= number; i++) {
			// 初期化
			key = openApp = seconds = customIntent = "";
			switch (i) {
				case 1:
					// #1
					String keySetting = AppUtils.getStringPref(this, "KEY_TYPE", "NOT_SET");
					// key is a display label, not a stored value; a stored value missing from
					// key_list_values gives null, which StringBuilder.append writes as the text
					// null.
					key = dictionary.get(keySetting);
					// #1: アプリ起動
					if (Objects.equals(key, getString(R.string.lbl_open_app_key))) {
						openApp = " (" + AppUtils.getStringPref(this, "OPEN_APP_LABEL", getString(R.string.app_name)) + ")";
					// #1: 一時的に隠す
					} else if (Objects.equals(key, getString(R.string.lbl_hide_temporarily_key))) {
						// HIDE_TEMPORARILY_SECOND is a single preference shared by all slots, so
						// every hide slot shows the same seconds, the value last chosen for any of
						// them.
						seconds = " (" + AppUtils.getStringPref(getApplicationContext(), "HIDE_TEMPORARILY_SECOND", OverlayConstants.DEFAULT_HIDE_TEMPORARILY_SECOND) + "sec)";
					// #1: カスタムインテント
					} else if (Objects.equals(key, getString(R.string.lbl_custom_intent_key))) {
						customIntent = " (" + AppUtils.getStringPref(getApplicationContext(), "CUSTOM_INTENT_1", "") + ")";
					}
					break;
				case 2:
					// #2
					keySetting = AppUtils.getStringPref(getApplicationContext(), "KEY_TYPE_2", "NOT_SET");
					key = dictionary.get(keySetting);
					// #2: アプリ起動
					if (Objects.equals(key, getString(R.string.lbl_open_app_key))) {
						openApp = " (" + AppUtils.getStringPref(getApplicationContext(), "OPEN_APP_LABEL_2", getString(R.string.app_name)) + ")";
						// #2: 一時的に隠す
					} else if (Objects.equals(key, getString(R.string.lbl_hide_temporarily_key))) {
						seconds = " (" + AppUtils.getStringPref(getApplicationContext(), "HIDE_TEMPORARILY_SECOND", OverlayConstants.DEFAULT_HIDE_TEMPORARILY_SECOND) + "sec)";
					// #2: カスタムインテント
					} else if (Objects.equals(key, getString(R.string.lbl_custom_intent_key))) {
						customIntent = " (" + AppUtils.getStringPref(getApplicationContext(), "CUSTOM_INTENT_2", "") + ")";
					}
					break;
				case 3:
					// #3
					keySetting = AppUtils.getStringPref(getApplicationContext(), "KEY_TYPE_3", "NOT_SET");
					key = dictionary.get(keySetting);
					// #3: アプリ起動
					if (Objects.equals(key, getString(R.string.lbl_open_app_key))) {
						openApp = " (" + AppUtils.getStringPref(getApplicationContext(), "OPEN_APP_LABEL_3", getString(R.string.app_name)) + ")";
						// #3: 一時的に隠す
					} else if (Objects.equals(key, getString(R.string.lbl_hide_temporarily_key))) {
						seconds = " (" + AppUtils.getStringPref(getApplicationContext(), "HIDE_TEMPORARILY_SECOND", OverlayConstants.DEFAULT_HIDE_TEMPORARILY_SECOND) + "sec)";
					// #3: カスタムインテント
					} else if (Objects.equals(key, getString(R.string.lbl_custom_intent_key))) {
						customIntent = " (" + AppUtils.getStringPref(getApplicationContext(), "CUSTOM_INTENT_3", "") + ")";
					}
					break;
				case 4:
					// #4
					keySetting = AppUtils.getStringPref(getApplicationContext(), "KEY_TYPE_4", "NOT_SET");
					key = dictionary.get(keySetting);
					// #4: アプリ起動
					if (Objects.equals(key, getString(R.string.lbl_open_app_key))) {
						openApp = " (" + AppUtils.getStringPref(getApplicationContext(), "OPEN_APP_LABEL_4", getString(R.string.app_name)) + ")";
						// #4: 一時的に隠す
					} else if (Objects.equals(key, getString(R.string.lbl_hide_temporarily_key))) {
						seconds = " (" + AppUtils.getStringPref(getApplicationContext(), "HIDE_TEMPORARILY_SECOND", OverlayConstants.DEFAULT_HIDE_TEMPORARILY_SECOND) + "sec)";
					// #4: カスタムインテント
					} else if (Objects.equals(key, getString(R.string.lbl_custom_intent_key))) {
						customIntent = " (" + AppUtils.getStringPref(getApplicationContext(), "CUSTOM_INTENT_4", "") + ")";
					}
					break;
			}

			// 表示編集
			sb.append("#").append(i).append(": ").append(key).append(openApp).append(seconds).append(customIntent).append("\n");
		}


		// Long-touch slots use the same keys with a "_2" suffix (KEY_TYPE_3_2, OPEN_APP_LABEL_3_2,
		// CUSTOM_INTENT_3_2) and are listed under a "- <long touch label> -" header.
		if (longTouchEnabled) {
			sb.append("\n").append("- ");
			sb.append(getString(R.string.lbl_long_touch));
			sb.append(" -\n");

			// ロングタッチで起動する機能
			for (int i = 1; i <= number; i++) {
				// 初期化
				key = openApp = seconds = customIntent = "";
				switch (i) {
					case 1:
						// #1
						String keySetting = AppUtils.getStringPref(getApplicationContext(), "KEY_TYPE_1_2", "NOT_SET");
						key = dictionary.get(keySetting);
						// #1: アプリ起動
						if (Objects.equals(key, getString(R.string.lbl_open_app_key))) {
							openApp = " (" + AppUtils.getStringPref(getApplicationContext(), "OPEN_APP_LABEL_1_2", getString(R.string.app_name)) + ")";
						// #1: 一時的に隠す
						} else if (Objects.equals(key, getString(R.string.lbl_hide_temporarily_key))) {
							seconds = " (" + AppUtils.getStringPref(getApplicationContext(), "HIDE_TEMPORARILY_SECOND", OverlayConstants.DEFAULT_HIDE_TEMPORARILY_SECOND) + "sec)";
						// #1: カスタムインテント
						} else if (Objects.equals(key, getString(R.string.lbl_custom_intent_key))) {
							customIntent = " (" + AppUtils.getStringPref(getApplicationContext(), "CUSTOM_INTENT_1_2", "") + ")";
						}
						break;
					case 2:
						// #2
						keySetting = AppUtils.getStringPref(getApplicationContext(), "KEY_TYPE_2_2", "NOT_SET");
						key = dictionary.get(keySetting);
						// #2: アプリ起動
						if (Objects.equals(key, getString(R.string.lbl_open_app_key))) {
							openApp = " (" + AppUtils.getStringPref(getApplicationContext(), "OPEN_APP_LABEL_2_2", getString(R.string.app_name)) + ")";
							// #2: 一時的に隠す
						} else if (Objects.equals(key, getString(R.string.lbl_hide_temporarily_key))) {
							seconds = " (" + AppUtils.getStringPref(getApplicationContext(), "HIDE_TEMPORARILY_SECOND", OverlayConstants.DEFAULT_HIDE_TEMPORARILY_SECOND) + "sec)";
						// #2: カスタムインテント
						} else if (Objects.equals(key, getString(R.string.lbl_custom_intent_key))) {
							customIntent = " (" + AppUtils.getStringPref(getApplicationContext(), "CUSTOM_INTENT_2_2", "") + ")";
						}
						break;
					case 3:
						// #3
						keySetting = AppUtils.getStringPref(getApplicationContext(), "KEY_TYPE_3_2", "NOT_SET");
						key = dictionary.get(keySetting);
						// #3: アプリ起動
						if (Objects.equals(key, getString(R.string.lbl_open_app_key))) {
							openApp = " (" + AppUtils.getStringPref(getApplicationContext(), "OPEN_APP_LABEL_3_2", getString(R.string.app_name)) + ")";
							// #3: 一時的に隠す
						} else if (Objects.equals(key, getString(R.string.lbl_hide_temporarily_key))) {
							seconds = " (" + AppUtils.getStringPref(getApplicationContext(), "HIDE_TEMPORARILY_SECOND", OverlayConstants.DEFAULT_HIDE_TEMPORARILY_SECOND) + "sec)";
							// #3: カスタムインテント
						} else if (Objects.equals(key, getString(R.string.lbl_custom_intent_key))) {
							customIntent = " (" + AppUtils.getStringPref(getApplicationContext(), "CUSTOM_INTENT_3_2", "") + ")";
						}
						break;
					case 4:
						// #4
						keySetting = AppUtils.getStringPref(getApplicationContext(), "KEY_TYPE_4_2", "NOT_SET");
						key = dictionary.get(keySetting);
						// #4: アプリ起動
						if (Objects.equals(key, getString(R.string.lbl_open_app_key))) {
							openApp = " (" + AppUtils.getStringPref(getApplicationContext(), "OPEN_APP_LABEL_4_2", getString(R.string.app_name)) + ")";
							// #4: 一時的に隠す
						} else if (Objects.equals(key, getString(R.string.lbl_hide_temporarily_key))) {
							seconds = " (" + AppUtils.getStringPref(getApplicationContext(), "HIDE_TEMPORARILY_SECOND", OverlayConstants.DEFAULT_HIDE_TEMPORARILY_SECOND) + "sec)";
							// #4: カスタムインテント
						} else if (Objects.equals(key, getString(R.string.lbl_custom_intent_key))) {
							customIntent = " (" + AppUtils.getStringPref(getApplicationContext(), "CUSTOM_INTENT_4_2", "") + ")";
						}
						break;
				}

				// 表示編集
				sb.append("#").append(i).append("-2").append(": ").append(key).append(openApp).append(seconds).append(customIntent).append("\n");
			}
		}
		infoText.setText(sb.toString());
	}

	// 確認ダイアログの肯定ボタンのイベント
	@Override
	public void onConfirmed(String tag) {
		// カスタムインテント設定を見つけられないダイアログがOKを押された時の処理
		if ("TAG_DIALOG_RADIO_BUTTON_CUSTOM_INTENT".equals(tag)) {

			// Both confirmations leave this screen and finish it, which is what lets onDestroy
			// show the interstitial.
			Intent intent = new Intent(this, SettingsActivityForCustomIntent.class);
			startActivity(intent);
			finish();
		} else if ("TAG_DIALOG_ACCESSIBILITY".equals(tag)) {
			// Opens the system accessibility settings so the user can enable the service that the
			// BACK, HOME and RECENTS functions need.
			startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
			finish();
		}
	}

	/**
	 * In this class resetSelection gets false on each path that stores nothing, and true right
	 * after a function has been stored.
	 */
	public void onDialogNegative(String tag) {
		// ドラッグのLock解除
		drawArea.resetSelection(false);
	}

	@Override
	public void onCancelled(String tag) {
		// ドラッグのLock解除
		drawArea.resetSelection(false);
	}

	public void onDialogClosed(String tag) {
		// 未実装
	}

	// ドラッグイベントから機能選択ダイアログの表示
	@Override
	public void showKeyDialog(String settingName, String title, String[] items, int currentPosition) {
		// Must be set before the dialog opens, because the answer reaches onItemSelected with only
		// the tag and the chosen position.
		currentKeyType = settingName;
		RadioButtonDialogFragment rbdf = new RadioButtonDialogFragment();
		// Not cancelable, so the drag lock is released only through a dialog button or a later
		// step of onItemSelected.
		rbdf.setCancelable(false);
		rbdf.setTitleItemsAndDefault(title, items, currentPosition);
		// This tag routes the answer to the first case of onItemSelected; currentPosition marks
		// the function already assigned.
		rbdf.show(getSupportFragmentManager(), "TAG_DIALOG_RADIO_BUTTON_DFFA");
	}

	// 描画エリアからの通知で表示を更新する
	@Override
	public void onReset() {
		// 設定済み機能の情報を表示
		refreshFunctionInfo();
	}

	// 機能を選ぶダイアログ or カスタムインテントを選ぶダイアログからのリアクション
	@Override
	public void onItemSelected(String tag, int position) {
		// Each case matches the tag passed to show(); an unknown tag does nothing.
		switch (tag) {
			// 機能を選ぶダイアログ
			case "TAG_DIALOG_RADIO_BUTTON_DFFA":
				// 選ばれた機能の値を定義キーとして受け取る
				Resources r = getResources();
				String[] keyValue = r.getStringArray(R.array.key_list_values);
				// ログ送信
				Bundle bundle = new Bundle();
				// position indexes key_list_values, so the dialog items must be in the same order
				// as that array.
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, keyValue[position]);
				bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "SELECTED_KEY");
				analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

				// Functions needing more input open another dialog and store nothing yet; the rest
				// are stored under currentKeyType at once.
				switch (keyValue[position]) {
					// アプリを起動する機能
					case "OPEN_APP":
						// Nothing is stored and the drag lock is kept until an app is picked in
						// the other onItemSelected, which saves the label, package and type
						// together.
						ResolverListDialog dialogFragmentApp = new ResolverListDialog();
						dialogFragmentApp.setCancelable(false);
						dialogFragmentApp.setTitle(getString(R.string.msg_title_app_list_dialog));
						dialogFragmentApp.show(getSupportFragmentManager(), "TAG_DIALOG_APP_LIST");
						break;

					// カスタムインテントを起動する機能
					case "CUSTOM_INTENT":
						// プレミアム機能なので、プレミアム版への誘導
						if (!isPremiumUpgrade) {
							MessageDialogFragment dialogFragmentClosePopup = new MessageDialogFragment();
							dialogFragmentClosePopup.setTitleAndMessage(getString(R.string.lbl_premium_upgrade), getString(R.string.lbl_enable_long_touch_summary));
							dialogFragmentClosePopup.setCancelable(false);
							dialogFragmentClosePopup.show(getFragmentManager(), getClass().getSimpleName());

							// ドラッグのLock解除
							drawArea.resetSelection(false);
							// Returns instead of breaking, so no later step of this call runs
							// after the upgrade message.
							return;
						}
						// カスタムインテントが0個だった場合は、登録画面を促す
						String jsonArray = AppUtils.getStringPref(getApplicationContext(), "JSON_FOR_INTENTS", "[]");
						ArrayList<String> customIntentNames = new ArrayList<>();
						try {
							JSONArray intentArray = new JSONArray(jsonArray);
							JSONObject tmp;

							// カスタムインテントの数だけ処理を行う
							for (int i = 0; i < intentArray.length(); i++) {
								tmp = intentArray.getJSONObject(i);
								customIntentNames.add(tmp.getString("CUSTOM_INTENT_NAME"));
							}
						} catch (Exception e) {
							AppUtils.CrashlyticsLogger.recordException(e);
						}
						// With at least one saved custom intent the user picks one by name;
						// otherwise they are asked to create one first.
						if (customIntentNames.size() > 0 ) {
							String[] items = customIntentNames.toArray(new String[0]);
							RadioButtonDialogFragment rbdf = new RadioButtonDialogFragment();
							rbdf.setCancelable(false);
							rbdf.setRadioMode(false);
							rbdf.setTitleAndItems(getString(R.string.msg_title_select_custom_intent_dialog), items);
							rbdf.show(getSupportFragmentManager(), "TAG_DIALOG_RADIO_BUTTON_CUSTOM_INTENT");
						} else {
							// The confirm dialog reuses the custom-intent tag so that its OK
							// button, in onConfirmed, opens the custom intent screen.
							ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
							confirmDialog.setTitleAndText(getString(R.string.custom_intent_title_no_custom_intent), getString(R.string.custom_intent_msg_no_custom_intent));
							confirmDialog.setCancelable(false);
							confirmDialog.show(getFragmentManager(),"TAG_DIALOG_RADIO_BUTTON_CUSTOM_INTENT");

							// ドラッグのLock解除
							drawArea.resetSelection(false);
						}
						break;
					case "TOGGLE_KEEP_SCREEN_ON":
						// カラーリバースか、カラーリバースなしか
						String[] items = new String[]{getString(R.string.lbl_term_color_reverse), getString(R.string.lbl_term_no_color_reverse)};

						// Item order matters: position 0, the color reverse entry, is saved as
						// true in the TOGGLE_KEEP_SCREEN_ON case below.
						RadioButtonDialogFragment rbdf = new RadioButtonDialogFragment();
						rbdf.setCancelable(false);
						rbdf.setRadioMode(false);
						rbdf.setTitleAndItems(getString(R.string.lbl_is_color_reverse), items);
						rbdf.show(getSupportFragmentManager(), "TAG_DIALOG_RADIO_BUTTON_TOGGLE_KEEP_SCREEN_ON");
						break;
					case "HIDE_TEMPORARILY":
						// 何秒消す？
						String[] secondItems = r.getStringArray(R.array.hide_temporarily_sec);

						// The position chosen here indexes hide_temporarily_sec_values in the
						// HIDE_TEMPORARILY case below, so both arrays must list the seconds in the
						// same order.
						RadioButtonDialogFragment secondsDialog = new RadioButtonDialogFragment();
						secondsDialog.setCancelable(false);
						secondsDialog.setRadioMode(false);
						secondsDialog.setTitleAndItems(getString(R.string.lbl_seconds_to_keep_hidden), secondItems);
						secondsDialog.show(getSupportFragmentManager(), "TAG_DIALOG_RADIO_BUTTON_HIDE_TEMPORARILY");
						break;
					// アクセシビリティサービス等で実現する機能
					case "BACK":
					case "HOME":
					case "RECENTS":
						// 未設定の場合にイベントを選択できないようにする
						if (accessibilityPermitted) {
							AppUtils.putStringPref(this, currentKeyType, keyValue[position]);

							// ドラッグのLock解除
							drawArea.resetSelection(true);
						} else {
							ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
							confirmDialogFragment.setTitleAndText(
									getString(R.string.msg_title_accessibility_enable),
									getString(R.string.msg_text_accessibility_lack));
							confirmDialogFragment.setCancelable(false);
							confirmDialogFragment.show(getFragmentManager(), "TAG_DIALOG_ACCESSIBILITY");

							// ドラッグのLock解除
							drawArea.resetSelection(false);
						}
						break;
					// アクセシビリティサービス等を使わずに実現できる機能
					default:
						// Any other value from key_list_values, including ones added to the
						// resource later, is stored with no extra input.
						AppUtils.putStringPref(this, currentKeyType, keyValue[position]);

						// ドラッグのLock解除
						drawArea.resetSelection(true);
						break;
				}

				break;

			// The list is parsed again from preferences, so position maps to the same name only if
			// JSON_FOR_INTENTS is unchanged since the list dialog was built.
			case "TAG_DIALOG_RADIO_BUTTON_CUSTOM_INTENT":
				// JSONをDecodeして落とす
				String jsonArray = AppUtils.getStringPref(getApplicationContext(), "JSON_FOR_INTENTS", "[]");
				ArrayList<String> customIntentNames = new ArrayList<>();
				try {
					JSONArray intentArray = new JSONArray(jsonArray);
					JSONObject tmp;

					// カスタムインテントの数だけ処理を行う
					for (int i=0; i<intentArray.length(); i++) {
						tmp = intentArray.getJSONObject(i);
						customIntentNames.add(tmp.getString("CUSTOM_INTENT_NAME"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					AppUtils.CrashlyticsLogger.recordException(e);
				}


				String[] items = customIntentNames.toArray(new String[0]);
				// apply selection and draw screen
				switch (currentKeyType) {
					case "KEY_TYPE":
						AppUtils.putStringPref(this, "CUSTOM_INTENT_1", items[position]);
						break;
					case "KEY_TYPE_2":
						AppUtils.putStringPref(this, "CUSTOM_INTENT_2", items[position]);
						break;
					case "KEY_TYPE_3":
						AppUtils.putStringPref(this, "CUSTOM_INTENT_3", items[position]);
						break;
					case "KEY_TYPE_4":
						AppUtils.putStringPref(this, "CUSTOM_INTENT_4", items[position]);
						break;
					case "KEY_TYPE_1_2":
						AppUtils.putStringPref(this, "CUSTOM_INTENT_1_2", items[position]);
						break;
					case "KEY_TYPE_2_2":
						AppUtils.putStringPref(this, "CUSTOM_INTENT_2_2", items[position]);
						break;
					case "KEY_TYPE_3_2":
						AppUtils.putStringPref(this, "CUSTOM_INTENT_3_2", items[position]);
						break;
					default:
						AppUtils.putStringPref(this, "CUSTOM_INTENT_4_2", items[position]);
						break;
				}
				// 機能種別としてカスタムインテントを保存する
				AppUtils.putStringPref(this, currentKeyType, "CUSTOM_INTENT");
				// ドラッグのLock解除
				drawArea.resetSelection(true);

				break;

			case "TAG_DIALOG_RADIO_BUTTON_TOGGLE_KEEP_SCREEN_ON":
				AppUtils.putStringPref(this, currentKeyType, "TOGGLE_KEEP_SCREEN_ON");
				// A single flag shared by all slots; position 0 (color reverse) stores true,
				// position 1 stores false.
				AppUtils.putBooleanPref(this, "IS_REVERSE_COLOR_WHEN_KEEP_SCREEN_ON", position == 0);
				// ドラッグのLock解除
				drawArea.resetSelection(true);
				break;
			case "TAG_DIALOG_RADIO_BUTTON_HIDE_TEMPORARILY":
				// 何秒という値を定義キーとして受け取る
				Resources secondsResources = getResources();
				String[] intValue = secondsResources.getStringArray(R.array.hide_temporarily_sec_values);
				AppUtils.putStringPref(this, currentKeyType, "HIDE_TEMPORARILY");
				// Overwrites the shared seconds value, so this choice also applies to every other
				// slot set to hide temporarily.
				AppUtils.putStringPref(this, "HIDE_TEMPORARILY_SECOND", intValue[position]);
				// ドラッグのLock解除
				drawArea.resetSelection(true);
				break;

			// エリアの数を選ぶダイアログからのリアクション
			case "TAG_DIALOG_RADIO_BUTTON_SAFSA":
				// positionではなく、文字列化された番号として取り出し
				String selectedAreaNum = areaNumbers.get(position);
				// int型にパース
				int areaNum = Integer.parseInt(selectedAreaNum);
				// 値を保存
				AppUtils.putIntPref(
						getApplicationContext(),
						"AREA_NUMBER",
						areaNum);
				// Log
				Bundle bundle2 = new Bundle();
				bundle2.putString(FirebaseAnalytics.Param.ITEM_ID, areaNum + "");
				bundle2.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "AREA_NUM_VALUE");
				analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle2);
				// エリアの更新イベントを発行
				LocalBroadcastManager.getInstance(getApplicationContext())
						.sendBroadcast(new Intent(OverlayConstants.updateAction));
				// UIの変更
				drawArea.setAreaNum(areaNum);
				refreshFunctionInfo();
				break;
		}
	}

	// 「アプリ起動」のアプリ一覧ダイアログでアプリを選択したときのイベント
	@Override
	public void onItemSelected(String tag, String label, String packageName) {
		// Logged before saving, so the app choice is recorded even for a slot key that no case
		// below matches.
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, packageName);
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, label);
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "SELECTED_APP");
		analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

		// The label is shown in the summary; the package is stored next to it under the same slot
		// suffix.
		switch (currentKeyType) {
			case "KEY_TYPE":
				AppUtils.putStringPref(this, "OPEN_APP_LABEL", label);
				AppUtils.putStringPref(this, "OPEN_APP_PACKAGE", packageName);
				break;
			case "KEY_TYPE_2":
				AppUtils.putStringPref(this, "OPEN_APP_LABEL_2", label);
				AppUtils.putStringPref(this, "OPEN_APP_PACKAGE_2", packageName);
				break;
			case "KEY_TYPE_3":
				AppUtils.putStringPref(this, "OPEN_APP_LABEL_3", label);
				AppUtils.putStringPref(this, "OPEN_APP_PACKAGE_3", packageName);
				break;
			case "KEY_TYPE_4":
				AppUtils.putStringPref(this, "OPEN_APP_LABEL_4", label);
				AppUtils.putStringPref(this, "OPEN_APP_PACKAGE_4", packageName);
				break;
			case "KEY_TYPE_1_2":
				AppUtils.putStringPref(this, "OPEN_APP_LABEL_1_2", label);
				AppUtils.putStringPref(this, "OPEN_APP_PACKAGE_1_2", packageName);
				break;
			case "KEY_TYPE_2_2":
				AppUtils.putStringPref(this, "OPEN_APP_LABEL_2_2", label);
				AppUtils.putStringPref(this, "OPEN_APP_PACKAGE_2_2", packageName);
				break;
			case "KEY_TYPE_3_2":
				AppUtils.putStringPref(this, "OPEN_APP_LABEL_3_2", label);
				AppUtils.putStringPref(this, "OPEN_APP_PACKAGE_3_2", packageName);
				break;
			case "KEY_TYPE_4_2":
				AppUtils.putStringPref(this, "OPEN_APP_LABEL_4_2", label);
				AppUtils.putStringPref(this, "OPEN_APP_PACKAGE_4_2", packageName);
				break;
			default:
				break;
		}

		// 適用して画面全体を再描画
		AppUtils.putStringPref(this, currentKeyType, "OPEN_APP");
		// 設定用画面上のドラッグ処理をリセットする
		drawArea.resetSelection(true);
	}

	// エリア個数ボタンのクリックイベント
	public void functionNumberButtonClick(View view) {
		// エリアの設定数を変える用ダイアログ
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "FunctionNumberButton");
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PREFERENCE");
		analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

		// 初期選択位置となるエリア個数を取り出す
		int selectedAreaNum = AppUtils.getIntPref(this, "AREA_NUMBER", 1);
		// Turns the stored count into a dialog position, for example 3 to "3" to index 2; a stored
		// value outside 1 to 4 gives -1.
		int defaultSelection = areaNumbers.indexOf(String.valueOf(selectedAreaNum));

		// ダイアログに渡す配列を作る
		String[] items = areaNumbers.toArray(new String[0]);

		// 表示
		RadioButtonDialogFragment rbdf = new RadioButtonDialogFragment();
		rbdf.setCancelable(false);
		rbdf.setTitleItemsAndDefault(
				getApplicationContext().getString(R.string.lbl_function_area_number),
				items,
				defaultSelection);
		// This tag routes the answer to the SAFSA case of onItemSelected, which saves the count
		// and redraws.
		rbdf.show(getSupportFragmentManager(), "TAG_DIALOG_RADIO_BUTTON_SAFSA");
	}
}
