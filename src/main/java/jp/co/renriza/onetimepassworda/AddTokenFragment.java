/*
 * Drives a form that adds a one-time-password token when one to nine tokens are already
 * registered. It collects a service ID, a user ID, a password and an acknowledgement checkbox,
 * validates them, asks AppSessionUtils whether the token may still be added, and then starts an
 * AddTokenTask2. acceptAddToken(InputStream, Integer) decodes the server's fixed-offset Shift-JIS
 * reply into a TokenInfo, downloads its pictures and imports the CTF or RSATS payload through the
 * SecurID library, recording failures in resultCode and resultDetail instead of throwing.
 * saveTokenAtOtpDb persists that TokenInfo, and settingTaskError turns the recorded codes into an
 * error dialog or error screen. Form contents are parked in the application object's intent in
 * onPause and restored in onCreateView.
 */
package jp.co.renriza.onetimepassworda;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.ctf.exceptions.CtfExpiredDeathDateException;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DatabaseFullException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.exceptions.WrongFormFactorException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.bean.InquiryInfo;
import jp.co.renriza.onetimepassworda.bean.PictureInfo;
import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.bean.UiInfo;
import jp.co.renriza.onetimepassworda.common.BaseFragment;
import jp.co.renriza.onetimepassworda.common.InputValidator;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;
import jp.co.renriza.onetimepassworda.utils.FileUtils;
import jp.co.renriza.onetimepassworda.view.ButtonForImage;

/**
 * トークン追加のフォーム(正)
 */
public class AddTokenFragment extends BaseFragment{

//	処理結果コード
	String resultCode;

//	処理結果サブコード
	String resultDetail;

//	リクエスト処理タスク
	AddTokenTask2 addTokenTask;

//	デバイス識別番号
	String deviceId;

//	パスワード。入力値保持用
	String passwordInput;

//	ユーザID。入力値保持用
	private String userIdInput;

//	サービスID。入力値保持用
	private String serviceIdInput;

//	チェックボックスの状態保持用
	private boolean checkboxChecked;

//	パスワードをテンポラリ領域に保持する。
	private StringBuilder passwordBuffer = new StringBuilder();

//	レスポンスデータ
	private byte[] responseBytes;

//	追加したトークンのトークン情報
	TokenInfo tokenInfo;

	// ブロードキャスト
	private final BroadcastReceiver tokenReceiver;
	/**
	 * The receiver is created once per fragment and held in a final field, so the instance
	 * registered in onAttach is the same one onDetach unregisters.
	 */
	public AddTokenFragment() {
		super();
		tokenReceiver = new AddTokenReceiver(this);
	}

// フラグメントが呼び出された際のメイン処理
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		// The inflated view is kept in rootView. acceptAddToken() and onPause() look their fields
		// up through it, so both rely on onCreateView having run first.
		rootView = inflater.inflate(R.layout.activity_add_token, container, false);

//		レイアウト取得
		LinearLayout linearLayout = (LinearLayout)rootView.findViewById(R.id.S24_linear_layout);

//		タイトル表示
		setTitleName(rootView, getString(R.string.S24_NAME));

//		戻るボタン設定
		getTitleLeftBtnForBack(rootView);

//		マニュアルボタンの処理
		Button manualButton = getTitileRightBtnForManual(rootView);
		// The manual and submit listeners both get this fragment and the form's LinearLayout.
		manualButton.setOnClickListener(new AddTokenManualClickListener2(this, linearLayout));

//		提出ボタン
		ButtonForImage sendButton = (ButtonForImage)rootView.findViewById(R.id.S24_btn_send);
		sendButton.setText(getResources().getString(R.string.SUBMIT_BUTTON));
		// The submit button's text comes from a shared resource rather than an S24 string.
		sendButton.setOnClickListener(new AddTokenAcceptClickListener2(this, linearLayout));

//		スクロールビューのフォーカス設定
		ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.S24_scrollView);
		// FOCUS_BEFORE_DESCENDANTS lets the ScrollView take focus before any of its children, so
		// entering the screen does not jump focus straight into a text field. The checkbox
		// listeners below are also handed the scroll view.
		scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

//		フォーカス変更リスナ
		CheckBox mCheckBox = (CheckBox)rootView.findViewById(R.id.S24_checkbox);
		// Both the focus and click listeners receive the scroll view together with the checkbox.
		mCheckBox.setOnFocusChangeListener(new ScrollFocusListener(this, scrollView, mCheckBox));

//		クリック時リスナ
		mCheckBox.setOnClickListener(new ScrollFocusClickListener(this, scrollView, mCheckBox));

//		サービスIDラベル
		TextView serviceIdLabel = (TextView)rootView.findViewById(R.id.S24_tv_service_id);
		serviceIdLabel.setText(getString(R.string.S24_INPUT_SERVICE_ID));

//		サービスIDの入力
		EditText serviceIdEdit = (EditText)rootView.findViewById(R.id.S24_et_service_id);
		// Each input field gets its own click listener type, and each is built with this fragment.
		serviceIdEdit.setOnClickListener(new AddTokenServiceIdFieldClickListener(this));

//		ユーザIDのラベル
		TextView userIdLabel = (TextView)rootView.findViewById(R.id.S24_tv_user_id);
		userIdLabel.setText(getString(R.string.S24_INPUT_USER_ID));

//		ユーザ名の入力
		EditText userIdEdit = (EditText)rootView.findViewById(R.id.S24_et_user_id);
		userIdEdit.setOnClickListener(new AddTokenUserIdFieldClickListener(this));

//		パスワードのラベル
		TextView passwordLabel = (TextView)rootView.findViewById(R.id.S24_tv_use_password);
		passwordLabel.setText(getString(R.string.S24_INPUT_PASSWORD));

//		パスワードの入力
		EditText passwordEdit = maskViewEditText(R.id.S24_et_use_password, passwordBuffer);
		passwordEdit.setOnClickListener(new AddTokenPasswordFieldClickListener(this));

//		パスワード入力欄のエディタアクション
		passwordEdit.setOnEditorActionListener(new AddTokenEditorActionListener(this, mCheckBox));

//		操作内容ラベル
		TextView operationLabel = (TextView)rootView.findViewById(R.id.S24_tv_operation);
		operationLabel.setText(getString(R.string.FORMS24_MSG3));

//		テンポラリプッファーの初期化
		StringBuilder orgin = passwordBuffer;
		// passwordBuffer is a field, so it outlives a re-created view. It is emptied here before
		// the cached values are restored below.
		orgin.delete( 0 , orgin.length());

//		入力欄のキャッシュを復帰
		Intent intent = tabActivity.getAppObj().getIntent();
		// The cache keys are the view IDs turned into strings, and onPause() writes the same keys.
		// An absent checkbox extra falls back to false, leaving the box unchecked.
		serviceIdEdit.setText(intent.getStringExtra(String.valueOf(R.id.S24_et_service_id)));
		userIdEdit.setText(intent.getStringExtra(String.valueOf(R.id.S24_et_user_id)));
		passwordEdit.setText(intent.getStringExtra(String.valueOf(R.id.S24_et_use_password)));
		mCheckBox.setChecked(intent.getBooleanExtra(String.valueOf(R.id.S24_checkbox), false));

//		フォントカラーを設定
		settingFontColor(linearLayout);

