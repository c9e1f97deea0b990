/*
 * Checks a numeric app-lock code typed by the user against a stored code, then routes to the next
 * screen based on how the app was started. onCreate builds the input screen and restores any typed
 * text from the app object's intent, and onPause saves the text back into that intent. processRun
 * validates the input and compares its MD5 hex against the stored code. On a match it marks the
 * app as authenticated, clears the input, and branches on returnErrorFlag and then on startup info
 * 0, 1 or 2. Input errors show an A914 dialog, and internal failures show an A999 error activity
 * with a distinct detail number.
 */
package jp.co.renriza.onetimepassworda;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.common.BaseActivity;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.result.ResultHandler;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;
import jp.co.renriza.onetimepassworda.view.ButtonForImage;

public class AppLockActivity extends BaseActivity {

	/**
	 * Buffer handed to maskViewEditText together with the code field in onCreate; processRun
	 * empties it after a successful match so no typed digits remain.
	 */
	private StringBuilder inputBuffer = new StringBuilder();

	/**
	 * Static, so the value is shared across instances of this activity; it is set only on the
	 * one-registered-token path of processRun.
	 */
	private static TokenInfo selectedTokenInfo;

	/**
	 * Raw list filled by loadTokenDetailList only when exactly one token is registered, and
	 * emptied again by deleteTokenInfoList on the same path.
	 */
	public List tokenInfoList;

	/** InputMethodManager */
	InputMethodManager inputMethodManager;

	// 引数のReturnErrorフラグ
	boolean returnErrorFlag = false;

	/**
	 * Created lazily in startup mode 2, so repeated calls to processRun start at most one handler
	 * per activity instance.
	 */
	private ResultHandler resultHandler = null;

	/**
	 * トークン詳細情報リスト削除<BR>
	 *
	 */
	private void deleteTokenInfoList() {

		// トークン詳細情報リストをクリアする
		if (tokenInfoList != null && tokenInfoList.size() != 0) {
			// Calls destroy on every entry before clearing the list; a null or already empty list
			// is left untouched.
			for (int i = 0; i < tokenInfoList.size(); i++) {
				((TokenInfo) tokenInfoList.get(i)).destroy();
			}
			tokenInfoList.clear();
		}

	}

