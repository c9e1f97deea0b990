/*
 * Runs the setup screen of a one-time-password app. acceptInit checks the service ID, user ID and
 * setup password the user typed, checks the agreement box, rejects forbidden or already-registered
 * IDs, and then starts an InitRequestTask. acceptFirstInit takes a server reply stream and status
 * code and parses a fixed-offset Shift-JIS record into a TokenInfo. It downloads the record's
 * images and imports the token through AndroidSecurIDLib, either from an embedded CTF string or
 * from a Base64 token file. Failures are never thrown: they are left in errorCode and
 * errorDetailCode, and settingTaskError turns them into a dialog or error screen. responseData,
 * tokenInfo and the error fields are shared state that clearResponseData wipes; a nested class
 * supplies a follow-on message screen.
 */
package jp.co.renriza.onetimepassworda;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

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
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;

import jp.co.renriza.onetimepassworda.bean.InquiryInfo;
import jp.co.renriza.onetimepassworda.bean.PictureInfo;
import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.bean.UiInfo;
import jp.co.renriza.onetimepassworda.common.BaseActivity;
import jp.co.renriza.onetimepassworda.common.InputValidator;
import jp.co.renriza.onetimepassworda.common.MessageActivity;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;
import jp.co.renriza.onetimepassworda.utils.FileUtils;
import jp.co.renriza.onetimepassworda.view.ButtonForImage;
import app.errors.OtpUtils;

/**
 * 初期化１(S01)画面クラス
 *
 * <p>S01_init_activity
 *
 */
public class InitActivity extends BaseActivity {

	/** レスポンスデータの文字コード */
	private static final String CD_SHIFT_JIS = "Shift-JIS";
	/** 入力されたＩＤ */
	private String serviceId;
	/** 入力されたユーザＩＤ */
	private String userId;
	/** 入力された利用初期化用パスワード */
	String usePassword;
	/** デバイスＩＤ */
	String deviceInfo;
	/** 確認項目にチェックされているか否かの判定 true：チェックあり false：チェックなし */
	private boolean checkedAgreement;
	/** 利用初期化用パスワード */
	private StringBuilder passwordBuffer = new StringBuilder();

	/** 初期化タスク */
	InitRequestTask initTask;

	/** サーバーから受け取ったレスポンス	*/
	private byte[] responseData;
	/** トークン */
	TokenInfo tokenInfo;
	/** エラー発生時エラーコード */
	String errorCode;
	/** エラー発生時エラー詳細コード */
	String errorDetailCode;

	/**
	 * Found in onCreate; it is the root layout of this screen.
	 */
	LinearLayout linearLayout;

	/**
	 * Obtained from the system in onCreate.
	 */
	InputMethodManager inputMethodManager;