// 注意事項概要TextViewのフォントカラーを設定
		TextView cautionOverview = (TextView) rootView.findViewById(R.id.S24_tv_caution_overview);
		int soTextColor = getResources().getColor(R.color.annotation_text_color);
		// This colour is set after settingFontColor(linearLayout). If that helper also colours
		// this view, this value is the one that stays.
		cautionOverview.setTextColor(soTextColor);

//		レイアウトの更新
		updateLayout(rootView);

//		操作内容ラベル
		tabActivity.setLayoutMarginWidthLevel1(operationLabel, true, false);

//		サービスIDラベル
		tabActivity.setLayoutMarginWidthLevel2(serviceIdLabel, false, false);

//		サービスIDの入力
		tabActivity.setLayoutMarginWidthLevel2(serviceIdEdit, false, false);

//		ユーザIDのラベル
		tabActivity.setLayoutMarginWidthLevel2(userIdLabel, false, false);

//		ユーザ名の入力
		tabActivity.setLayoutMarginWidthLevel2(userIdEdit, false, false);

//		パスワードのラベル
		tabActivity.setLayoutMarginWidthLevel2(passwordLabel, false, false);

//		パスワードの入力
		tabActivity.setLayoutMarginWidthLevel2(passwordEdit, false, false);

//		注意事項概要
		View overView = rootView.findViewById(R.id.S24_tv_caution_overview);
		tabActivity.setLayoutMarginWidthLevel2(overView, false, false);

//		注意事項本文
		View detailView= rootView.findViewById(R.id.S24_tv_caution_detail);
		// The caution body uses the level-1 margin like the operation label. The other form
		// elements use level 2.
		tabActivity.setLayoutMarginWidthLevel1(detailView, false, false);

//		チェックボックス
		View checkBox = rootView.findViewById(R.id.S24_checkbox);
		tabActivity.setLayoutMarginWidthLevel2(checkBox, false, false);

//		提出ボタン
		tabActivity.setLayoutMarginWidthLevel2(sendButton, false, true);

		// Only the send button passes true as the last margin argument.
		return rootView;
	}

//	提出ボタン押下後処理(共通)
	final void acceptAddToken() {

//		サービスID入力欄
		EditText etService = (EditText)rootView.findViewById(R.id.S24_et_service_id);

//		ユーザID入力欄
		EditText etUserId = (EditText)rootView.findViewById(R.id.S24_et_user_id);

//		チェックボックス
		CheckBox checkBox = (CheckBox)rootView.findViewById(R.id.S24_checkbox);

//		サービスID
		serviceIdInput = etService.getText().toString();

//		ユーザID
		userIdInput = etUserId.getText().toString();

//		パスワード
		if (Build.VERSION.SDK_INT < 11) {
			this.passwordInput = ((EditText)rootView.findViewById(R.id.S24_et_use_password)).getText().toString();
		}
		else {
			this.passwordInput = ((EditText)rootView.findViewById(R.id.S24_et_use_password)).getText().toString();
		}

		// All four inputs are copied into fields because checkInputServiceId, checkInputUserId and
		// checkInputPassword read those fields rather than the views.
		checkboxChecked = checkBox.isChecked();

//		エラーリスト
		ArrayList<Object> errorList = new ArrayList<>();

//		入力チェック
		boolean inputCheck = checkInputServiceId() && checkInputUserId() && checkInputPassword();

		// The three input checks are joined with &&, so checking stops at the first check that
		// fails.
		boolean checkBoxChecked = checkboxChecked;

		// A format failure is reported before the checkbox is looked at. Only the format failure
		// carries a detail code (A911/10/00). An unchecked box shows its dialog with an empty
		// detail list.
		if (!inputCheck) {
			// 未入力または不正な文字が入力されている。
			errorList.add(getErrorDetailCode("A911","10","00"));
			showErrorDialog(R.string.SEH_ET5_A001, errorList);
			return;
		} else {
//			入力チェックOK
			if (!checkBoxChecked) {
				showErrorDialog(R.string.FORMS24_MSG2, errorList);
				return;
			}
			else {
//				注意事項にチェック
				tabActivity.getAppObj().setServiceId(serviceIdInput.toCharArray());
				tabActivity.getAppObj().setUserId(userIdInput.toCharArray());

				if (isForbiddenServiceId(tabActivity.getAppObj().getServiceId())) {
					//	追加が禁止されたサービスIDの場合は、追加できません。
					errorList.add(getErrorDetailCode("A923","10","00"));
					showErrorDialog(R.string.SEH_ET1_A002, errorList);
					return;
				}
				else {
//					サービスIDは追加禁止対象ではない
					int addStatus;
					// Per the branch comments below, isTokenAddable returns 1 for already added, 2
					// for the maximum reached and 0 for not yet added. If it throws, the temporary
					// session data is cleared and an error screen with A999/10/02 is shown.
					try {
//						既にトークン追加済みかを調べる。
						addStatus = AppSessionUtils.isTokenAddable(tabActivity.getAppObj().getServiceId(), tabActivity.getAppObj().getUserId_2());
					}
					catch (OtpException e) {
						AppSessionUtils.clearTemporarySessionData();
						errorList.add(getErrorDetailCode("A999", "10", "02"));
						showErrorActivity(R.string.SEH_ET6_A999, errorList, false, false, true, true);
						return;
					}

					// Trace of the branches: status 1 gives A916, and status 2 gives the full
					// dialog. Status 0 with a count of 10 also gives the full dialog, and status 0
					// with a count from 1 to 9 starts the task. Every other combination reaches
					// the final branch (A999/03), including status 0 with no token registered yet
					// and any status other than 0, 1 or 2.
					if (addStatus == 1) {	//	既にトークン追加済み
//						指定されたサービスID/ユーザIDは既にトークン追加済みです。新たに別のトークンを追加するには、既存トークンを削除してください。
						errorList.add(getErrorDetailCode("A916","10","00"));
						showErrorDialog(R.string.SEH_ET5_A916,errorList);
						return;
					}
					else if (addStatus == 2	//	登録済みトークン数が10(最大数)に達している。
							|| ((addStatus == 0) && (tabActivity.getAppObj().getRegisteredTokenCount() == 10))) {	//	未だ追加されていないが10個のトークンが登録されている
//						登録可能なトークンが10個に達しているので、提出不可
						showErrorDialog(R.string.FORMS24_MSG1,errorList);
						return;
					}
					else if ((addStatus == 0) && (0 < tabActivity.getAppObj().getRegisteredTokenCount()) && (tabActivity.getAppObj().getRegisteredTokenCount() < 10)) {
//							既に1～9個追加済み
						deviceId = AppSessionUtils.getDeviceId();

						// When OtpUtils.isEmpty reports the device ID as empty, it is replaced
						// with an empty string, so the field holds "" rather than whatever the
						// utility returned.
						if (OtpUtils.isEmpty(deviceId))	{
							deviceId = "";
						}

//						ASYNC起動
						addTokenTask = new AddTokenTask2(this, tabActivity);
						addTokenTask.execute();
						return;
					}
					else {
//						上記以外の状態
						AppSessionUtils.clearTemporarySessionData();
						errorList.add(getErrorDetailCode("A999", "10", "03"));
						showErrorActivity(R.string.SEH_ET6_A999, errorList, false, false, true, true);
						return;
					}
				}
			}
		}
	}

