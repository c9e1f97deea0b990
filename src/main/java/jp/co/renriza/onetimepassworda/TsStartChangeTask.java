/*
 * Runs the soft-token change request in the background. It initialises the SecurID SDK, computes a
 * one-time code for the token's serial number with an empty PIN, and posts that code with the
 * device ID and a Tokyo timestamp to the server URL from resources. The response is then handed to
 * the fragment for parsing. Each failure records a status and detail code in the fragment, and
 * doInBackground returns null on every path, so errors travel only through those codes.
 * onPostExecute saves the token only when the status code is empty, then broadcasts the result
 * through the main looper.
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

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.result.BaseTask;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;

/**
 * ソフトトークン変更処理
 */
public class TsStartChangeTask extends BaseTask {

    final TsStartFragment fragment;

    public TsStartChangeTask(TsStartFragment fragment) {
        super(fragment.tabActivity);
        this.fragment = fragment;
    }

    @Override
    protected Throwable doInBackground(Void... params) {
        // These are declared outside the try so the finally block can close the stream and
        // disconnect whichever of them were opened.
        InputStream inputStream = null;
        Integer responseCode;
        HttpURLConnection urlConnection = null;
        AndroidSecurIDLib lib;
        try {
            // SDKを初期化する
            try {
                // Detail codes 00 and 01 separate a bad parameter from any other SDK error during
                // initialisation.
                lib = new AndroidSecurIDLib(fragment.tabActivity);
            } catch (InvalidParameterException e) {
                // SDKに渡されたパラメータに誤りがある
                fragment.statusCode = "A999";
                fragment.detailCode = "00";
                return null;
            } catch (SecurIDLibException e) {
                // それ以外のSDKエラー
                fragment.statusCode = "A999";
                fragment.detailCode = "01";
                return null;
            }

            // The code is computed with an empty byte array as the PIN. Each SDK exception below
            // maps to its own detail code, from 02 to 07, all under status A999.
            String calculatedCode;
            // ワンタイムパスワード発行処理
            try {
                // ソフトトークン情報の取得
                calculatedCode = lib.getOtp(fragment.tokenInfo.getSerialNumber(),
                        new byte[0]).getOtp();
            } catch (InvalidPinLengthException e) {
                // PINコードの長さが不正
                fragment.statusCode = "A999";
                fragment.detailCode = "02";
                return null;
            } catch (InvalidPinException e) {
                // PINコードが不正
                fragment.statusCode = "A999";
                fragment.detailCode = "03";
                return null;
            } catch (ExpiredTokenException e) {
                // 期限切れのトークンに対して処理を行う
                fragment.statusCode = "A999";
                fragment.detailCode = "04";
                return null;
            } catch (TokenNotFoundException e) {
                // インポートされていないトークンに対する操作を試みる
                fragment.statusCode = "A999";
                fragment.detailCode = "05";
                return null;
            } catch (InvalidParameterException e) {
                // SDKに渡されたパラメータに誤りがある
                fragment.statusCode = "A999";
                fragment.detailCode = "06";
                return null;
            } catch (SecurIDLibException e) {
                // それ以外のSDKエラー
                fragment.statusCode = "A999";
                fragment.detailCode = "07";
                return null;
            }

            // 端末IDの取得
            fragment.deviceId = AppSessionUtils.getDeviceId();
            String targetURL = fragment.getResources().getString(
                    R.string.RAS_URL);
            // A null connection from openConnection is reported as A999/08 rather than thrown.
            urlConnection = openConnection(
                    new URL(targetURL));
            if (urlConnection == null) {
                // 接続先生成失敗の場合エラー
                fragment.statusCode = "A999";
                fragment.detailCode = "08";
                return null;
            }

            urlConnection.setRequestMethod("POST");
            String postData = OtpUtils.tokyoTimestamp();

            // POSTデータの生成
            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("type", "13");
            // replaceFirst with the pattern 0* strips leading zeros, so a serial of 00012345678 is
            // sent as 12345678; an all-zero serial becomes an empty string.
            postParams.put("serial", String.valueOf(
                    fragment.tokenInfo.getSerialNumber().replaceFirst("0*", "")));
            postParams.put("tokencode", calculatedCode);
            postParams.put("deviceid",
                    fragment.deviceId);
            postParams.put("curtime", postData);

            // ソフトトークン変更処理送信
            try {
                // The body is written as a Shift-JIS encoded query string built from postParams.
                // The writer and stream are closed before connect and getResponseCode read the
                // reply.
                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(outputStream,
                                "Shift-JIS"));
                String decdata = AppSessionUtils.buildQueryString(postParams);
                writer.write(decdata);
                writer.flush();
                writer.close();
                outputStream.close();

                // 接続実施
                urlConnection.connect();
                // 結果コード取得
                responseCode = urlConnection.getResponseCode();
                // レスポンスを取得
                inputStream = urlConnection.getInputStream();
            } catch (IOException e) {
                // HTTPサーバ接続失敗
                fragment.statusCode = "A500";
                // Any IOException while sending or reading maps to A500/00.
                // HttpURLConnection.getInputStream throws for error statuses, so those also end
                // here.
                fragment.detailCode = "00";
                return null;
            }

            // If the task was cancelled while the request ran, the response is not parsed and no
            // code is set here.
            if (this.isCancelled()) {
                return null;
            } else {
                // レスポンスの解析
                fragment.acceptTsChange(
                        inputStream, responseCode);
            }
        } catch (Exception e) {
            // サーバからのレスポンスの解析に誤り
            fragment.statusCode = "A999";
            // Any other exception is reported as A999/57, including a malformed URL or an
            // exception thrown by acceptTsChange.
            fragment.detailCode = "57";
            return null;
        } finally {
            // ソケットのクローズ処理
            if (null != inputStream) {
                try {
                    // A failed close is ignored, so the connection is still disconnected below.
                    inputStream.close();
                } catch (IOException e) {
                    // Close処理に失敗しても大丈夫。
                }
            }
            // ハンドルクローズ処理
            if (null != urlConnection) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Throwable error) {

        super.onPostExecute(error);

        // An empty status code means no step recorded a failure; only then is the token saved to
        // the database, before the broadcast is posted.
        if (OtpUtils.isEmpty(fragment.statusCode)) {
            // トークン情報をデータベースに保存する
            fragment.saveTokenAtOtpDb();
        }

        // タスクが完了したことをFragmentに通知（Fragmentにメッセージを送信）
        // 完了を受け取ったFragmentはタスクの後始末を行う。
        Handler handler = new Handler(Looper.getMainLooper());
        // The broadcast is queued on the main looper rather than sent directly. pendingTask is
        // cleared here, and again by TsStartChangeReceiver when the result arrives.
        handler.post(new TsStartBroadcastRunnable(this, error));
        fragment.pendingTask = null;
    }

    // 前回のレスポンスデータを消去する
    @Override
    protected void markRunning() {
        super.markRunning();
        fragment.clearResponseData();
    }
}
