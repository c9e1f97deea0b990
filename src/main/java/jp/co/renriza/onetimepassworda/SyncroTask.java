/*
 * Performs a forced token resync in the background. It generates the current and the next OTP
 * within the same clock minute, then sends them as a Shift-JIS-encoded GET query to RAS_URL with
 * the serial and a Tokyo-time timestamp. The response goes to fragment.acceptSyncro. Every path
 * returns null: failures are reported through fragment.errorCode and errorSubCode, which
 * markRunning resets to empty strings before the run. onPostExecute clears fragment.presenter and
 * posts a ChangeFragmentErrorRunnable on the main looper.
 */
package jp.co.renriza.onetimepassworda;

import android.os.Handler;
import android.os.Looper;

import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.result.BaseTask;

/**
 * 強制シンクロの非同期通信処理
 */
public class SyncroTask extends BaseTask {

	final SyncroConfFragment fragment;

	public SyncroTask(SyncroConfFragment fragment) {
		super(fragment.tabActivity);
		this.fragment = fragment;
	}

	@Override
	protected Throwable doInBackground(Void... params) {

		Calendar calendar;
		Date date = null;
		InputStream inputStream = null;
		String otp1;
		String otp2;
		byte[] pinArray = null;
		byte[] pinArray2 = null;
		int minute1;
		Integer responseCode;
		HttpURLConnection urlConnection = null;
		StringBuilder stringBuilder;
		try {
			// AndroidSecurIDLibクラス取得
			AndroidSecurIDLib securIDLib;
			try {
				// Failures creating the library set subcodes 01 and 02.
				securIDLib = new AndroidSecurIDLib(fragment.tabActivity);
			} catch (InvalidParameterException e) {
				fragment.errorCode = "A999";
				fragment.errorSubCode = "01";
				return null;
			} catch (SecurIDLibException e) {
				fragment.errorCode = "A999";
				fragment.errorSubCode = "02";
				return null;
			}

			// 2つのOTPを同じ分の中で取得できるまで繰り返す
			do {
				// A real PIN is used only when auth mode is "1" and PIN mode is not "0"; otherwise
				// the PIN is an empty array. Each of the two calls gets its own array through
				// clone().
				if ("1".equals(fragment.tokenInfo.getUseAuthMode())
						&& !"0".equals(fragment.tokenInfo.getPinMode())) {
					pinArray = fragment.tabActivity.getAppObj().getPin().clone();
					pinArray2 = pinArray.clone();
				} else {
					try {
						pinArray = "".getBytes("UTF-8");
					} catch (UnsupportedEncodingException e2) {
						fragment.errorCode = "A999";
						fragment.errorSubCode = "00";
						return null;
					}
					pinArray2 = pinArray.clone();
				}

				// 現在の分を取得
				calendar = Calendar.getInstance();
				date = calendar.getTime();
				minute1 = calendar.get(Calendar.MINUTE);
				// OTPを生成
				try {
					// getOtp failures set subcodes 03 to 08 and getNextOtp failures set 09 to 14,
					// in the same exception order, so the subcode identifies both the call and the
					// exception.
					otp1 = securIDLib.getOtp(fragment.tokenInfo.getSerialNumber(), pinArray).getOtp();
				} catch (InvalidPinLengthException e1) {
					fragment.errorCode = "A999";
					fragment.errorSubCode = "03";
					return null;
				} catch (InvalidPinException e1) {
					fragment.errorCode = "A999";
					fragment.errorSubCode = "04";
					return null;
				} catch (ExpiredTokenException e1) {
					fragment.errorCode = "A999";
					fragment.errorSubCode = "05";
					return null;
				} catch (TokenNotFoundException e1) {
					fragment.errorCode = "A999";
					fragment.errorSubCode = "06";
					return null;
				} catch (InvalidParameterException e1) {
					fragment.errorCode = "A999";
					fragment.errorSubCode = "07";
					return null;
				} catch (SecurIDLibException e1) {
					fragment.errorCode = "A999";
					fragment.errorSubCode = "08";
					return null;
				}

				// 次のOTPを生成
				try {
					otp2 = securIDLib.getNextOtp(fragment.tokenInfo.getSerialNumber(), pinArray2).getOtp();
				} catch (InvalidPinLengthException e) {
					fragment.errorCode = "A999";
					fragment.errorSubCode = "09";
					return null;
				} catch (InvalidPinException e) {
					fragment.errorCode = "A999";
					fragment.errorSubCode = "10";
					return null;
				} catch (ExpiredTokenException e) {
					fragment.errorCode = "A999";
					fragment.errorSubCode = "11";
					return null;
				} catch (TokenNotFoundException e) {
					fragment.errorCode = "A999";
					fragment.errorSubCode = "12";
					return null;
				} catch (InvalidParameterException e) {
					fragment.errorCode = "A999";
					fragment.errorSubCode = "13";
					return null;
				} catch (SecurIDLibException e) {
					fragment.errorCode = "A999";
					fragment.errorSubCode = "14";
					return null;
				}

			} while (minute1 != Calendar.getInstance().get(Calendar.MINUTE));

			// date comes from the last loop pass, so the timestamp shares the minute of both
			// codes; it is formatted as 14 digits, yyyyMMddHHmmss, in Asia/Tokyo.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPANESE);
			format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
			String curtime = format.format(date);
			stringBuilder = new StringBuilder(fragment.getString(R.string.RAS_URL));
			try {
				// Every value is URL-encoded as Shift-JIS, and the serial loses its leading zeros
				// first, so "000123" is sent as "123".
				stringBuilder
					.append("?type=")
					.append(URLEncoder.encode("4", "Shift-JIS"))
					.append("&serial=")
					.append(URLEncoder.encode(
									fragment.tokenInfo.getSerialNumber().replaceFirst(
													"0*", ""),
													"Shift-JIS"))
					.append("&code1=")
					.append(URLEncoder.encode(otp1, "Shift-JIS"))
					.append("&code2=")
					.append(URLEncoder.encode(otp2, "Shift-JIS"))
					.append("&curtime=")
					.append(URLEncoder.encode(curtime, "Shift-JIS"));
			} catch (UnsupportedEncodingException e) {
				fragment.errorCode = "A999";
				fragment.errorSubCode = "15";
				return null;
			}
			urlConnection = openConnection(new URL(stringBuilder.toString()));
			urlConnection.setRequestMethod("GET");
			try {
				// 接続実行
				urlConnection.connect();
				// 返答レスポンスを取得
				responseCode = urlConnection.getResponseCode();
				// InputStreamを取得
				inputStream = urlConnection.getInputStream();
			} catch (IOException e) {
				// A connection or response failure sets A400/00 and clears the presenter here,
				// before onPostExecute also clears it.
				fragment.presenter = null;
				fragment.errorCode = "A400";
				fragment.errorSubCode = "00";
				return null;
			}
			// If cancelled after the reply arrives, the task returns without calling acceptSyncro
			// and leaves the error codes empty.
			if (isCancelled()) {
				return null;
			}
			fragment.acceptSyncro(inputStream, responseCode);
		} catch (Exception e) {
			// This also catches exceptions thrown from acceptSyncro; they are logged and reported
			// as A999/20.
			OtpUtils.logError("強制シンクロの非同期通信処理中に想定外のエラー発生",e,fragment.getResources());
			fragment.errorCode = "A999";
			fragment.errorSubCode = "20";
			return null;
		} finally {
			// Runs on every exit path, including each early return; close errors are ignored.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Throwable result) {
		super.onPostExecute(result);
		// The presenter is cleared on every completion, before the result, which doInBackground
		// always leaves null, is handed to the runnable.
		fragment.presenter = null;
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new ChangeFragmentErrorRunnable(this, result));
	}

	@Override
	protected void markRunning() {
		super.markRunning();
		// Resetting at each start keeps codes left over from an earlier run from being reported
		// for this one.
		fragment.errorCode = "";
		fragment.errorSubCode = "";
	}
}