//	提出ボタン押下後処理(正のみ)
	void acceptAddToken(InputStream is, Integer statusCode) {

		Resources resource = tabActivity.getResources();
		// Every exit from this method records its outcome in resultCode and resultDetail instead
		// of throwing. The full-success path sets neither field and leaves tokenInfo holding the
		// parsed token with its serial number.
		if (is == null) {				//	レスポンスなし
			resultCode = "A000";
			resultDetail = "01";
			return;
		}

		if (statusCode != 200) {		//	HTTPステータスコードが200ではない。
			resultCode = "A000";
			resultDetail = "02";
			return;
		}

		try {
			// The reply text is re-encoded as Shift-JIS, so every offset below counts Shift-JIS
			// bytes, not characters: a double-byte character takes two positions. An unsupported
			// charset gives A999/21, and a read error gives A999/22.
			responseBytes = AppSessionUtils.readStream(is).getBytes("Shift-JIS");
		} catch (UnsupportedEncodingException e) {
			resultCode = "A999";
			resultDetail = "21";
			return;
		} catch (IOException e) {
			resultCode = "A999";
			resultDetail = "22";
			return;
		}

//		レスポンスフォーマットチェック
		if ((responseBytes.length < 1256) && (responseBytes.length != 2)) {
			resultCode = "A001";
			resultDetail = "00";
			return;
		}

//		処理結果
		String result = OtpUtils.readShiftJisField(responseBytes, 0, 2);

		// Only OK with at least 1256 bytes is decoded. A long reply whose first two bytes are not
		// OK still takes the code branches below. For example, "A1" followed by more data becomes
		// S0A1.
		if ("OK".equals(result) && (responseBytes.length >= 1256)) {		//	トークンデータセットあり。

				tokenInfo = new TokenInfo();

//				使用認証モード
				tokenInfo.setUseAuthMode(OtpUtils.readShiftJisField(responseBytes, 1255, 1));

				// Use mode 0 (CTF) demands exactly 1337 bytes: the 1256-byte header plus the
				// 81-byte CTF string read at offset 1256. A length of 1300 gives A001, and 1400
				// gives A003. Other modes have no upper length bound here.
				if ("0".equals(tokenInfo.getUseAuthMode())) {	//	CTF
					if (responseBytes.length < 1337) {
						resultCode = "A001";
						resultDetail = "00";
						return;
					}
					else if (responseBytes.length > 1337) {
						resultCode = "A003";
						resultDetail = "00";
						return;
					}
				}

//				トークンのUID
				tokenInfo.setId(null);

//				サービスID
				tokenInfo.setServiceId(tabActivity.getAppObj().getServiceId());

//				トークン名
				tokenInfo.setName(OtpUtils.readShiftJisField(responseBytes, 3, 28));

//				PIN Mode
				tokenInfo.setPinMode(OtpUtils.readShiftJisField(responseBytes, 2, 1));

//				有効期限
				String expirationDate = OtpUtils.readShiftJisField(responseBytes, 31, 8);

//				CTFフラッグ
				tokenInfo.setCtfFlg(OtpUtils.readShiftJisField(responseBytes, 39, 1));

//				再同期認証許可
				tokenInfo.setResynchAuthFlg(OtpUtils.readShiftJisField(responseBytes, 40, 1));

//				シリアル番号
				tokenInfo.setSerialNumber(null);

//				CTFアップデートチェック判定開始日
				tokenInfo.setCtfUpdateCheckStartDate(null);

//				壊れデータフラッグ
				tokenInfo.setBrokenDataFlg(false);

//				保存日時
				tokenInfo.setBeginDate(null);

//				配信認証モード
				tokenInfo.setProvideAuthMode(OtpUtils.readShiftJisField(responseBytes, 1254, 1));

//				使用認証モード
				tokenInfo.setUseAuthMode(OtpUtils.readShiftJisField(responseBytes, 1255, 1));

//				端末識別情報
				tokenInfo.setDeviceId(null);

//				CTF情報の設定
				if ("0".equals(tokenInfo.getUseAuthMode())) {
					// Header layout as read here: result 0–1, PIN mode 2, name 3–30, expiry 31–38,
					// CTF flag 39, resync flag 40, provide mode 1254, use mode 1255. Mode 0 stores
					// the 81-byte CTF string. Mode 1 stores everything from 1256 to the end as
					// RSATS text. Any other mode stores neither, and check A014 later rejects it.
					tokenInfo.setCtf(OtpUtils.readShiftJisField(responseBytes, 1256, 81).toCharArray());
				}
				if ("1".equals(tokenInfo.getUseAuthMode())) {
					tokenInfo.setRsats(OtpUtils.readShiftJisField(responseBytes, 1256, responseBytes.length - 1256).toCharArray());
				}

//				UI情報
				UiInfo uiInfo = new UiInfo();

//				タイトルの背景色
				uiInfo.setTitleBgColor(OtpUtils.readShiftJisField(responseBytes, 836, 6));

//				タイトルのフォントの色
				uiInfo.setTitleFontColor(OtpUtils.readShiftJisField(responseBytes, 842, 6));

//				表題の背景色
				uiInfo.setCaptionBgColor(OtpUtils.readShiftJisField(responseBytes, 848, 6));

//				表題のフォントの色
				uiInfo.setCaptionFontColor(OtpUtils.readShiftJisField(responseBytes, 854, 6));

//				その他フォントの色
				uiInfo.setFontColor(OtpUtils.readShiftJisField(responseBytes, 860, 6));
				// The five colours are consecutive 6-byte fields from 836 to 865. Each is later
				// required to pass isSixDigitHex, or the result is A012.
				tokenInfo.setUiInfo(uiInfo);

//				画像情報
				ArrayList<PictureInfo> piList = new ArrayList<>();
				// Each picture block spans 265 bytes: a 16-byte filename, a 248-byte URL and a
				// 1-byte flag. The blocks therefore start at 41, 306 and 571, and the third flag
				// sits at 835, just before the colour fields.
				PictureInfo pictureInfo1 = new PictureInfo();
				pictureInfo1.setFilename(OtpUtils.readShiftJisField(responseBytes, 41, 16));
				pictureInfo1.setUrl(OtpUtils.readShiftJisField(responseBytes, 57, 248));
				pictureInfo1.setOtpAddFlg(OtpUtils.readShiftJisField(responseBytes, 305, 1));

				PictureInfo pictureInfo2 = new PictureInfo();
				pictureInfo2.setFilename(OtpUtils.readShiftJisField(responseBytes, 306, 16));
				pictureInfo2.setUrl(OtpUtils.readShiftJisField(responseBytes, 322, 248));
				pictureInfo2.setOtpAddFlg(OtpUtils.readShiftJisField(responseBytes, 570, 1));

				PictureInfo pictureInfo3 = new PictureInfo();
				pictureInfo3.setFilename(OtpUtils.readShiftJisField(responseBytes, 571, 16));
				pictureInfo3.setUrl(OtpUtils.readShiftJisField(responseBytes, 587, 248));
				pictureInfo3.setOtpAddFlg(OtpUtils.readShiftJisField(responseBytes, 835, 1));

				// The list keeps the three blocks in response order, and both the validation loop
				// and the download loop walk it in that order.
				piList.add(pictureInfo1);
				piList.add(pictureInfo2);
				piList.add(pictureInfo3);

//				問い合わせ先情報
				InquiryInfo inquiryInfo = new InquiryInfo();

//				問い合わせ窓口名称
				inquiryInfo.setInquiry(OtpUtils.readShiftJisField(responseBytes, 866, 48));

//				問い合わせ電話番号
				inquiryInfo.setPhoneNumber(OtpUtils.readShiftJisField(responseBytes, 914, 20));

//				問い合わせE-Mail アドレス
				inquiryInfo.setMailAddress(OtpUtils.readShiftJisField(responseBytes, 934, 64));

//				業務 Web サイト URL
				inquiryInfo.setWebSiteUrl(OtpUtils.readShiftJisField(responseBytes, 998, 256));

				// The inquiry fields take 48 + 20 + 64 + 256 = 388 bytes, from 866 up to 1253,
				// ending right before the provide-mode byte at 1254.
				tokenInfo.setInquiryInfo(inquiryInfo);

//				PINモードチェック
				if (InputValidator.isZeroOneOrTwo(tokenInfo.getPinMode()) == false) {			//	PINモード異常
					// This is the first of the validation checks, which run only after every field
					// has been read. They run in a fixed order, so the first failure decides the
					// code: PIN mode A006, expiry A008, CTF flag A009, resync A010, pictures A011,
					// colours A012, provide mode A013, use mode A014, inquiry A016.
					resultCode = "A006";
					resultDetail = "00";
					return;
				}

//				有効期限チェック
				try {
					// The parsed expiry must be in place before saveTokenAtOtpDb, which subtracts
					// CTF_CHECK_START_DAYS from it.
					tokenInfo.setExpirationDate(OtpUtils.parseDate(expirationDate));
				} catch (ParseException e) {									//	有効期限異常
					resultCode = "A008";
					resultDetail = "00";
					return;
				}

//				CTFフラッグチェック
				if (InputValidator.isBinaryFlag(tokenInfo.getCtfFlg()) == false) {			//	CTFフラッグ異常
					resultCode = "A009";
					resultDetail = "00";
					return;
				}

//				再同期認証許可フラグチェック
				if (InputValidator.isZeroOrOneValue(tokenInfo.getResynchAuthFlg()) == false) {	//	再同期認証フラッグ異常
					resultCode = "A010";
					resultDetail = "00";
					return;
				}

//				画像情報チェック
				Iterator<PictureInfo> it1 = piList.iterator();
				// Each picture block is checked alone, then the set as a whole. Both failures
				// report A011/00, so the code does not tell which check failed.
				while (it1.hasNext()) {
					PictureInfo leaf = it1.next();
					if (InputValidator.isPictureInfoValid(leaf) == false) {		//	画像情報異常
						resultCode = "A011";
						resultDetail = "00";
						return;
					}
				}

//				画像情報セットチェック
				if (InputValidator.isPictureSetValid(piList) == false) {		//	画像情報セット異常
					resultCode = "A011";
					resultDetail = "00";
					return;
				}

//				表示情報チェック
				if (!(InputValidator.isSixDigitHex(uiInfo.getTitleBgColor())
						&& InputValidator.isSixDigitHex(uiInfo.getTitleFontColor())
						&& InputValidator.isSixDigitHex(uiInfo.getCaptionBgColor())
						&& InputValidator.isSixDigitHex(uiInfo.getCaptionFontColor())
						&& InputValidator.isSixDigitHex(uiInfo.getFontColor()))) {	//	表示異常
					resultCode = "A012";
					resultDetail = "00";
					return;
				}

//				配信認証モードチェック
				if (InputValidator.isZeroOrOneOption(tokenInfo.getProvideAuthMode()) == false) {	//	配信認証モード異常
					resultCode = "A013";
					resultDetail = "00";
					return;
				}

//				使用認証モードチェック
				if (InputValidator.isZeroOrOneState(tokenInfo.getUseAuthMode()) == false) {		//	使用認証モード異常
					resultCode = "A014";
					resultDetail = "00";
					return;
				}

//				問い合わせ情報チェックA016
				if (!(InputValidator.isWithin48Chars(tokenInfo.getInquiryInfo().getInquiry())
						&& InputValidator.isValidPhoneNumber(tokenInfo.getInquiryInfo().getPhoneNumber())
						&& InputValidator.isValidEmail(tokenInfo.getInquiryInfo().getMailAddress())
						&& InputValidator.isWithin256Chars(tokenInfo.getInquiryInfo().getWebSiteUrl()))) {	//	問い合わせ情報異常
					resultCode = "A016";
					resultDetail = "00";
					return;
				}

//				画像データを保持するリスト
				ArrayList<PictureInfo> forSaving = new ArrayList<>();
				// The image base URL comes from a string resource. An empty value stops the parse
				// with A999/23 before any download starts.
				String imgUrl = resource.getString(R.string.IMG_URL);
				if (OtpUtils.isEmpty(imgUrl)) {	//	画像URL未設定は内部エラー扱い
					resultCode = "A999";
					resultDetail = "23";
					return;
				}
//				画像情報の取得
				Iterator<PictureInfo> it2 = piList.iterator();
				while (it2.hasNext()) {
					PictureInfo leaf = it2.next();

//					画像情報の設定
					if (OtpUtils.isEmpty(leaf.getFilename())) {
						// A block with an empty filename is neither downloaded nor kept, so the
						// saved list may hold fewer than three pictures.
						continue;
					}
					else {
						// The URL is the base, then the service ID text, then "/Android/", then
						// the filename. For example, base "B", service "12345678" and file "a.png"
						// give "B12345678/Android/a.png".
						StringBuilder urlBuilder = new StringBuilder(imgUrl).append(String.valueOf(tokenInfo.getServiceId()))
								.append("/Android/").append(leaf.getFilename());

						InputStream inputStream = null;
						try {
							// The application version and the running task are handed to the
							// stream opener. An IOException while opening gives A000/03.
							inputStream = AppSessionUtils.openInputStream(new URL(urlBuilder.toString()), tabActivity.getAppObj().getAppVesion(), addTokenTask);
						} catch (IOException e) {
							resultCode = "A000";
							resultDetail = "03";
							return;
						}

						try {
//							キャンセル済み、または画像を取得できない場合は処理を終了
							if (this.addTokenTask.isCancelled() || (inputStream == null)) {
								// A cancelled task or a null stream ends the parse without setting
								// any result code here. The finally block still closes a stream
								// that was opened.
								return;
							}
							try {
								leaf.setImageDataFromStream(inputStream);
								// A picture is added to forSaving only after its image data has
								// loaded without an OtpException. A load failure gives A999/24.
								forSaving.add(leaf);

							} catch (OtpException e) {			//	画像データの読込エラー
								resultCode = "A999";
								resultDetail = "24";
								return;
							}
						} finally {
							if (inputStream != null) {
								try {
									// Failures while closing are ignored, so they cannot replace
									// an outcome already recorded.
									inputStream.close();
								} catch (IOException e) {
								}
							}
						}
					}
				}
				// Only pictures whose download succeeded are attached to the token.
				tokenInfo.setPicList(forSaving);

				String serialNumber;
				if ("0".equals(tokenInfo.getUseAuthMode())) {			//	CTF

					AndroidSecurIDLib securIDLib;

//					SecurIDLibを取得
					try {
						// The library is built from the application context. An
						// InvalidParameterException gives A007/00, and any other
						// SecurIDLibException gives A007/01.
						securIDLib = new AndroidSecurIDLib(tabActivity.getApplicationContext());
					} catch (InvalidParameterException e2) {
						// 取得できなかった
						resultCode = "A007";
						resultDetail = "00";

						return;
					} catch (SecurIDLibException e2) {
						// 取得できなかった
						resultCode = "A007";
						resultDetail = "01";

						return;
					}
					try {
						// The CTF string is imported with an empty byte-array password. The more
						// specific exceptions are caught first, so the final SecurIDLibException
						// catch (detail 14) only receives the remaining library failures. Details
						// 02 to 13 identify the specific exception.
						serialNumber = securIDLib.importTokenFromCtf(String.valueOf(tokenInfo.getCtf()), new byte[0]);
					} catch (InvalidCtfFormatException e) {
						resultCode = "A007";
						resultDetail = "02";
						return;
					} catch (CtfTypoChecksumException e) {
						resultCode = "A007";
						resultDetail = "03";
						return;
					} catch (CtfPasswordIncorrectException e) {
						resultCode = "A007";
						resultDetail = "04";
						return;
					} catch (CtfExpiredDeathDateException e) {
						resultCode = "A007";
						resultDetail = "05";
						return;
					} catch (InvalidParameterException e) {
						resultCode = "A007";
						resultDetail = "06";
						return;
					} catch (UnsupportedTokenFormatException e) {
						resultCode = "A007";
						resultDetail = "07";
						return;
					} catch (DeviceIDInaccessibleException e) {
						resultCode = "A007";
						resultDetail = "08";
						return;
					} catch (InvalidDeviceBindingException e) {
						resultCode = "A007";
						resultDetail = "09";
						return;
					} catch (ExpiredTokenException e) {
						resultCode = "A007";
						resultDetail = "10";
						return;
					} catch (DatabaseFullException e) {
						resultCode = "A007";
						resultDetail = "11";
						return;
					} catch (DatabaseException e) {
						resultCode = "A007";
						resultDetail = "12";
						return;
					} catch (TokenImportFailureException e) {
						resultCode = "A007";
						resultDetail = "13";
						return;
					} catch (SecurIDLibException e) {
						resultCode = "A007";
						resultDetail = "14";
						return;
					}

				} else if ("1".equals(tokenInfo.getUseAuthMode())) {	//	RSATS

					byte[] rsatsByte;
					try {
						// The RSATS text is decoded from the same remainder starting at 1256. Any
						// exception is logged and reported as A015/14, and no file is written in
						// that case.
						rsatsByte = Base64.decode(OtpUtils.readShiftJisField(responseBytes, 1256, responseBytes.length - 1256), Base64.DEFAULT);
					} catch (Exception e1) {
						OtpUtils.logError("トークン追加(タブあり)でのRSATS取得通信で取得したRSATSのBase64デコード中に例外発生", e1, getResources());
						resultCode = "A015";
						resultDetail = "14";
						return;
					}

					String fileFullPath;
					{
						// The file name is the Tokyo-time millisecond stamp plus ".rsats", placed
						// in the application's data directory, for example
						// "<dataDir>/<millis>.rsats".
						StringBuilder builder1 = new StringBuilder();
						builder1.append(OtpUtils.tokyoTimestampMillis());
						builder1.append(".rsats");
						StringBuilder builder2 = new StringBuilder();
						builder2.append(tabActivity.getApplicationInfo().dataDir);
						builder2.append(File.separator);
						builder2.append(builder1.toString());
						fileFullPath = builder2.toString();
					}

					// If the decoded bytes cannot be written, the import is not attempted and the
					// result is A015/13.
					if (!FileUtils.saveFile(fileFullPath, rsatsByte)) {
						resultCode = "A015";
						resultDetail = "13";
						return;
					}

					AndroidSecurIDLib securIDLib;
					try {
						securIDLib = new AndroidSecurIDLib(tabActivity.getApplicationContext());
					} catch (InvalidParameterException e1) {
						//	入力パラメータ異常
						resultCode = "A015";
						resultDetail = "00";
						return;
					} catch (SecurIDLibException e1) {
						resultCode = "A015";
						resultDetail = "01";
						return;
					}

					try {
						// The file is imported with an empty byte-array password. Library failures
						// map to A015 details 02 to 12, with the catch-all SecurIDLibException
						// last.
						serialNumber = securIDLib.importTokenFromFile(fileFullPath, new byte[0]);
					} catch (InvalidParameterException e) {
						resultCode = "A015";
						resultDetail = "02";
						return;
					} catch (DecryptFailException e) {
						resultCode = "A015";
						resultDetail = "03";
						return;
					} catch (DeviceIDInaccessibleException e) {
						resultCode = "A015";
						resultDetail = "04";
						return;
					} catch (InvalidDeviceBindingException e) {
						resultCode = "A015";
						resultDetail = "05";
						return;
					} catch (WrongFormFactorException e) {
						resultCode = "A015";
						resultDetail = "06";
						return;
					} catch (UnsupportedTokenFormatException e) {
						resultCode = "A015";
						resultDetail = "07";
						return;
					} catch (ExpiredTokenException e) {
						resultCode = "A015";
						resultDetail = "08";
						return;
					} catch (DatabaseException e) {
						resultCode = "A015";
						resultDetail = "09";
						return;
					} catch (DatabaseFullException e) {
						resultCode = "A015";
						resultDetail = "10";
						return;
					} catch (TokenImportFailureException e) {
						resultCode = "A015";
						resultDetail = "11";
						return;
					} catch (SecurIDLibException e) {
						resultCode = "A015";
						resultDetail = "12";
						return;
					} finally {
						// The temporary RSATS file is deleted whatever the import's result.
						try {
							FileUtils.deleteFile(fileFullPath);
						} catch (OtpException e) {
//							削除に失敗しても何もしない
						}
					}

				}
				else {
//					使用認証モードは、チェック済みのため0or1のみが来る
					resultCode = "A999";
					resultDetail = "25";
					return;
				}

				// Reaching here means the token was decoded, its pictures were fetched and the
				// payload was imported. resultCode is left as it was, and the serial number
				// returned by the library completes tokenInfo.
				tokenInfo.setSerialNumber(serialNumber);
		}
		else if (("OK".equals(result)) && (responseBytes.length == 2)) {
			// A bare two-byte OK carries no token data, so it is treated as a format error (A002).
			resultCode = "A002";
			resultDetail = "00";
			return;
		}
		else if ("A1".equals(result)) {
			// Server result codes get an S0 prefix, and settingTaskError gives each listed code
			// its own dialog.
			resultCode = "S0A1";
			resultDetail = "00";
			return;
		}
		else if ("A2".equals(result)) {
			resultCode = "S0A2";
			resultDetail = "00";
			return;
		}
		else if ("A3".equals(result)) {
			resultCode = "S0A3";
			resultDetail = "00";
			return;
		}
		else if ("A6".equals(result)) {
			resultCode = "S0A6";
			resultDetail = "00";
			return;
		}
		else if ("B1".equals(result)) {
			resultCode = "S0B1";
			resultDetail = "00";
			return;
		}
		else if ("B4".equals(result)) {
			resultCode = "S0B4";
			resultDetail = "00";
			return;
		}
		else if ("B5".equals(result)) {
			resultCode = "S0B5";
			resultDetail = "00";
			return;
		}
		else if ("C1".equals(result)) {
			resultCode = "S0C1";
			resultDetail = "00";
			return;
		}
		else if ("C4".equals(result)) {
			resultCode = "S0C4";
			resultDetail = "00";
			return;
		}
		else if ("D1".equals(result)) {
			resultCode = "S0D1";
			resultDetail = "00";
			return;
		}
		else if ("F1".equals(result)) {
			resultCode = "S0F1";
			resultDetail = "00";
			return;
		}
		else if ("G1".equals(result)) {
			resultCode = "S0G1";
			resultDetail = "00";
			return;
		}
		else if ("K1".equals(result)) {
			resultCode = "S0K1";
			resultDetail = "00";
			return;
		}
		else if ("EX".equals(result)) {
			resultCode = "S0EX";
			resultDetail = "00";
			return;
		}
		else {															//	その他の処理結果
			// Unlisted results are turned into codes the same way, for example "ZZ" becomes
			// "S0ZZ". In settingTaskError these fall through to the generic startsWith("S0")
			// branch.
			StringBuilder errorCode = new StringBuilder();
			errorCode.append("S0");
			errorCode.append(result);

			resultCode = errorCode.toString();
			resultDetail = "00";
			return;
		}
	}

