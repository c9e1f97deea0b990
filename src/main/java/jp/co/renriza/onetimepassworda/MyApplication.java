/*
 * Holds the state that screens pass to each other for the whole process: PIN, service and user
 * IDs, cipher keys, TS data, copies of selected, deleted and updated tokens, the OTP timer and
 * several flags. Setters for sensitive arrays first zero and drop the held array, then store a
 * fresh copy of the argument; the clear methods zero each element before nulling the field. Token
 * setters destroy the held token and keep a field-by-field copy made by copyTokenData. onCreate
 * prepares native libraries, cipher and session utilities and a call-state listener. saveToBundle
 * and restoreFromBundle carry the declared fields through a Bundle by reflection, and restore then
 * reopens the database.
 */
package jp.co.renriza.onetimepassworda;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Debug;
import android.os.Parcelable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.bean.BiometricsInfo;
import jp.co.renriza.onetimepassworda.bean.InquiryInfo;
import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.bean.UiInfo;
import jp.co.renriza.onetimepassworda.common.ErrorActivity;
import jp.co.renriza.onetimepassworda.common.ErrorMessageList;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.result.TaskManager;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;
import jp.co.renriza.onetimepassworda.utils.CipherUtils;

/**
 * <pre>
 * ワンタイムパスワードアプリのアプリケーションクラスです。
 * 画面間データの引渡しを行います。
 * </pre>
 */
public class MyApplication extends Application {

	/** PIN */
	private byte[] pin;

	/** 遷移先画面 性質 */
	private String inputPinNextClassName;

	/** ServiceId */
	private char[] serviceId;
	/** UserId */
	private char[] userId;

	/** アプリロック認証フラグ */
	private boolean appliLockAuth;
	/** シリアル番号 */
	private String serialNumber;

	/** ワンタイムパスワードアプリ起動状態番号 */
	private int startUpInfo;

	/** データベースアクセス用暗号鍵情報 */
	private byte[] dbCipherKey;

	/** 選択トークン情報 */
	private TokenInfo selectedTokenInfo = null;

	/** 削除トークン情報 */
	private TokenInfo deleteTokenInfo = null;

	/** 更新トークン情報 */
	private TokenInfo updateTokenInfo = null;

	/** 登録されているトークンの合計数 */
	private int registeredTokenCount;

	/** OTP画面初回表示日時 */
	private Date otpActivityFirstViewTime;

	/** ワンタイムパスワードの更新処理制御用タイマー */
	private Timer otpTimer;

	/** タスクマネージャ */
	private TaskManager manager;

	/**
	 * Handled like the other key arrays: setTsCipherKey stores a copy and clearTsCipherKey zeroes
	 * it; clearTsInfo does not touch it.
	 */
	private byte[] tsCipherKey;

	/**
	 * TS transaction ID; together with tdpData it decides isExistTsInfo, and clearTsInfo sets it
	 * back to null.
	 */
	private String transactionId;

	private int viewHeight;

	/** 指紋認証ダイアログ表示フラグ */
	private int isShowFingerPrintDialog;

	/** TDPデータ */
	private byte[] tdpData = null;

	/** 電話使用状態 */
	int stateUsePhone = 0;

	/**
	 * Last error-screen Intent built by onLowMemory or restoreFromBundle (or whatever setIntent
	 * received); PrivacyPolicyActivity reads it when building its exit dialog.
	 */
	private Intent intent;