	/**
	 * サーバーからのレスポンス受入。<br>
	 * レスポンスデータを解析し、以下の情報を設定する。<br>
	 * ・{@link TokenInfo}<br>
	 * ・シリアルNO。<br>
	 * ・画像ファイル<br>
	 *
	 * @param inStream サーバーからのレスポンスデータ
	 * @param responseCode サーバーからのレスポンスコード
	 */
	final void acceptFirstInit(InputStream inStream, Integer responseCode) {

		// Needed near the end of the method to read the image base URL (R.string.IMG_URL).
		Resources res = getResources();

		/* HTTPレスポンスを受け取れなかった場合 */
		if(inStream == null){
			// Every failure in this method sets errorCode plus errorDetailCode and returns;
			// nothing is thrown. A null stream means no HTTP reply at all (A000/01).
			errorCode = "A000";
			errorDetailCode = "01";
			return;
		}

		/* HTTPレスポンスコードの判定 */
		if (responseCode != HttpURLConnection.HTTP_OK) {
			// Any status other than 200 is A000/02, even when a body is present.
			errorCode = "A000";
			errorDetailCode = "02";
			return;
		}

		// サーバーから受け取ったレスポンスを、Shift-JISのバイト列に変換する。
		try {

			// The reply is read as text and turned back into Shift-JIS bytes. Every offset used
			// below is a byte offset into this array.
			responseData = AppSessionUtils.readStream(inStream).getBytes(CD_SHIFT_JIS);

		} catch (UnsupportedEncodingException e) {

			// Both encoding and read failures end as A999, with detail codes 21 and 22 telling
			// them apart.
			errorCode = "A999";
			errorDetailCode = "21";
			return;

		} catch (IOException e) {
			// A read failure from the stream lands here.
			errorCode = "A999";
			errorDetailCode = "22";
			return;
		}

		/*
		 * レスポンス長チェック
		 */
		if (responseData.length < 1256
				&& responseData.length != 2) {
			// Only two lengths pass: exactly 2 bytes (a bare status) or at least 1256 bytes. For
			// example, a 500-byte reply fails with A001/00 before its status is read.
			errorCode = "A001";
			errorDetailCode = "00";
			return;
		}

		/* レスポンスチェック */
		byte[] InitStatusByte = responseData;
		// The status is the first two bytes. Each branch below except the first records an error
		// code of "S0" plus the status and returns.
		String initStatus = OtpUtils.readShiftJisField(InitStatusByte, 0, 2);
		/* レスポンスOK（トークン情報あり）の場合 */
		if ("OK".equals(initStatus) && responseData.length >= 1256) {
			// This is the only branch that continues. It needs "OK" and a full-length record, so
			// every later step can assume tokenInfo is non-null.
			tokenInfo = new TokenInfo();
		} else if ("OK".equals(initStatus) && responseData.length == 2) {
			// "OK" with no token record (a 2-byte reply) is reported as A002.
			errorCode = "A002";
			errorDetailCode = "00";
			return;
		} else if ("A1".equals(initStatus)) {
			errorCode = "S0A1";
			errorDetailCode = "00";
			return;
		} else if ("A2".equals(initStatus)) {
			errorCode = "S0A2";
			errorDetailCode = "00";
			return;
		} else if ("A3".equals(initStatus)) {
			errorCode = "S0A3";
			errorDetailCode = "00";
			return;
		} else if ("A6".equals(initStatus)) {
			errorCode = "S0A6";
			errorDetailCode = "00";
			return;
		} else if ("B1".equals(initStatus)) {
			errorCode = "S0B1";
			errorDetailCode = "00";
			return;
		} else if ("B4".equals(initStatus)) {
			errorCode = "S0B4";
			errorDetailCode = "00";
			return;
		} else if ("B5".equals(initStatus)) {
			errorCode = "S0B5";
			errorDetailCode = "00";
			return;
		} else if ("C1".equals(initStatus)) {
			errorCode = "S0C1";
			errorDetailCode = "00";
			return;
		} else if ("C4".equals(initStatus)) {
			errorCode = "S0C4";
			errorDetailCode = "00";
			return;
		} else if ("D1".equals(initStatus)) {
			errorCode = "S0D1";
			errorDetailCode = "00";
			return;
		} else if ("F1".equals(initStatus)) {
			errorCode = "S0F1";
			errorDetailCode = "00";
			return;
		} else if ("G1".equals(initStatus)) {
			errorCode = "S0G1";
			errorDetailCode = "00";
			return;
		} else if ("K1".equals(initStatus)) {
			errorCode = "S0K1";
			errorDetailCode = "00";
			return;
		} else if ("EX".equals(initStatus)) {
			errorCode = "S0EX";
			errorDetailCode = "00";
			return;
		} else {
			// Statuses not listed above still become "S0" plus the status, e.g. "Z9" becomes
			// "S0Z9". settingTaskError's startsWith("S0") branch handles those.
			String errCode = "S0" + initStatus;
			errorCode = errCode;
			errorDetailCode = "00";
			return;
		}
		/*
		 * 以降は、レスポンスOK/データありが前提。
		 */

		/* OTP機能有無 */
		String useAuthMode = OtpUtils.readShiftJisField(InitStatusByte, 1255, 1);
		// The mode byte sits at 1255, just before the variable part that starts at 1256. It
		// decides which payload is read and which import path runs.
		tokenInfo.setUseAuthMode(useAuthMode);

		/* ＣＴＦファイル利用時はレスポンス長が固定 */
		if ("0".equals(tokenInfo.getUseAuthMode())) {
			// In mode "0" the reply must be exactly 1337 bytes: the 1256-byte header plus the
			// 81-byte CTF field read below. Too short gives A001, too long gives A003.
			if (responseData.length < 1337) {
				errorCode = "A001";
				errorDetailCode = "00";
				return;
			}
			if (responseData.length > 1337) {
				errorCode = "A003";
				errorDetailCode = "00";
				return;
			}
		}

		/**
		 * （1）レスポンスデータ<br>
		 *   トークン名、PINモード永続値、有効期限、OTP機能有無をトークンに設定する。<br>
		 */

		tokenInfo.setId(null);
		// The service ID comes from the app object, not from the reply. In startup case 0,
		// acceptInit stored it from the input field.
		tokenInfo.setServiceId(getAppObj().getServiceId());

		/* トークン名 */
		tokenInfo.setName(OtpUtils.readShiftJisField(InitStatusByte, 3, 28));

		/* PINモード永続値 */
		tokenInfo.setPinMode(OtpUtils.readShiftJisField(InitStatusByte, 2, 1));

		/* 有効期限 */
		String expDate = OtpUtils.readShiftJisField(InitStatusByte, 31, 8);

		/* ＣＴＦファイル取り込み */
		tokenInfo.setCtfFlg(OtpUtils.readShiftJisField(InitStatusByte, 39, 1));

		/* TOKENCODE再同期認証フラグ */
		tokenInfo.setResynchAuthFlg(OtpUtils.readShiftJisField(InitStatusByte, 40, 1));

		/* シリアル番号 */
		tokenInfo.setSerialNumber(null);
		// Serial number, update-check date, begin date and device ID are cleared here. Only the
		// serial number is filled in later, and only after a successful import.
		tokenInfo.setCtfUpdateCheckStartDate(null);

		/* 壊れたデータ */
		tokenInfo.setBrokenDataFlg(false);

		/* 利用開始日 */
		tokenInfo.setBeginDate(null);

		/* ＣＴＦファイル・ソフトウェアトークン区分取得 （提供方式） */
		tokenInfo.setProvideAuthMode(OtpUtils.readShiftJisField(InitStatusByte, 1254, 1));

		/* デバイスＩＤ */
		tokenInfo.setDeviceId(null);

		/* ＣＴＦファイル */
		if ("0".equals(tokenInfo.getUseAuthMode())) {
			// CTF payload: the 81 bytes at offset 1256.
			tokenInfo.setCtf(OtpUtils.readShiftJisField(InitStatusByte, 1256, 81).toCharArray());
		}

		/* ソフトウェアトークンファイル */
		if ("1".equals(tokenInfo.getUseAuthMode())) {
			// Token-file payload: everything after offset 1256, so its length follows the reply
			// length. For example, a 2000-byte reply gives 744 chars.
			tokenInfo.setRsats(OtpUtils.readShiftJisField(InitStatusByte, 1256, (responseData.length - 1256)).toCharArray());
		}

		/** （2）レスポンスデータ : UIインフォメーション ： 画面項目の色情報。<br> */
		UiInfo uiInfo = new UiInfo();
		/* タイトルバー背景色 */
		uiInfo.setTitleBgColor(OtpUtils.readShiftJisField(InitStatusByte, 836, 6));
		/* タイトルバー文字色 */
		uiInfo.setTitleFontColor(OtpUtils.readShiftJisField(InitStatusByte, 842, 6));
		/* 見出しバー背景色 */
		uiInfo.setCaptionBgColor(OtpUtils.readShiftJisField(InitStatusByte, 848, 6));
		/* 見出しバー文字色 */
		uiInfo.setCaptionFontColor(OtpUtils.readShiftJisField(InitStatusByte, 854, 6));
		/* 画面内共通文字色 */
		uiInfo.setFontColor(OtpUtils.readShiftJisField(InitStatusByte, 860, 6));
		// The five colours are consecutive 6-byte fields from 836 to 865. Each is later checked by
		// isSixDigitHex.
		tokenInfo.setUiInfo(uiInfo);

		/* 画像情報：３件 */

		final ArrayList<PictureInfo> picList = new ArrayList<PictureInfo>();

		/** 画像1 */
		PictureInfo picInfo1 = new PictureInfo();
		/* 画像1 - ファイル名 */
		picInfo1.setFilename(OtpUtils.readShiftJisField(InitStatusByte, 41, 16));
		/* 画像1 - URL */
		picInfo1.setUrl(OtpUtils.readShiftJisField(InitStatusByte, 57, 248));
		/* 画像1 - OTP利用：選択区分 */
		picInfo1.setOtpAddFlg(OtpUtils.readShiftJisField(InitStatusByte, 305, 1));

		/** 画像2 */
		PictureInfo picInfo2 = new PictureInfo();
		/* 画像2 - ファイル名 */
		picInfo2.setFilename(OtpUtils.readShiftJisField(InitStatusByte, 306, 16));
		/* 画像2 - URL */
		picInfo2.setUrl(OtpUtils.readShiftJisField(InitStatusByte, 322, 248));
		/* 画像2 - OTP利用：選択区分 */
		picInfo2.setOtpAddFlg(OtpUtils.readShiftJisField(InitStatusByte, 570, 1));

		/** 画像3 */
		PictureInfo picInfo3 = new PictureInfo();
		/* 画像3 - ファイル名 */
		picInfo3.setFilename(OtpUtils.readShiftJisField(InitStatusByte, 571, 16));
		/* 画像3 - URL */
		picInfo3.setUrl(OtpUtils.readShiftJisField(InitStatusByte, 587, 248));
		/* 画像3 - OTP利用：選択区分 */
		picInfo3.setOtpAddFlg(OtpUtils.readShiftJisField(InitStatusByte, 835, 1));

		/* 画像1, 2, 3 */
		picList.add(picInfo1);
		// The list always holds the three PictureInfo blocks. Each block is 266 bytes: a 16-byte
		// name, a 248-byte URL and a 1-byte flag. The first runs 41+16=57, 57+248=305, ending at
		// 305, so the next block starts at 306.
		picList.add(picInfo2);
		picList.add(picInfo3);

		/* お問い合わせ先情報 */
		InquiryInfo inquiryInfo = new InquiryInfo();
		// The contact fields fill 866 to 1253: 866+48=914, 914+20=934, 934+64=998, 998+256=1254.
		// The provide-mode byte (1254) and the use-mode byte (1255) follow.
		inquiryInfo.setInquiry(OtpUtils.readShiftJisField(InitStatusByte, 866, 48));
		inquiryInfo.setPhoneNumber(OtpUtils.readShiftJisField(InitStatusByte, 914, 20));
		inquiryInfo.setMailAddress(OtpUtils.readShiftJisField(InitStatusByte, 934, 64));
		inquiryInfo.setWebSiteUrl(OtpUtils.readShiftJisField(InitStatusByte, 998, 256));
		tokenInfo.setInquiryInfo(inquiryInfo);

		/*
		 * レスポンス項目の検証
		 */
		/* PINモード永続値 */
		if (!InputValidator.isZeroOneOrTwo(tokenInfo.getPinMode())) {
			// The checks below run in a fixed order and the first failure wins. A reply with both
			// a bad PIN mode and bad colours reports only A006.
			errorCode = "A006";
			errorDetailCode = "00";
			return;
		}

		/* 有効期限 */
		try {
			// The 8-byte date from offset 31 is parsed only here, after the PIN check. A
			// ParseException becomes A008.
			tokenInfo.setExpirationDate(OtpUtils.parseDate(expDate));
		} catch (ParseException e) {
			errorCode = "A008";
			errorDetailCode = "00";
			return;
		}

		/* ＣＴＦファイル取り込み */
		if (!InputValidator.isBinaryFlag(tokenInfo.getCtfFlg())) {
			// The CTF flag must pass isBinaryFlag (A009).
			errorCode = "A009";
			errorDetailCode = "00";
			return;
		}

		/* TOKENCODE再同期認証フラグ */
		if (!InputValidator.isZeroOrOneValue(tokenInfo.getResynchAuthFlg())) {
			// The resynch flag must pass isZeroOrOneValue (A010).
			errorCode = "A010";
			errorDetailCode = "00";
			return;
		}

		/* 画像情報 */
		for (PictureInfo picture : picList) {
			if(!InputValidator.isPictureInfoValid(picture)) {
				// Each picture is checked on its own first; any failure gives A011.
				errorCode = "A011";
				errorDetailCode = "00";
				return;
			}
		}

		/* 画像情報（全体） */
		if (!InputValidator.isPictureSetValid(picList)) {
			// Then the three are checked as a set, also reported as A011.
			errorCode = "A011";
			errorDetailCode = "00";
			return;
		}

		/* 色情報 */
		if (!(InputValidator.isSixDigitHex(uiInfo.getTitleBgColor())
				&& InputValidator.isSixDigitHex(uiInfo.getTitleFontColor())
				&& InputValidator.isSixDigitHex(uiInfo.getCaptionBgColor())
				&& InputValidator.isSixDigitHex(uiInfo.getCaptionFontColor())
				&& InputValidator.isSixDigitHex(uiInfo.getFontColor()))) {
			// All five colours must pass, or the result is A012.
			errorCode = "A012";
			errorDetailCode = "00";
			return;
		}

		/* 提供方式 */
		if (!InputValidator.isZeroOrOneOption(tokenInfo.getProvideAuthMode())) {
			// The provide mode from byte 1254 must pass isZeroOrOneOption (A013).
			errorCode = "A013";
			errorDetailCode = "00";
			return;
		}

		/* OTP機能有無 */
		if (!InputValidator.isZeroOrOneState(tokenInfo.getUseAuthMode())) {
			// The use mode already chose which payload was read above. A value outside the
			// validator's range stops here (A014), before any import.
			errorCode = "A014";
			errorDetailCode = "00";
			return;
		}

		//入力チェック
		/* 問い合わせ先 */
		if(!InputValidator.isWithin48Chars(tokenInfo.getInquiryInfo().getInquiry())){
			// All four contact checks share A016 with detail 00, so the code does not say which
			// field failed.
			errorCode = "A016";
			errorDetailCode = "00";
			return;
		}

		/* 問い合わせ先 - 電話番号 */
		if(!InputValidator.isValidPhoneNumber(tokenInfo.getInquiryInfo().getPhoneNumber())){
			// Phone number check.
			errorCode = "A016";
			errorDetailCode = "00";
			return;
		}

		/* 問い合わせ先 - メールアドレス */
		if(!InputValidator.isValidEmail(tokenInfo.getInquiryInfo().getMailAddress())){
			// Mail address check.
			errorCode = "A016";
			errorDetailCode = "00";
			return;
		}

		/* 問い合わせ先 - URL */
		if(!InputValidator.isWithin256Chars(tokenInfo.getInquiryInfo().getWebSiteUrl())){
			// Web site URL check.
			errorCode = "A016";
			errorDetailCode = "00";
			return;
		}

		//画像ファイル取得
		ArrayList<PictureInfo> temp = new ArrayList<PictureInfo>();
		// The image base URL comes from app resources. If it is empty, no download is tried
		// (A999/23).
		String imgUrl = res.getString(R.string.IMG_URL);
		if (OtpUtils.isEmpty(imgUrl)) {
			// This guard returns before any image request is made.
			errorCode = "A999";
			errorDetailCode = "23";
			return;
		}
		// Pictures without a file name are skipped and never reach temp. The picList stored on the
		// token can therefore hold fewer than three entries.
		for (PictureInfo pic : picList) {

			//ファイル名なしは対象外
			if (OtpUtils.isEmpty(pic.getFilename())) {
				continue;
			}

			// Connect to URL
			InputStream inStrm = null;
			try {
				// The download URL is the base URL, then the service ID, then "/Android/", then
				// the file name.
				StringBuilder url = new StringBuilder().append(imgUrl)
					.append(String.valueOf(tokenInfo.getServiceId()))
					.append("/Android/")
					.append(pic.getFilename());
					// The running initTask and the app version are passed in with the URL. An
					// IOException while opening is A000/03.
					inStrm = AppSessionUtils.openInputStream(new URL(url.toString()), getAppObj().getAppVesion(), initTask);
			} catch (IOException e) {
				// Reported as a connection failure, like the HTTP errors at the top.
				errorCode = "A000";
				errorDetailCode = "03";
				return;
			}

			try {
				// If the task was cancelled or no stream came back, the method returns without
				// setting errorCode. tokenInfo is then left without a picture list or serial
				// number.
				if(!initTask.isCancelled() && inStrm != null){
					pic.setImageDataFromStream(inStrm);
				} else {
					//キャンセル時・取得できなかった場合は処理終了
					return;
				}
			} catch (OtpException e) {
				// An OtpException while reading the image data is A999/24.
				errorCode = "A999";
				errorDetailCode = "24";
				return;
			} finally {
				// The stream is closed on every path, including the early returns above. A close
				// failure is swallowed.
				if(inStrm != null){
					try {
						inStrm.close();
					} catch (IOException e) {
						//クローズ失敗は無視
					}
				}
			}

			// Only pictures that downloaded are kept.
			temp.add(pic);
		}
		// tokenInfo's picture list is replaced with the downloaded subset.
		tokenInfo.setPicList(temp);


		/*
		 * ＣＴＦ/ＲＳＡファイルを端末へ取り込み、シリアル番号を取得
		 */
		String serialNumber;
		// The token is imported only after every check and download has passed. The library
		// returns the serial number stored on the token at the end.
		if ("0".equals(tokenInfo.getUseAuthMode())) {
			/* ＣＴＦファイルの取り込み */
			AndroidSecurIDLib lib;
			try {
				// A failure to create the library is A007 with detail 00 or 01.
				lib = new AndroidSecurIDLib(this);
			} catch (InvalidParameterException e) {
				errorCode = "A007";
				errorDetailCode = "00";
				return;
			} catch (SecurIDLibException e) {
				errorCode = "A007";
				errorDetailCode = "01";
				return;
			}
			// Each library exception maps to its own A007 detail code, 02 to 13. The final
			// SecurIDLibException catch takes any other library exception as 14. The CTF text
			// comes from tokenInfo, and an empty byte array is passed as the second argument.
			try {
				/* ＣＴＦファイルからトークンをインポート */
				serialNumber = lib.importTokenFromCtf(String.valueOf(tokenInfo.getCtf()), new byte[0]);
			} catch (InvalidCtfFormatException e) {	// CTFファイル構文が不正
				errorCode = "A007";
				errorDetailCode = "02";
				return;
			} catch (CtfTypoChecksumException e) {	// CTF データのチェックサムが不正
				errorCode = "A007";
				errorDetailCode = "03";
				return;
			} catch (CtfPasswordIncorrectException e) {	// CTFファイルのパスワードが違う
				errorCode = "A007";
				errorDetailCode = "04";
				return;
			} catch (CtfExpiredDeathDateException e) {	// CTFの有効期限切れ
				errorCode = "A007";
				errorDetailCode = "05";
				return;
			} catch (InvalidParameterException e) {	// パラメータ不正
				errorCode = "A007";
				errorDetailCode = "06";
				return;
			} catch (UnsupportedTokenFormatException e) {	// 非対応のトークン形式
				errorCode = "A007";
				errorDetailCode = "07";
				return;
			} catch (DeviceIDInaccessibleException e) {	// デバイスIDを取得できない
				errorCode = "A007";
				errorDetailCode = "08";
				return;
			} catch (InvalidDeviceBindingException e) {	// デバイス紐づけ不正
				errorCode = "A007";
				errorDetailCode = "09";
				return;
			} catch (ExpiredTokenException e) {	// 有効期限切れのトークン
				errorCode = "A007";
				errorDetailCode = "10";
				return;
			} catch (DatabaseFullException e) {	// データ領域が満杯のためインポートできない
				errorCode = "A007";
				errorDetailCode = "11";
				return;
			} catch (DatabaseException e) {	// ＤＢエラー
				errorCode = "A007";
				errorDetailCode = "12";
				return;
			} catch (TokenImportFailureException e) {	// インポート失敗の例外
				errorCode = "A007";
				errorDetailCode = "13";
				return;
			} catch (SecurIDLibException e) {	// 任意のライブラリ例外
				errorCode = "A007";
				errorDetailCode = "14";
				return;
			}

		} else if ("1".equals(tokenInfo.getUseAuthMode())) {

			/* ソフトウェアトークンファイルの取り込み */
			//文字列のRSATSをBASE64デコードしてファイルに保存
			byte[] rsats;
			try {
				// The payload is read again from responseData, not from tokenInfo. Any exception
				// here, including a Base64 decode failure, is A015/14.
				String rsatsTemp = OtpUtils.readShiftJisField(responseData, 1256, responseData.length - 1256);
				rsats = Base64.decode(rsatsTemp, Base64.DEFAULT);

			} catch (Exception e) {
				errorCode = "A015";
				errorDetailCode = "14";
				return;
			}

			// The temporary file is named from a Tokyo-time millisecond timestamp plus ".rsats".
			// It is placed in the app's private data directory.
			String tmpFileStr = OtpUtils.tokyoTimestampMillis() + ".rsats";

			String dataDir = getApplicationInfo().dataDir;
			String rsatsFileName = dataDir + File.separator + tmpFileStr;
			// If the decoded bytes cannot be written, the result is A015/13 and no import is
			// tried.
			boolean result = FileUtils.saveFile(rsatsFileName, rsats);
			if (!result) {
				errorCode = "A015";
				errorDetailCode = "13";
				return;
			}

			/* （ステップ１．）ライブラリの初期化を行う。 */
			AndroidSecurIDLib lib;
			try {
				// Same library setup as the CTF path, but reported under A015.
				lib = new AndroidSecurIDLib(this);
			} catch (InvalidParameterException e) {
				errorCode = "A015";
				errorDetailCode = "00";
				return;
			} catch (SecurIDLibException e) {
				errorCode = "A015";
				errorDetailCode = "01";
				return;
			}

			/* （ステップ２．）保存した.rsatsファイルから端末にトークンをインポート */
			try {

				// The import reads the saved file. Its result is the serial number, and the
				// exception mapping below gives A015 detail codes 02 to 12.
				String tokenImportResult = lib.importTokenFromFile(rsatsFileName, new byte[0]);
				serialNumber = tokenImportResult;

			} catch (InvalidParameterException e) {   // パラメータに誤り
				errorCode = "A015";
				errorDetailCode = "02";
				return;
			} catch (DecryptFailException e) {   // 復号に失敗
				errorCode = "A015";
				errorDetailCode = "03";
				return;
			} catch (DeviceIDInaccessibleException e) {   // デバイス IDが読み取り不可
				errorCode = "A015";
				errorDetailCode = "04";
				return;
			} catch (InvalidDeviceBindingException e) {   // デバイス紐づけ不正
				errorCode = "A015";
				errorDetailCode = "05";
				return;
			} catch (WrongFormFactorException e) {   // トークンファイルの指定形式が異なる
				errorCode = "A015";
				errorDetailCode = "06";
				return;
			} catch (UnsupportedTokenFormatException e) {   // 非対応のトークンファイル
				errorCode = "A015";
				errorDetailCode = "07";
				return;
			} catch (ExpiredTokenException e) {   // トークンの期限切れ
				errorCode = "A015";
				errorDetailCode = "08";
				return;
			} catch (DatabaseException e) {   // 一般のデータベースエラー
				errorCode = "A015";
				errorDetailCode = "09";
				return;
			} catch (DatabaseFullException e) {   // データベースがいっぱい
				errorCode = "A015";
				errorDetailCode = "10";
				return;
			} catch (TokenImportFailureException e) {   // インポート失敗の例外
				errorCode = "A015";
				errorDetailCode = "11";
				return;
			} catch (SecurIDLibException e) {   // 任意のライブラリ例外
				errorCode = "A015";
				errorDetailCode = "12";
				return;
			} finally {
				//ファイル削除
				try {
					// The temporary file is deleted once the import has finished, whatever its
					// result. A failed delete does not stop the flow.
					FileUtils.deleteFile(rsatsFileName);
				} catch (OtpException e) {
					//削除失敗は無視
				}
			}

		} else {
			// Any use mode other than "0" or "1" is A999/25.
			errorCode = "A999";
			errorDetailCode = "25";
			return;
		}

		// The serial number is set only at the very end. A token with a serial number therefore
		// passed every step above.
		tokenInfo.setSerialNumber(serialNumber);

	}

