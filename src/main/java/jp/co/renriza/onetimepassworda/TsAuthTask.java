package jp.co.renriza.onetimepassworda;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.result.BaseTask;

public class TsAuthTask extends BaseTask {

    /**
     * TsFragment.
     */
    final TsFragment fragment;

    /**
     * Constructor.
     * @param fragment TsFragment
     */
    public TsAuthTask(final TsFragment fragment) {

        super(fragment.tabActivity);

        this.fragment = fragment;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected Throwable doInBackground(final Void... params) {

        final String transactionId;

        final String rasUrl;
        final URL url;
        Integer responseCode = null;
        InputStream is = null;

        HttpURLConnection conn = null;

        try {

            transactionId =
                    fragment.tabActivity.getAppObj().getTransactionId();
            // Without a transaction ID no request is made, and the pair A999/59 is left for the
            // broadcast to carry.
            if (OtpUtils.isEmpty(transactionId)) {

                fragment.errorCode = "A999";
                fragment.errorSubCode = "59";
                return null;
            }

            final StringBuilder urlSb = new StringBuilder();
            try {

                // Every parameter value is URL-encoded as Shift-JIS. replaceFirst("0*", "") strips
                // leading zeros from the serial: "000123456" becomes "123456", and an all-zero
                // serial becomes empty. The signature parameter is sent empty on this path.
                urlSb.append(fragment.getResources().getString(
                        R.string.RAS_URL))
                    .append("?type=")
                    .append(URLEncoder.encode("16", "Shift-JIS"))
                    .append("&serial=")
                    .append(URLEncoder.encode(fragment.tokenInfo
                            .getSerialNumber().replaceFirst("0*", ""),
                            "Shift-JIS"))
                    .append("&result=")
                    .append(URLEncoder.encode("0", "Shift-JIS"))
                    .append("&transactionid=")
                    .append(URLEncoder.encode(transactionId, "Shift-JIS"))
                    .append("&signature=")
                    .append(URLEncoder.encode("", "Shift-JIS"));
            } catch (UnsupportedEncodingException e) {

                fragment.errorCode = "A999";
                fragment.errorSubCode = "60";
                return null;
            }
            rasUrl = urlSb.toString();

            url = new URL(rasUrl);

            conn = this.openConnection(url);
            conn.setRequestMethod("GET");

            try {

                // A failure to connect, to read the response code, or to open the response stream
                // is mapped to A700/03.
                conn.connect();
                responseCode = conn.getResponseCode();
                is = conn.getInputStream();
            } catch (IOException e) {

                fragment.errorCode = "A700";
                fragment.errorSubCode = "03";
                return null;
            }

            // A cancelled task drops the response without calling acceptTsCancel.
            if (!this.isCancelled()) {

                fragment.acceptTsCancel(is, responseCode);
            } else {

                return null;
            }
        } catch (Exception e) {

            // Any other exception is logged and mapped to A999/69. This includes a malformed URL
            // and anything thrown inside acceptTsCancel.
            OtpUtils.logError(
                    "TS画面でのTS認証(NG)の非同期通信処理中に想定外のエラー発生", e,
                    fragment.getResources());
            fragment.errorCode = "A999";
            fragment.errorSubCode = "69";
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

        // updateTask is cleared before the broadcast is posted.
        fragment.updateTask = null;

        // Posting through a main-looper Handler runs the broadcast on the UI thread after
        // onPostExecute has returned.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new TsCancelBroadcastRunnable(this, cause));
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected void markRunning() {

        super.markRunning();

        // Response data on the fragment is cleared when the task is marked running, so values from
        // an earlier request are not mixed with this one.
        fragment.clearResponseData();
    }
}