	@Override
	public void onCreate() {
		super.onCreate();
		// Result unused here; the call only has the side effect of possibly toggling Wi-Fi.
		getMacAddress();

		// App起動後＆他のActivity実行前に実施すべき処理を記述
		// sqliteライブラリの読み込み
		System.loadLibrary("sqlite");
		// CommonDaoライブラリの読み込み
		System.loadLibrary("CommonDao");
		// Shared TaskManager instance, exposed to screens through getManager.
		manager = TaskManager.getInstance();

		//暗号化のプロバイダ初期化
		CipherUtils.initContext(this.getApplicationContext());

		// Both session calls get the application context, not an activity, so what they keep is
		// not tied to any one screen.
		AppSessionUtils.initialize(this.getApplicationContext());
		AppSessionUtils.setApplication(this.getApplicationContext());

		// 電話リスナーの生成（着信検知処理の登録）
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Registers for call-state changes only; the listener is handed this application instance.
		tm.listen(new CallStateListener(this), PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * MACアドレスが取得できない場合、Wi-Fiを一度有効にしてから無効に戻す
	 */
	public void getMacAddress() {
		// The MAC string is only tested, never stored or returned.
		WifiManager wiseMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		String mac = wiseMan.getConnectionInfo().getMacAddress();
		// OtpUtils.isEmpty decides the case; when it reports the MAC as empty, Wi-Fi is switched
		// on and straight back off.
		if (OtpUtils.isEmpty(mac)) {
			wiseMan.setWifiEnabled(true);
			wiseMan.setWifiEnabled(false);
		}
	}

	/**
	 * PINの取得
	 * @return pin
	 */
	public byte[] getPin() {
		// Returns the held array itself, not a copy, so a caller writing into it changes the
		// stored PIN.
		return pin;
	}

	/**
	 * PINの設定
	 * @param pin pin
	 */
	public void setPin(byte[] pin) {
		// 一旦PINクリアする
		clearPin();

		// The copy lets the caller wipe its own array without losing the stored PIN; a null
		// argument throws NullPointerException here, after the old PIN was already cleared.
		this.pin = new byte[pin.length];
		for (int i = 0; i < pin.length; i++) {
			this.pin[i] = pin[i];
		}
	}

	/**
	 * データベースアクセス用暗号鍵情報
	 * @return dbCipherKey データベースアクセス用暗号鍵情報
	 */
	public byte[] getDbCipherKey() {
		// Returns the held array itself; clearDbCipherKey zeroes this same array, so any caller
		// still holding it sees zeros afterwards.
		return dbCipherKey;
	}

	/**
	 * データベースアクセス用暗号鍵情報設定
	 * @param dbCipherKey{@link #dbCipherKey}
	 */
	public void setDbCipherKey(byte[] dbCipherKey) {
		// 一旦dbCipherKeyクリアする
		clearDbCipherKey();

		// Same copy pattern as setPin: old key zeroed first, then an independent array of equal
		// length.
		this.dbCipherKey = new byte[dbCipherKey.length];
		for (int i = 0; i < dbCipherKey.length; i++) {
			this.dbCipherKey[i] = dbCipherKey[i];
		}
	}

	/**
	 * アプリケーション起動状態情報
	 * @return アプリケーション起動状態情報
	 */
	public int getStartUpInfo() {
		return startUpInfo;
	}

	/**
	 * @param startUpInfo アプリケーション起動状態情報{@link #startUpInfo}
	 */
	public void setStartUpInfo(int startUpInfo) {
		this.startUpInfo = startUpInfo;
	}

	/**
	 * シリアル番号の取得
	 * @return シリアル番号
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * シリアル番号の設定
	 * @param serialNumber シリアル番号
	 */
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/** 次画面が呼ばれる条件String */
	private String pinInputNextScreenId;

	/**
	 * 次画面が呼ばれる条件 getter
	 * @return 次画面が呼ばれる条件
	 */
	public String getPinInputNextScreenId() {
		return pinInputNextScreenId;
	}

	/**
	 * 次画面が呼ばれる条件 setter
	 * @param inputPinNextScreenId 次画面が呼ばれる条件
	 */
	public void setPinInputNextScreenId(String inputPinNextScreenId) {
		this.pinInputNextScreenId = inputPinNextScreenId;
	}

	/** 戻るボタンを押下して戻る画面のActivityのクラス名 */
	private String backClassName;

	/**
	 * 戻るボタン時遷移先画面の取得
	 */
	public String getBackClassName() {
		return backClassName;
	}

	/**
	 * 戻るボタン時遷移先画面の設定
	 *
	 * @param inputPinBackClassName 戻るボタン時遷移先画面
	 */
	public void setBackClassName(String inputPinBackClassName) {
		this.backClassName = inputPinBackClassName;
	}

	/**
	 * Returns the held array, which clearTdpData later zeroes in place.
	 */
	public byte[] getTdpData() {
		return tdpData;
	}

	public void setTdpData(byte[] tdpData) {
		this.clearTdpData();

		// Copy after clearing, so the previous TDP bytes are zeroed before the reference is
		// replaced.
		this.tdpData = new byte[tdpData.length];
		for (int i = 0; i < tdpData.length; i++) {
			this.tdpData[i] = tdpData[i];
		}
	}

	/**
	 * TDPデータのクリア
	 */
	public void clearTdpData() {
		// Zeroing before nulling leaves no readable bytes in the old array; a null field makes
		// this a no-op, so repeated calls are harmless.
		if (this.tdpData != null) {
			for (int i = 0; i < this.tdpData.length; i++) {
				this.tdpData[i] = 0;
			}
			this.tdpData = null;
		}
	}

	/**
	 * (遷移元画面判定用) setter
	 * @param inputPinNextClassName 遷移元画面判定用
	 */
	public void setInputPinNextClassName(String inputPinNextClassName) {
		this.inputPinNextClassName = inputPinNextClassName;
	}

	/**
	 * (遷移元画面判定用) getter
	 * @return inputPinNextClassName 遷移元画面判定用
	 */
	public String getInputPinNextClassName() {
		return inputPinNextClassName;
	}

	/**
	 * ServiceId getter
	 * @return ServiceId
	 */
	public char[] getServiceId() {
		return serviceId;
	}

	/**
	 * ServiceId setter
	 * @param serviceId
	 */
	public void setServiceId(char[] serviceId) {
		// 一旦serviceIdクリアする
		clearServiceId();

		this.serviceId = new char[serviceId.length];
		for (int i = 0; i < serviceId.length; i++) {
			this.serviceId[i] = serviceId[i];
		}
	}

	/**
	 * UserId getter
	 * @return UserId
	 */
	public char[] getUserId_2() {
		// Returns the held userId array itself.
		return userId;
	}

	/**
	 * UserId setter
	 * @param userId
	 */
	public void setUserId(char[] userId) {
		// 一旦userIdクリアする
		clearUserId();

		// Copy pattern as in setServiceId; a zero-length argument stores an empty array, not null.
		this.userId = new char[userId.length];
		for (int i = 0; i < userId.length; i++) {
			this.userId[i] = userId[i];
		}
	}

	/**
	 * アプリロック認証フラグの取得
	 * @return アプリロック認証フラグ
	 */
	public boolean isAppliLockAuth() {
		return appliLockAuth;
	}

	/**
	 * アプリロック認証フラグの設定
	 */
	public void setAppliLockAuth(boolean appliLockAuth) {
		this.appliLockAuth = appliLockAuth;
	}

	/**
	 * ワンタイムパスワード更新処理制御タイマー<br>
	 * getter<br>
	 * @return otpTimer ワンタイムパスワード更新処理制御タイマー
	 */
	public Timer getOtpTimer() {
		return otpTimer;
	}

	/**
	 * ワンタイムパスワード更新処理制御タイマー<br>
	 * setter<br>
	 * @param otpTimer ワンタイムパスワード更新処理制御タイマー
	 */
	public void setOtpTimer(Timer otpTimer) {
		this.otpTimer = otpTimer;
	}

	/**
	 * 選択トークン情報の取得
	 * @return 選択トークン情報
	 */
	public TokenInfo getSelectedTokenInfo() {
		return selectedTokenInfo;
	}

	/**
	 * トランザクションIDの設定
	 *
	 * @param transactionId
	 */
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getTransactionId() {
		return this.transactionId;
	}

	public byte[] getTsCipherKey() {
		return this.tsCipherKey;
	}

	public void setTsCipherKey(byte[] tsCipherKey) {
		this.clearTsCipherKey();
		this.tsCipherKey = new byte[tsCipherKey.length];
		for (int i = 0; i < tsCipherKey.length; i++) {
			this.tsCipherKey[i] = tsCipherKey[i];
		}
	}

	/**
	 * TS暗号鍵のクリア
	 */
	public void clearTsCipherKey() {
		if (this.tsCipherKey != null) {
			for (int i = 0; i < this.tsCipherKey.length; i++) {
				this.tsCipherKey[i] = 0;
			}
			this.tsCipherKey = null;
		}
	}

	/**
	 * TS実行情報クリア
	 */
	public void clearTsInfo() {
		// Clears only the transaction ID and TDP data; tsCipherKey survives until
		// clearTsCipherKey.
		setTransactionId(null);
		clearTdpData();
	}

	/**
	 * True only when both parts exist, e.g. transactionId "X" with a 1-byte tdpData gives true;
	 * right after clearTsInfo both tests fail and it gives false.
	 */
	public boolean isExistTsInfo() {
		if (OtpUtils.isEmpty(this.transactionId)) {
			return false;
		}

		if (this.tdpData == null || this.tdpData.length <= 0) {
			return false;
		}

		return true;
	}

	/**
	 * 選択トークン情報の設定
	 * @param selectedTokenInfo
	 */
	public void setSelectedTokenInfo(TokenInfo selectedTokenInfo) {
		// Destroys the held token before replacing it; a null argument leaves the field null
		// because copyTokenData returns null.
		clearSelectedTokenInfo();
		this.selectedTokenInfo = copyTokenData(selectedTokenInfo);
	}

	/**
	 * 選択トークン情報のクリア<br>
	 * 現在保持している選択トークン情報の破棄を行う
	 */
	public void clearSelectedTokenInfo() {
		if (null != selectedTokenInfo) {
			// The object destroyed here is normally the copy made by the setter, not the caller's
			// instance.
			selectedTokenInfo.destroy();
			selectedTokenInfo = null;
		}
	}

	/**
	 * 削除トークン情報の取得
	 * @return　削除トークン情報
	 */
	public TokenInfo getDeleteTokenInfo() {
		return deleteTokenInfo;
	}

	/**
	 * 削除トークン情報の設定
	 * @param deleteTokenInfo　トークン情報
	 */
	public void setDeleteTokenInfo(TokenInfo deleteTokenInfo) {
		// Same replace-with-copy pattern as setSelectedTokenInfo.
		clearDeleteTokenInfo();
		this.deleteTokenInfo = copyTokenData(deleteTokenInfo);
	}

	/**
	 * 削除トークン情報のクリア<br>
	 * 現在保持している削除トークン情報の破棄を行う
	 */
	public void clearDeleteTokenInfo() {
		if (null != deleteTokenInfo) {
			deleteTokenInfo.destroy();
			deleteTokenInfo = null;
		}
	}

	/**
	 * 更新トークン情報の取得
	 * @return　更新トークン情報
	 */
	public TokenInfo getUpdateTokenInfo() {
		return updateTokenInfo;
	}

	/**
	 * 更新トークン情報の設定
	 * @param updateTokenInfo　トークン情報
	 */
	public void setUpdateTokenInfo(TokenInfo updateTokenInfo) {
		// Same replace-with-copy pattern as setSelectedTokenInfo.
		clearUpdateTokenInfo();
		this.updateTokenInfo = copyTokenData(updateTokenInfo);
	}

	/**
	 * 更新トークン情報のクリア<br>
	 * 現在保持している更新トークン情報の破棄を行う
	 */
	public void clearUpdateTokenInfo() {
		if (null != updateTokenInfo) {
			updateTokenInfo.destroy();
			updateTokenInfo = null;
		}
	}

	/**
	 * 登録されているトークンの合計数
	 * @return 登録されているトークンの合計数
	 */
	public int getRegisteredTokenCount() {
		return registeredTokenCount;
	}

	/**
	 * 登録されているトークンの合計数
	 * @param registeredTokenCount 登録されているトークンの合計数
	 */
	public void setRegisteredTokenCount(int registeredTokenCount) {
		this.registeredTokenCount = registeredTokenCount;
	}

	/**
	 * ServiceIdのクリア<br>
	 */
	public void clearServiceId() {
		if (null != this.serviceId) {
			for (int i = 0; i < serviceId.length; i++) {
				serviceId[i] = 0;
			}
			this.serviceId = null;
		}
	}

	/**
	 * UserIdのクリア<br>
	 */
	public void clearUserId() {
		if (null != this.userId) {
			for (int i = 0; i < userId.length; i++) {
				userId[i] = 0;
			}
			this.userId = null;
		}
	}

	/**
	 * PINのクリア<br>
	 */
	public void clearPin() {
		if (null != this.pin) {
			for (int i = 0; i < pin.length; i++) {
				pin[i] = 0;
			}
			this.pin = null;
		}
	}

	/**
	 * ServiceId、UserId、PIN、TDPデータをクリアします
	 */
	public void clearAllMemory() {
		// Clears only these four; cipher keys, TS key, transaction ID and token copies stay until
		// their own clear methods run.
		clearServiceId();
		clearUserId();
		clearPin();
		clearTdpData();
	}

	/**
	 * データベースアクセス用暗号鍵情報の破棄
	 */
	public void clearDbCipherKey() {
		if (null != this.dbCipherKey) {
			for (int i = 0; i < dbCipherKey.length; i++) {
				dbCipherKey[i] = 0;
			}
			this.dbCipherKey = null;
		}
	}

	@Override
	public void onLowMemory() {
		// Sums Java heap and native heap so the percentage covers both; e.g. Java 40 MB total with
		// 3 MB free plus native 60 MB with 5 MB free gives 8 / 100 = 8%, under 10, so the error
		// screen opens.
		super.onLowMemory();
		// メモリが少なくなったときイベント発生
		System.gc();
		// ヒープ合計
		long totalMemory = Runtime.getRuntime().totalMemory();
		// 空きメモリ
		long freeMemory = Runtime.getRuntime().freeMemory();
		long allocatedTotalMemory = totalMemory + Debug.getNativeHeapSize();
		long freeTotalMemory = freeMemory + Debug.getNativeHeapFreeSize();
		double memory = (double) freeTotalMemory / (double) allocatedTotalMemory * 100.0;
		// At 10% or more nothing happens beyond the gc request above.
		if (memory < 10) {
			Intent intent = new Intent(this, ErrorActivity.class);
			// エラーメッセージNO
			intent.putExtra("errorMessage", R.string.SEH_ET6_A9EX);
			// エラーメッセージID
			ArrayList<String> messageList = new ArrayList<String>();// エラーメッセージ引数
			messageList.add("A9EX-G9900");
			ErrorMessageList errorMessageList = new ErrorMessageList();
			errorMessageList.items = messageList;
			intent.putExtra("messageArgument", errorMessageList);
			// 「次へ」ボタンフラグ
			intent.putExtra("nextButtonFlg", false);
			// 「更新」ボタンフラグ
			intent.putExtra("updateButtonFlg", false);
			// 「終了」ボタンフラグ
			intent.putExtra("exitButtonFlg", true);
			// メモリクリアフラグ
			intent.putExtra("memoryClearFlg", true);
			// The application is not an Activity, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Stored so later screens can obtain this same intent through getIntent.
			this.setIntent(intent);
			startActivity(intent);
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * トークン情報クラスからコピーして取り出し<br>
	 * @param tokenInfo コピー対象
	 * @return コピーしたトークン情報
	 */
	public TokenInfo copyTokenData(TokenInfo tokenInfo) {

		// Null input returns null; otherwise each getter is wrapped in its own try so a throwing
		// getter, or clone on a null value, leaves just that field at its default (null, or true
		// for brokenDataFlg).
		TokenInfo retTokenInfo = null;
		if (null != tokenInfo) {

			retTokenInfo = new TokenInfo();

			// ID
			Long id = null;
			try {
				id = tokenInfo.getId();
			} catch (Exception e) {
			}
			// サービスID
			char[] serviceId = null;
			try {
				serviceId = tokenInfo.getServiceId();
				// Cloned so wiping one char array leaves the other intact.
				serviceId = serviceId.clone();
			} catch (Exception e) {
			}
			// トークン名
			String name = null;
			try {
				name = tokenInfo.getName();
			} catch (Exception e) {
			}
			// PIN入力モード
			String pinMode = null;
			try {
				pinMode = tokenInfo.getPinMode();
			} catch (Exception e) {
			}
			// CTF
			char[] ctf = null;
			try {
				ctf = tokenInfo.getCtf();
				ctf = ctf.clone();
			} catch (Exception e) {
			}
			// 有効期限日時
			Date expirationDate = null;
			try {
				// Dates are mutable, so a clone keeps later changes to the source date out of the
				// copy.
				expirationDate = (Date) tokenInfo.getExpirationDate().clone();
			} catch (Exception e) {
			}
			// CTF更新フラグ
			String ctfFlg = null;
			try {
				ctfFlg = tokenInfo.getCtfFlg();
			} catch (Exception e) {
			}
			// 再同期認証フラグ
			String resynchAuthFlg = null;
			try {
				resynchAuthFlg = tokenInfo.getResynchAuthFlg();
			} catch (Exception e) {
			}
			// シリアル番号
			String serialNumber = null;
			try {
				serialNumber = tokenInfo.getSerialNumber();
			} catch (Exception e) {
			}
			// CTF更新チェック開始日時
			Date ctfUpdateCheckStartDate = null;
			try {
				ctfUpdateCheckStartDate = (Date) tokenInfo
						.getCtfUpdateCheckStartDate().clone();
			} catch (Exception e) {
			}
			// 壊れたデータフラグ
			boolean brokenDataFlg = true;
			try {
				brokenDataFlg = tokenInfo.getBrokenDataFlg();
			} catch (Exception e) {
			}
			// 開始日時
			Date beginDate = null;
			try {
				beginDate = (Date) tokenInfo.getBeginDate().clone();
			} catch (Exception e) {
			}
			// Provide 認証モード
			String provideAuthMode = null;
			try {
				provideAuthMode = tokenInfo.getProvideAuthMode();
			} catch (Exception e) {
			}
			// Use 認証モード
			String useAuthMode = null;
			try {
				useAuthMode = tokenInfo.getUseAuthMode();
			} catch (Exception e) {
			}
			// メッセージ表示日時
			Date messageDisplayDate = null;
			try {
				messageDisplayDate = (Date) tokenInfo.getMessageDisplayDate()
						.clone();
			} catch (Exception e) {
			}
			// RSATS
			char[] rsats = null;
			try {
				rsats = tokenInfo.getRsats();
				rsats = rsats.clone();
			} catch (Exception e) {
			}
			// デバイスID
			String deviceId = null;
			try {
				deviceId = tokenInfo.getDeviceId();
			} catch (Exception e) {
			}
			// カスタム名
			String customName = null;
			try {
				customName = tokenInfo.getCustomName();
			} catch (Exception e) {
			}
			// UI情報
			UiInfo uiInfo = null;
			try {
				// UiInfo, picList, inquiryInfo and biometricsInfo are passed on as the same
				// references the getters return, not cloned.
				uiInfo = tokenInfo.getUiInfo();
			} catch (Exception e) {
			}
			// PIC情報のリスト
			List picList = null;
			try {
				picList = tokenInfo.getPicList();
			} catch (Exception e) {
			}
			// 問い合わせ情報
			InquiryInfo inquiryInfo = null;
			try {
				inquiryInfo = tokenInfo.getInquiryInfo();
			} catch (Exception e) {
			}
			// 生体認証情報
			BiometricsInfo biometricsInfo = null;
			try {
				biometricsInfo = tokenInfo.getBiometricsInfo();
			} catch (Exception e) {
			}

			// コピーしたトークン情報の設定
			retTokenInfo.setId(id);
			retTokenInfo.setServiceId(serviceId);
			retTokenInfo.setName(name);
			retTokenInfo.setPinMode(pinMode);
			retTokenInfo.setCtf(ctf);
			retTokenInfo.setExpirationDate(expirationDate);
			retTokenInfo.setCtfFlg(ctfFlg);
			retTokenInfo.setResynchAuthFlg(resynchAuthFlg);
			retTokenInfo.setSerialNumber(serialNumber);
			retTokenInfo.setCtfUpdateCheckStartDate(ctfUpdateCheckStartDate);
			retTokenInfo.setBrokenDataFlg(brokenDataFlg);
			retTokenInfo.setBeginDate(beginDate);
			retTokenInfo.setProvideAuthMode(provideAuthMode);
			retTokenInfo.setUseAuthMode(useAuthMode);
			retTokenInfo.setMessageDisplayDate(messageDisplayDate);
			retTokenInfo.setRsats(rsats);
			retTokenInfo.setDeviceId(deviceId);
			retTokenInfo.setCustomName(customName);
			retTokenInfo.setUiInfo(uiInfo);
			retTokenInfo.setPicList(picList);
			retTokenInfo.setInquiryInfo(inquiryInfo);
			retTokenInfo.setBiometricsInfo(biometricsInfo);
		}

		// Strings are immutable, so sharing them with the source needs no clone.
		return retTokenInfo;
	}

	/**
	 * OTP画面初回表示時間
	 */
	public void setOtpActivityFirstViewTime(Date otpActivityFirstViewTime) {
		this.otpActivityFirstViewTime = otpActivityFirstViewTime;
	}

	public Date getOtpActivityFirstViewTime() {
		return this.otpActivityFirstViewTime;
	}

	/**
	 * 全フィールドを「クラス名_フィールド名」のキーでBundleに保存する
	 */
	public void saveToBundle(Bundle outState) {

		// Keys join the runtime class name and field name, e.g.
		// "jp.co.renriza.onetimepassworda.MyApplication_pin", so restoreFromBundle must run on the
		// same class to find them.
		try {
			Class<MyApplication> c = MyApplication.class;
			Field[] fields = c.getDeclaredFields();

			// Covers only fields declared in MyApplication itself, private ones included through
			// setAccessible.
			for (Field field : fields) {
				String key = getClass().getName() + "_" + field.getName();
				field.setAccessible(true);

				if (field.getType().equals(boolean.class)) {
					outState.putBoolean(key, field.getBoolean(this));
				} else if (field.getType().equals(String.class)) {
					outState.putString(key, (String) field.get(this));
				} else if (field.getType().equals(byte[].class)) {
					outState.putByteArray(key, (byte[]) field.get(this));
				} else if (field.getType().equals(int.class)) {
					outState.putInt(key, field.getInt(this));
				} else if (field.getType().equals(char[].class)) {
					outState.putCharArray(key, (char[]) field.get(this));
				} else {
					// Fields of other types are saved only when their declared type directly lists
					// Serializable or Parcelable among its interfaces; interfaces inherited from a
					// superclass are not seen, e.g. a Timer field, whose type implements neither,
					// is skipped.
					for (Class i : field.getType().getInterfaces()) {
						if (i.equals(Serializable.class)) {
							outState.putSerializable(key,
									(Serializable) field.get(this));
							break;
						} else if (i.equals(Parcelable.class)) {
							outState.putParcelable(key,
									(Parcelable) field.get(this));
						}
					}

				}
			}
		} catch (IllegalAccessException e) {
		}

	}


	/**
	 * Bundleに保存したフィールドを復元する
	 */
	public void restoreFromBundle(Bundle savedInstanceState) {

		try {
			Class<MyApplication> c = MyApplication.class;
			Field[] fields = c.getDeclaredFields();

			for (Field field : fields) {
				String key = getClass().getName() + "_" + field.getName();
				field.setAccessible(true);

				// Bundle.get returns null both for a missing key and a saved null, so such fields
				// keep their current value.
				Object temp = savedInstanceState.get(key);
				if (temp != null) {
					field.set(this,temp);
				}
			}

			// Runs only after every field has been copied back.
			AppSessionUtils.openDatabase();

		} catch (IllegalAccessException | OtpException e) {

			// Same error-screen setup as onLowMemory, but with the internal-error message and
			// argument.
			Intent intent = new Intent(this, ErrorActivity.class);
			// 内部エラー発生時
			// エラーメッセージID
			intent.putExtra("errorMessage", R.string.SEH_ET6_A999);
			// エラーメッセージ引数
			ArrayList<String> messageList = new ArrayList<String>();// エラーメッセージ引数
			messageList.add("A999-G9973");
			ErrorMessageList errorMessageList = new ErrorMessageList();
			errorMessageList.items = messageList;
			intent.putExtra("messageArgument", errorMessageList);
			/** 「次へ」ボタンフラグ */
			intent.putExtra("nextButtonFlg", false);
			/** 「更新」ボタンフラグ */
			intent.putExtra("updateButtonFlg", false);
			/** 「終了」ボタンフラグ */
			intent.putExtra("exitButtonFlg", true);
			/** メモリクリアフラグ */
			intent.putExtra("memoryClearFlg", true);

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			this.setIntent(intent);
			startActivity(intent);

		}


	}


	public TaskManager getManager() {
		return manager;
	}

	public void setViewHeight(int height) {
		viewHeight = height;
	}

	public int getViewHeight() {
		return viewHeight;
	}

	public void setIsShowFingerPrintDialog(int isShowFingerPrintDialog) {
		this.isShowFingerPrintDialog = isShowFingerPrintDialog;
	}

	public int getIsShowFingerPrintDialog() {
		return isShowFingerPrintDialog;
	}

	/**
	 * 　電話使用状態を設定<br>
	 */
	public void setStateUsePhone(int stateUsePhone) {
		this.stateUsePhone = stateUsePhone;
	}

	/**
	 * 　電話使用状態を取得
	 */
	public int getStateUsePhone() {
		return stateUsePhone;
	}

	/**
	 * Application has no intent of its own; this pair only holds the Intent passed in, for other
	 * screens to read.
	 */
	public void setIntent(Intent intent) {
		this.intent = intent;
	}
	public Intent getIntent() {
		return intent;
	}
	/**
	 * 　アプリのversionを取得<br>
	 */
	public String getAppVesion() {
		//アプリケーションバージョンの取得
		PackageManager packageManager = getApplicationContext().getPackageManager();
		PackageInfo packageInfo = null;
		// Looks up this app's own package; if the lookup fails the method returns an empty string
		// instead of throwing.
		try {
			packageInfo = packageManager.getPackageInfo(getApplicationContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
		return packageInfo.versionName;
	}
}