	/**
	 * 確認ボタン押下時のメイン処理。<br>
	 * （トークン初期化処理）<br>
	 * <br>
	 * （1）入力チェック<br>
	 * （2）確認項目にチェックが入っているか確認<br>
	 * （3）禁止IDか否かの判定<br>
	 * （4）既に同一IDのSecurID Tokenが登録済みか否かの判定<br>
	 * （5）デバイスIDの取得<br>
	 * （6）initタスクの実行<br>
	 */
	final void acceptInit() {

		// These views are read each time the confirm action runs, so the latest typed values are
		// used.
		EditText editTextId = (EditText) findViewById(R.id.S01_et_service_id);
		EditText editTextUserId = (EditText) findViewById(R.id.S01_et_user_id);
		CheckBox checkBox = (CheckBox) findViewById(R.id.S01_checkbox);

		//ユーザ情報取得（ＩＤ、ユーザＩＤ）
		serviceId = editTextId.getText().toString();
		// The raw text is taken as is. The checks below do not trim spaces, and checkInputUserId
		// rejects them.
		userId = editTextUserId.getText().toString();
		//確認項目にチェックが入っているか確認
		checkedAgreement = checkBox.isChecked();

		int apiVersion = android.os.Build.VERSION.SDK_INT;

		EditText editTextPassword = (EditText)findViewById(R.id.S01_et_use_password);

		// The password is read from the masked EditText. onCreate also gives that field
		// passwordBuffer.
		usePassword = editTextPassword.getText().toString();

		// 起動情報を判別
		ArrayList<Object> errList = new ArrayList<Object>();
		// Startup info 0 is a full entry with ID, user ID and password. 1 asks only for the
		// password, because onCreate hid the ID fields. Any other value clears temporary session
		// data and shows A999/01.
		switch (getAppObj().getStartUpInfo()) {

		case 0:

			//入力チェックNG
			if(!checkInputServiceId() || !checkInputUserId() || !checkInputPassword()){
				// The three checks short-circuit in order: service ID, user ID, password. All of
				// them report the same A911 code.
				errList.add(getErrorDetailCode("A911", "00", "00"));
				showErrorDialog(R.string.SEH_ET5_A001, errList);
				return;
			}

			//確認項目
			if (!checkedAgreement) {
				// An unchecked agreement box shows a dialog with an empty error list.
				showErrorDialog(R.string.FORMS24_MSG2, errList);
				return;
			}

			// The typed IDs are stored only in case 0. In case 1 the app object must already hold
			// them from elsewhere.
			getAppObj().setServiceId(serviceId.toCharArray());
			getAppObj().setUserId(userId.toCharArray());

			break;

		// Only the password and the agreement box are checked here.
		case 1:

			//入力チェックNG
			if(!checkInputPassword()){
				errList.add(getErrorDetailCode("A911", "00", "00"));
				showErrorDialog(R.string.SEH_ET5_A001, errList);
				return;
			}

			//確認項目
			if (!checkedAgreement) {
				showErrorDialog(R.string.FORMS24_MSG2, errList);
				return;
			}

			break;

		default :	//想定外
			// Unknown startup info clears temporary session data before the error screen.
			AppSessionUtils.clearTemporarySessionData();
			errList.add(getErrorDetailCode("A999", "00", "01"));
			showErrorActivity(R.string.SEH_ET6_A999, errList, false, false, true, true);
			return;
		}


		//（3）禁止IDか否かの判定
		if(isForbiddenServiceId(getAppObj().getServiceId())){
			errList.add(getErrorDetailCode("A923",  "00" , "00"));
			showErrorDialog(R.string.SEH_ET1_A002, errList);	//禁止IDエラーダイアローグ表示
			return;
		}

		//（4）既に同一IDのSecurID Tokenが登録済みか否かの判定
		int checkResult;

		// isTokenAddable returns 0 when no matching token exists and 1 when one does. An
		// OtpException clears temporary session data and shows A999/02.
		try {
			//戻り値 0：なし、1：あり
			checkResult = AppSessionUtils.isTokenAddable(getAppObj().getServiceId(), getAppObj().getUserId_2());

		}catch (OtpException e){
			// Session data is cleared before the error screen is shown.
			AppSessionUtils.clearTemporarySessionData();
			errList.add(getErrorDetailCode("A999",  "00" , "02"));
			showErrorActivity(R.string.SEH_ET6_A999, errList, false, false, true, true);
			return;
		}

		// A match with an existing token gives the A916 dialog, and session data is kept.
		if (checkResult == 1){
			// 登録済みの値と、入力された値が同じ
			errList.add(getErrorDetailCode("A916",  "00" , "00"));
			showErrorDialog(R.string.SEH_ET5_A916, errList);	//トークン登録済みエラーダイアローグ表示
			return;
		}

		// The request goes ahead only when there is no match and no token is registered at all.
		// Any other case, e.g. result 0 with one token already registered, is A999/03.
		if((checkResult == 0) &&	getAppObj().getRegisteredTokenCount() == 0){
			//初期化要求へ

			//デバイスIDの取得
			deviceInfo = AppSessionUtils.getDeviceId();
			// An empty device ID is stored as "" rather than null.
			if(OtpUtils.isEmpty(deviceInfo)){deviceInfo="";};

			// A new task is created on each confirm. onResume reattaches a running one to a
			// recreated activity.
			initTask = new InitRequestTask(this);
			initTask.execute();

		}else{
			AppSessionUtils.clearTemporarySessionData();
			errList.add(getErrorDetailCode("A999",  "00" , "03"));
			showErrorActivity(R.string.SEH_ET6_A999, errList, false, false, true, true);
			return;
		}

	}

