/*
 * Sends a token update request as an HTTP GET in the background and passes the response stream and
 * status to the activity's acceptCtfUpdate. Back on the UI thread, it stores a check start date,
 * saves and promotes the updated token, then opens the completion screen. Neither method throws:
 * both record failures in the activity's resultCode and resultDetailCode. onPostExecute treats any
 * non-empty resultCode as an error and calls settingTaskError.
 */
package jp.co.renriza.onetimepassworda;

import android.content.Intent;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.result.BaseTask;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;
import app.errors.OtpUtils;

public class RasTokenUpdateTask extends BaseTask {
    /**
     * Supplies the task's inputs and receives its result codes, which doInBackground writes from
     * the background thread.
     */
    final UpdateBeforeExpiredActivity activity4;
    private String tokenCode;

    public RasTokenUpdateTask(UpdateBeforeExpiredActivity updateBeforeExpiredActivity, String str) {
        super(updateBeforeExpiredActivity);
        this.activity4 = updateBeforeExpiredActivity;
        this.tokenCode = str;
    }

    @Override // jp.co.renriza.onetimepassworda.result.BaseTask
    protected Throwable doInBackground(Void... voids) {
        InputStream stream = null;
        HttpURLConnection connection = null;
        try {
            String curTime = OtpUtils.tokyoTimestamp();
            StringBuilder url;
            // Each query value is URL-encoded as Shift-JIS. If that charset is unsupported, the
            // task records "A999"/"13" and ends without connecting.
            try {
                // The serial number is sent without its leading zeros
                url = new StringBuilder().append(this.activity4.getString(R.string.RAS_URL))
                        .append("?type=").append(URLEncoder.encode("11", "Shift-JIS"))
                        .append("&serial=").append(URLEncoder.encode(this.activity4.getAppObj().getSelectedTokenInfo()
                                .getSerialNumber().replaceFirst("0*", ""), "Shift-JIS"))
                        .append("&tokencode=").append(URLEncoder.encode(this.tokenCode, "Shift-JIS"))
                        .append("&curtime=").append(URLEncoder.encode(curTime, "Shift-JIS"));
            } catch (UnsupportedEncodingException e) {
                this.activity4.resultCode = "A999";
                this.activity4.resultDetailCode = "13";
                return null;
            }
            // Any exception from building the URL or opening the connection is not caught here and
            // falls to the general catch with detail "51".
            connection = openConnection(new URL(url.toString()));
            connection.setRequestMethod("GET");
            int responseCode;
            try {
                // Connecting, reading the status and opening the stream share one catch. Any I/O
                // failure, including an error status that makes getInputStream throw, therefore
                // maps to "A300"/"00".
                connection.connect();
                responseCode = connection.getResponseCode();
                stream = connection.getInputStream();
            } catch (IOException e) {
                this.activity4.resultCode = "A300";
                this.activity4.resultDetailCode = "00";
                return null;
            }
            // A cancelled task skips acceptCtfUpdate but still closes the stream and connection in
            // finally.
            if (!isCancelled()) {
                this.activity4.acceptCtfUpdate(stream, responseCode);
            }
            return null;
        } catch (Exception e) {
            OtpUtils.logError("RSATS\u66f4\u65b0\u306e\u975e\u540c\u671f\u901a\u4fe1\u51e6\u7406\u4e2d\u306b\u60f3\u5b9a\u5916\u306e\u30a8\u30e9\u30fc\u767a\u751f",
                    e, this.activity4.getResources());
            this.activity4.resultCode = "A999";
            this.activity4.resultDetailCode = "51";
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override // jp.co.renriza.onetimepassworda.result.BaseTask
    protected void onPostExecute(Throwable th) {
        super.onPostExecute(th);
        Resources resources = this.activity4.getResources();
        // An error recorded in the background takes priority, and nothing is saved.
        if (!OtpUtils.isEmpty(this.activity4.resultCode)) {
            this.activity4.settingTaskError();
            return;
        }
        // The count is held in a long so the millisecond product below cannot overflow an int. For
        // example, 30 days gives 30 × 86,400,000 = 2,592,000,000 ms, which is above the int
        // maximum.
        long i = resources.getInteger(R.integer.CTF_CHECK_START_DAYS);
        // A negative setting is rejected with "A999"/"14" before any date is computed.
        if (i < 0) {
            this.activity4.resultCode = "A999";
            this.activity4.resultDetailCode = "14";
            this.activity4.settingTaskError();
            return;
        }
        // The check start date is the update token's expiration time minus i days in milliseconds,
        // so 0 days makes it equal to the expiration.
        this.activity4.getAppObj().getUpdateTokenInfo().setCtfUpdateCheckStartDate(new Date(this.activity4.getAppObj().getUpdateTokenInfo().getExpirationDate().getTime() - (i * 24 * 60 * 60 * 1000)));
        try {
            // Saving, promotion and session clearing run in this order. An OtpException from any
            // of them skips the remaining steps and the screen change.
            AppSessionUtils.saveTokenWithPin(this.activity4.getAppObj().getUpdateTokenInfo(), null);
            AppSessionUtils.promoteUpdateTokenInfo();
            AppSessionUtils.clearLoginSession();
            this.activity4.clearResponseData();
            this.activity4.resumeHandler = null;
            Intent intent = new Intent(this.activity4, UpdateBeforeExpiredActivity.CompleteUpdateBeforeExpiredActivity.class);
            this.activity4.nextActivityLandscape(intent);
        } catch (OtpException e) {
            // Every OtpException becomes "A999", and its error code picks the detail code. For
            // example, 1029 gives "15" and any unlisted code gives "99".
            this.activity4.resultCode = "A999";
            switch (e.getOtpErrorCode()) {
                default:
                    this.activity4.resultDetailCode = "99";
                    break;
                case 1004:
                    this.activity4.resultDetailCode = "28";
                    break;
                case 1011:
                    this.activity4.resultDetailCode = "24";
                    break;
                case 1012:
                    this.activity4.resultDetailCode = "25";
                    break;
                case 1019:
                    this.activity4.resultDetailCode = "26";
                    break;
                case 1020:
                    this.activity4.resultDetailCode = "27";
                    break;
                case 1023:
                    this.activity4.resultDetailCode = "18";
                    break;
                case 1024:
                    this.activity4.resultDetailCode = "19";
                    break;
                case 1025:
                    this.activity4.resultDetailCode = "20";
                    break;
                case 1026:
                    this.activity4.resultDetailCode = "21";
                    break;
                case 1027:
                    this.activity4.resultDetailCode = "22";
                    break;
                case 1028:
                    this.activity4.resultDetailCode = "23";
                    break;
                case 1029:
                    this.activity4.resultDetailCode = "15";
                    break;
                case 1030:
                    this.activity4.resultDetailCode = "16";
                    break;
                case 1031:
                    this.activity4.resultDetailCode = "17";
                    break;
            }
            this.activity4.settingTaskError();
        }
    }

    @Override // jp.co.renriza.onetimepassworda.result.BaseTask
    protected void markRunning() {
        super.markRunning();
        this.activity4.clearResponseData();
    }
}
