package jp.co.renriza.onetimepassworda;

import android.os.Handler;
import android.os.Looper;

import com.rsa.securidlib.TransactionSignature;
import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.InvalidTokenOperationException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.exceptions.TransactionSigningException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.result.BaseTask;

public class TsOkTask extends BaseTask {

    /**
     * TsFragment.
     */
    final TsFragment fragment;

    /**
     * String.
     */
    String signatureHex;

    /**
     * 署名バイナリ.
     */
    byte[] signatureBytes;

    /**
     * Constructor.
     * @param fragment TsFragment
     */
    public TsOkTask(final TsFragment fragment) {

        super(fragment.tabActivity);

        this.fragment = fragment;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected Throwable doInBackground(final Void... params) {

        final AndroidSecurIDLib tokenLibrary;
        final byte[] pin;
        final String dataToSign;
        final TransactionSignature signatureObject;
        final String transactionId;

        final String rasUrl;

        final URL url;
        Integer responseCode = null;
        InputStream is = null;

        HttpURLConnection conn = null;

        try {

            try {

                // An InvalidParameterException while constructing the library maps to A999/42; any
                // other SecurIDLibException maps to A999/43.
                tokenLibrary = new AndroidSecurIDLib(
                        fragment.tabActivity);
            } catch (InvalidParameterException e) {

                fragment.errorCode = "A999";
                fragment.errorSubCode = "42";
                return null;
            } catch (SecurIDLibException e) {

                fragment.errorCode = "A999";
                fragment.errorSubCode = "43";
                return null;
            }

            // Pin mode "0" signs with an empty PIN. Any other mode uses a clone of the session PIN
            // array, so the library gets its own copy. A null PIN throws here and ends in the
            // generic A999/68 handler.
            if ("0".equals(fragment.tokenInfo.getPinMode())) {

                pin = new byte[0];
            } else {

                pin = fragment.tabActivity.getAppObj()
                        .getPin().clone();
            }

            // With manual input, the text is field 0, a tab, then field 4; otherwise it is field 0
            // followed by a tab only. For example, fields "ABC" and "42" give "ABC\t42", or
            // "ABC\t" without manual input. The text is signed as UTF-8 bytes.
            if (fragment.manualInputEnabled) {

                dataToSign = fragment.tdpFields[0] + "\t"
                    + fragment.tdpFields[4];
            } else {

                dataToSign = fragment.tdpFields[0] + "\t";
            }

            try {

                // Each signing exception has its own sub-code: encoding 44, PIN length 45, PIN 46,
                // token not found 48, parameter 49, and other library errors 50.
                // InvalidTokenOperationException alone maps to the separate code A919/00.
                signatureObject = tokenLibrary.generateSignature(
                        fragment.tokenInfo.getSerialNumber(),
                        pin, dataToSign.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {

                fragment.errorCode = "A999";
                fragment.errorSubCode = "44";
                return null;
            } catch (InvalidPinLengthException e) {

                fragment.errorCode = "A999";
                fragment.errorSubCode = "45";
                return null;
            } catch (InvalidPinException e) {

                fragment.errorCode = "A999";
                fragment.errorSubCode = "46";
                return null;
            } catch (InvalidTokenOperationException e) {

                fragment.errorCode = "A919";
                fragment.errorSubCode = "00";
                return null;
            } catch (TokenNotFoundException e) {

                fragment.errorCode = "A999";
                fragment.errorSubCode = "48";
                return null;
            } catch (InvalidParameterException e) {

                fragment.errorCode = "A999";
                fragment.errorSubCode = "49";
                return null;
            } catch (SecurIDLibException e) {

                fragment.errorCode = "A999";
                fragment.errorSubCode = "50";
                return null;
            }

            try {

                // A failure to extract the long signature maps to A999/51.
                signatureBytes = signatureObject.getLongSignature();
            } catch (TransactionSigningException e) {

                fragment.errorCode = "A999";
                fragment.errorSubCode = "51";
                return null;
            }

            final StringBuilder signatureSb = new StringBuilder("");
            // Each byte becomes exactly two lowercase hex digits, because the %x conversion treats
            // a negative byte as unsigned. For example, bytes 0x0A and 0xFF give "0aff".
            for (byte b: signatureBytes) {

                signatureSb.append(String.format("%02x", b));
            }
            signatureHex = signatureSb.toString();

            transactionId =
                    fragment.tabActivity.getAppObj().getTransactionId();
            // The transaction ID is read only after signing succeeds. If OtpUtils.isEmpty reports
            // it empty, the task stops with A999/52 and makes no request.
            if (OtpUtils.isEmpty(transactionId)) {

                fragment.errorCode = "A999";
                fragment.errorSubCode = "52";
                return null;
            }

            final StringBuilder urlSb = new StringBuilder();
            try {

                // The query has the same shape and Shift-JIS encoding as the result-0 request, but
                // carries result 1 and the hex signature. Leading zeros are stripped from the
                // serial, so "000123" is sent as "123".
                urlSb.append(fragment.getResources().getString(
                        R.string.RAS_URL))
                    .append("?type=")
                    .append(URLEncoder.encode("16", "Shift-JIS"))
                    .append("&serial=")
                    .append(URLEncoder.encode(fragment.tokenInfo
                            .getSerialNumber().replaceFirst("0*", ""),
                            "Shift-JIS"))
                    .append("&result=")
                    .append(URLEncoder.encode("1", "Shift-JIS"))
                    .append("&transactionid=")
                    .append(URLEncoder.encode(transactionId, "Shift-JIS"))
                    .append("&signature=")
                    .append(URLEncoder.encode(signatureHex, "Shift-JIS"));
            } catch (UnsupportedEncodingException e) {

                fragment.errorCode = "A999";
                fragment.errorSubCode = "53";
                return null;
            }
            rasUrl = urlSb.toString();

            url = new URL(rasUrl);

            conn = this.openConnection(url);
            conn.setRequestMethod("GET");

            try {

                // A failure to connect, to read the response code, or to open the response stream
                // is mapped to A700/00.
                conn.connect();
                responseCode = conn.getResponseCode();
                is = conn.getInputStream();
            } catch (IOException e) {

                fragment.errorCode = "A700";
                fragment.errorSubCode = "00";
                return null;
            }

            // A cancelled task drops the response without calling acceptTsOk.
            if (!this.isCancelled()) {

                fragment.acceptTsOk(is, responseCode);
            } else {

                return null;
            }
        } catch (Exception e) {

            // Any other exception is logged and mapped to A999/68. This includes a malformed URL
            // and anything thrown inside acceptTsOk.
            OtpUtils.logError(
                    "TS画面でのTS認証(OK)の非同期通信処理中に想定外のエラー発生", e,
                    fragment.getResources());
            fragment.errorCode = "A999";
            fragment.errorSubCode = "68";
            return null;
        } finally {

            // The stream and the connection are released on every path, including the early
            // returns; an IOException from close is swallowed.
            if (is != null) {

                try {

                    is.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {

                conn.disconnect();
            }
        }
        // doInBackground returns null on every path, so the outcome reaches listeners only through
        // the fragment's errorCode and errorSubCode.
        return null;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected void onPostExecute(final Throwable cause) {

        super.onPostExecute(cause);

        // okTask is cleared before the broadcast is posted to the main looper.
        fragment.okTask = null;

        // Posting through a main-looper Handler runs the broadcast on the UI thread after
        // onPostExecute has returned.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new TsOkBroadcastRunnable(this, cause));
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected void markRunning() {

        super.markRunning();

        // Response data on the fragment is cleared when the task is marked running, so values left
        // by an earlier request are not mixed with this one.
        fragment.clearResponseData();
    }
}
