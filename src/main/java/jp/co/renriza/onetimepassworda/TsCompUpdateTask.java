/*
 * Background task for the TS completion screen. It gets the current one-time password from the
 * token library, sends it with the serial number in a GET request to the RAS_URL resource, and
 * passes the reply stream to the fragment's acceptTsUpdate. Failures are written to the fragment's
 * resultCode and resultDetail rather than returned. markRunning clears the fragment's response
 * data before the request. onPostExecute drops the fragment's activeTask, reads transaction data
 * when no result code was set, and posts TsCompBroadcastRunnable to the main thread.
 */
package jp.co.renriza.onetimepassworda;

import android.os.Handler;
import android.os.Looper;

import com.rsa.securidlib.Otp;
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

import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.result.BaseTask;

/**
 * TS更新処理を実行するクラス
 */
public class TsCompUpdateTask extends BaseTask {

    final TsCompFragment fragment;

    /**
     * Set from the token library before the request and sent as the tokencode parameter.
     */
    String otpValue;
    
    /**
     * コンストラクタ
     * @param fragment フラグメント
     */
	public TsCompUpdateTask(TsCompFragment fragment) {
		super(fragment.tabActivity);
		this.fragment = fragment;
	}

	/**
     * 非同期通信処理実装(バックグラウンド処理)
     * @return 常に null
     */
    @Override
    protected Throwable doInBackground(Void... params) {
        InputStream is = null;
        HttpURLConnection connection = null;
        try {

            // TOTPトークンライブラリからワンタイムパスコードを取得
            AndroidSecurIDLib secId = null;
 			try {
 	 			// ライブラリのインスタンス取得
				secId = new AndroidSecurIDLib(fragment.tabActivity);
			} catch (InvalidParameterException ipe) {
				// Each library failure gets its own A999 detail, 07 to 14 in the order of the
				// catches, so the error screen can tell them apart.
				fragment.resultCode = "A999";
				fragment.resultDetail = "07";
				return null;
			} catch (SecurIDLibException sile) {
				fragment.resultCode = "A999";
				fragment.resultDetail = "08";
				return null;
			}
			
			try {
				Otp otpObject;
				// PIN mode "0" sends an empty PIN. Any other mode passes a clone of the stored
				// PIN, so the library works on its own array and the stored one is untouched.
				if("0".equals(fragment.tokenInfo.getPinMode())){
	                byte[] pin = new byte[0];
	                otpObject = secId.getOtp(fragment.tokenInfo.getSerialNumber(), pin);
				} else {
					byte[] pin = (byte[]) fragment.tabActivity.getAppObj().getPin().clone();
					otpObject = secId.getOtp(fragment.tokenInfo.getSerialNumber(), pin);
				}
				
                otpValue = otpObject.getOtp();
			}catch(InvalidPinLengthException iule) {
				fragment.resultCode = "A999";
				fragment.resultDetail = "09";
				return null;
			}catch(InvalidPinException ipe) {
				fragment.resultCode = "A999";
				fragment.resultDetail = "10";
				return null;
			}catch(ExpiredTokenException ete) {
				fragment.resultCode = "A999";
				fragment.resultDetail = "11";
				return null;
			}catch(TokenNotFoundException tnfe) {
				fragment.resultCode = "A999";
				fragment.resultDetail = "12";
				return null;
			}catch(InvalidParameterException ipe) {
				fragment.resultCode = "A999";
				fragment.resultDetail = "13";
				return null;
			}catch(SecurIDLibException sil) {
				fragment.resultCode = "A999";
				fragment.resultDetail = "14";
				return null;
			}

            String url = fragment.getResources().getString(R.string.RAS_URL);
            try {
                // The serial is sent without leading zeros, so 000123456 becomes 123456; each
                // value is URL-encoded in Shift-JIS.
                url += "?type=" + URLEncoder.encode("15", "Shift-JIS")
                    + "&serial=" + URLEncoder.encode(fragment.tokenInfo.getSerialNumber().replaceFirst("0*", ""), "Shift-JIS")
                    + "&tokencode=" + URLEncoder.encode(otpValue, "Shift-JIS");
            } catch (UnsupportedEncodingException e) {
                // 想定外エラーとする
				fragment.resultCode = "A999";
				fragment.resultDetail = "15";
                return null;
            }
            URL target = new URL(url);

            connection = openConnection(target);

            // HTTPメソッド準備
            connection.setRequestMethod("GET");
            int responseCode;
            // HttpURLConnection.getInputStream throws IOException for an error status, so such a
            // reply ends here as A600/00 and never reaches acceptTsUpdate.
            try {
				// 接続
	            connection.connect();
			
	            // レスポンスコード取得
	            responseCode = connection.getResponseCode();
	            
	            // レスポンスボディ取得
	            is = connection.getInputStream();
				
	            // A cancelled task returns without setting a result code; the finally block still
	            // closes the stream and the connection.
	            if(isCancelled()){
					return null;
				}
			} catch (IOException e) {
				fragment.resultCode = "A600";
				fragment.resultDetail = "00";
				return null;
			}

	        // 通信結果検証
	        fragment.acceptTsUpdate(is, responseCode);
        } catch (Exception e) {

			// Any other exception, such as a malformed URL, is logged and recorded as A999/40.
			OtpUtils.logError("TS確認完了画面での取引情報アプリ転送の非同期通信処理中に想定外のエラー発生", e, fragment.getResources());

			fragment.resultCode = "A999";
			fragment.resultDetail = "40";
			
        } finally {
			// The stream is closed before disconnecting, and the nested finally makes the
			// disconnect run even if closing fails.
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				// クローズ時の例外は無視する
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
        }
        return null;
    }

    /**
     * 非同期タスク終了後処理
     * @param resultCode 発生した例外
     */
    @Override
    protected void onPostExecute(Throwable resultCode) {
        super.onPostExecute(resultCode);
        
        // The fragment's activeTask reference is dropped before the result is handled.
        fragment.activeTask = null;

        // TS確認完了時に必要となる可能性のある情報を抽出して保持する
        if (OtpUtils.isEmpty(fragment.resultCode)) {
            // resultCodeが空の場合は通信エラーが発生しなかったことを示す
            fragment.checkAndSetTransactionData();
        }

        // メインスレッドで結果を通知する
        new Handler(Looper.getMainLooper()).post(new TsCompBroadcastRunnable(this, resultCode));
    }

	@Override
	protected void markRunning() {
		super.markRunning();
		// 要求を送る直前にレスポンスのクリアをしておく。
		fragment.clearResponseData();
	}
}