	/**
	 * アプリロック画面遷移処理.
	 */
	final boolean processRun() {
		int sdkInt = Build.VERSION.SDK_INT;
		// 入力値チェック
		// アプリ認証コード
		String applockInputCode = ((EditText) findViewById(R.id.S40_et_applock_code))
				.getText().toString();
		// Rejects empty, non-numeric or over-32-character input before any stored data is read.
		// For example, "12a4" fails isNumeric and a 33-digit code fails the length check.
		if (OtpUtils.isEmpty(applockInputCode)
				|| !OtpUtils.isNumeric(applockInputCode)
				|| applockInputCode.length() > 32) {
			// A914エラー処理
			// [エラー詳細] エラーコード:A914+ 見出し:15+ 連番:00
			ArrayList<String> errorDetailCodeList = new ArrayList<String>();
			errorDetailCodeList.add(getErrorDetailCode(
					"A914", "15",
					"00"));
			// Uses the same message and detail code as a wrong code, so the user sees one error
			// whether the input is malformed or simply does not match.
			showErrorDialog(R.string.SEH_ET5_A001, errorDetailCodeList);
			return true;
		}
		// アプリ認証コードを取得する
		String storeKey = null;
		try {
			// The stored code is turned into a String with the platform default charset, and that
			// String is compared with a hex digest later on.
			storeKey = new String(AppSessionUtils.getAppliLockCode());
		} catch (OtpException e) {
			// A999エラー処理
			// [エラー詳細] エラーコード:A999+ 見出し:15+ 連番:00
			ArrayList<String> errorDetailCodeList = new ArrayList<String>();
			errorDetailCodeList.add(getErrorDetailCode(
					"A999", "15",
					"00"));
			// A999エラーの場合：
			// アラート画面表示後、画面遷移・処理の継続は行わずアプリを終了する。
			showErrorActivity(R.string.SEH_ET6_A999, errorDetailCodeList, false, false, true, true);
			return true;
		}

		// An empty stored code is treated as corrupted state (detail 01) rather than as a
		// mismatch, so the user is not asked to retry.
		if (OtpUtils.isEmpty(storeKey)) {
			// A999エラー処理
			// [エラー詳細] エラーコード:A999+ 見出し:15+ 連番:01
			ArrayList<String> errorDetailCodeList = new ArrayList<String>();
			errorDetailCodeList.add(getErrorDetailCode(
					"A999", "15",
					"01"));
			// A999エラーの場合)：
			// アラート画面表示後、画面遷移・処理の継続は行わずアプリを終了する。
			showErrorActivity(R.string.SEH_ET6_A999, errorDetailCodeList, false, false, true, true);
			return true;
		}

		// 入力したアプリ認証コードのハッシュを取得する
		String inputKey = null;
		try {
			// The input is hashed over its UTF-8 bytes and rendered as hex text, which must match
			// the stored string character for character, including letter case.
			inputKey = OtpUtils.md5Hex(applockInputCode
					.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException uee) {
			// A999エラー処理
			// [エラー詳細] エラーコード:A999+ 見出し:15+ 連番:02
			ArrayList<String> errorDetailCodeList = new ArrayList<String>();
			errorDetailCodeList.add(getErrorDetailCode(
					"A999", "15",
					"02"));
			// A999エラーの場合)：
			// アラート画面表示後、画面遷移・処理の継続は行わずアプリを終了する。
			showErrorActivity(R.string.SEH_ET6_A999, errorDetailCodeList, false, false, true, true);
			return true;
		} catch (NoSuchAlgorithmException nse) {
			// A999エラー処理
			// [エラー詳細] エラーコード:A999+ 見出し:15+ 連番:03
			ArrayList<String> errorDetailCodeList = new ArrayList<String>();
			errorDetailCodeList.add(getErrorDetailCode(
					"A999", "15",
					"03"));
			// A999エラーの場合)：
			// アラート画面表示後、画面遷移・処理の継続は行わずアプリを終了する。
			showErrorActivity(R.string.SEH_ET6_A999, errorDetailCodeList, false, false, true, true);
			return true;
		}
		// String equality, so a stored digest in a different letter case than md5Hex produces
		// would never match.
		if (!inputKey.equals(storeKey)) {
			// A914エラー処理
			// [エラー詳細] エラーコード:A914+ 見出し:15+ 連番:00
			ArrayList<String> errorDetailCodeList = new ArrayList<String>();
			errorDetailCodeList.add(getErrorDetailCode(
					"A914", "15",
					"00"));
			showErrorDialog(R.string.SEH_ET5_A001, errorDetailCodeList);
			return true;
		}

		// アプリ認証 認証済みフラグ
		getAppObj().setAppliLockAuth(true);

		// 入力したアプリ認証コードの文字列をクリア
		((EditText) findViewById(R.id.S40_et_applock_code)).setText("");

		// 画面で保持しているバッファ内の文字列をクリア
		inputBuffer.setLength(0);

		// Set in onCreate from the "returnErrorFlg" extra; when true it skips all startup-info
		// handling and always goes to token selection.
		if (returnErrorFlag) {
			// 引数のReturnErrorフラグがOFF以外の時は、登録済みトークン選択画面へ遷移する。

			// 登録済みトークン選択画面へ遷移
			Intent intent = new Intent(this, SelectTokenActivity.class);
			showActivityNoAnime(intent);
			return true;
		}

		// アプリ起動情報のチェック
		if (getAppObj().getStartUpInfo() == 0) {
			// 通常起動の場合
			// トークンが1つも登録されていない場合、初期化開始確認画面へ遷移する
			if (getAppObj().getRegisteredTokenCount() == 0) {
				// 初期化開始確認画面へ遷移
				Intent intent = new Intent(this, InitActivity.class);
				// Startup info 0 branches on the registered token count: 0 goes to InitActivity, 2
				// or more to SelectTokenActivity, and 1 loads the token. Any other count falls
				// through to the final return and stays on this screen.
				showActivityNoAnime(intent);
				return true;
			}
			else if (getAppObj().getRegisteredTokenCount() >= 2) {
				// 登録済みトークン選択画面へ遷移
				Intent intent = new Intent(this, SelectTokenActivity.class);
				showActivityNoAnime(intent);
				return true;
			} else if (getAppObj().getRegisteredTokenCount() == 1) {
				// トークン詳細情報リストを取得する。
				// エラーはOtpExceptionのみ
				try {
					// A load failure gives A999 detail 04. The single token comes from storage
					// rather than from the app object.
					tokenInfoList = AppSessionUtils.loadTokenDetailList();
				} catch (OtpException e) {
					ArrayList<String> errorDetailCodeList = new ArrayList<String>();
					errorDetailCodeList.add(getErrorDetailCode(
							"A999", "15",
							"04"));
					showErrorActivity(R.string.SEH_ET6_A999, errorDetailCodeList, false, false,
							true, true);
					return true;
				}
				// The loaded list must hold exactly one entry to agree with a registered count of
				// 1; for example, two entries give detail 05.
				if (tokenInfoList == null || tokenInfoList.size() != 1) {
					ArrayList<String> errorDetailCodeList = new ArrayList<String>();
					errorDetailCodeList.add(getErrorDetailCode(
							"A999", "15",
							"05"));
					showErrorActivity(R.string.SEH_ET6_A999, errorDetailCodeList, false, false,
							true, true);
					return true;
				}
				// 選択したトークンに設定する
				// リストの先頭のトークンを取得する
				getAppObj()
						.setSelectedTokenInfo((TokenInfo) tokenInfoList.get(0));

				// トークン詳細情報リスト削除
				deleteTokenInfoList();

				// 指定したトークンのOTP表示画面を表示する
				selectedTokenInfo = getAppObj().getSelectedTokenInfo();

				// トークンの破損フラグがtrueの場合は、トークン削除確認画面に遷移する
				if (selectedTokenInfo.getBrokenDataFlg()) {
					// A broken token goes to the delete confirmation screen, tagged as coming from
					// startup. The OTP first-view time is reset before that transition.
					Intent intent = new Intent(this,
							DeleteTokenConfActivity.class);
					// トークン削除呼び出し元画面をセットする
					intent.putExtra(
							"type",
							DeleteTokenConfType.DeleteTokenConfTypeFromStart);
					// ワンタイムパスワード画面経由でトークン削除・初期化へ遷移した場合のための初期化
					getAppObj().setOtpActivityFirstViewTime(null);
					showActivityNoAnime(intent);
					return true;
				} else {
					// 選択したトークンの次画面へ遷移する
					try {
						// moveToNextScreen picks the destination for a healthy token; a failure
						// there gives detail 06.
						AppSessionUtils.moveToNextScreen(selectedTokenInfo,
								this,
								DeleteTokenConfType.DeleteTokenConfTypeFromStart);
					} catch (OtpException e) {
						ArrayList<String> errorDetailCodeList = new ArrayList<String>();
						errorDetailCodeList.add(getErrorDetailCode(
								"A999", "15",
								"06"));
						showErrorActivity(R.string.SEH_ET6_A999, errorDetailCodeList, false,
								false, true, true);
						return true;
					}

				}

			}

		} else if (getAppObj().getStartUpInfo() == 1) {
			// ワンタイムパスワード変換の場合
			// デバイス登録済み有無を確認する
			int rechapah = 0;
			try {
				// Startup info 1 asks whether the service/user pair can be added. Per the branches
				// below, 0 means not registered, 1 means already registered, and 2 gets its own
				// message; any other value falls through.
				rechapah = AppSessionUtils.isTokenAddable(getAppObj()
						.getServiceId(), getAppObj().getUserId_2());
			} catch (OtpException e) {
				ArrayList<String> errorDetailCodeList = new ArrayList<String>();
				errorDetailCodeList.add(getErrorDetailCode(
						"A999", "15",
						"07"));
				showErrorActivity(R.string.SEH_ET6_A999, errorDetailCodeList, false, false,
						true, true);
				return true;
			}
			// 未登録でトークンが1つも登録されていない場合
			if (rechapah == 0 && getAppObj().getRegisteredTokenCount() == 0) {
				// 初期化開始確認画面へ遷移
				Intent intent = new Intent(this, InitActivity.class);
				// Not registered and no tokens at all, so initialization comes first.
				showActivityNoAnime(intent);
				return true;
			}
			// 未登録でトークンが1つ以上登録されている場合
			else if (rechapah == 0
					&& getAppObj().getRegisteredTokenCount() >= 1) {
				// トークン新規登録前確認画面へ遷移する
				Intent intent = new Intent(this, AddTokenActivity.class);
				showActivityNoAnime(intent);
				return true;

			}
			// 登録済の場合
			else if (rechapah == 1) {
				// Already registered shows A916, with flag arguments that differ from the A999
				// calls.
				ArrayList<String> errorDetailCodeList = new ArrayList<String>();
				errorDetailCodeList.add(getErrorDetailCode(
						"A916", "15",
						"00"));
				showErrorActivity(R.string.SEH_ET5_A916, errorDetailCodeList, true, false,
						false, true);
				return true;
			}
			else if (rechapah == 2) {
				// No detail list is passed here, unlike the other error calls.
				showErrorActivity(R.string.FORMS24_MSG1, null, true, false, false, true);
				return true;
			}

		} else if (getAppObj().getStartUpInfo() == 2) {
			// ピンモードが0以外かつPIN未入力の場合は、PIN入力画面へ遷移する
			if (!"0".equals(getAppObj().getSelectedTokenInfo()
					.getPinMode()) && getAppObj().getPin() == null) {
				// バイオメトリック認証判定
				showFingerprintDialogJudge();
				// PIN入力後の処理クラスを指定する
				getAppObj().setInputPinNextClassName(
						ResultHandler.class.getName());
				// A PIN mode other than "0" with no PIN yet means the PIN screen runs first, and
				// ResultHandler is recorded as the class to continue with afterwards.
				Intent intent = new Intent(this, InputPinActivity.class);
				showActivityNoAnime(intent);
				return true;
			}
			// Reached when the PIN is already entered or not required; a second call reuses the
			// existing handler without starting it again.
			if (resultHandler == null) {
				resultHandler = new ResultHandler(this);
				resultHandler.start();
			}
		}
		// Every path through processRun returns true, including all error paths.
		return true;
	}

	/**
	 * バイオメトリック判定<BR>
	 */
	private void showFingerprintDialogJudge() {
		/**
		 * 選択されたトークンのバイオメトリクス情報にコード"01"が含まれていれば
		 * ダイアログ表示用のフラグを設定する
		 */

		String fingerprint = "01";
		// Sets the dialog flag to 1 only when the selected token's biometrics info contains code
		// "01"; otherwise the existing flag value is left as it is.
		if (OtpUtils.hasBiometricsCode(getAppObj().getSelectedTokenInfo()
				.getBiometricsInfo(), fingerprint)) {
			// ダイアログ表示フラグを1に設定する
			getAppObj().setIsShowFingerPrintDialog(1);
		}
	}

	/*
	 * onCreate<BR>
	 *
	 * @param savedInstanceState savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be inflated before any of the findViewById calls below.
		setContentView(R.layout.activity_input_app_lock);

		// 引数のReturnErrorフラグを設定する
		returnErrorFlag = getIntent().getBooleanExtra("returnErrorFlg", false);

		// 入力メソッドマネージャのインスタンスを取得
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// ソフトウェアキーボードを非表示にするためのリスナに渡すレイアウト
		LinearLayout linearLayoutRoot = (LinearLayout) findViewById(R.id.S40_linear_layout);

		// マニュアルボタン押下時リスナを設定
		getTitileRightBtnForManual().setOnClickListener(new AppLockManualClickListener2(this, linearLayoutRoot));

		// 決定ボタンのリスナを設定する
		ButtonForImage btnDecide = (ButtonForImage) findViewById(R.id.S40_btn_decide);
		btnDecide.setText(getResources().getString(R.string.DECIDE_BUTTON));
		// Receives the root layout so the soft keyboard can be hidden when the button is used.
		btnDecide.setOnClickListener(new SoftKeyboardHideListener(this, linearLayoutRoot));
		// タイトルをセットする
		setTitleName(getString(R.string.S40_NAME));

		// アプリロックコード入力ラベルを設定する
		TextView inputApplockCode = (TextView) findViewById(R.id.S40_tv_applock_code);
		inputApplockCode.setText(getString(R.string.S40_INPUT_APPLOCK_CODE));

		// アプリロックコード入力フィールドを設定する
		EditText applockCodeEditText = maskViewEditText(
				R.id.S40_et_applock_code, inputBuffer);
		// エンターキー または Goキー押下時リスナを設定する
		applockCodeEditText
				.setOnEditorActionListener(new AppLockEditorActionListener2(this, linearLayoutRoot));

		// キーインテントに値をセットする
		applockCodeEditText.setText(getAppObj().getIntent().getStringExtra(
				String.valueOf(R.id.S40_et_applock_code)));

		// レイアウト調整処理
		setLayoutMarginWidthLevel2(inputApplockCode, true, false);
		setLayoutMarginWidthLevel2(applockCodeEditText, false, false);
		setLayoutMarginWidthLevel2(btnDecide, false, true);
	}

	/**
	 * ポーズ<BR>
	 * 再起動時対策
	 *
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// キーインテントにソフトウェアキーボードに入力した値をセットする(再起動時でもキーボードの入力文字を保持するため)
		Intent intent = getAppObj().getIntent();
		// With no intent on the app object, nothing is saved and the typed text is lost on
		// recreation.
		if (intent != null) {
			int sdkInt = Build.VERSION.SDK_INT;
			EditText editText = ((EditText) findViewById(R.id.S40_et_applock_code));
			// Keyed by the field's resource id as a string, which is the same key onCreate reads
			// to refill the field.
			intent.putExtra(
					String.valueOf(R.id.S40_et_applock_code),
					editText.getText().toString());
		}
	}
}
