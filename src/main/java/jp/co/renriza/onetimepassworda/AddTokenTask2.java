/*
 * Runs the tab-screen token-add request. In the background it POSTs a query built from the service
 * id, user id, entered password, device id and a Tokyo timestamp to the RAS_URL resource, then
 * hands the response stream and status code to fragment.acceptAddToken. Failures are reported by
 * writing codes into fragment.resultCode and resultDetail, not by returning a Throwable; every
 * return in doInBackground yields null. onPostExecute saves the token only when no code was set,
 * then posts AddTokenErrorBroadcaster. markRunning also clears the fragment's earlier response
 * data.
 */
package jp.co.renriza.onetimepassworda;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.common.TabActivity;
import jp.co.renriza.onetimepassworda.result.BaseTask;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;

/**
 * トークン追加(タブあり)でのRSATS通信の非同期処理
 */
public class AddTokenTask2 extends BaseTask {
    final AddTokenFragment fragment;

    public AddTokenTask2(AddTokenFragment addTokenFragment, TabActivity tabActivity) {
        super(tabActivity);
        fragment = addTokenFragment;
    }

    @Override
    protected Throwable doInBackground(Void... params) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            try {
                conn = openConnection(new URL(fragment.getResources().getString(R.string.RAS_URL)));
                // openConnection may return null; that case is recorded as A999/04 and nothing is
                // sent.
                if (conn == null) {
                    fragment.resultCode = "A999";
                    fragment.resultDetail = "04";
                    return null;
                }
                conn.setRequestMethod("POST");
                String curtime = OtpUtils.tokyoTimestamp();
                HashMap<String, String> reqMap = new HashMap<String, String>();
                reqMap.put("type", "10");
                reqMap.put("serviceid", String.valueOf(fragment.tabActivity.getAppObj().getServiceId()));
                reqMap.put("userid", String.valueOf(fragment.tabActivity.getAppObj().getUserId_2()));
                reqMap.put("password", fragment.passwordInput);
                reqMap.put("deviceid", fragment.deviceId);
                reqMap.put("curtime", curtime);

                Integer resultInt;
                try {
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "Shift-JIS"));
                    writer.write(AppSessionUtils.buildQueryString(reqMap));
                    writer.flush();
                    // The body is fully written and closed before getResponseCode, which completes
                    // the request and reads the status.
                    writer.close();
                    os.close();
                    conn.connect();
                    resultInt = conn.getResponseCode();
                    in = conn.getInputStream();
                } catch (IOException e) {
                    // Any I/O failure while sending or reading is recorded as A000/00. This
                    // includes an error status that makes getInputStream throw.
                    fragment.resultCode = "A000";
                    fragment.resultDetail = "00";
                    return null;
                }
                //サーバからの受信データを検証
                if (!isCancelled()) {
                    fragment.acceptAddToken(in, resultInt);
                }
            } catch (Exception e) {
                // Any other exception, such as a malformed URL from the resource, is logged and
                // recorded as A999/29.
                OtpUtils.logError(
                        "トークン追加(タブあり)でのRSATS取得の非同期処理中に想定外のエラー発生",
                        e, fragment.getResources());
                fragment.resultCode = "A999";
                fragment.resultDetail = "29";
            }
        } finally {
            // Runs on every path, including the early returns above, so the stream and connection
            // are released once.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    //クローズ失敗は無視する
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Throwable throwable) {
        super.onPostExecute(throwable);
        // The task reference is cleared whether or not the request succeeded.
        fragment.addTokenTask = null;
        // An empty result code means no step recorded an error, so only then is the token stored.
        // The notification below is sent either way.
        if (OtpUtils.isEmpty(fragment.resultCode)) {
            fragment.saveTokenAtOtpDb();
        }
        //結果を通知する
        new Handler(Looper.getMainLooper()).post(new AddTokenErrorBroadcaster(this, throwable));
    }

    @Override
    protected void markRunning() {
        super.markRunning();
        fragment.clearResponseData();
    }
}
