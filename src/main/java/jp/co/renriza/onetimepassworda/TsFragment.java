/*
 * Runs a transaction confirmation screen. It splits the TDP data held by the app object on tabs,
 * decrypts parts of it, and shows the transaction text, an optional manual-input box and a
 * checkbox; the user can then confirm, cancel or request an update. Three pairs of methods
 * (update, OK, cancel) handle responses. In each pair, an accept method reads the Shift-JIS
 * response into the shared errorCode and errorSubCode fields, and the matching setting...Error
 * method turns those fields into a dialog, the error screen or a switch to TsWaitFragment. Three
 * local broadcast receivers listen for action names derived from this class; they are registered
 * in onAttach and removed in onDetach. The typed input, the checkbox state and which confirmation
 * dialog is open are stored as extras on the app object's Intent, and onCreateView and onResume
 * read them back.
 */
package jp.co.renriza.onetimepassworda;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.InvalidTokenOperationException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import app.errors.DialogUtils;
import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.bean.BiometricsInfo;
import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.common.BaseFragment;
import jp.co.renriza.onetimepassworda.common.ErrorMessageList;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.result.BaseTask;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;
import jp.co.renriza.onetimepassworda.utils.CipherUtils;
import jp.co.renriza.onetimepassworda.view.ButtonForImage;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Most fields are package-private. Classes in this package, including the listeners and receivers
 * built with this fragment, can therefore read and change them, including the errorCode and
 * errorSubCode pair that the accept methods write and the setting...Error methods read.
 */
public class TsFragment extends BaseFragment {

	/**
	 * Matches only ASCII letters and digits. Because of the *, it also matches an empty string, so
	 * acceptOk checks emptiness and the 15-character limit separately.
	 */
	private static final String MANUAL_INPUT_PATTERN = "^[0-9A-Za-z]*$";

	/**
	 * Tag given to TsWaitFragment when goTsWaitFragment puts it into R.id.root_fragment.
	 */
	private static final String TAB_TAG_TS = "tabIdTs";

	/**
	 * Intent extra set to true when the cancel confirmation dialog is shown; onResume reads it to
	 * show that dialog again.
	 */
	private static final String PARAM_SHOW_TS_CANCEL_CONF_DIALOG = "showTsCancelConfDialog";

	/**
	 * Same as the cancel flag, but for the OK confirmation dialog. If onResume finds both flags
	 * set, it treats that as an error with subcode 66.
	 */
	private static final String PARAM_SHOW_TS_OK_CONF_DIALOG = "showTsOkConfDialog";

	/**
	 * A single tab separates TDP fields. Both splits in this class use limit -1, so trailing empty
	 * fields are kept.
	 */
	private static final String TOKEN_SERVICE_PATTERN = "\t";

	// Token Service画面のタブ呼び出しKEY情報
	static final String TOKEN_SERVICE_KEY = TsFragment.class.getName();

	/**
	 * Action names are the class's full name plus a suffix, so each of the three receivers only
	 * matches broadcasts meant for one of them.
	 */
	private static final String TOKEN_SERVICE_KEY_UPDATE = TOKEN_SERVICE_KEY + "Update";

	/**
	 * Action for okReceiver.
	 */
	private static final String TOKEN_SERVICE_KEY_OK = TOKEN_SERVICE_KEY + "Ok";

	/**
	 * Action for cancelReceiver.
	 */
	private static final String TOKEN_SERVICE_KEY_CANCEL = TOKEN_SERVICE_KEY + "Cancel";

	// Token Service情報更新タスク
	TsUpdateTask cancelTask;

	/**
	 * Set when onResume finds a running TsAuthTask. The running TsUpdateTask is stored in
	 * cancelTask, not here. onPause dismisses this task's dialog, and the task-error helpers set
	 * it back to null.
	 */
	TsAuthTask updateTask;

	// OK処理タスク
	TsOkTask okTask;

	// 選択中のトークン情報
	TokenInfo tokenInfo;

	/**
	 * The five fields parsed in onCreateView. Index 0 is the encrypted transaction text, 3 is the
	 * encrypted manual-input label and 4 is the encrypted confirmation value; this class does not
	 * read indexes 1 and 2.
	 */
	String[] tdpFields;

	// 取引情報
	private String transactionInfo;

	// 手入力説明
	private String manualInputLabel;

	/**
	 * True only when a non-empty manual-input label was decrypted. It decides whether the input
	 * box is shown, whether acceptOk checks it, and whether the confirmation dialogs close the
	 * keyboard first.
	 */
	boolean manualInputEnabled;

	// 確認用パスワード
	private String confirmName;

	// 手入力
	private String manualInput;

	// チェックボックス
	private boolean checkboxChecked;

	// 応答データ
	private byte[] responseBytes;

	// エラーコード
	String errorCode;

	// エラーコード枝番
	String errorSubCode;

	// 生体認証の失敗フラグ
	private boolean biometricsFailed;

	// 確認ダイアログ
	private AlertDialog cancelConfirmDialog;

	/**
	 * Kept so that showOkConfirmDialog can skip building a second dialog while this one is still
	 * showing.
	 */
	private AlertDialog okConfirmDialog;

	// Token Service情報更新タスク終了後のイベント通知を受信します。
	private final BroadcastReceiver updateReceiver = new TsChangeReceiver(this);

	// Cancel処理結果のイベント通知を受信します。
	private final BroadcastReceiver cancelReceiver = new CancelBroadcastReceiver(this);

	/**
	 * With the other two receivers, it is registered in onAttach and unregistered in onDetach, so
	 * it only receives broadcasts while the fragment is attached.
	 */
	private final BroadcastReceiver okReceiver = new TsFragmentReceiver(this);

	// 更新エラー時にTsWaitFragmentへ遷移するかどうか
	boolean inTsWaitFragment = false;

