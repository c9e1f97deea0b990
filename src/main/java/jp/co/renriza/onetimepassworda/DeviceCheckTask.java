/*
 * Reports the device ID to the server in the background. The task generates the current OTP for
 * the fragment's token, then POSTs type, deviceid, serial and tokencode to RAS_URL as a Shift-JIS
 * form body. It passes the response stream and status to fragment.checkResultUpdateDeviceId, and
 * any failure becomes the returned Throwable. On the UI thread, a null result saves the session
 * device ID against the selected token. The fragment's deviceCheckTask reference is cleared and
 * tabs are re-enabled on every outcome.
 */
package jp.co.renriza.onetimepassworda;

import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.result.BaseTask;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;

/**
 * OTP画面 デバイスID更新
 */
public class DeviceCheckTask extends BaseTask {

	final OtpFragment fragment;

	public DeviceCheckTask(OtpFragment fragment) {
		super(fragment.tabActivity);
		this.fragment = fragment;
	}

	@Override
	protected Throwable doInBackground(Void... voids) {
		HttpURLConnection urlConnection = null;
		BufferedWriter writer = null;
		HashMap<String, String> params = null;
		StringBuilder sb = null;
		URL url;
		Integer responseCode;
		byte[] pinArray;
		String generatedOTP = null;
		String deviceId = null;
		// AndroidSecurIDLibクラス取得
		AndroidSecurIDLib securIDLib;
		InputStream inputStream = null;
		OutputStream out = null;

			try {

			// Resources取得(戻り値は未使用)
			fragment.getResources();
			try {
				byte[] blankArray = "".getBytes("UTF-8");
				// PIN mode "0" passes an empty byte array as the PIN; any other mode passes a
				// clone of the app object's PIN, so the library never receives the stored array
				// itself.
				if (!"0".equals(fragment.tokenInfo.getPinMode())) {
					pinArray = fragment.tabActivity.getAppObj().getPin().clone();
				} else {
					pinArray = blankArray;
				}
				// AndroidSecurIDLibクラス取得
				securIDLib = new AndroidSecurIDLib(fragment.tabActivity);
				// OTPを生成
				generatedOTP = securIDLib.getOtp(fragment.tokenInfo.getSerialNumber(), pinArray).getOtp();
			} catch (UnsupportedEncodingException | SecurIDLibException e2) {
				// Encoding or SecurID failures end the task here, before any connection is opened.
				return e2;
			}
			deviceId = AppSessionUtils.getDeviceId();
			sb = new StringBuilder(fragment.getResources().getString(R.string.RAS_URL));
			url = new URL(sb.toString());
			urlConnection = openConnection(url);

			// マップ生成
			params = new HashMap<String, String>();
			// パラメータ設定
			params.put("type", "12");
			// Missing values are sent as empty strings, so all four keys are always in the body.
			if (!OtpUtils.isEmpty(deviceId)) {
				params.put("deviceid", deviceId);
			} else {
				params.put("deviceid", "");
			}
			if (!OtpUtils.isEmpty(fragment.tokenInfo.getSerialNumber())) {
				// replaceFirst("0*", "") strips leading zeros: "000123456" becomes "123456", and
				// an all-zero serial "0000" becomes "".
				params.put("serial", fragment.tokenInfo.getSerialNumber().replaceFirst("0*", ""));
			} else {
				params.put("serial", "");
			}
			if (!OtpUtils.isEmpty(generatedOTP)) {
				params.put("tokencode", generatedOTP);
			} else {
				params.put("tokencode", "");
			}
			// リクエストメソッドの選択。POSTを指定。
			urlConnection.setRequestMethod("POST");

			// パラメータをPOSTリクエストボディに設定する。
			try {
				out = urlConnection.getOutputStream();
				writer = new BufferedWriter(new OutputStreamWriter(out, "Shift-JIS"));
				// パラメータを送信
				writer.write(AppSessionUtils.buildQueryString(params));
				writer.flush();
				// The body must be fully written and its streams closed before connect() and
				// getResponseCode(), which send the request and read the reply.
				writer.close();
				out.close();
				// 接続実行
				urlConnection.connect();
				// 返答レスポンスを取得
				responseCode = urlConnection.getResponseCode();
				// InputStreamを取得
				inputStream = urlConnection.getInputStream();
			} catch (IOException e) {
				// I/O failures while sending or reading are returned without logging, unlike the
				// outer catch.
				return e;
			}
			// 処理中断
			if (isCancelled()) {
				// A cancel noticed after the reply arrives skips the result check and returns a
				// non-null result.
				return new OtpException();
			}
			//結果チェックメソッド呼出
			return fragment.checkResultUpdateDeviceId(inputStream, responseCode);
		} catch (Exception e) {
			OtpUtils.logError("OTP画面でのデバイスID更新の非同期通信処理中に想定外のエラー発生",e,fragment.getResources());
			return e;
		} finally {
			// Runs on every exit path, including the early returns above; close errors are
			// ignored.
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
	}

	@Override
	protected void onPostExecute(Throwable result) {
		super.onPostExecute(result);

		// Only a null result counts as success; an OtpException from saving is swallowed, so tabs
		// are still re-enabled below.
		if (result == null) {
			try {
				AppSessionUtils.updateDeviceId(
								fragment.tabActivity.getAppObj().getSelectedTokenInfo().getId(),
								AppSessionUtils.getDeviceId());
			} catch (OtpException e) {

			}
		}
		// Cleared whatever the outcome, so the fragment no longer holds this finished task.
		fragment.deviceCheckTask = null;
		// タブの操作を可能にする
		fragment.tabActivity.setTabEnabled(true);
	}
	
	@Override
	protected void markRunning() {
		super.markRunning();
	}
}
