/*
 * Performs a one-time-password exchange with a server. In the background it generates a code with
 * the RSA SecurID library, sends it with the token serial in a GET request, and lets the owner
 * parse the reply. On the main thread it either shows the owner's result or decodes transaction
 * data from the response body and opens TabActivity with it. Each failure is reported by setting
 * owner.resultCode and detailCode, and any non-empty resultCode after the background step leads
 * straight to owner.showResult. markRunning calls owner.reset() before the work starts.
 */
package jp.co.renriza.onetimepassworda.result;

import android.content.Intent;
import android.util.Base64;

import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.InvalidTokenOperationException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.R;
import jp.co.renriza.onetimepassworda.common.BaseActivity;
import jp.co.renriza.onetimepassworda.common.TabActivity;

/**
 * Token認証タスククラスです。
 * PUSH通知起動時の通信処理を実施します。
 */
public class TokenAuthTask extends BaseTask {

    /** 
     * 呼び出し元タスク。
     */
    final ResultHandler owner;

    /**
     * コンストラクタ。
     *
     * @param owner 呼び出し元タスク
     * @param activity アクティビティ
     */
    public TokenAuthTask(ResultHandler owner, BaseActivity activity) {
        // super registers the task and may show the progress dialog before owner is assigned.
        super(activity);
        this.owner = owner;
    }