	/**
	 * Registers all three receivers with tabActivity's LocalBroadcastManager, each with a filter
	 * for a single action name. onDetach must unregister them through the same manager.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Intentフィルタの設定
		IntentFilter fil = new IntentFilter(TOKEN_SERVICE_KEY_UPDATE);
		LocalBroadcastManager.getInstance(tabActivity).registerReceiver(updateReceiver, fil);
		IntentFilter filOk = new IntentFilter(TOKEN_SERVICE_KEY_OK);
		LocalBroadcastManager.getInstance(tabActivity).registerReceiver(okReceiver, filOk);
		IntentFilter filCancel = new IntentFilter(TOKEN_SERVICE_KEY_CANCEL);
		LocalBroadcastManager.getInstance(tabActivity).registerReceiver(cancelReceiver, filCancel);
	}

	/**
	 * Builds the screen from the TDP data held by the app object. Each failed check or decryption
	 * adds one A999 detail code with its own subcode (00 to 08), opens the error screen and
	 * returns null instead of a view, so no listener is attached. Decryption failures also clear
	 * all session data first.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		ArrayList<Object> errorList = null;

		rootView = inflater.inflate(R.layout.activity_ts_main, container, false);

		// 選択中のToken情報を取得し、前回の遷移情報を削除します。
		tokenInfo = tabActivity.getAppObj().getSelectedTokenInfo();
		// Removes the extra for a deferred fragment switch and the completion-message key, so
		// values from an earlier visit do not carry over.
		Intent intent = tabActivity.getAppObj().getIntent();
		if (intent != null) {
			intent.removeExtra("resumeFragmnetTs");
			intent.removeExtra(String.valueOf(R.id.S61_ts_comp_message));
		}
		// TDPデータ
		byte[] data = tabActivity.getAppObj().getTdpData();
		String dataStr = "";
		// Null and zero-length data both stop here with subcode 00.
		if (data == null || data.length == 0) {
			errorList = new ArrayList<Object>();
			errorList.add(getErrorDetailCode("A999", "20", "00"));
			// エラー画面へ遷移させ、エラーメッセージを表示
			showErrorActivity(R.string.SEH_ET6_A999, errorList, false, false, Boolean.TRUE, Boolean.TRUE);
			return null;
		}
		try {
			dataStr = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			errorList = new ArrayList<Object>();
			errorList.add(getErrorDetailCode("A999", "20", "01"));
			// エラー画面へ遷移させ、エラーメッセージを表示
			showErrorActivity(R.string.SEH_ET6_A999, errorList, false, false, Boolean.TRUE, Boolean.TRUE);
			return null;
		}
		if (OtpUtils.isEmpty(dataStr)) {
			errorList = new ArrayList<Object>();
			errorList.add(getErrorDetailCode("A999", "20", "02"));
			// エラー画面へ遷移させ、エラーメッセージを表示
			showErrorActivity(R.string.SEH_ET6_A999, errorList, false, false, Boolean.TRUE, Boolean.TRUE);
			return null;
		}
		// Limit -1 keeps trailing empty strings, so five fields are required even when the
		// optional ones are empty. For example, "T\tX\tY\t\t" gives [T, X, Y, "", ""] and passes;
		// the default limit would return three fields and fail.
		tdpFields = dataStr.split(TOKEN_SERVICE_PATTERN, -1);
		if (tdpFields == null || tdpFields.length != 5) {
			errorList = new ArrayList<Object>();
			errorList.add(getErrorDetailCode("A999", "20", "03"));
			// エラー画面へ遷移させ、エラーメッセージを表示
			showErrorActivity(R.string.SEH_ET6_A999, errorList, false, false, Boolean.TRUE, Boolean.TRUE);
			return null;
		}

		// The key is prepared once for all three decryptions. The finally block below clears it,
		// so it is released on success and on every early return in between.
		try {
			// TS情報復号用鍵の事前生成
			CipherUtils.preGenerateTsInfoCipherKey();
		} catch (OtpException e4) {
			errorList = new ArrayList<Object>();
			errorList.add(getErrorDetailCode("A999", "20", "04"));
			// エラー画面へ遷移させ、エラーメッセージを表示
			showErrorActivity(R.string.SEH_ET6_A999, errorList, false, false, Boolean.TRUE, Boolean.TRUE);
			return null;
		}
		try {
			// 取引情報
			try {
				// Field 0 is required; its plaintext is the transaction text shown on screen. new
				// String(byte[]) decodes it with the platform default charset.
				transactionInfo = new String(CipherUtils.decryptTsInfo(tdpFields[0]));
			} catch (OtpException e) {
				// セッション情報を初期化
				AppSessionUtils.clearAllSessionData();
				errorList = new ArrayList<Object>();
				errorList.add(getErrorDetailCode("A999", "20", "05"));
				// エラー画面へ遷移させ、エラーメッセージを表示
				showErrorActivity(R.string.SEH_ET6_A999, errorList, false, false, Boolean.TRUE, Boolean.TRUE);
				return null;
			}
			// 手入力説明
			try {
				// Field 3 is optional. An empty field skips decryption and gives an empty string,
				// which later hides the manual-input box.
				manualInputLabel = OtpUtils.isEmpty(tdpFields[3]) ? "" : new String(CipherUtils.decryptTsInfo(tdpFields[3]));
			} catch (OtpException e) {
				// セッション情報を初期化
				AppSessionUtils.clearAllSessionData();
				errorList = new ArrayList<Object>();
				errorList.add(getErrorDetailCode("A999", "20", "06"));
				// エラー画面へ遷移させ、エラーメッセージを表示
				showErrorActivity(R.string.SEH_ET6_A999, errorList, false, false, Boolean.TRUE, Boolean.TRUE);
				return null;
			}
			// 確認用パスワード
			try {
				// Field 4 follows the same rule as field 3.
				confirmName = OtpUtils.isEmpty(tdpFields[4]) ? "" : new String(CipherUtils.decryptTsInfo(tdpFields[4]));
			} catch (OtpException e) {
				// セッション情報を初期化
				AppSessionUtils.clearAllSessionData();
				errorList = new ArrayList<Object>();
				errorList.add(getErrorDetailCode("A999", "20", "07"));
				// エラー画面へ遷移させ、エラーメッセージを表示
				showErrorActivity(R.string.SEH_ET6_A999, errorList, false, false, Boolean.TRUE, Boolean.TRUE);
				return null;
			}
		} finally {
			CipherUtils.clearTsInfoCipherKey();
		}

		// 復号の結果、取引情報がnullもしくは“”である場合、又は
		// 手入力説明と確認用パスワードの一方だけがnullもしくは“”である場合
		if (OtpUtils.isEmpty(transactionInfo)
				|| (OtpUtils.isEmpty(manualInputLabel) && !OtpUtils.isEmpty(confirmName))
				|| (!OtpUtils.isEmpty(manualInputLabel) && OtpUtils.isEmpty(confirmName))) {
			// For example, a decrypted label with an empty confirmation value fails here with 08.
			// If it passed, acceptOk could never succeed, because it requires non-empty input that
			// equals confirmName.
			errorList = new ArrayList<Object>();
			errorList.add(getErrorDetailCode("A999", "20", "08"));
			// エラー画面へ遷移させ、エラーメッセージを表示
			showErrorActivity(R.string.SEH_ET6_A999, errorList, false, false, Boolean.TRUE, Boolean.TRUE);
			return null;
		}

		// currentLayout is passed to the manual, update and OK click listeners below.
		final LinearLayout currentLayout = (LinearLayout) rootView.findViewById(R.id.S60_linear_layout);

		// タイトルを設定します。
		setTitleName(rootView, tokenInfo.getNameAddCustomName());

		// 右ボタンの設定
		getTitileRightBtnForManual(rootView).setOnClickListener(new TsFragmentManualClickListener(this, currentLayout));

		TextView txtViewTranscation = (TextView) rootView.findViewById(R.id.S60_tv_transaction_info);
		txtViewTranscation.setText(transactionInfo);
		TextView txtViewManualLabel = (TextView) rootView.findViewById(R.id.S60_tv_manual_input);
		EditText editManualValue = (EditText) rootView.findViewById(R.id.S60_et_manual_input);
		// Without a label, both the label and the box are set to GONE, so they take no layout
		// space. The editor-action listener below is still attached to the hidden box.
		if (OtpUtils.isEmpty(manualInputLabel)) {
			manualInputEnabled = false;
			txtViewManualLabel.setVisibility(View.GONE);
			editManualValue.setVisibility(View.GONE);
		} else {
			manualInputEnabled = true;
			txtViewManualLabel.setText(manualInputLabel);
		}
		editManualValue.setOnEditorActionListener(new ManualInputActionListener(this));

		// The update icon is tinted with the font colour using SRC_IN, which keeps the icon's
		// shape and replaces its colour. Its click handler is TsFragmentOkClickListener, while the
		// OK button uses OkButtonClickListener.
		ButtonForImage btnUpdate = (ButtonForImage) rootView.findViewById(R.id.S60_btn_update);
		Drawable img2 = getResources().getDrawable(R.drawable.update);
		img2.setColorFilter(getFontColor(), PorterDuff.Mode.SRC_IN);
		btnUpdate.setCompoundDrawables(img2, null, null, null);
		btnUpdate.getViewTreeObserver().addOnGlobalLayoutListener(new ButtonPaddingLayoutListener(this, btnUpdate));
		btnUpdate.setOnClickListener(new TsFragmentOkClickListener(this, currentLayout));
		ButtonForImage btnCancel = (ButtonForImage) rootView.findViewById(R.id.S60_btn_cancel);
		btnCancel.setOnClickListener(new TsFragmentCancelClickListener(this));
		ButtonForImage btnOk = (ButtonForImage) rootView.findViewById(R.id.S60_btn_ok);
		btnOk.setOnClickListener(new OkButtonClickListener(this));

		// 保存された入力内容を復元します。
		Intent itnt = tabActivity.getAppObj().getIntent();
		// Restores the text and checkbox that onPause saved under keys made from the view ids. On
		// a first visit the extras are absent, which gives an empty box and an unchecked checkbox.
		editManualValue.setText(itnt.getStringExtra(String.valueOf(R.id.S60_et_manual_input)));
		CheckBox chkBox = (CheckBox) rootView.findViewById(R.id.S60_checkbox);
		chkBox.setChecked(itnt.getBooleanExtra(String.valueOf(R.id.S60_checkbox), false));

		settingFontColor(currentLayout);

		updateLayout(rootView);

		tabActivity.changeTabTsInfoExist();
		tabActivity.setLayoutMarginWidthLevel1(txtViewTranscation, Boolean.TRUE, Boolean.FALSE);
		tabActivity.setLayoutMarginWidthLevel2(txtViewManualLabel, Boolean.FALSE, Boolean.FALSE);
		tabActivity.setLayoutMarginWidthLevel2(editManualValue, Boolean.FALSE, Boolean.FALSE);
		tabActivity.setLayoutMarginWidthLevel2(rootView.findViewById(R.id.S60_checkbox), Boolean.FALSE, Boolean.FALSE);
		tabActivity.setLayoutMarginWidthLevel1(rootView.findViewById(R.id.S60_linear_layout_button), Boolean.FALSE, Boolean.TRUE,
				Boolean.FALSE);
		return rootView;
	}

	/**
	 * Refreshes the selected token's biometrics info from the session, but only when DialogUtils
	 * reports no available option for target "01". A non-empty result returns at once with
	 * biometricsFailed still false. Failure is reported only through biometricsFailed, which
	 * onResume checks right after this call.
	 */
	private void biometrics() {
		ArrayList<String> targetList = new ArrayList<String>();
		// "01" is the only target checked, and the same id is passed to disableBiometricsInfo
		// below.
		targetList.add("01");
		// 結果が空の場合のみ生体情報を確認します。
		if (!DialogUtils.getAvailableOptions(getContext(), targetList, true).isEmpty()) {
			return;
		}

		try {
			AppSessionUtils.disableBiometricsInfo("01");
			// セッションから生体情報の読み込み
			BiometricsInfo biometricsInfo = AppSessionUtils.loadBiometricsInfo(tokenInfo.getId());
			// Fails only when both the session lookup and the token's current value are null.
			if (biometricsInfo == null && tokenInfo.getBiometricsInfo() == null) {
				throw new OtpException();
			}
			tokenInfo.setBiometricsInfo(biometricsInfo);

			// 生体情報を選択されたtokenInfoの中に保存する
			tabActivity.getAppObj().setSelectedTokenInfo(tokenInfo);
		} catch (OtpException oe) {
			// 生体認証の失敗フラグを立てる
			biometricsFailed = true;
			// セッション情報を初期化
			AppSessionUtils.clearAllSessionData();
			// A TsUpdateTask may be showing a progress dialog, so it is dismissed before the error
			// screen opens.
			if (cancelTask != null) {
				cancelTask.dismissDialog();
			}
			ArrayList<Object> errorList = new ArrayList<Object>();
			errorList.add(getErrorDetailCode("A999", "20", "70"));
			// エラー画面へ遷移させ、エラーメッセージを表示
			showErrorActivity(R.string.SEH_ET6_A999, errorList, false, false, Boolean.TRUE, Boolean.TRUE);
		}
	}