//	サービスIDの入力チェック
	private boolean checkInputServiceId() {

		// The service ID must be exactly eight characters that OtpUtils.isNumeric accepts. For
		// example, "12345678" passes, while "1234567" and "1234567a" fail.
		if (OtpUtils.isEmpty(serviceIdInput)) {
			return false;
		}
		else if (OtpUtils.isNumeric(serviceIdInput) && serviceIdInput.length() == 8) {
			return true;
		}
		else {
			return false;
		}
	}

//	ユーザIDの入力チェック
	private boolean checkInputUserId() {

		if (OtpUtils.isEmpty(userIdInput)) {
			return false;
		}

		// The user ID must have from 1 to 64 characters.
		char[] userIdInputArray = userIdInput.toCharArray();
		int inputLength = userIdInputArray.length;

		if (inputLength > 64) {	//	ユーザID桁数上限
			return false;
		}

		for (char inputValue : userIdInputArray) {
			// Only printable ASCII from 0x21 to 0x7E gets through, minus the excluded ranges
			// below. That leaves letters, digits and ! # $ - . @ ^ _ ` ~. For example,
			// "user.name@x" passes, while "a b" fails because a space is 0x20, and any full-width
			// character fails.
			if (inputValue >= 0x0021 && inputValue <= 0x007E) {	//	半角文字(EXCLAMATION MARK to TILDE)
				if (inputValue == 0x0022) {												//	"
					return false;
				}
				if ((inputValue >= 0x0025) && (inputValue <= 0x002C)) {					//	%&'()*+,
					return false;
				}
				if (inputValue == 0x002F) {												//	/
					return false;
				}
				if ((inputValue >= 0x003A) && (inputValue <= 0x003F)) {					//	:;<=>?
					return false;
				}
				if ((inputValue >= 0x005B) && (inputValue <= 0x005D)) {					//	[\]
					return false;
				}
				if ((inputValue >= 0x007B) && (inputValue <= 0x007D)) {					//	{|}
					return false;
				}
			}
			else {
				return false;
			}
		}
		return true;
	}

