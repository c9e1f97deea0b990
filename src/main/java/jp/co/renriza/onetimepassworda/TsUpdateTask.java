/*
 * Fetches transaction data for the TS screen. It generates the current OTP for the fragment's
 * token with the SecurID library, sends it with the token serial in a GET query to the RAS_URL
 * resource, and passes the response stream and status code to fragment.acceptTsUpdate. Each
 * failure is recorded as an error code and sub code on the fragment, and doInBackground returns
 * null. onPostExecute applies the transaction data only when no code was set, then posts a
 * TsUpdateBroadcaster. markRunning also clears the fragment's earlier response data.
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
 * ファイル名     :TsUpdateTask.java
 * TS画面でRSATSから取引情報を取得する非同期処理
 */
public class TsUpdateTask extends BaseTask {
    final TsFragment fragment;
    /**
     * Carries the generated code from the generation step to the URL-building step. It stays null
     * if generation fails.
     */
    String otp;

    public TsUpdateTask(TsFragment tsFragment) {
        super(tsFragment.tabActivity);
        fragment = tsFragment;
    }

    @Override
    protected Throwable doInBackground(Void... params) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            AndroidSecurIDLib securIDLib;
            Otp otpObj;
            try {
                // A library construction failure stops the task with sub code 09 or 10, before any
                // OTP is generated.
                securIDLib = new AndroidSecurIDLib(fragment.tabActivity);
            } catch (InvalidParameterException e) {
                fragment.errorCode = "A999";
                fragment.errorSubCode = "09";
                return null;
            } catch (SecurIDLibException e) {
                fragment.errorCode = "A999";
                fragment.errorSubCode = "10";
                return null;
            }
            try {
                // Pin mode "0" generates the OTP with an empty PIN. Any other mode uses a clone of
                // the app object's stored PIN, so the library receives its own array.
                if ("0".equals(fragment.tokenInfo.getPinMode())) {
                    otpObj = securIDLib.getOtp(fragment.tokenInfo.getSerialNumber(), new byte[0]);
                } else {
                    byte[] pin = fragment.tabActivity.getAppObj().getPin().clone();
                    otpObj = securIDLib.getOtp(fragment.tokenInfo.getSerialNumber(), pin);
                }
                otp = otpObj.getOtp();
            } catch (InvalidPinLengthException e) {
                fragment.errorCode = "A999";
                fragment.errorSubCode = "11";
                return null;
            } catch (InvalidPinException e) {
                fragment.errorCode = "A999";
                fragment.errorSubCode = "12";
                return null;
            } catch (ExpiredTokenException e) {
                fragment.errorCode = "A999";
                fragment.errorSubCode = "13";
                return null;
            } catch (TokenNotFoundException e) {
                fragment.errorCode = "A999";
                fragment.errorSubCode = "14";
                return null;
            } catch (InvalidParameterException e) {
                fragment.errorCode = "A999";
                fragment.errorSubCode = "15";
                return null;
            } catch (SecurIDLibException e) {
                fragment.errorCode = "A999";
                fragment.errorSubCode = "16";
                return null;
            }
            String getUrl;
            try {
                StringBuilder builder = new StringBuilder();
                builder.append(fragment.getResources().getString(R.string.RAS_URL));
                builder.append("?");
                builder.append("type");
                builder.append("=");
                // Each value is URL-encoded as Shift-JIS; the parameter names and separators are
                // appended literally.
                builder.append(URLEncoder.encode("15", "Shift-JIS"));
                builder.append("&");
                builder.append("serial");
                builder.append("=");
                // Leading zeros are stripped from the serial before encoding. "0*" matches the
                // zero run at the start, so "000123456" becomes "123456". A serial with no leading
                // zeros matches the empty string and is unchanged, and an all-zero serial becomes
                // empty.
                builder.append(URLEncoder.encode(fragment.tokenInfo.getSerialNumber().replaceFirst(
                        "0*", ""),
                        "Shift-JIS"));
                builder.append("&");
                builder.append("tokencode");
                builder.append("=");
                builder.append(URLEncoder.encode(otp, "Shift-JIS"));
                getUrl = builder.toString();
            } catch (UnsupportedEncodingException uee) {
                // This path is reached only if the Shift-JIS charset is unavailable; it is
                // recorded as A999/17.
                fragment.errorCode = "A999";
                fragment.errorSubCode = "17";
                return null;
            }
            //GET通信でRSATSからトランザクションデータを取得
            conn = openConnection(new URL(getUrl));
            conn.setRequestMethod("GET");
            Integer resultInt;
            try {
                conn.connect();
                resultInt = conn.getResponseCode();
                in = conn.getInputStream();
            } catch (IOException e) {
                // A connection or status failure is recorded as A600/00. This includes an error
                // status that makes getInputStream throw.
                fragment.errorCode = "A600";
                fragment.errorSubCode = "00";
                return null;
            }
            //キャンセル済みの場合は何もしない
            if (isCancelled()) {
                return null;
            }
            fragment.acceptTsUpdate(in, resultInt);
            return null;
        } catch (Exception e) {
            // Anything else, such as a malformed URL or a runtime failure, is logged and recorded
            // as A999/67.
            OtpUtils.logError("TS画面での取引情報アプリ転送の非同期通信処理中に想定外のエラー発生",
                    e, fragment.getResources());
            fragment.errorCode = "A999";
            fragment.errorSubCode = "67";
            return null;
        } finally {
            // Runs on every return path above, so the stream and connection are always released.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ie) {
                    //クローズ失敗は無視する
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Throwable throwable) {
        super.onPostExecute(throwable);
        // cancelTask is cleared before notifying, so the receiver sees no running task.
        fragment.cancelTask = null;
        //処理が正常終了の場合
        if (OtpUtils.isEmpty(fragment.errorCode)) {
            fragment.checkAndSetTransactionData();
        }
        //結果を通知する
        new Handler(Looper.getMainLooper()).post(new TsUpdateBroadcaster(this, throwable));
    }

    @Override
    protected void markRunning() {
        super.markRunning();
        fragment.clearResponseData();
    }
}
