/*
 * Runs the PIN change request in the background. It builds a GET URL from the RAS_URL resource
 * with the token serial, the current PIN and the new PIN, sends it, and hands the response stream
 * and status code to ChangePinFragment.acceptPinChange. Failures are not returned as the Throwable
 * result; they are written into the fragment's errorCode and errorSubCode fields. Those fields are
 * cleared when the task is marked running. After completion, ChangePinErrorBroadcastRunnable
 * carries them to the fragment's receiver on the main thread.
 */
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

public class ChangePinAsyncTask extends BaseTask {
    final ChangePinFragment fragment;

    public ChangePinAsyncTask(ChangePinFragment fragment) {
        super(fragment.tabActivity);
        this.fragment = fragment;
    }

    @Override  // jp.co.renriza.onetimepassworda.result.BaseTask
    protected Throwable doInBackground(Void... params) {
        HttpURLConnection connection = null;
        InputStream stream = null;
        int responseCode;
        try {
            StringBuilder url = new StringBuilder();
            try {
                // leading zeros are stripped from the serial number
                url.append(this.fragment.getResources().getString(R.string.RAS_URL)).append("?type=").append(URLEncoder.encode("2", "Shift-JIS")).append("&serial=").append(URLEncoder.encode(this.fragment.tokenInfo.getSerialNumber().replaceFirst("0*", ""), "Shift-JIS")).append("&pin=").append(URLEncoder.encode(new String(this.fragment.currentPinBytes, "UTF-8"), "Shift-JIS")).append("&newpin=").append(URLEncoder.encode(new String(this.fragment.newPinBytes, "UTF-8"), "Shift-JIS"));
            }
            catch(UnsupportedEncodingException ex) {
                this.fragment.errorCode = "A999";
                this.fragment.errorSubCode = "01";
                return null;
            }

            connection = this.openConnection(new URL(url.toString()));
            connection.setRequestMethod("GET");
            try {
                connection.connect();
                responseCode = connection.getResponseCode();
                stream = connection.getInputStream();
            }
            catch(IOException ex) {
                this.fragment.errorCode = "A100";
                this.fragment.errorSubCode = "00";
                // Returning here still runs the finally block, which disconnects the connection
                // and closes the stream if it was obtained.
                return null;
            }

            // A cancelled task skips acceptPinChange, so the response is never processed.
            if(this.isCancelled()) {
                return null;
            }

            // The fragment must read the stream within this call, because the finally block closes
            // it right afterwards.
            this.fragment.acceptPinChange(stream, responseCode);
        }
        catch(Exception ex) {
            // Any other exception, including one thrown by acceptPinChange, is logged and reported
            // as A999 with sub-code 06.
            OtpUtils.logError("PIN変更の非同期通信処理中に想定外のエラー発生", ex, this.fragment.getResources());
            this.fragment.errorCode = "A999";
            this.fragment.errorSubCode = "06";
        }
        finally {
            if(stream != null) {
                try {
                    stream.close();
                }
                catch(IOException ignored) {
                }
            }

            if(connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

    @Override  // jp.co.renriza.onetimepassworda.result.BaseTask
    protected void markRunning() {
        // Clearing both fields stops a code left by an earlier attempt from reaching the receiver,
        // which treats an empty code as success.
        super.markRunning();
        this.fragment.errorCode = "";
        this.fragment.errorSubCode = "";
    }

    @Override  // jp.co.renriza.onetimepassworda.result.BaseTask
    protected void onPostExecute(Throwable error) {
        super.onPostExecute(error);
        // Drops the fragment's reference to this task, then posts the outcome to the main looper
        // as a local broadcast.
        this.fragment.pinChangeTask = null;
        new Handler(Looper.getMainLooper()).post(new ChangePinErrorBroadcastRunnable(this, error));
    }
}