//	パスワードの入力チェック
	private boolean checkInputPassword() {

		if (OtpUtils.isEmpty(passwordInput)) {
			return false;
		}
		else if (passwordInput.length() > 100) {	//	パスワード上限値
			return false;
		}
		else if (passwordInput.matches("^[0-9A-Za-z]*$")) {
			return true;
		}
		else {
			return false;
		}
	}

//	内部リソースを消去
	final void clearResponseData()
	{
		// Both codes become empty strings. If settingTaskError later sees an empty resultCode, it
		// reports A999/26.
		resultCode = "";
		resultDetail = "";

		if (responseBytes != null)
		{
			// The response bytes are overwritten with zeros before the reference is dropped, so
			// the array no longer holds the reply content.
			for (int i = 0; i < responseBytes.length; i++)
			{
				responseBytes[i] = 0;
			}
			responseBytes = null;
		}

		if (tokenInfo != null)
		{
			// The token is destroyed before the reference is cleared, and the null check makes
			// repeated calls harmless.
			tokenInfo.destroy();
			tokenInfo = null;
		}
	}

//	正常終了後処理
//	トークンをDBに保存
	final void saveTokenAtOtpDb() {
		Resources resource = tabActivity.getResources();

		// This method needs tokenInfo from a fully successful parse, because it reads the expiry
		// date and passes the token on to be saved.
		long ctfCheckStartDays = resource.getInteger(R.integer.CTF_CHECK_START_DAYS);

		// A negative day count clears all session data and gives A999/05. Otherwise the check
		// start date is the expiry minus the days in milliseconds. The product is computed as a
		// long because ctfCheckStartDays is a long. For example, 30 days is 2,592,000,000 ms,
		// which exceeds the int range.
		if (ctfCheckStartDays < 0) {

			AppSessionUtils.clearAllSessionData();

			resultCode = "A999";
			resultDetail = "05";
			return;
		}

//		CTFアップデートチェック判定開始日の設定
		tokenInfo.setCtfUpdateCheckStartDate(new Date(tokenInfo.getExpirationDate().getTime() - (ctfCheckStartDays * 1000 * 60 * 60 * 24)));

//		端末識別情報を取得
		String deviceId = AppSessionUtils.getDeviceId();

//		端末識別情報の設定
		tokenInfo.setDeviceId(deviceId);

//		保存日時の設定
		try {
			Date date;

			// The begin date is the current Tokyo time passed through normalizeDate. A
			// ParseException clears all session data and gives A999/06.
			date = OtpUtils.normalizeDate(OtpUtils.nowInTokyo());
			tokenInfo.setBeginDate(date);

		} catch (ParseException e) {
			AppSessionUtils.clearAllSessionData();
			resultCode = "A999";
			resultDetail = "06";
			return;
		}

		try {
			// The token is saved together with the user ID. The stored record is then reloaded by
			// its new ID and becomes the application's selected token.
			long tokenId = AppSessionUtils.saveTokenWithPin(tokenInfo, tabActivity.getAppObj().getUserId_2());

			tabActivity.getAppObj().setSelectedTokenInfo(AppSessionUtils.loadTokenDetail(Long.valueOf(tokenId)));

		} catch (OtpException e) {				//	トークンの正常DB保存に失敗

			AppSessionUtils.clearAllSessionData();

			resultCode = "A999";
			String resultDetail2;
			// Database error codes map to detail codes, for example 1023 gives "10", 1029 gives
			// "07" and 1004 gives "20". Unlisted codes give "99". All session data has already
			// been cleared at this point.
			int errorCode = e.getOtpErrorCode();
			if (errorCode == 1023) {
				resultDetail2 = "10";
			} else if (errorCode == 1024) {
				resultDetail2 = "11";
			} else if (errorCode == 1025) {
				resultDetail2 = "12";
			} else if (errorCode == 1026) {
				resultDetail2 = "13";
			} else if (errorCode == 1027) {
				resultDetail2 = "14";
			} else if (errorCode == 1028) {
				resultDetail2 = "15";
			} else if (errorCode == 1011) {
				resultDetail2 = "16";
			} else if (errorCode == 1012) {
				resultDetail2 = "17";
			} else if (errorCode == 1029) {
				resultDetail2 = "07";
			} else if (errorCode == 1030) {
				resultDetail2 = "08";
			} else if (errorCode == 1031) {
				resultDetail2 = "09";
			} else if (errorCode == 1019) {
				resultDetail2 = "18";
			} else if (errorCode == 1020) {
				resultDetail2 = "19";
			} else if (errorCode == 1004){
				resultDetail2 = "20";
			} else {
				resultDetail2 = "99";
			}
			resultDetail = resultDetail2;
			return;
		}

//		登録済トークン数を+1する
		int count = tabActivity.getAppObj().getRegisteredTokenCount();
		// The registered count is raised only after a successful save, and the login session is
		// cleared afterwards. resultCode is left untouched on this path.
		tabActivity.getAppObj().setRegisteredTokenCount(count + 1);

//		処理終了)セッションデータは破棄
		AppSessionUtils.clearLoginSession();
	}

	/**
	 * The response data is cleared and the task reference dropped before the error screen is
	 * shown. Callers therefore build their detail codes first, since clearResponseData empties
	 * resultCode and resultDetail.
	 */
	private void showTaskErrorActivity(int errorId, ArrayList<Object> detailList,
									   boolean isForbidBack, boolean isForbidManual, boolean isForbidSelect,
									   boolean isGoToAddTabForce) {
//		内部リソースの破棄
		clearResponseData();
//		タスク終了
		addTokenTask = null;

		showErrorActivity(errorId, detailList, isForbidBack, isForbidManual, isForbidSelect, isGoToAddTabForce);
	}

	final void settingTaskError() {
		ArrayList<Object> detailList = new ArrayList<>();
		// Codes A007, A015 and A999, S0K1 with a known version, and unlisted S0 codes open an
		// error screen. The listed S0 codes and the other A codes show a dialog. A007, A015 and
		// S0K1 clear all session data first. Many branches also put the screen name first in the
		// detail list.
		if (OtpUtils.isEmpty(resultCode)) {
			AppSessionUtils.clearAllSessionData();
			detailList.add(getErrorDetailCode("A999", "10", "26"));
			showTaskErrorActivity(R.string.SEH_ET6_A999, detailList, false, false, true, true);
			return;
		}
		else if ("S0A1".equals(resultCode)) {
			detailList.add(Integer.valueOf(R.string.S24_NAME));
			detailList.add(getErrorDetailCode(resultCode, "10", resultDetail));
			showTaskErrorDialog(R.string.SEH_ET1_A001, detailList);
			return;
		}
		else if ("S0A2".equals(resultCode)) {
			detailList.add(getErrorDetailCode(resultCode, "10", resultDetail));
			showTaskErrorDialog(R.string.SEH_ET1_A002, detailList);
			return;
		}
		else if ("S0A3".equals(resultCode)) {
			detailList.add(getErrorDetailCode(resultCode, "10", resultDetail));
			showTaskErrorDialog(R.string.SEH_ET1_A002, detailList);
			return;
		}
		else if ("S0A6".equals(resultCode)) {
			detailList.add(getErrorDetailCode(resultCode, "10", resultDetail));
			showTaskErrorDialog(R.string.SEH_ET1_A6, detailList);
			return;
		}
		else if ("S0B1".equals(resultCode)) {
			detailList.add(Integer.valueOf(R.string.S24_NAME));
			detailList.add(getErrorDetailCode(resultCode, "10", resultDetail));
			showTaskErrorDialog(R.string.SEH_ET1_A001, detailList);
			return;
		}
		else if ("S0B4".equals(resultCode)) {
			detailList.add(getErrorDetailCode(resultCode, "10", resultDetail));
			showTaskErrorDialog(R.string.SEH_ET1_B4, detailList);
			return;
		}
		else if ("S0B5".equals(resultCode)) {
			detailList.add(getErrorDetailCode(resultCode, "10", resultDetail));
			showTaskErrorDialog(R.string.SEH_ET1_B5, detailList);
			return;
		}
		else if ("S0C1".equals(resultCode)) {
			detailList.add(getErrorDetailCode(resultCode, "10", resultDetail));
			showTaskErrorDialog(R.string.SEH_ET1_C1, detailList);
			return;
		}
		else if ("S0C4".equals(resultCode)) {
			detailList.add(getErrorDetailCode(resultCode, "10", resultDetail));
			showTaskErrorDialog(R.string.SEH_ET1_C4, detailList);
			return;
		}
		else if ("S0D1".equals(resultCode)) {
			detailList.add(Integer.valueOf(R.string.S24_NAME));
			detailList.add(getErrorDetailCode(resultCode, "10", resultDetail));
			showTaskErrorDialog(R.string.SEH_ET1_A001, detailList);
			return;
		}
		else if ("S0F1".equals(resultCode)) {
			detailList.add(Integer.valueOf(R.string.S24_NAME));
			detailList.add(getErrorDetailCode(resultCode, "10", resultDetail));
			showTaskErrorDialog(R.string.SEH_ET1_H1, detailList);
			return;
		}
		else if ("S0G1".equals(resultCode)) {
			detailList.add(Integer.valueOf(R.string.S24_NAME));
			detailList.add(getErrorDetailCode(resultCode, "10", resultDetail));
			showTaskErrorDialog(R.string.SEH_ET1_A001, detailList);
			return;
		}
		else if ("S0K1".equals(resultCode)) {
			String appVersion = tabActivity.getAppObj().getAppVesion();
			if (!OtpUtils.isEmpty(appVersion))
			{
				AppSessionUtils.clearAllSessionData();
				detailList.add(appVersion);
				detailList.add(getErrorDetailCode(resultCode, "10", resultDetail));
				showTaskErrorActivity(R.string.SEH_ET1_K1, detailList, false, true, true, true);
				return;
			}
			else
			{
				// With no application version, the code is rewritten to A999/27 and the method
				// calls itself once. That call ends in the A999 branch.
				resultCode = "A999";
				resultDetail = "27";
				settingTaskError();
				return;
			}
		}
		else if ("S0EX".equals(resultCode)) {
			detailList.add(Integer.valueOf(R.string.S24_NAME));
			detailList.add(getErrorDetailCode(resultCode, "10", resultDetail));
			showTaskErrorDialog(R.string.SEH_ET2_A001, detailList);
			return;
		}
		else if ("A000".equals(resultCode)) {
			detailList.add(getErrorDetailCode(resultCode, "10", resultDetail));
			showTaskErrorDialog(R.string.SEH_ET3_A100, detailList);
			return;
		}
		else if ("A001".equals(resultCode)) {
			detailList.add(Integer.valueOf(R.string.S24_NAME));
			detailList.add(getErrorDetailCode(resultCode, "10", resultDetail));
			showTaskErrorDialog(R.string.SEH_ET2_A001, detailList);
			return;
		}
		else if ("A002".equals(resultCode)) {
			detailList.add(Integer.valueOf(R.string.S24_NAME));
			detailList.add(getErrorDetailCode(resultCode, "10", resultDetail));
			showTaskErrorDialog(R.string.SEH_ET2_A001, detailList);
			return;
		}
		else if ("A003".equals(resultCode)) {
			detailList.add(Integer.valueOf(R.string.S24_NAME));
			detailList.add(getErrorDetailCode(resultCode, "10", resultDetail));
			showTaskErrorDialog(R.string.SEH_ET2_A001, detailList);
			return;
		}
		else if ("A006".equals(resultCode)) {
			detailList.add(Integer.valueOf(R.string.S24_NAME));
			detailList.add(getErrorDetailCode(resultCode, "10", resultDetail));
			showTaskErrorDialog(R.string.SEH_ET2_A001, detailList);
			return;
		}
		else if ("A007".equals(resultCode)) {
			AppSessionUtils.clearAllSessionData();
			detailList.add(Integer.valueOf(R.string.S24_NAME));
			detailList.add(getErrorDetailCode(resultCode, "10", resultDetail));
			showTaskErrorActivity(R.string.SEH_ET2_A001, detailList, false, false, true, true);
			return;
		}
		else if ("A008".equals(resultCode)) {
			detailList.add(Integer.valueOf(R.string.S24_NAME));
			detailList.add(getErrorDetailCode(resultCode, "10", resultDetail));
			showTaskErrorDialog(R.string.SEH_ET2_A001, detailList);
			return;
		}
		else if ("A009".equals(resultCode)) {
			detailList.add(Integer.valueOf(R.string.S24_NAME));
			detailList.add(getErrorDetailCode(resultCode, "10", resultDetail));
			showTaskErrorDialog(R.string.SEH_ET2_A001, detailList);
			return;
		}
		else if ("A010".equals(resultCode)) {
			detailList.add(Integer.valueOf(R.string.S24_NAME));
			detailList.add(getErrorDetailCode(resultCode, "10", resultDetail));
			showTaskErrorDialog(R.string.SEH_ET2_A001, detailList);
			return;
		}
		else if ("A011".equals(resultCode)) {
			detailList.add(Integer.valueOf(R.string.S24_NAME));
			detailList.add(getErrorDetailCode(resultCode, "10", resultDetail));
			showTaskErrorDialog(R.string.SEH_ET2_A001, detailList);
			return;
		}
		else if ("A012".equals(resultCode)) {
			detailList.add(Integer.valueOf(R.string.S24_NAME));
			detailList.add(getErrorDetailCode(resultCode, "10", resultDetail));
			showTaskErrorDialog(R.string.SEH_ET2_A001, detailList);
			return;
		}
		else if ("A013".equals(resultCode)) {
			detailList.add(Integer.valueOf(R.string.S24_NAME));
			detailList.add(getErrorDetailCode(resultCode, "10", resultDetail));
			showTaskErrorDialog(R.string.SEH_ET2_A001, detailList);
			return;
		}
		else if ("A014".equals(resultCode)) {
			detailList.add(Integer.valueOf(R.string.S24_NAME));
			detailList.add(getErrorDetailCode(resultCode, "10", resultDetail));
			showTaskErrorDialog(R.string.SEH_ET2_A001, detailList);
			return;
		}
		else if ("A015".equals(resultCode)) {
			AppSessionUtils.clearAllSessionData();
			detailList.add(Integer.valueOf(R.string.S24_NAME));
			detailList.add(getErrorDetailCode(resultCode, "10", resultDetail));
			showTaskErrorActivity(R.string.SEH_ET2_A001, detailList, false, false, true, true);
			return;
		}
		else if ("A016".equals(resultCode)) {
			detailList.add(Integer.valueOf(R.string.S24_NAME));
			detailList.add(getErrorDetailCode(resultCode, "10", resultDetail));
			showTaskErrorDialog(R.string.SEH_ET2_A001, detailList);
			return;
		}
		else if ("A999".equals(resultCode)) {
			detailList.add(getErrorDetailCode(resultCode, "10", resultDetail));
			showTaskErrorActivity(R.string.SEH_ET6_A999, detailList, false, false, true, true);
			return;
		}
		else if (resultCode.startsWith("S0")) {
			detailList.add(Integer.valueOf(R.string.S24_NAME));
			detailList.add(getErrorDetailCode(resultCode, "10", resultDetail));
			showTaskErrorActivity(R.string.SEH_ET2_A001, detailList, false, false, true, true);
			return;
		}
		else {
			// Any code not handled above is reported as A999/28 through showErrorActivity
			// directly, without clearing the response data or the task.
			detailList.add(getErrorDetailCode("A999", "10", "28"));
			showErrorActivity(R.string.SEH_ET6_A999, detailList, false, false, true, true);
			return;
		}
	}

	/**
	 * Like showTaskErrorActivity, this clears the response data and drops the task before showing
	 * a dialog instead of a screen.
	 */
	private void showTaskErrorDialog(int errorId, ArrayList<Object> detailCodes) {
//		内部リソースの破棄
		clearResponseData();

//		タスク終了
		addTokenTask = null;

		showErrorDialog(errorId, detailCodes);
	}

	@Override
	public void onDetach() {
		super.onDetach();

//		通知 解除
		LocalBroadcastManager.getInstance(tabActivity).unregisterReceiver(tokenReceiver);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

//		通知 設定
		IntentFilter filter = new IntentFilter(AddTokenFragment.class.getName());
		// The action string is this class's fully qualified name, so only local broadcasts sent
		// with that action reach the receiver. This call relies on tabActivity being available
		// once super.onAttach has returned.
		LocalBroadcastManager.getInstance(tabActivity).registerReceiver(
				tokenReceiver, filter);
	}

