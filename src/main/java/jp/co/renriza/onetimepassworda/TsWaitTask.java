/*
 * Polls the server from the TS wait screen. doInBackground creates an AndroidSecurIDLib, generates
 * a one-time code for the token's serial number, sends both in a GET request of type 15, and
 * passes the response and status to waitFragment.acceptTsUpdate. Every return is null: failures
 * are stored in waitFragment.resultCode and resultDetail. onPostExecute releases pollingTask,
 * continues with checkAndSetTransactionData only when resultCode is empty, and always queues a
 * TsWaitErrorRunnable.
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
 * TS待機画面で実行する非同期処理タスク
 */
public class TsWaitTask extends BaseTask {
    /** TS待機画面 */
    final TsWaitFragment waitFragment;

    /**
     * コンストラクタ。
     *
     * @param bf 呼び出し元のTS待機画面
     */
    public TsWaitTask(final TsWaitFragment bf) {
        super(bf.tabActivity);
        waitFragment = bf;
    }

    /**
     * TSとのネットワーク処理を行う。
     */
    @Override
    protected Throwable doInBackground(final Void... p) {
        //ローカル変数
        // HTTP接続
        HttpURLConnection connection = null;
        // 取得したレスポンスのInputSteram
        InputStream is = null;

        try {
            //RasLib
            AndroidSecurIDLib aSecurIDLib;
            // Library creation failures are told apart: InvalidParameterException gives A999/00
            // and any other SecurIDLibException gives A999/01.
            try {
                //ラズライブラリのインスタンスを作成
                aSecurIDLib = new AndroidSecurIDLib(waitFragment.tabActivity);
            } catch (final InvalidParameterException iPE) {
                waitFragment.resultCode = "A999";
                waitFragment.resultDetail = "00";
                return null;
            } catch (final SecurIDLibException sIDLE) {
                waitFragment.resultCode = "A999";
                waitFragment.resultDetail = "01";
                return null;
            }

            //トークンコード
            String otp;

            try {
                //トークンコードを作成
                Otp newOtp;

                // PIN mode "0" generates the code with an empty PIN array; any other mode uses the
                // app-held PIN.
                if ("0".equals(waitFragment.tokenInfo.getPinMode())) {
                    final byte[] pin = new byte[0];

                    newOtp = aSecurIDLib.getOtp(waitFragment.tokenInfo.getSerialNumber(), pin);
                } else {
                    // clone() hands the library a separate copy of the stored PIN array.
                    final byte[] pin = waitFragment.tabActivity.getAppObj().getPin().clone();

                    newOtp = aSecurIDLib.getOtp(waitFragment.tokenInfo.getSerialNumber(), pin);
                }

                // Each library failure while generating the code maps to its own detail, from 02
                // to 07, and stops the run before any network call.
                otp = newOtp.getOtp();
            } catch (final InvalidPinLengthException iPLE) {
                waitFragment.resultCode = "A999";
                waitFragment.resultDetail = "02";
                return null;
            } catch (final InvalidPinException iPE) {
                waitFragment.resultCode = "A999";
                waitFragment.resultDetail = "03";
                return null;
            } catch (final ExpiredTokenException eTE) {
                waitFragment.resultCode = "A999";
                waitFragment.resultDetail = "04";
                return null;
            } catch (final TokenNotFoundException tNFE) {
                waitFragment.resultCode = "A999";
                waitFragment.resultDetail = "05";
                return null;
            } catch (final InvalidParameterException iPE) {
                waitFragment.resultCode = "A999";
                waitFragment.resultDetail = "06";
                return null;
            } catch (final SecurIDLibException sIDLE) {
                waitFragment.resultCode = "A999";
                waitFragment.resultDetail = "07";
                return null;
            }

            final String sURL;

            try {
                final StringBuilder sURLBuilder = new StringBuilder();

                // The serial number loses its leading zeros before encoding; for example,
                // "000123456" becomes "123456". Each parameter is URL-encoded as Shift-JIS.
                sURL = sURLBuilder
                        .append(waitFragment.getResources().getString(R.string.RAS_URL))
                        .append("?type=").append(URLEncoder.encode("15", "Shift-JIS"))
                        .append("&serial=").append(URLEncoder.encode(waitFragment.tokenInfo.getSerialNumber()
                                .replaceFirst("0*", ""), "Shift-JIS"))
                        .append("&tokencode=").append(URLEncoder.encode(otp, "Shift-JIS"))
                        .toString();
            } catch (final UnsupportedEncodingException uEE) {
                // UnsupportedEncodingException from the Shift-JIS encoding ends the run with
                // A999/08.
                waitFragment.resultCode = "A999";
                waitFragment.resultDetail = "08";
                return null;
            }

            //HTTPS接続
            connection = openConnection(new URL(sURL));
            // 接続
            connection.setRequestMethod("GET");
            //HTTPレスポンス
            final Integer nHTTPStatusCode;
            // IOException from connect, from getResponseCode or from getInputStream, which
            // HttpURLConnection also throws for an error status, gives A600/00 rather than an A999
            // code.
            try {
                //通信
                connection.connect();
                nHTTPStatusCode = connection.getResponseCode();

                //Response
                is = connection.getInputStream();
            } catch (final IOException io) {
                //例外処理
                waitFragment.resultCode = "A600";
                waitFragment.resultDetail = "00";
                return null;
            }
            //処理終了またはキャンセルの場合は終了
            if (isCancelled()) {
                // A cancelled task returns without calling acceptTsUpdate, and the finally block
                // closes the stream.
                return null;
            }
            // acceptTsUpdate must read the stream before the finally block closes it and
            // disconnects.
            waitFragment.acceptTsUpdate(is, nHTTPStatusCode);
            //TS取得完了後処理
            return null;
        } catch (final Exception e) {
            // Any other exception, including one from openConnection or setRequestMethod, is
            // logged and mapped to A999/33.
            OtpUtils.logError("TS待機画面での取引情報アプリ転送の非同期通信処理中に想定外のエラー発生", e, waitFragment.getResources());
            waitFragment.resultCode = "A999";
            waitFragment.resultDetail = "33";
            return null;
        } finally {
            // A failed close is ignored so the connection is still disconnected.
            if (is != null) {
                try {
                    is.close();
                } catch (final IOException localIOException1) {
                    //失敗してもUI処理は動く
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * TSとのネットワーク処理完了後にUi処理を行う。
     */
    @Override
    protected void onPostExecute(final Throwable thrown) {
        // Clearing pollingTask afterwards lets the fragment start a new poll.
        super.onPostExecute(thrown);
        //タスクを解放
        waitFragment.pollingTask = null;
        //エラーが無ければUI処理に進む
        if (OtpUtils.isEmpty(waitFragment.resultCode)) {
            //UI処理へ
            waitFragment.checkAndSetTransactionData();
        }
        //Handler：UIスレッド操作管理
        final Handler handler = new Handler(Looper.getMainLooper());
        // TsWaitErrorRunnable is created on every completion, including successful ones, and
        // receives this task and the thrown value.
        final Runnable runnable = new TsWaitErrorRunnable(this, thrown);
        // Posting queues the runnable on the main looper, so it runs after this method returns and
        // after checkAndSetTransactionData.
        handler.post(runnable);
    }

    @Override
    protected void markRunning() {
        // 多重起動防止
        super.markRunning();

        // Clears the fragment's response data as part of marking the task running.
        waitFragment.clearResponseData();
    }
}