    @Override // jp.co.renriza.onetimepassworda.result.BaseTask
    protected Throwable doInBackground(Void... params) {
        HttpURLConnection httpConnection = null;
        InputStream in = null;
        try {
            AndroidSecurIDLib securIDLib;
            try {
                // Library setup failures map to detail codes 00 and 01; returning null leaves the
                // outcome in the owner.
                securIDLib = new AndroidSecurIDLib(owner.activity);
            } catch (InvalidParameterException e13) {
                owner.resultCode = "A999";
                owner.detailCode = "00";
                return null;
            } catch (SecurIDLibException e15) {
                owner.resultCode = "A999";
                owner.detailCode = "01";
                return null;
            }
            String otp = "";
            try {
                // Pin mode "0" requests the code with an empty PIN; any other mode passes a copy
                // of the stored PIN.
                if ("0".equals(owner.tokenInfo.getPinMode())) {
                    otp = securIDLib.getOtp(owner.tokenInfo.getSerialNumber(), new byte[0]).getOtp();
                } else {
                    otp = securIDLib.getOtp(owner.tokenInfo.getSerialNumber(), owner.activity.getAppObj().getPin().clone()).getOtp();
                }
            } catch (InvalidPinLengthException e) {
                owner.resultCode = "A999";
                owner.detailCode = "02";
                return null;
            } catch (InvalidPinException e2) {
                owner.resultCode = "A999";
                owner.detailCode = "03";
                return null;
            } catch (ExpiredTokenException e3) {
                owner.resultCode = "A999";
                owner.detailCode = "04";
                return null;
            } catch (TokenNotFoundException e4) {
                owner.resultCode = "A999";
                owner.detailCode = "05";
                return null;
            } catch (InvalidParameterException e5) {
                owner.resultCode = "A999";
                owner.detailCode = "06";
                return null;
            } catch (SecurIDLibException e6) {
                owner.resultCode = "A999";
                owner.detailCode = "07";
                return null;
            }
            StringBuilder urlStr = new StringBuilder();
            try {
                // Builds the query with type 15, the serial with its leading zeros stripped, and
                // the code, each URL-encoded as Shift-JIS; for example, serial 000123 is sent as
                // 123.
                urlStr.append(owner.activity.getResources().getString(R.string.RAS_URL)).append("?type=").append(URLEncoder.encode("15", "Shift-JIS")).append("&serial=").append(URLEncoder.encode(owner.tokenInfo.getSerialNumber().replaceFirst("0*", ""), "Shift-JIS")).append("&tokencode=").append(URLEncoder.encode(otp, "Shift-JIS"));
            } catch (UnsupportedEncodingException e11) {
                owner.resultCode = "A999";
                owner.detailCode = "08";
                return null;
            }
            URL url = new URL(urlStr.toString());
            // Connection settings come from BaseTask; the finally block closes the connection.
            httpConnection = openConnection(url);
            httpConnection.setRequestMethod("GET");
            Integer responseCode;
            // Connecting, reading the status and opening the body share one catch, so any I/O
            // error there becomes A600/00; getInputStream throws for statuses of 400 and above, so
            // those also land here.
            try {
                httpConnection.connect();
                responseCode = Integer.valueOf(httpConnection.getResponseCode());
                InputStream in2 = httpConnection.getInputStream();
                in = in2;
            } catch (IOException e9) {
                owner.resultCode = "A600";
                owner.detailCode = "00";
                return null;
            }
            // A task cancelled during the request returns before parsing; PostResultRunnable then
            // runs onCancelled instead of onPostExecute.
            if (isCancelled()) {
                return null;
            }
            // onPostExecute later reads owner.resultCode and owner.body.
            owner.parseResponse(in, responseCode);
            return null;
        } catch (Exception e17) {
            owner.resultCode = "A999";
            owner.detailCode = "33";
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e19) {
                }
            }
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
    }

    @Override // jp.co.renriza.onetimepassworda.result.BaseTask
    protected void onPostExecute(Throwable t) {
        // Dismissing the dialog and unregistering the task come first, so they are done even when
        // a result screen follows.
        super.onPostExecute(t);
        // A code set during the background step marks an error; it is shown and nothing else runs.
        if (!OtpUtils.isEmpty(owner.resultCode)) {
            owner.showResult();
            return;
        }
        // The transaction ID is the field read at position 2 with size 10, and the TDP text is the
        // rest from position 12; a non-numeric ID gives A999/09.
        String transactionId = OtpUtils.readShiftJisField(owner.body, 2, 10);
        if (OtpUtils.isNumeric(transactionId)) {
            String tdpData = OtpUtils.readShiftJisField(owner.body, 12, owner.body.length - 12);
            byte[] tdpDataArray;
            try {
                // Flag 0 is Base64.DEFAULT; invalid Base64 throws, and the error is logged and
                // reported as A999/34.
                tdpDataArray = Base64.decode(tdpData, 0);
            } catch (Exception e8) {
                OtpUtils.logError("PUSH通知起動時の取引情報アプリ転送で取得したTDPデータのBase64デコード中に例外発生", e8, owner.activity.getResources());
                owner.resultCode = "A999";
                owner.detailCode = "34";
                owner.showResult();
                return;
            }
            AndroidSecurIDLib securIDLib = null;
            try {
                // A second library instance is created here on the main thread; setup failures
                // give detail codes 10 and 11.
                securIDLib = new AndroidSecurIDLib(owner.activity);
            } catch (InvalidParameterException e6) {
                owner.resultCode = "A999";
                owner.detailCode = "10";
                owner.showResult();
                return;
            } catch (SecurIDLibException e7) {
                owner.resultCode = "A999";
                owner.detailCode = "11";
                owner.showResult();
                return;
            }
            HashMap tdpDateFromTdp;
            try {
                // Unpacks the decoded TDP; each library error maps to a detail code from 12 to 15.
                tdpDateFromTdp = securIDLib.getDataFromTdp(tdpDataArray);
            } catch (InvalidTokenOperationException e2) {
                owner.resultCode = "A999";
                owner.detailCode = "12";
                owner.showResult();
                return;
            } catch (TokenNotFoundException e3) {
                owner.resultCode = "A999";
                owner.detailCode = "13";
                owner.showResult();
                return;
            } catch (InvalidParameterException e4) {
                owner.resultCode = "A999";
                owner.detailCode = "14";
                owner.showResult();
                return;
            } catch (SecurIDLibException e5) {
                owner.resultCode = "A999";
                owner.detailCode = "15";
                owner.showResult();
                return;
            }
            // Only the tdpTransactionData entry is used; it is read as UTF-8 text for checking and
            // also stored raw for TabActivity.
            byte[] tdpTransactionData = (byte[]) tdpDateFromTdp.get("tdpTransactionData");
            String tdpTransactionDataStr;
            try {
                tdpTransactionDataStr = new String(tdpTransactionData, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                owner.resultCode = "A999";
                owner.detailCode = "16";
                owner.showResult();
                return;
            }
            // Limit -1 keeps trailing empty fields, so exactly five tab-separated fields are
            // required; for example, "a\tb\t\t\t" splits into five fields with the last three
            // empty.
            String[] tranStr = tdpTransactionDataStr.split("\t", -1);
            if (tranStr == null || tranStr.length != 5) {
                owner.resultCode = "A999";
                owner.detailCode = "17";
                owner.showResult();
            } else if (OtpUtils.isEmpty(tranStr[0]) || OtpUtils.isEmpty(tranStr[1]) || ((OtpUtils.isEmpty(tranStr[3]) && !OtpUtils.isEmpty(tranStr[4])) || (!OtpUtils.isEmpty(tranStr[3]) && OtpUtils.isEmpty(tranStr[4])))) {
                owner.resultCode = "A999";
                owner.detailCode = "18";
                owner.showResult();
            } else {
                // The transaction ID and raw TDP bytes are stored on the shared app object before
                // TabActivity starts; FLAG_ACTIVITY_CLEAR_TOP closes any activities above an
                // existing TabActivity in the back stack.
                owner.activity.getAppObj().setTransactionId(transactionId);
                owner.activity.getAppObj().setTdpData(tdpTransactionData);
                Intent intent = new Intent(owner.activity, TabActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                owner.activity.showActivityNoAnime(intent);
            }
        } else {
            owner.resultCode = "A999";
            owner.detailCode = "09";
            owner.showResult();
        }
    }

    @Override // jp.co.renriza.onetimepassworda.result.BaseTask
    protected void markRunning() {
        // Called on the worker thread just before doInBackground, so owner.reset() runs off the
        // main thread right before each new request.
        super.markRunning();
        owner.reset();
    }
}