//	Fragmentが非アクティブ状態時
//	入力欄の状態をAPPOBJのintentに保持
	@Override
	public void onPause() {
		super.onPause();

//		処理中ダイアログを閉じる
		if (addTokenTask != null) {
			// Only the progress dialog is dismissed. The task itself keeps running, and onResume()
			// reattaches it.
			addTokenTask.dismissDialog();
		}

//		アプリオブジェクトのインテントオブジェクトを取得
		Intent inputCache = tabActivity.getAppObj().getIntent();

		// The same view-ID keys that onCreateView reads are written here, including the password
		// field's text and the checkbox state. Nothing is cached when the application object has
		// no intent.
		if (inputCache != null) {
			EditText etService = (EditText)rootView.findViewById(R.id.S24_et_service_id);
			EditText etUserName = (EditText)rootView.findViewById(R.id.S24_et_user_id);
			CheckBox checkBox = (CheckBox)rootView.findViewById(R.id.S24_checkbox);

			inputCache.putExtra(String.valueOf(R.id.S24_et_service_id), etService.getText().toString());
			inputCache.putExtra(String.valueOf(R.id.S24_et_user_id), etUserName.getText().toString());
			inputCache.putExtra(String.valueOf(R.id.S24_checkbox), checkBox.isChecked());

			EditText etPassword;

//			パスワード
			if (Build.VERSION.SDK_INT < 11) {
				etPassword = (EditText)rootView.findViewById(R.id.S24_et_use_password);
                inputCache.putExtra(String.valueOf(R.id.S24_et_use_password), etPassword.getText().toString());
			}
			else {
				etPassword = (EditText)rootView.findViewById(R.id.S24_et_use_password);
                inputCache.putExtra(String.valueOf(R.id.S24_et_use_password), etPassword.getText().toString());
			}
		}
	}

//	Fragmentが再びアクティブになったとき
//	処理中タスクがあれば再接続する
	@Override
	public void onResume() {
		super.onResume();

		// A task still running after re-creation is looked up by class and reattached to the
		// current activity. addTokenTask then points at it again, so cancellation checks and
		// dialog handling refer to the live task.
		AddTokenTask2 addDialog = (AddTokenTask2)appManager.findRunningTask(AddTokenTask2.class);
		if (addDialog != null) {
			addTokenTask = addDialog;
			addTokenTask.attachActivity(tabActivity);
		}
	}




}