	/**
	 * Dismisses any task progress dialog and saves the manual input and checkbox as Intent extras
	 * keyed by view id; onCreateView reads them back when the view is rebuilt. The tasks keep
	 * running, and onResume reattaches them.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (cancelTask != null) {
			cancelTask.dismissDialog();
		}
		if (updateTask != null) {
			updateTask.dismissDialog();
		}
		if (okTask != null) {
			okTask.dismissDialog();
		}
		Intent intent = tabActivity.getAppObj().getIntent();
		if (intent != null) {
			EditText editManualValue = (EditText) rootView.findViewById(R.id.S60_et_manual_input);
			CheckBox chkBox = (CheckBox) rootView.findViewById(R.id.S60_checkbox);
			intent.putExtra(String.valueOf(R.id.S60_et_manual_input), editManualValue.getText().toString());
			intent.putExtra(String.valueOf(R.id.S60_checkbox), chkBox.isChecked());
		}
	}

	/**
	 * Runs biometrics first. On failure the error screen is already opening, so nothing else is
	 * restored. At most one running task is then reattached, checked in the order TsUpdateTask,
	 * TsAuthTask, TsOkTask, and the first match returns. A confirmation dialog is reopened only
	 * when no task is running.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// 生体認証の失敗フラグをクリア
		biometricsFailed = false;
		// 生体認証
		biometrics();
		if (biometricsFailed) {
			return;
		}

		BaseTask task = appManager.findRunningTask(TsUpdateTask.class);
		if (task != null) {
			// The running TsUpdateTask is stored in cancelTask.
			cancelTask = (TsUpdateTask) task;
			// ルート画面のアクティビティと紐付け直しを行います。
			cancelTask.attachActivity(tabActivity);
			return;
		}

		task = appManager.findRunningTask(TsAuthTask.class);
		if (task != null) {
			updateTask = (TsAuthTask) task;
			// ルート画面のアクティビティと紐付け直しを行います。
			updateTask.attachActivity(tabActivity);
			return;
		}

		task = appManager.findRunningTask(TsOkTask.class);
		if (task != null) {
			okTask = (TsOkTask) task;
			// ルート画面のアクティビティと紐付け直しを行います。
			okTask.attachActivity(tabActivity);
			return;
		}

		// Reached only when no task is running. Both flags come from the app Intent, so they
		// survive pausing and view rebuilds.
		Intent intent = tabActivity.getAppObj().getIntent();
		// Token Service情報更新キャンセルの確認ダイアログ表示フラグ
		boolean showTsCancelConfDialog = intent.getBooleanExtra(PARAM_SHOW_TS_CANCEL_CONF_DIALOG, false);
		// Token Service情報更新OKの確認ダイアログ表示フラグ
		boolean showTsOkConfDialog = intent.getBooleanExtra(PARAM_SHOW_TS_OK_CONF_DIALOG, false);

		// Only one confirmation dialog may be open at a time. Both flags set is treated as an
		// invalid path and gives subcode 66.
		if (showTsCancelConfDialog && showTsOkConfDialog) {
			// ダイアログが2つとも表示中である場合、不正な遷移とみなしエラー画面に遷移します。
			ArrayList<Object> errorList = new ArrayList<Object>();
			errorList.add(getErrorDetailCode("A999", "20", "66"));
			showErrorActivity(R.string.SEH_ET6_A999, errorList, false, false, Boolean.TRUE, Boolean.TRUE);
		} else if (showTsCancelConfDialog) {
			showCancelConfirmDialog();
		} else if (showTsOkConfDialog) {
			showOkConfirmDialog();
		}
	}

	/**
	 * Unregisters the same three receivers through tabActivity's manager, so no broadcast reaches
	 * a detached fragment.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		// ブロードキャストレシーバーをクリアします。
		LocalBroadcastManager.getInstance(tabActivity).unregisterReceiver(updateReceiver);
		LocalBroadcastManager.getInstance(tabActivity).unregisterReceiver(okReceiver);
		LocalBroadcastManager.getInstance(tabActivity).unregisterReceiver(cancelReceiver);
	}

	/**
	 * Wipes the response buffer and both codes before the base class is torn down.
	 */
	@Override
	public void onDestroy() {
		// 作業用領域をクリア
		clearResponseData();
		super.onDestroy();
	}

	/**
	 * Returns nothing; it only sets errorCode and errorSubCode, and an empty pair marks the OK
	 * case, with responseBytes then holding the whole body for checkAndSetTransactionData. The
	 * body is read as text and re-encoded to Shift-JIS, so lengths count bytes. The first two
	 * bytes form a status. A two-byte body carries a server status; a longer body must start with
	 * OK and be more than 12 bytes.
	 */
	final void acceptTsUpdate(InputStream is, Integer statusCode) {
		if (is == null) {
			errorCode = "A600";
			errorSubCode = "01";
			return;
		}
		// A missing stream gives subcode 01, and any status code other than 200 gives 02.
		if (statusCode != 200) {
			errorCode = "A600";
			errorSubCode = "02";
			return;
		}
		try {
			responseBytes = AppSessionUtils.readStream(is).getBytes("Shift-JIS");
		} catch (UnsupportedEncodingException e) {
			// エンコード指定が不正
			errorCode = "A999";
			errorSubCode = "28";
			return;
		} catch (IOException e) {
			// ストリームの読み込みに失敗した場合
			errorCode = "A999";
			errorSubCode = "29";
			return;
		}
		// Fewer than two bytes leaves no status to read.
		if (responseBytes.length < 2) {
			errorCode = "A601";
			errorSubCode = "00";
			return;
		}
		// sc holds the first two bytes decoded as Shift-JIS.
		String sc = OtpUtils.readShiftJisField(responseBytes, 0, 2);
		// Worked cases: "OK" alone (2 bytes) gives A602. "OK" plus up to 10 more bytes, such as
		// the 12 bytes "OK0000000001", gives A601. "A1" followed by anything gives A603. "OK" plus
		// 11 or more bytes passes. Only two-byte bodies that are not OK reach the status mapping
		// below.
		if ("OK".equals(sc) && responseBytes.length == 2) {
			errorCode = "A602";
			errorSubCode = "00";
			return;
		}
		if ("OK".equals(sc) && responseBytes.length <= 12) {
			errorCode = "A601";
			errorSubCode = "00";
			return;
		}
		if (!"OK".equals(sc) && responseBytes.length > 2) {
			errorCode = "A603";
			errorSubCode = "00";
			return;
		}
		if ("OK".equals(sc)) {
			errorCode = "";
			errorSubCode = "";
			return;
		}
		// From here the body is exactly two bytes. Each listed status maps to S6 plus the status
		// with subcode 00, which is also what the final fallback produces. H1 and H2 behave
		// differently: H1 sets only errorCode, and settingUpdateTaskError chooses the S6H1 subcode
		// from the token's PIN mode.
		if ("A1".equals(sc)) {
			errorCode = "S6A1";
			errorSubCode = "00";
			return;
		}
		if ("A2".equals(sc)) {
			errorCode = "S6A2";
			errorSubCode = "00";
			return;
		}
		if ("A3".equals(sc)) {
			errorCode = "S6A3";
			errorSubCode = "00";
			return;
		}
		if ("A6".equals(sc)) {
			errorCode = "S6A6";
			errorSubCode = "00";
			return;
		}
		if ("B3".equals(sc)) {
			errorCode = "S6B3";
			errorSubCode = "00";
			return;
		}
		if ("B5".equals(sc)) {
			errorCode = "S6B5";
			errorSubCode = "00";
			return;
		}
		if ("B6".equals(sc)) {
			errorCode = "S6B6";
			errorSubCode = "00";
			return;
		}
		if ("D2".equals(sc)) {
			errorCode = "S6D2";
			errorSubCode = "00";
			return;
		}
		if ("E2".equals(sc)) {
			errorCode = "S6E2";
			errorSubCode = "00";
			return;
		}
		if ("E3".equals(sc)) {
			errorCode = "S6E3";
			errorSubCode = "00";
			return;
		}
		if ("G1".equals(sc)) {
			errorCode = "S6G1";
			errorSubCode = "00";
			return;
		}
		if ("H1".equals(sc)) {
			errorCode = "S6H1";
			return;
		}
		if ("H2".equals(sc)) {
			// For H2, the thread sleeps until the current OTP period of the selected token ends,
			// then reports S6H2. The remaining time comes from getOtp with an empty PIN, in
			// seconds, multiplied by 1000; for example, 17 seconds left means a 17000 ms sleep.
			// Each library or interrupt failure gets its own A999 subcode, from 30 to 38.
			AndroidSecurIDLib lib;
			try {
				lib = new AndroidSecurIDLib(tabActivity);
			} catch (InvalidParameterException e) {
				errorCode = "A999";
				errorSubCode = "30";
				return;
			} catch (SecurIDLibException e) {
				errorCode = "A999";
				errorSubCode = "31";
				return;
			}
			// 現在のOTPの残り時間
			long waitMillis;
			try {
				waitMillis = lib.getOtp(tokenInfo.getSerialNumber(), new byte[0]).getTimeRemaining() * 1000;
			} catch (InvalidPinLengthException e) {
				errorCode = "A999";
				errorSubCode = "32";
				return;
			} catch (InvalidPinException e) {
				errorCode = "A999";
				errorSubCode = "33";
				return;
			} catch (ExpiredTokenException e) {
				errorCode = "A999";
				errorSubCode = "34";
				return;
			} catch (TokenNotFoundException e) {
				errorCode = "A999";
				errorSubCode = "35";
				return;
			} catch (InvalidParameterException e) {
				errorCode = "A999";
				errorSubCode = "36";
				return;
			} catch (SecurIDLibException e) {
				errorCode = "A999";
				errorSubCode = "37";
				return;
			}
			try {
				Thread.sleep(waitMillis);
			} catch (InterruptedException e) {
				errorCode = "A999";
				errorSubCode = "38";
				return;
			}
			errorCode = "S6H2";
			errorSubCode = "00";
			return;
		}
		if ("H9".equals(sc)) {
			errorCode = "S6H9";
			errorSubCode = "00";
			return;
		}
		if ("J5".equals(sc)) {
			errorCode = "S6J5";
			errorSubCode = "00";
			return;
		}
		if ("K1".equals(sc)) {
			errorCode = "S6K1";
			errorSubCode = "00";
			return;
		}
		if ("EX".equals(sc)) {
			errorCode = "S6EX";
			errorSubCode = "00";
			return;
		}
		// Any status not listed becomes S6 followed by its two characters. For example, "Z9" gives
		// S6Z9 with 00, which settingUpdateTaskError handles in its generic S6 branch.
		errorCode = "S6" + sc;
		errorSubCode = "00";
	}