	/**
	 * パスワードが総合仕様に適合しているかチェック
	 *
	 * @return true:OK false:NG
	 */
	private boolean checkInputPassword() {
		// The password must be 1 to 100 ASCII letters or digits. For example, "abc123" passes,
		// while "abc-123" or a 101-char string fails.
		if(OtpUtils.isEmpty(usePassword)){
			return false;
		} else if(usePassword.length() > 100 || !usePassword.matches("^[0-9A-Za-z]*$")){	//最大文字数・半角英数字
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 入力されたサービス IDが 総合仕様に適合しているかチェック
	 *
	 * @return NG時false
	 */
	private boolean checkInputServiceId(){
		// The service ID must be non-empty, pass OtpUtils.isNumeric and be exactly 8 chars long.
		// For example, "12345678" passes and "1234567" fails on length.
		if(OtpUtils.isEmpty(serviceId)) {//未入力の場合
			return false;
		} else if (!OtpUtils.isNumeric(serviceId)){ //数字のみ以外
				return false;
		} else if(serviceId.length() != 8 ){
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 入力されたユーザＩＤが総合仕様に適合しているかチェック
	 *
	 * @return NG時false
	 */
	private boolean checkInputUserId(){
		//未入力の場合
		if (OtpUtils.isEmpty(userId)) return false;

		// The user ID may be at most 64 chars. Each char must be printable ASCII from '!' to '~'
		// outside the excluded groups below. That leaves ! # $ - . @ ^ _ ` ~, digits and letters;
		// "user.name@x" passes, while "a b" or any full-width char fails.
		final char[] chars = userId.toCharArray();

		//６４文字を超える場合エラー
		if(chars.length > 64) return false;

		for(char temp : chars){

			//半角英数記号以外（範囲外)
			if(temp < '!' || temp > '~') return false;
			//"
			if(temp == '"') return false;
			//%, &, ', (, ), *, +, ,
			if(temp >= '%' && temp <= ',') return false;
			//slash
			if(temp == '/') return false;
			//:, ;, <, =, >, ?
			if(temp >= ':' && temp <= '?') return false;
			//[, \, ]
			if(temp >= '[' && temp <= ']') return false;
			//{, |, }
			if(temp >= '{' && temp <= '}') return false;
		}

		// Reached only when every char passed.
		return true;
	}

	/**
	 * TokenInfoクリア Errorコードクリア
	 */
	final void clearResponseData() {

		// These are set to "" and not null. settingTaskError treats an empty code as A999/26.
		errorCode = "";
		errorDetailCode = "";

		if(responseData != null){
			// The reply bytes are overwritten with zeros before the reference is dropped, so this
			// array does not keep the token payload.
			for(int i = 0; i < responseData.length; i++){
				responseData[i] = 0x00;
			}
			responseData = null;
		}

		if(tokenInfo != null){
			// The token is destroyed, then the reference is released.
			tokenInfo.destroy();
			tokenInfo = null;
		}
	}


	/**
	 * Task内エラー発生時の処理。<br>
	 */
	final void settingTaskError() {

		// Unused below.
		Resources res = getResources();

		ArrayList<Object> errList = new ArrayList<Object>();

		// A missing code, library import failures (A007, A015), S0K1 and A999 clear all session
		// data. Every other code clears only temporary session data.
		if(OtpUtils.isEmpty(errorCode)
				|| "A007".equals(errorCode)
				|| "A015".equals(errorCode)
				|| "S0K1".equals(errorCode)
				|| "A999".equals(errorCode)) {
			AppSessionUtils.clearAllSessionData();
		} else {
			AppSessionUtils.clearTemporarySessionData();
		}

		if(OtpUtils.isEmpty(errorCode)){
			errList.add(getErrorDetailCode("A999", "00", "26"));
			showTaskErrorActivity(R.string.SEH_ET6_A999, errList, false, false, true, true);
			return;
		}

		// Each known code picks a message resource. Most also put the screen name first in the
		// list and then the code with "00" in the middle. Most branches show a dialog through
		// showTaskErrorDialog; A007, A015, S0K1 and A999 use the error screen.
		if ("S0A1".equals(errorCode)){
			errList.add(R.string.S01_NAME);
			errList.add(getErrorDetailCode(errorCode, "00" , errorDetailCode));
			showTaskErrorDialog(R.string.SEH_ET1_A001, errList);
			return;

		} else if ("S0A2".equals(errorCode)){
			// S0A2 and S0A3 share the same message.
			errList.add(getErrorDetailCode(errorCode, "00" , errorDetailCode));
			showTaskErrorDialog(R.string.SEH_ET1_A002, errList);
			return;

		} else if ("S0A3".equals(errorCode)){
			errList.add(getErrorDetailCode(errorCode, "00" , errorDetailCode));
			showTaskErrorDialog(R.string.SEH_ET1_A002, errList);
			return;

		} else if ("S0A6".equals(errorCode)){
			// S0A6 has a message of its own.
			errList.add(getErrorDetailCode(errorCode, "00" , errorDetailCode));
			showTaskErrorDialog(R.string.SEH_ET1_A6, errList);
			return;

		} else if ("S0B1".equals(errorCode)){
			// S0B1 shares the A001 message with S0A1, S0D1 and S0G1.
			errList.add(R.string.S01_NAME);
			errList.add(getErrorDetailCode(errorCode, "00" , errorDetailCode));
			showTaskErrorDialog(R.string.SEH_ET1_A001, errList);
			return;

		} else if ("S0B4".equals(errorCode)){
			// S0B4 has a message of its own.
			errList.add(getErrorDetailCode(errorCode, "00" , errorDetailCode));
			showTaskErrorDialog(R.string.SEH_ET1_B4, errList);
			return;

		} else if ("S0B5".equals(errorCode)){
			// S0B5 has a message of its own.
			errList.add(getErrorDetailCode(errorCode, "00" , errorDetailCode));
			showTaskErrorDialog(R.string.SEH_ET1_B5, errList);
			return;

		} else if ("S0C1".equals(errorCode)){
			// S0C1 has a message of its own.
			errList.add(getErrorDetailCode(errorCode, "00" , errorDetailCode));
			showTaskErrorDialog(R.string.SEH_ET1_C1, errList);
			return;

		} else if ("S0C4".equals(errorCode)){
			// S0C4 has a message of its own.
			errList.add(getErrorDetailCode(errorCode, "00" , errorDetailCode));
			showTaskErrorDialog(R.string.SEH_ET1_C4, errList);
			return;

		} else if ("S0D1".equals(errorCode)){
			// S0D1 uses the shared A001 message.
			errList.add(R.string.S01_NAME);
			errList.add(getErrorDetailCode(errorCode, "00" , errorDetailCode));
			showTaskErrorDialog(R.string.SEH_ET1_A001, errList);
			return;

		} else if ("S0F1".equals(errorCode)){
			// S0F1 uses the H1 message resource.
			errList.add(R.string.S01_NAME);
			errList.add(getErrorDetailCode(errorCode, "00" , errorDetailCode));
			showTaskErrorDialog(R.string.SEH_ET1_H1, errList);
			return;

		} else if ("S0G1".equals(errorCode)){
			// S0G1 uses the shared A001 message.
			errList.add(R.string.S01_NAME);
			errList.add(getErrorDetailCode(errorCode, "00" , errorDetailCode));
			showTaskErrorDialog(R.string.SEH_ET1_A001, errList);
			return;

		} else if("S0K1".equals(errorCode)){
			// When the app version is known, it is passed as the first list item, and the error
			// screen is called with isVerUp set to true.
			String version = getAppObj().getAppVesion();	//バージョン取得

			// All session data is cleared again before the version-update screen is shown.
			if(!OtpUtils.isEmpty(version)){
				AppSessionUtils.clearAllSessionData();
				errList.add(version);
				errList.add(getErrorDetailCode(errorCode, "00" , errorDetailCode));
				showTaskErrorActivity(R.string.SEH_ET1_K1, errList, false, true, true, true);
				return;
			}

			// With no version, the method calls itself as A999/27. That call clears all session
			// data and ends in the A999 branch, so the recursion stops after one level.
			errorCode = "A999";
			errorDetailCode = "27";
			settingTaskError();
			return;

		} else if ("S0EX".equals(errorCode)){
			// S0EX uses the same message as the A0xx format errors.
			errList.add(R.string.S01_NAME);
			errList.add(getErrorDetailCode(errorCode, "00" , errorDetailCode));
			showTaskErrorDialog(R.string.SEH_ET2_A001, errList);
			return;

		} else if ("A000".equals(errorCode)){
			// Every A000 connection error (details 01 to 03) shares one message.
			errList.add(getErrorDetailCode(errorCode, "00" , errorDetailCode));
			showTaskErrorDialog(R.string.SEH_ET3_A100, errList);
			return;

		} else if ("A001".equals(errorCode)){
			// The reply and field errors A001 to A016 share the SEH_ET2_A001 message and differ
			// only in their code.
			errList.add(R.string.S01_NAME);
			errList.add(getErrorDetailCode(errorCode, "00" , errorDetailCode));
			showTaskErrorDialog(R.string.SEH_ET2_A001, errList);
			return;

		} else if ("A002".equals(errorCode)){
			errList.add(R.string.S01_NAME);
			errList.add(getErrorDetailCode(errorCode, "00" , errorDetailCode));
			showTaskErrorDialog(R.string.SEH_ET2_A001, errList);
			return;

		} else if ("A003".equals(errorCode)){
			errList.add(R.string.S01_NAME);
			errList.add(getErrorDetailCode(errorCode, "00" , errorDetailCode));
			showTaskErrorDialog(R.string.SEH_ET2_A001, errList);
			return;

		} else if ("A006".equals(errorCode)){
			errList.add(R.string.S01_NAME);
			errList.add(getErrorDetailCode(errorCode, "00" , errorDetailCode));
			showTaskErrorDialog(R.string.SEH_ET2_A001, errList);
			return;

		} else if ("A007".equals(errorCode)){
			// An import failure goes to the error screen instead of a dialog.
			errList.add(R.string.S01_NAME);
			errList.add(getErrorDetailCode(errorCode, "00" , errorDetailCode));
			showTaskErrorActivity(R.string.SEH_ET2_A001, errList, false, false, true, true);
			return;
		} else if ("A008".equals(errorCode)){
			errList.add(R.string.S01_NAME);
			errList.add(getErrorDetailCode(errorCode, "00" , errorDetailCode));
			showTaskErrorDialog(R.string.SEH_ET2_A001, errList);
			return;
		} else if ("A009".equals(errorCode)){
			errList.add(R.string.S01_NAME);
			errList.add(getErrorDetailCode(errorCode, "00" , errorDetailCode));
			showTaskErrorDialog(R.string.SEH_ET2_A001, errList);
			return;

		} else if ("A010".equals(errorCode)){
			errList.add(R.string.S01_NAME);
			errList.add(getErrorDetailCode(errorCode, "00" , errorDetailCode));
			showTaskErrorDialog(R.string.SEH_ET2_A001, errList);
			return;

		} else if ("A011".equals(errorCode)){
			errList.add(R.string.S01_NAME);
			errList.add(getErrorDetailCode(errorCode, "00" , errorDetailCode));
			showTaskErrorDialog(R.string.SEH_ET2_A001, errList);
			return;

		} else if ("A012".equals(errorCode)){
			errList.add(R.string.S01_NAME);
			errList.add(getErrorDetailCode(errorCode, "00" , errorDetailCode));
			showTaskErrorDialog(R.string.SEH_ET2_A001, errList);
			return;

		} else if ("A013".equals(errorCode)){
			errList.add(R.string.S01_NAME);
			errList.add(getErrorDetailCode(errorCode, "00" , errorDetailCode));
			showTaskErrorDialog(R.string.SEH_ET2_A001, errList);
			return;

		} else if ("A014".equals(errorCode)){
			errList.add(R.string.S01_NAME);
			errList.add(getErrorDetailCode(errorCode, "00" , errorDetailCode));
			showTaskErrorDialog(R.string.SEH_ET2_A001, errList);
			return;

		} else if ("A015".equals(errorCode)){
			// The token-file import failure also goes to the error screen.
			errList.add(R.string.S01_NAME);
			errList.add(getErrorDetailCode(errorCode, "00" , errorDetailCode));
			showTaskErrorActivity(R.string.SEH_ET2_A001, errList, false, false, true, true);
			return;

		} else if ("A016".equals(errorCode)){
			// 問い合わせ先のフォーマットエラー
			errList.add(R.string.S01_NAME);
			// Contact-field format error.
			errList.add(getErrorDetailCode(errorCode, "00" , errorDetailCode));
			showTaskErrorDialog(R.string.SEH_ET2_A001, errList);
			return;
		} else if ("A999".equals(errorCode)){
			// The detail code set in acceptFirstInit is passed through, e.g. A999/24 for an image
			// read failure.
			errList.add(getErrorDetailCode(errorCode, "00" , errorDetailCode));
			showTaskErrorActivity(R.string.SEH_ET6_A999, errList, false, false, true, true);
			return;
		} else if (errorCode.startsWith("S0")){
			errList.add(R.string.S01_NAME);
			errList.add(getErrorDetailCode(errorCode, "00" , errorDetailCode));
			showErrorActivity(R.string.SEH_ET2_A001, errList, false, false, true, true);
			return;
		}

			//それ以外のエラーはA999として処理する
			errList.add(getErrorDetailCode("A999", "00" , "28"));
			showErrorActivity(R.string.SEH_ET6_A999, errList, false, false, true, true);
			return;
	}

	/**
	 * タスク内からのエラー画面の表示処理
	 * @param msgId メッセージResID
	 * @param arrayList エラーコードをまとめてArrayList化したもの
	 */
	final void showTaskErrorActivity(int msgId, ArrayList arrayList, boolean isMFTFail, boolean isVerUp, boolean isClear, boolean isAppInfoDelete) {

		// The reply and token are wiped before the screen changes, so a failed setup leaves no
		// token data here. initTask is set to null so onPause no longer dismisses its dialog.
		clearResponseData();
		//処理済みタスクの解除
		initTask = null;

		// The flags are passed through to BaseActivity's showErrorActivity as given.
		showErrorActivity(msgId, arrayList, isMFTFail, isVerUp, isClear, isAppInfoDelete);
	}

	/**
	 * タスク内からの通常のエラーダイアローグ表示処理
	 *
	 * @param msgId メッセージResID
	 * @param arrayList エラーコードをまとめてArrayList化したもの
	 */
	private void showTaskErrorDialog(int msgId, ArrayList arrayList) {

		// Same cleanup as showTaskErrorActivity, but the user stays on this screen with a dialog.
		clearResponseData();
		//処理済みタスクの解除
		initTask = null;

		// Delegates to BaseActivity's dialog display.
		showErrorDialog(msgId, arrayList);
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//レイアウト設定
		setContentView(R.layout.activity_init);



		//ソフトキーボード関連
		inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// The layout is kept in a field with the input method manager.
		linearLayout = (LinearLayout)findViewById(R.id.S01_linear_layout);



		/* 共通UIの初期化 */
		setTitleName(getString(R.string.S01_NAME));
		// The manual button in the title bar gets its own listener.
		getTitileRightBtnForManual().setOnClickListener(new InitManualClickListener(this));

		/* スクロールの制御 */
		ScrollView scrollView = (ScrollView)findViewById(R.id.S01_scrollView);
		// The scroll view takes focus before its children. The checkbox listeners below are given
		// the scroll view and the checkbox.
		scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		CheckBox checkBox = (CheckBox)findViewById(R.id.S01_checkbox);
		// フォーカス変更時に呼ばれる
		checkBox.setOnFocusChangeListener(new ScrollFocusChangeListener(this, scrollView, checkBox));
		// Clicks on the checkbox get a listener that receives the same scroll view and checkbox.
		checkBox.setOnClickListener(new InitScrollFocusClickListener(this, scrollView, checkBox));

		//ＩＤ、ユーザＩＤ
		TextView servidIdView = (TextView)findViewById(R.id.S01_tv_service_id);
		TextView userId = (TextView)findViewById(R.id.S01_tv_user_id);
		EditText editTextId = (EditText)findViewById(R.id.S01_et_service_id);
		EditText editTextUserId = (EditText)findViewById(R.id.S01_et_user_id);

		//Password mask
		EditText editTextPassword = maskViewEditText(R.id.S01_et_use_password, passwordBuffer);
		// The password field's editor action listener is given the checkbox.
		editTextPassword.setOnEditorActionListener(new PasswordEditorActionListener(this, checkBox));

		/* 確認ボタン */
		ButtonForImage btn = (ButtonForImage)findViewById(R.id.S01_btn_send);
		btn.setText(getResources().getString(R.string.SUBMIT_BUTTON));
		// Confirm button.
		btn.setOnClickListener(new InitAcceptClickListener(this));

		// Values saved by onPause are restored under the same keys, the view IDs as strings. A
		// missing boolean extra leaves the box unchecked.
		Intent intent = getAppObj().getIntent();
		//引き継ぎ情報を画面に設定
		editTextId.setText(intent.getStringExtra(String.valueOf(R.id.S01_et_service_id)));
		editTextUserId.setText(intent.getStringExtra(String.valueOf(R.id.S01_et_user_id)));
		editTextPassword.setText(intent.getStringExtra(String.valueOf(R.id.S01_et_use_password)));
		// The agreement box defaults to false when no value was saved.
		checkBox.setChecked(intent.getBooleanExtra(String.valueOf(R.id.S01_checkbox), false));

		// 起動情報を判別
		TextView tv = (TextView)findViewById(R.id.S01_tv_operation);
		ArrayList<Object> errList = new ArrayList<Object>();
		// The same startup info that acceptInit branches on picks the instruction text here. Case
		// 1 also hides both ID labels and fields.
		switch (getAppObj().getStartUpInfo()) {

		case 0:
			tv.setText(getString(R.string.FORMS01_MSG4));
			break;

		case 1:
			tv.setText(getString(R.string.FORMS01_MSG7));
			//ＩＤ、ユーザＩＤは非表示
			servidIdView.setVisibility(View.GONE);
			userId.setVisibility(View.GONE);
			editTextId.setVisibility(View.GONE);
			editTextUserId.setVisibility(View.GONE);
			break;

		// An unknown startup value shows A999 with detail 00 and skips the layout sizing below.
		default :	//想定外
			errList.add(getErrorDetailCode("A999", "00" , "00"));
			showErrorActivity(R.string.SEH_ET6_A999, errList, false, false, true, true);
			return;
		}

		// レイアウトサイズ変更
		updateLayout();
		setLayoutMarginWidthLevel1(tv, true, false);
		setLayoutMarginWidthLevel2(servidIdView, false, false);
		setLayoutMarginWidthLevel2(editTextId, false, false);
		setLayoutMarginWidthLevel2(userId, false, false);
		setLayoutMarginWidthLevel2(editTextUserId, false, false);
		setLayoutMarginWidthLevel2(findViewById(R.id.S01_tv_use_password), false, false);
		setLayoutMarginWidthLevel2(editTextPassword, false, false);
		setLayoutMarginWidthLevel2(findViewById(R.id.S01_tv_caution_overview), false, false);
		setLayoutMarginWidthLevel1(findViewById(R.id.S01_tv_caution_detail), false, false);
		setLayoutMarginWidthLevel2(findViewById(R.id.S01_checkbox), false, false);
		setLayoutMarginWidthLevel2(btn, false, true);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	protected void onPause() {
		super.onPause();

		// A running task's dialog is dismissed while the screen is paused.
		if(initTask != null){
			initTask.dismissDialog();
		}

		// 入力内容を保持する
		Intent intent = getAppObj().getIntent();
		// The current entries, the password included, are written into the app object's Intent
		// under the keys onCreate reads. They come back when the screen is recreated.
		if(intent != null){
			EditText editTextId = (EditText)findViewById(R.id.S01_et_service_id);
			EditText editTextUserId = (EditText)findViewById(R.id.S01_et_user_id);
			CheckBox checkBox = (CheckBox)findViewById(R.id.S01_checkbox);

			intent.putExtra(String.valueOf(R.id.S01_et_service_id), editTextId.getText().toString());
			intent.putExtra(String.valueOf(R.id.S01_et_user_id), editTextUserId.getText().toString());
			intent.putExtra(String.valueOf(R.id.S01_checkbox), checkBox.isChecked());

			int apiVersion = android.os.Build.VERSION.SDK_INT;

			EditText editTextPassword = (EditText)findViewById(R.id.S01_et_use_password);
			// The password text is stored as a plain String extra.
			intent.putExtra(String.valueOf(R.id.S01_et_use_password), editTextPassword.getText().toString());

		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		//ライフサイクル管理
		InitRequestTask nTask = (InitRequestTask)manager.findRunningTask(InitRequestTask.class);
		if(nTask != null){
			//restore
			initTask = nTask;
			initTask.attachActivity(this);
		}
	}

	/**
	 * 初期化完了(S04)画面クラス
	 */
	public static class InitCompActivity extends MessageActivity {

		@Override
		protected String getTitleName() {
			// Title from the S04 name resource; there is no left button and no service name.
			return getString(R.string.S04_NAME);
		}

		@Override
		protected String getTitleLeftBtnName() {
			return null;
		}

		@Override
		protected String getTitleRightBtnName() {
			return getString(R.string.HELP_BUTTON);
		}

		@Override
		protected String getServiceName() {
			return null;
		}

		@Override
		protected String getMessage() {
			return getResources().getString(R.string.FORMS04_MSG1);
		}

		@Override
		protected String getMainBtnName() {
			return getString(R.string.NEXT_BUTTON);
		}

		@Override
		protected void onClickForTitileLeftBtn(View v){
			//なにもしない
		}

		@Override
		protected void onClickForTitileRightBtn(View v){
			// backKeyHandled stops a second tap from opening the browser twice while the first is
			// handled.
			if(backKeyHandled) return;
			backKeyHandled = true;

			String url = getString(R.string.MANUAL_URL_S04);
			try {
				// If openBrowser throws OtpException, the result is the A999 error screen with
				// codes 99 and 27.
				openBrowser(url);

			} catch (OtpException e) {
				//予期せぬエラー
				ArrayList<Object> errorArray = new ArrayList<Object>();
				errorArray.add(getErrorDetailCode("A999", "99" , "27"));
				showErrorActivity(R.string.SEH_ET6_A999, errorArray, false, false, true, true);
				return;
			}
		}

		@Override
		protected void onClickForMainBtn(View v){
			// 画面遷移
			Intent intent = new Intent(this, ChangeTokenNameActivity.class);
			nextActivityLandscape(intent);
		}


		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// After the shared message layout is set up, the title bar background and title text
			// use fixed resource colours. The right title button uses the title text colour.
			super.onCreate(savedInstanceState);
			//レイアウト設定
			setContentView(R.layout.activity_message);

			// レイアウトサイズ変更
			initLayout();

			/* タイトルの色設定 */
			Resources res = getResources();

			LinearLayout title = (LinearLayout) findViewById(R.id.base_layout_title);
			title.setBackgroundColor(res.getColor(R.color.title_bg_color));

			TextView titleName = (TextView) findViewById(R.id.base_tv_title);
			titleName.setTextColor(res.getColor(R.color.title_text_color));

			ButtonForImage btn = (ButtonForImage) findViewById(R.id.base_btn_title_right);
			btn.setTextColor(getResources().getColor(R.color.title_text_color));
		}
	}
}