	/**
	 * Turns errorCode and errorSubCode into user feedback. Most branches choose a message resource
	 * and an argument list. When inTsWaitFragment is true, the message id and the list, wrapped in
	 * an ErrorMessageList, go to TsWaitFragment in its Bundle; otherwise a dialog opens on this
	 * screen. Some branches put the update-name string ahead of the detail code in the list.
	 */
	final void settingUpdateTaskError() {
		ArrayList<Object> errorList = new ArrayList<Object>();
		ErrorMessageList errorMessageList = new ErrorMessageList();

		// セッション情報をクリア
		if (OtpUtils.isEmpty(errorCode) || "S6K1".equals(errorCode) || "A999".equals(errorCode)) {
			AppSessionUtils.clearAllSessionData();
		}

		// The recursion stops after one level: the second pass takes the A999 branch, which does
		// not call back.
		if (OtpUtils.isEmpty(errorCode)) {
			errorCode = "A999";
			errorSubCode = "39";
			settingUpdateTaskError();
		} else if ("A600".equals(errorCode)) {
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			if (inTsWaitFragment) {
				Bundle bundle = new Bundle();
				bundle.putInt("tsUpdateErrorMsg", R.string.SEH_ET3_A100);
				errorMessageList.items = errorList;
				bundle.putSerializable("tsUpdateErrorMsgArgList", errorMessageList);
				goTsWaitFragment(bundle);
			} else {
				showTaskErrorDialog(R.string.SEH_ET3_A100, errorList);
			}
		} else if ("A601".equals(errorCode)) {
			// A601, A602 and A603 all use SEH_ET2_A001 with the update name first; only the detail
			// code differs.
			errorList.add(R.string.S60_UPDATE_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			if (inTsWaitFragment) {
				Bundle bundle = new Bundle();
				bundle.putInt("tsUpdateErrorMsg", R.string.SEH_ET2_A001);
				errorMessageList.items = errorList;
				bundle.putSerializable("tsUpdateErrorMsgArgList", errorMessageList);
				goTsWaitFragment(bundle);
			} else {
				showTaskErrorDialog(R.string.SEH_ET2_A001, errorList);
			}
		} else if ("A602".equals(errorCode)) {
			errorList.add(R.string.S60_UPDATE_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			if (inTsWaitFragment) {
				Bundle bundle = new Bundle();
				bundle.putInt("tsUpdateErrorMsg", R.string.SEH_ET2_A001);
				errorMessageList.items = errorList;
				bundle.putSerializable("tsUpdateErrorMsgArgList", errorMessageList);
				goTsWaitFragment(bundle);
			} else {
				showTaskErrorDialog(R.string.SEH_ET2_A001, errorList);
			}
		} else if ("A603".equals(errorCode)) {
			errorList.add(R.string.S60_UPDATE_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			if (inTsWaitFragment) {
				Bundle bundle = new Bundle();
				bundle.putInt("tsUpdateErrorMsg", R.string.SEH_ET2_A001);
				errorMessageList.items = errorList;
				bundle.putSerializable("tsUpdateErrorMsgArgList", errorMessageList);
				goTsWaitFragment(bundle);
			} else {
				showTaskErrorDialog(R.string.SEH_ET2_A001, errorList);
			}
		} else if ("S6A1".equals(errorCode)) {
			errorList.add(R.string.S60_UPDATE_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			if (inTsWaitFragment) {
				Bundle bundle = new Bundle();
				bundle.putInt("tsUpdateErrorMsg", R.string.SEH_ET1_A001);
				errorMessageList.items = errorList;
				bundle.putSerializable("tsUpdateErrorMsgArgList", errorMessageList);
				goTsWaitFragment(bundle);
			} else {
				showTaskErrorDialog(R.string.SEH_ET1_A001, errorList);
			}
		} else if ("S6A2".equals(errorCode)) {
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			if (inTsWaitFragment) {
				Bundle bundle = new Bundle();
				bundle.putInt("tsUpdateErrorMsg", R.string.SEH_ET1_A002);
				errorMessageList.items = errorList;
				bundle.putSerializable("tsUpdateErrorMsgArgList", errorMessageList);
				goTsWaitFragment(bundle);
			} else {
				showTaskErrorDialog(R.string.SEH_ET1_A002, errorList);
			}
		} else if ("S6A3".equals(errorCode)) {
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			if (inTsWaitFragment) {
				Bundle bundle = new Bundle();
				bundle.putInt("tsUpdateErrorMsg", R.string.SEH_ET1_A002);
				errorMessageList.items = errorList;
				bundle.putSerializable("tsUpdateErrorMsgArgList", errorMessageList);
				goTsWaitFragment(bundle);
			} else {
				showTaskErrorDialog(R.string.SEH_ET1_A002, errorList);
			}
		} else if ("S6A6".equals(errorCode)) {
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			if (inTsWaitFragment) {
				Bundle bundle = new Bundle();
				bundle.putInt("tsUpdateErrorMsg", R.string.SEH_ET1_A6);
				errorMessageList.items = errorList;
				bundle.putSerializable("tsUpdateErrorMsgArgList", errorMessageList);
				goTsWaitFragment(bundle);
			} else {
				showTaskErrorDialog(R.string.SEH_ET1_A6, errorList);
			}
		} else if ("S6B3".equals(errorCode)) {
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			if (inTsWaitFragment) {
				Bundle bundle = new Bundle();
				bundle.putInt("tsUpdateErrorMsg", R.string.SEH_ET1_B3);
				errorMessageList.items = errorList;
				bundle.putSerializable("tsUpdateErrorMsgArgList", errorMessageList);
				goTsWaitFragment(bundle);
			} else {
				showTaskErrorDialog(R.string.SEH_ET1_B3, errorList);
			}
		} else if ("S6B5".equals(errorCode)) {
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			if (inTsWaitFragment) {
				Bundle bundle = new Bundle();
				bundle.putInt("tsUpdateErrorMsg", R.string.SEH_ET1_B5_2);
				errorMessageList.items = errorList;
				bundle.putSerializable("tsUpdateErrorMsgArgList", errorMessageList);
				goTsWaitFragment(bundle);
			} else {
				showTaskErrorDialog(R.string.SEH_ET1_B5_2, errorList);
			}
		} else if ("S6B6".equals(errorCode)) {
			errorList.add(R.string.S60_UPDATE_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			if (inTsWaitFragment) {
				Bundle bundle = new Bundle();
				bundle.putInt("tsUpdateErrorMsg", R.string.SEH_ET1_A001);
				errorMessageList.items = errorList;
				bundle.putSerializable("tsUpdateErrorMsgArgList", errorMessageList);
				goTsWaitFragment(bundle);
			} else {
				showTaskErrorDialog(R.string.SEH_ET1_A001, errorList);
			}
		} else if ("S6D2".equals(errorCode)) {
			errorList.add(R.string.S60_UPDATE_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			if (inTsWaitFragment) {
				Bundle bundle = new Bundle();
				bundle.putInt("tsUpdateErrorMsg", R.string.SEH_ET1_A001);
				errorMessageList.items = errorList;
				bundle.putSerializable("tsUpdateErrorMsgArgList", errorMessageList);
				goTsWaitFragment(bundle);
			} else {
				showTaskErrorDialog(R.string.SEH_ET1_A001, errorList);
			}
		} else if ("S6E2".equals(errorCode)) {
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			if (inTsWaitFragment) {
				Bundle bundle = new Bundle();
				bundle.putInt("tsUpdateErrorMsg", R.string.SEH_ET1_E2);
				errorMessageList.items = errorList;
				bundle.putSerializable("tsUpdateErrorMsgArgList", errorMessageList);
				goTsWaitFragment(bundle);
			} else {
				showTaskErrorDialog(R.string.SEH_ET1_E2, errorList);
			}
		} else if ("S6E3".equals(errorCode)) {
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			if (inTsWaitFragment) {
				Bundle bundle = new Bundle();
				bundle.putInt("tsUpdateErrorMsg", R.string.SEH_ET1_E3);
				errorMessageList.items = errorList;
				bundle.putSerializable("tsUpdateErrorMsgArgList", errorMessageList);
				goTsWaitFragment(bundle);
			} else {
				showTaskErrorDialog(R.string.SEH_ET1_E3, errorList);
			}
		} else if ("S6G1".equals(errorCode)) {
			errorList.add(R.string.S60_UPDATE_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			if (inTsWaitFragment) {
				Bundle bundle = new Bundle();
				bundle.putInt("tsUpdateErrorMsg", R.string.SEH_ET1_A001);
				errorMessageList.items = errorList;
				bundle.putSerializable("tsUpdateErrorMsgArgList", errorMessageList);
				goTsWaitFragment(bundle);
			} else {
				showTaskErrorDialog(R.string.SEH_ET1_A001, errorList);
			}
		} else if ("S6H1".equals(errorCode)) {
			errorList.add(R.string.S60_UPDATE_NAME);
			// S6H1 ignores errorSubCode. PIN mode "0" gives subcode 00 and SEH_ET1_H1; any other
			// mode gives 01 and SEH_ET1_H1_2.
			errorList.add(getErrorDetailCode(errorCode, "20", "0".equals(tokenInfo.getPinMode()) ? "00" : "01"));
			if (inTsWaitFragment) {
				Bundle bundle = new Bundle();
				bundle.putInt("tsUpdateErrorMsg",
						"0".equals(tokenInfo.getPinMode()) ? R.string.SEH_ET1_H1 : R.string.SEH_ET1_H1_2);
				errorMessageList.items = errorList;
				bundle.putSerializable("tsUpdateErrorMsgArgList", errorMessageList);
				goTsWaitFragment(bundle);
			} else {
				showTaskErrorDialog("0".equals(tokenInfo.getPinMode()) ? R.string.SEH_ET1_H1 : R.string.SEH_ET1_H1_2, errorList);
			}
		} else if ("S6H2".equals(errorCode)) {
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			if (inTsWaitFragment) {
				Bundle bundle = new Bundle();
				bundle.putInt("tsUpdateErrorMsg", R.string.SEH_ET1_H2);
				errorMessageList.items = errorList;
				bundle.putSerializable("tsUpdateErrorMsgArgList", errorMessageList);
				goTsWaitFragment(bundle);
			} else {
				showTaskErrorDialog(R.string.SEH_ET1_H2, errorList);
			}
		} else if ("S6H9".equals(errorCode)) {
			errorList.add(R.string.S60_UPDATE_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			if (inTsWaitFragment) {
				Bundle bundle = new Bundle();
				bundle.putInt("tsUpdateErrorMsg", R.string.SEH_ET2_A001);
				errorMessageList.items = errorList;
				bundle.putSerializable("tsUpdateErrorMsgArgList", errorMessageList);
				goTsWaitFragment(bundle);
			} else {
				showTaskErrorDialog(R.string.SEH_ET2_A001, errorList);
			}
		} else if ("S6J5".equals(errorCode)) {
			// ErrorCodeが、 “S6J5”
			// Token Service情報を削除して画面遷移
			tabActivity.getAppObj().clearTsInfo();
			// S6J5 clears the stored TS info and moves to TsWaitFragment with an empty Bundle
			// whatever inTsWaitFragment says, so no error message is passed.
			goTsWaitFragment(new Bundle());
		} else if ("S6K1".equals(errorCode)) {
			// S6K1 needs the app version string as the message argument. Without one it runs again
			// as A999-40; with one, the error screen opens with updateApp set to true.
			String newVersion = tabActivity.getAppObj().getAppVesion();
			if (OtpUtils.isEmpty(newVersion)) {
				// 内部エラー
				errorCode = "A999";
				errorSubCode = "40";
				settingUpdateTaskError();
			} else {
				errorList.add(newVersion);
				errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
				showTaskErrorActivity(R.string.SEH_ET1_K1, errorList, false, true, Boolean.TRUE, Boolean.TRUE);
			}
		} else if ("S6EX".equals(errorCode)) {
			errorList.add(R.string.S60_UPDATE_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			if (inTsWaitFragment) {
				Bundle bundle = new Bundle();
				bundle.putInt("tsUpdateErrorMsg", R.string.SEH_ET2_A001);
				errorMessageList.items = errorList;
				bundle.putSerializable("tsUpdateErrorMsgArgList", errorMessageList);
				goTsWaitFragment(bundle);
			} else {
				showTaskErrorDialog(R.string.SEH_ET2_A001, errorList);
			}
		} else if ("A999".equals(errorCode)) {
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			// A999 opens the error screen, never TsWaitFragment.
			showTaskErrorActivity(R.string.SEH_ET6_A999, errorList, false, false, Boolean.TRUE, Boolean.TRUE);
		} else if (errorCode.startsWith("S6")) {
			// その他のエラー
			errorList.add(R.string.S60_UPDATE_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			// Any other S6 code, such as one built by the fallback in acceptTsUpdate, gets
			// SEH_ET2_A001 on the error screen.
			showTaskErrorActivity(R.string.SEH_ET2_A001, errorList, false, false, Boolean.TRUE, Boolean.TRUE);
		} else {
			// Codes outside these families become A999-41.
			errorList.add(getErrorDetailCode("A999", "20", "41"));
			showTaskErrorActivity(R.string.SEH_ET6_A999, errorList, false, false, Boolean.TRUE, Boolean.TRUE);
		}
	}

	/**
	 * Clears the response buffer and both codes, and drops all three task references, before
	 * delegating. Callers build the argument list first, because clearResponseData blanks
	 * errorCode and errorSubCode.
	 */
	private void showTaskErrorActivity(int resId, ArrayList<Object> args, boolean activityFinish, boolean updateApp,
			boolean finishAccount, boolean finishSession) {
		// 作業用領域をクリア
		clearResponseData();
		cancelTask = null;
		updateTask = null;
		okTask = null;
		showErrorActivity(resId, args, activityFinish, updateApp, finishAccount, finishSession);
	}

	/**
	 * Does the same clearing as showTaskErrorActivity, then shows a dialog on this screen instead
	 * of opening the error screen.
	 */
	private void showTaskErrorDialog(int resId, ArrayList<Object> args) {
		// 作業用領域をクリア
		clearResponseData();
		cancelTask = null;
		updateTask = null;
		okTask = null;
		showErrorDialog(resId, args);
	}

	/**
	 * Works like acceptTsUpdate but uses A700, A701, A703 and S7 codes. The body must be exactly
	 * two bytes: shorter gives A701 and longer gives A703, so unlike the update response no
	 * payload is accepted. "OK" leaves both codes empty.
	 */
	final void acceptTsOk(InputStream is, Integer statusCode) {
		if (is == null) {
			errorCode = "A700";
			errorSubCode = "01";
			return;
		}
		if (statusCode != 200) {
			errorCode = "A700";
			errorSubCode = "02";
			return;
		}
		try {
			responseBytes = AppSessionUtils.readStream(is).getBytes("Shift-JIS");
		} catch (UnsupportedEncodingException e) {
			// エンコード指定が不正
			errorCode = "A999";
			errorSubCode = "54";
			return;
		} catch (IOException e) {
			// ストリームの読み込みに失敗した場合
			errorCode = "A999";
			errorSubCode = "55";
			return;
		}

		if (responseBytes.length < 2) {
			errorCode = "A701";
			errorSubCode = "00";
			return;
		}
		if (responseBytes.length > 2) {
			errorCode = "A703";
			errorSubCode = "00";
			return;
		}

		String sc = OtpUtils.readShiftJisField(responseBytes, 0, 2);
		if ("OK".equals(sc)) {
			errorCode = "";
			errorSubCode = "";
			return;
		}
		if ("A1".equals(sc)) {
			errorCode = "S7A1";
			errorSubCode = "00";
			return;
		}
		if ("A2".equals(sc)) {
			errorCode = "S7A2";
			errorSubCode = "00";
			return;
		}
		if ("A3".equals(sc)) {
			errorCode = "S7A3";
			errorSubCode = "00";
			return;
		}
		if ("A6".equals(sc)) {
			errorCode = "S7A6";
			errorSubCode = "00";
			return;
		}
		if ("B3".equals(sc)) {
			errorCode = "S7B3";
			errorSubCode = "00";
			return;
		}
		if ("B5".equals(sc)) {
			errorCode = "S7B5";
			errorSubCode = "00";
			return;
		}
		if ("B6".equals(sc)) {
			errorCode = "S7B6";
			errorSubCode = "00";
			return;
		}
		if ("D2".equals(sc)) {
			errorCode = "S7D2";
			errorSubCode = "00";
			return;
		}
		if ("E2".equals(sc)) {
			errorCode = "S7E2";
			errorSubCode = "00";
			return;
		}
		if ("E3".equals(sc)) {
			errorCode = "S7E3";
			errorSubCode = "00";
			return;
		}
		if ("G1".equals(sc)) {
			errorCode = "S7G1";
			errorSubCode = "00";
			return;
		}
		// J1 is the only status here given subcode 01. acceptOk uses S7J1 with 00 for its own
		// mismatch check, so the two detail codes stay distinct.
		if ("J1".equals(sc)) {
			errorCode = "S7J1";
			errorSubCode = "01";
			return;
		}
		if ("J3".equals(sc)) {
			errorCode = "S7J3";
			errorSubCode = "00";
			return;
		}
		if ("J4".equals(sc)) {
			errorCode = "S7J4";
			errorSubCode = "00";
			return;
		}
		if ("J5".equals(sc)) {
			errorCode = "S7J5";
			errorSubCode = "00";
			return;
		}
		if ("J6".equals(sc)) {
			errorCode = "S7J6";
			errorSubCode = "00";
			return;
		}
		if ("J8".equals(sc)) {
			errorCode = "S7J8";
			errorSubCode = "00";
			return;
		}
		if ("J9".equals(sc)) {
			errorCode = "S7J9";
			errorSubCode = "00";
			return;
		}
		if ("K1".equals(sc)) {
			errorCode = "S7K1";
			errorSubCode = "00";
			return;
		}
		if ("EX".equals(sc)) {
			errorCode = "S7EX";
			errorSubCode = "00";
			return;
		}
		// Unlisted statuses become S7 plus the two characters with subcode 00.
		errorCode = "S7" + sc;
		errorSubCode = "00";
	}

	/**
	 * Maps codes for the OK request. Unlike the update mapping, it has no TsWaitFragment path:
	 * known codes show a dialog here, while S7K1, A999, unlisted S7 codes and unknown families
	 * open the error screen. Session data is cleared for an empty code, S7K1 and A999, and an
	 * empty code runs again as A999-56.
	 */
	final void settingOkTaskError() {
		ArrayList<Object> errorList = new ArrayList<Object>();

		// セッション情報をクリア
		if (OtpUtils.isEmpty(errorCode) || "S7K1".equals(errorCode) || "A999".equals(errorCode)) {
			AppSessionUtils.clearAllSessionData();
		}

		if (OtpUtils.isEmpty(errorCode)) {
			errorCode = "A999";
			errorSubCode = "56";
			settingOkTaskError();
		} else if ("A700".equals(errorCode)) {
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET3_A100, errorList);
		} else if ("A701".equals(errorCode)) {
			errorList.add(R.string.S60_CONFIRM_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET2_A001, errorList);
		} else if ("A703".equals(errorCode)) {
			errorList.add(R.string.S60_CONFIRM_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET2_A001, errorList);
		} else if ("A919".equals(errorCode)) {
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET5_A919, errorList);
		} else if ("S7A1".equals(errorCode)) {
			errorList.add(R.string.S60_CONFIRM_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_A001, errorList);
		} else if ("S7A2".equals(errorCode)) {
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_A002, errorList);
		} else if ("S7A3".equals(errorCode)) {
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_A002, errorList);
		} else if ("S7A6".equals(errorCode)) {
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_A6, errorList);
		} else if ("S7B3".equals(errorCode)) {
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_B3, errorList);
		} else if ("S7B5".equals(errorCode)) {
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_B5_2, errorList);
		} else if ("S7B6".equals(errorCode)) {
			errorList.add(R.string.S60_CONFIRM_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_A001, errorList);
		} else if ("S7D2".equals(errorCode)) {
			errorList.add(R.string.S60_CONFIRM_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_A001, errorList);
		} else if ("S7E2".equals(errorCode)) {
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_E2, errorList);
		} else if ("S7E3".equals(errorCode)) {
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_E3, errorList);
		} else if ("S7G1".equals(errorCode)) {
			errorList.add(R.string.S60_CONFIRM_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_A001, errorList);
		} else if ("S7J1".equals(errorCode)) {
			errorList.add(R.string.S60_CONFIRM_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_A001, errorList);
		} else if ("S7J3".equals(errorCode)) {
			errorList.add(R.string.S60_CONFIRM_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_A001, errorList);
		} else if ("S7J4".equals(errorCode)) {
			errorList.add(R.string.S60_CONFIRM_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_A001, errorList);
		} else if ("S7J5".equals(errorCode)) {
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_J5, errorList);
		} else if ("S7J6".equals(errorCode)) {
			errorList.add(R.string.S60_CONFIRM_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_A001, errorList);
		} else if ("S7J8".equals(errorCode)) {
			errorList.add(R.string.S60_CONFIRM_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_A001, errorList);
		} else if ("S7J9".equals(errorCode)) {
			errorList.add(R.string.S60_CONFIRM_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_A001, errorList);
		} else if ("S7K1".equals(errorCode)) {
			// Without an app version, S7K1 runs again as A999-57.
			String newVersion = tabActivity.getAppObj().getAppVesion();
			if (OtpUtils.isEmpty(newVersion)) {
				// 内部エラー
				errorCode = "A999";
				errorSubCode = "57";
				settingOkTaskError();
			} else {
				errorList.add(newVersion);
				errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
				showTaskErrorActivity(R.string.SEH_ET1_K1, errorList, false, true, Boolean.TRUE, Boolean.TRUE);
			}
		} else if ("S7EX".equals(errorCode)) {
			errorList.add(R.string.S60_CONFIRM_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET2_A001, errorList);
		} else if ("A999".equals(errorCode)) {
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorActivity(R.string.SEH_ET6_A999, errorList, false, false, Boolean.TRUE, Boolean.TRUE);
		} else if (errorCode.startsWith("S7")) {
			// その他のエラー
			errorList.add(R.string.S60_CONFIRM_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorActivity(R.string.SEH_ET2_A001, errorList, false, false, Boolean.TRUE, Boolean.TRUE);
		} else {
			// Codes outside these families become A999-58.
			errorList.add(getErrorDetailCode("A999", "20", "58"));
			showErrorActivity(R.string.SEH_ET6_A999, errorList, false, false, Boolean.TRUE, Boolean.TRUE);
		}
	}

	/**
	 * Reads the cancel response. Transport and length failures reuse A700, A701 and A703, but with
	 * subcodes 04/05 and 01, and every server status gets 01, so each detail code tells a cancel
	 * result apart from the OK result. Success here is the status NG: the two bytes "NG" leave
	 * both codes empty, while "OK" reaches the last line and becomes S7OK-01.
	 */
	final void acceptTsCancel(InputStream is, Integer statusCode) {
		if (is == null) {
			errorCode = "A700";
			errorSubCode = "04";
			return;
		}
		if (statusCode != 200) {
			errorCode = "A700";
			errorSubCode = "05";
			return;
		}
		try {
			responseBytes = AppSessionUtils.readStream(is).getBytes("Shift-JIS");
		} catch (UnsupportedEncodingException e) {
			// エンコード指定が不正
			errorCode = "A999";
			errorSubCode = "61";
			return;
		} catch (IOException e) {
			// ストリームの読み込みに失敗した場合
			errorCode = "A999";
			errorSubCode = "62";
			return;
		}
		if (responseBytes.length < 2) {
			errorCode = "A701";
			errorSubCode = "01";
			return;
		}
		if (responseBytes.length > 2) {
			errorCode = "A703";
			errorSubCode = "01";
			return;
		}
		String sc = OtpUtils.readShiftJisField(responseBytes, 0, 2);
		if ("NG".equals(sc)) {
			errorCode = "";
			errorSubCode = "";
			return;
		}
		if ("A1".equals(sc)) {
			errorCode = "S7A1";
			errorSubCode = "01";
			return;
		}
		if ("A2".equals(sc)) {
			errorCode = "S7A2";
			errorSubCode = "01";
			return;
		}
		if ("A3".equals(sc)) {
			errorCode = "S7A3";
			errorSubCode = "01";
			return;
		}
		if ("A6".equals(sc)) {
			errorCode = "S7A6";
			errorSubCode = "01";
			return;
		}
		if ("B3".equals(sc)) {
			errorCode = "S7B3";
			errorSubCode = "01";
			return;
		}
		if ("B5".equals(sc)) {
			errorCode = "S7B5";
			errorSubCode = "01";
			return;
		}
		if ("B6".equals(sc)) {
			errorCode = "S7B6";
			errorSubCode = "01";
			return;
		}
		if ("D2".equals(sc)) {
			errorCode = "S7D2";
			errorSubCode = "01";
			return;
		}
		if ("E2".equals(sc)) {
			errorCode = "S7E2";
			errorSubCode = "01";
			return;
		}
		if ("E3".equals(sc)) {
			errorCode = "S7E3";
			errorSubCode = "01";
			return;
		}
		if ("G1".equals(sc)) {
			errorCode = "S7G1";
			errorSubCode = "01";
			return;
		}
		if ("J5".equals(sc)) {
			errorCode = "S7J5";
			errorSubCode = "01";
			return;
		}
		if ("J6".equals(sc)) {
			errorCode = "S7J6";
			errorSubCode = "01";
			return;
		}
		if ("J8".equals(sc)) {
			errorCode = "S7J8";
			errorSubCode = "01";
			return;
		}
		if ("K1".equals(sc)) {
			errorCode = "S7K1";
			errorSubCode = "01";
			return;
		}
		if ("EX".equals(sc)) {
			errorCode = "S7EX";
			errorSubCode = "01";
			return;
		}
		errorCode = "S7" + sc;
		errorSubCode = "01";
	}

	/**
	 * Maps cancel codes with the same message choices that settingOkTaskError uses for codes both
	 * handle. There is no A919 branch. S7J1, S7J3, S7J4 and S7J9, which the OK mapping names, fall
	 * to the generic S7 branch. Its internal subcodes are 63 (empty code), 64 (S7K1 without a
	 * version) and 65 (unknown family).
	 */
	final void settingCancelTaskError() {
		ArrayList<Object> errorList = new ArrayList<Object>();

		// セッション情報をクリア
		if (OtpUtils.isEmpty(errorCode) || "S7K1".equals(errorCode) || "A999".equals(errorCode)) {
			AppSessionUtils.clearAllSessionData();
		}

		if (OtpUtils.isEmpty(errorCode)) {
			errorCode = "A999";
			errorSubCode = "63";
			settingCancelTaskError();
		} else if ("A700".equals(errorCode)) {
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET3_A100, errorList);
		} else if ("A701".equals(errorCode)) {
			errorList.add(R.string.S60_CONFIRM_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET2_A001, errorList);
		} else if ("A703".equals(errorCode)) {
			errorList.add(R.string.S60_CONFIRM_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET2_A001, errorList);
		} else if ("S7A1".equals(errorCode)) {
			errorList.add(R.string.S60_CONFIRM_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_A001, errorList);
		} else if ("S7A2".equals(errorCode)) {
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_A002, errorList);
		} else if ("S7A3".equals(errorCode)) {
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_A002, errorList);
		} else if ("S7A6".equals(errorCode)) {
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_A6, errorList);
		} else if ("S7B3".equals(errorCode)) {
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_B3, errorList);
		} else if ("S7B5".equals(errorCode)) {
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_B5_2, errorList);
		} else if ("S7B6".equals(errorCode)) {
			errorList.add(R.string.S60_CONFIRM_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_A001, errorList);
		} else if ("S7D2".equals(errorCode)) {
			errorList.add(R.string.S60_CONFIRM_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_A001, errorList);
		} else if ("S7E2".equals(errorCode)) {
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_E2, errorList);
		} else if ("S7E3".equals(errorCode)) {
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_E3, errorList);
		} else if ("S7G1".equals(errorCode)) {
			errorList.add(R.string.S60_CONFIRM_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_A001, errorList);
		} else if ("S7J5".equals(errorCode)) {
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_J5, errorList);
		} else if ("S7J6".equals(errorCode)) {
			errorList.add(R.string.S60_CONFIRM_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_A001, errorList);
		} else if ("S7J8".equals(errorCode)) {
			errorList.add(R.string.S60_CONFIRM_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET1_A001, errorList);
		} else if ("S7K1".equals(errorCode)) {
			String newVersion = tabActivity.getAppObj().getAppVesion();
			if (OtpUtils.isEmpty(newVersion)) {
				// 内部エラー
				errorCode = "A999";
				errorSubCode = "64";
				settingCancelTaskError();
			} else {
				errorList.add(newVersion);
				errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
				showTaskErrorActivity(R.string.SEH_ET1_K1, errorList, false, true, Boolean.TRUE, Boolean.TRUE);
			}
		} else if ("S7EX".equals(errorCode)) {
			errorList.add(R.string.S60_CONFIRM_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorDialog(R.string.SEH_ET2_A001, errorList);
		} else if ("A999".equals(errorCode)) {
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showTaskErrorActivity(R.string.SEH_ET6_A999, errorList, false, false, Boolean.TRUE, Boolean.TRUE);
		} else if (errorCode.startsWith("S7")) {
			// その他のエラー
			errorList.add(R.string.S60_CONFIRM_NAME);
			errorList.add(getErrorDetailCode(errorCode, "20", errorSubCode));
			showErrorActivity(R.string.SEH_ET2_A001, errorList, false, false, Boolean.TRUE, Boolean.TRUE);
		} else {
			errorList.add(getErrorDetailCode("A999", "20", "65"));
			showTaskErrorActivity(R.string.SEH_ET6_A999, errorList, false, false, Boolean.TRUE, Boolean.TRUE);
		}
	}

	/**
	 * Clears the manual input and checkbox, calls clearExtras, then shows TsWaitFragment in
	 * R.id.root_fragment with the given Bundle. When tabActivity is not in the foreground, the
	 * switch is postponed: the target class and Bundle go into the app Intent and resumeFlg and
	 * resumeTsFlg are set, so no transaction is committed while hidden, when a commit can throw
	 * once the activity's state is saved.
	 */
	private void goTsWaitFragment(Bundle bundle) {
		// 入力欄クリア
		clearInput();
		clearExtras();
		if (tabActivity.isForeground()) {
			// 画面表示中の場合
			Fragment fragment = new TsWaitFragment();
			fragment.setArguments(bundle);
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.root_fragment, fragment, TAB_TAG_TS);
			transaction.commit();
		} else {
			// 画面非表示の場合
			Intent intent = tabActivity.getAppObj().getIntent();
			intent.putExtra("resumeFragmnetTs", TsWaitFragment.class);
			intent.putExtra("bundleNameTsWait", bundle);
			resumeFlg = true;
			resumeTsFlg = true;
		}
	}

	/**
	 * Checks the payload of an OK update response and, only if every check passes, stores the new
	 * transaction id and TDP data in the app object for the next onCreateView. It relies on
	 * responseBytes holding an OK body longer than 12 bytes. Bytes 2 to 11 form a 10-character
	 * numeric id, and bytes 12 onward are Base64 text; for example, "OK0000001234" followed by
	 * Base64 gives id 0000001234.
	 */
	final void checkAndSetTransactionData() {
		String transactionId = OtpUtils.readShiftJisField(responseBytes, 2, 10);
		if (OtpUtils.isNumeric(transactionId)) {
			// Takes everything after the 12-byte header; a 40-byte body gives 28 bytes of Base64.
			String tdpField = OtpUtils.readShiftJisField(responseBytes, 12, responseBytes.length - 12);
			byte[] tdp;
			try {
				// Any exception from decoding, such as the IllegalArgumentException for malformed
				// Base64, is logged and reported as subcode 68.
				tdp = Base64.decode(tdpField, Base64.DEFAULT);
			} catch (Exception e) {
				OtpUtils.logError("TS画面での取引情報アプリ転送で取得したTDPデータのBase64デコード中に例外発生", e,
						getResources());
				errorCode = "A999";
				errorSubCode = "68";
				return;
			}
			AndroidSecurIDLib lib;
			try {
				lib = new AndroidSecurIDLib(tabActivity);
			} catch (InvalidParameterException e) {
				errorCode = "A999";
				errorSubCode = "19";
				return;
			} catch (SecurIDLibException e) {
				errorCode = "A999";
				errorSubCode = "20";
				return;
			}
			HashMap dataFromTdp;
			try {
				// The library pulls the embedded data out of the decoded TDP. Its
				// tdpTransactionData entry must be UTF-8 text in the same five-field,
				// tab-separated layout that onCreateView parses.
				dataFromTdp = lib.getDataFromTdp(tdp);
			} catch (InvalidTokenOperationException e) {
				errorCode = "A999";
				errorSubCode = "21";
				return;
			} catch (TokenNotFoundException e) {
				errorCode = "A999";
				errorSubCode = "22";
				return;
			} catch (InvalidParameterException e) {
				errorCode = "A999";
				errorSubCode = "23";
				return;
			} catch (SecurIDLibException e) {
				errorCode = "A999";
				errorSubCode = "24";
				return;
			}
			// The raw bytes are what gets stored below, so onCreateView decodes them again as
			// UTF-8.
			byte[] tdpData = (byte[]) dataFromTdp.get("tdpTransactionData");
			String tdpDataStr;
			try {
				tdpDataStr = new String(tdpData, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				errorCode = "A999";
				errorSubCode = "25";
				return;
			}
			// Limit -1 keeps trailing empty fields, as in onCreateView.
			String[] tdpDataArray = tdpDataStr.split(TOKEN_SERVICE_PATTERN, -1);
			if (tdpDataArray == null || tdpDataArray.length != 5) {
				errorCode = "A999";
				errorSubCode = "26";
				return;
			}
			// Fields 0 and 1 must be non-empty, and fields 3 and 4 must be both present or both
			// empty, matching the pairing rule in onCreateView. These checks run on the
			// still-encrypted fields, and onCreateView does not check field 1.
			if (OtpUtils.isEmpty(tdpDataArray[0]) || OtpUtils.isEmpty(tdpDataArray[1])
					|| (OtpUtils.isEmpty(tdpDataArray[3]) && !OtpUtils.isEmpty(tdpDataArray[4]))
					|| (!OtpUtils.isEmpty(tdpDataArray[3]) && OtpUtils.isEmpty(tdpDataArray[4]))) {
				errorCode = "A999";
				errorSubCode = "27";
			} else {
				// Nothing is stored unless all checks pass, so a failure keeps the previous
				// transaction id and TDP data.
				tabActivity.getAppObj().setTransactionId(transactionId);
				tabActivity.getAppObj().setTdpData(tdpData);
			}
		} else {
			// An id that is not numeric gives subcode 18.
			errorCode = "A999";
			errorSubCode = "18";
		}
	}

	/**
	 * Sets both codes to empty and overwrites every response byte with zero before dropping the
	 * array, so the body does not stay readable in memory. If responseBytes is already null, only
	 * the codes are reset.
	 */
	final void clearResponseData() {
		errorCode = "";
		errorSubCode = "";
		if (responseBytes != null) {
			for (int i = 0; i < responseBytes.length; i++) {
				responseBytes[i] = 0;
			}
			responseBytes = null;
		}
	}

	/**
	 * Empties the manual input box and unchecks the checkbox on the current view.
	 */
	final void clearInput() {
		EditText editManualValue = (EditText) rootView.findViewById(R.id.S60_et_manual_input);
		CheckBox chkBox = (CheckBox) rootView.findViewById(R.id.S60_checkbox);
		editManualValue.setText("");
		chkBox.setChecked(false);
	}

	/**
	 * Checks the screen before starting TsOkTask, in a fixed order; the first failure shows a
	 * dialog and returns. With manual input enabled, the text must be 1 to 15 ASCII letters or
	 * digits: "abc123" passes, while "abc-1" or a 16-character string fails with A917-00. Next the
	 * checkbox must be ticked. Last, the text must equal the decrypted confirmation value exactly,
	 * case included, or S7J1-00 is shown.
	 */
	final void acceptOk() {
		EditText editManualValue = (EditText) tabActivity.findViewById(R.id.S60_et_manual_input);
		CheckBox chkBox = (CheckBox) tabActivity.findViewById(R.id.S60_checkbox);
		manualInput = editManualValue.getText().toString();
		checkboxChecked = chkBox.isChecked();

		ArrayList<Object> errorList = new ArrayList<Object>();
		if (manualInputEnabled) {
			if (OtpUtils.isEmpty(manualInput) || manualInput.length() > 15 || !manualInput.matches(MANUAL_INPUT_PATTERN)) {
				errorList.add(getErrorDetailCode("A917", "20", "00"));
				showErrorDialog(R.string.SEH_ET5_A001, errorList);
				return;
			}
		}
		if (!checkboxChecked) {
			// This dialog gets the empty argument list.
			showErrorDialog(R.string.FORMS60_MSG4, errorList);
			return;
		}
		if (manualInputEnabled && !manualInput.equals(confirmName)) {
			errorList.add(R.string.S60_CONFIRM_NAME);
			errorList.add(getErrorDetailCode("S7J1", "20", "00"));
			showErrorDialog(R.string.SEH_ET1_A001, errorList);
			return;
		}

		// アプリケーション通信タスクを動かします。
		okTask = new TsOkTask(this);
		okTask.execute();
	}

	// 確認ダイアログ
	final void showCancelConfirmDialog() {

		// Closing the keyboard and moving focus to the layout only matter when the manual input
		// box is shown.
		if (manualInputEnabled) {
			// ソフトキーボードを閉じます。
			tabActivity.closeSoftKeyboad();
			// 手入力欄からフォーカスを外すためにレイアウトにフォーカスを設定します。
			LinearLayout parentLayout = (LinearLayout) rootView.findViewById(R.id.S60_linear_layout);
			parentLayout.requestFocus();
		}

		Intent intent = tabActivity.getAppObj().getIntent();
		// Returns early while this dialog is already showing, so repeated clicks or a reshow from
		// onResume do not stack a second one. The keyboard handling above runs either way.
		if (cancelConfirmDialog != null && cancelConfirmDialog.isShowing()) {
			return;
		}
		// The positive button is labelled BACK and the negative one OK, so TsCancelDialogListener
		// handles going back and TsCancelConfirmListener handles confirming. Both receive the app
		// Intent that holds the show flag.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// ダイアログのタイトル設定
		builder.setTitle(null);
		// ダイアログのボタン外クリック/バックキー押下を無効化します。
		builder.setCancelable(false);
		// ダイアログのメッセージ設定
		builder.setMessage(getResources().getString(R.string.FORMS60_MSG3));
		// 「戻る」ボタンのイベント設定します。
		builder.setPositiveButton(getResources().getString(R.string.BACK_BUTTON), new TsCancelDialogListener(this, intent));
		// 「OK」ボタンのイベント設定します。
		builder.setNegativeButton(getResources().getString(R.string.OK_BUTTON), new TsCancelConfirmListener(this, intent));
		// ダイアログ生成
		cancelConfirmDialog = builder.create();
		// ダイアログ表示
		cancelConfirmDialog.show();
		// 確認ダイアログ表示中フラグを立てます。
		intent.putExtra(PARAM_SHOW_TS_CANCEL_CONF_DIALOG, true);
	}

	/**
	 * Follows the same steps as showCancelConfirmDialog, but with message FORMS60_MSG2,
	 * OkDialogBackListener on BACK, TsOkDialogClickListener on OK and the OK show flag, which
	 * onResume uses to reopen this dialog.
	 */
	final void showOkConfirmDialog() {

		if (manualInputEnabled) {
			// ソフトキーボードを閉じます。
			tabActivity.closeSoftKeyboad();
			// 手入力欄からフォーカスを外すためにレイアウトにフォーカスを設定します。
			LinearLayout parentLayout = (LinearLayout) rootView.findViewById(R.id.S60_linear_layout);
			parentLayout.requestFocus();
		}

		Intent intent = tabActivity.getAppObj().getIntent();

		if (okConfirmDialog != null && okConfirmDialog.isShowing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// ダイアログのタイトル設定
		builder.setTitle(null);
		// ダイアログのボタン外クリック/バックキー押下を無効化します。
		builder.setCancelable(false);
		// ダイアログのメッセージ設定
		builder.setMessage(getResources().getString(R.string.FORMS60_MSG2));

		// 「戻る」ボタンのイベント設定します。
		builder.setPositiveButton(getResources().getString(R.string.BACK_BUTTON), new OkDialogBackListener(this, intent));

		// 「OK」ボタンのイベント設定します。
		builder.setNegativeButton(getResources().getString(R.string.OK_BUTTON), new TsOkDialogClickListener(this, intent));

		// ダイアログ生成
		okConfirmDialog = builder.create();
		// ダイアログ表示
		okConfirmDialog.show();
		// 確認ダイアログ表示中フラグを立てます。
		intent.putExtra(PARAM_SHOW_TS_OK_CONF_DIALOG, true);
	}

}
