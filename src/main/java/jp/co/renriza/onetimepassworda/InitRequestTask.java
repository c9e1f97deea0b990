/*
 * Sends the initial token registration request and stores the result. doInBackground posts the
 * service id, user id, password, device info and a Tokyo timestamp as a Shift-JIS form body to
 * RAS_URL, then hands the response stream and status code to acceptFirstInit. Failures are not
 * thrown: they set errorCode and errorDetailCode on the activity, and onPostExecute checks these
 * first. On success, onPostExecute sets the CTF check start date, device id and begin date, saves
 * the token with the PIN, reloads it into the app object, counts it, clears the login session and
 * opens the completion screen.
 */
package jp.co.renriza.onetimepassworda;

import android.content.Intent;
import android.content.res.Resources;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import app.errors.OtpUtils;
import support.text.format.util.MessageUtils;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.result.BaseTask;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;

public class InitRequestTask extends BaseTask {
    /** アクティビティ */
    final InitActivity activity2;

    /**
     * コンストラクタ
     * @param activity アクティビティ
     */
    public InitRequestTask(InitActivity activity) {
        super(activity);
        activity2 = activity;
    }

    @Override
    protected void markRunning() {
        // Earlier response data is cleared as the task starts, so values from a previous run do
        // not carry into this one.
        super.markRunning();

        // 前回のレスポンス情報をクリアする
        activity2.clearResponseData();
    }

    @Override
    protected Throwable doInBackground(Void... voids) {

        HttpURLConnection initSecond = null;
        InputStream initableResponse = null;
        int statusCode;

        try {
            URL iniURL = new URL(activity2.getResources().getString(R.string.RAS_URL));
            // A null connection marks a failed open and is handled just below rather than by an
            // exception.
            initSecond = openConnection(iniURL);
            // 接続失敗時
            if (initSecond == null) {
                // The code A999/04 records a connection that could not be opened. Returning null
                // still lets onPostExecute run, and there the non-empty errorCode routes to
                // settingTaskError.
                activity2.errorCode = "A999";
                activity2.errorDetailCode = "04";
                return null;
            }
            initSecond.setRequestMethod("POST");

            // 送信パラメータを組み立てる
            String curTime = OtpUtils.tokyoTimestamp();
            HashMap<String, String> params = new HashMap<>();
            params.put("type", "10");
            params.put("serviceid", String.valueOf(activity2.getAppObj().getServiceId()));
            params.put("userid", String.valueOf(activity2.getAppObj().getUserId_2()));
            params.put("password", activity2.usePassword);
            params.put("deviceid", activity2.deviceInfo);
            params.put("curtime", curTime);
            try {
                OutputStream out = initSecond.getOutputStream();
                // The body is written as Shift-JIS. The server must decode the same charset, or
                // non-ASCII values such as the password would arrive garbled.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "Shift-JIS"));
                writer.write(AppSessionUtils.buildQueryString(params));
                writer.flush();
                writer.close();
                out.close();
                // getOutputStream has already opened the connection, so connect() adds nothing
                // here. getResponseCode then waits for the server's reply.
                initSecond.connect();
                statusCode = initSecond.getResponseCode();
                // HttpURLConnection.getInputStream throws IOException for error statuses of 400
                // and up. Such a reply therefore ends in the catch below as A000/00 and never
                // reaches acceptFirstInit.
                initableResponse = initSecond.getInputStream();
            } catch (IOException ioe) {
                // 通信が失敗した場合
                activity2.errorCode = "A000";
                // Any I/O failure while writing the body or reading the reply maps to A000/00.
                activity2.errorDetailCode = "00";
                return null;
            }

            // キャンセル済みの場合は応答を処理しない
            if (isCancelled()) {
                return null;
            }
            activity2.acceptFirstInit(initableResponse, statusCode);
            return null;
        } catch (Exception e) {
            // Any other exception maps to A999/29. This includes a malformed URL and anything
            // thrown from acceptFirstInit.
            activity2.errorCode = "A999";
            activity2.errorDetailCode = "29";
            return null;
        } finally {
            // This cleanup runs on every return path above, the early error returns included. A
            // failed close is ignored so that disconnect still runs.
            if (initableResponse != null) {
                try {
                    initableResponse.close();
                } catch (IOException ioe) {
                }
            }

            if (initSecond != null) {
                initSecond.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Throwable throwable) {
        super.onPostExecute(throwable);

        Resources res = activity2.getResources();
        // エラーコードが存在する場合はエラーアクティビティに遷移
        if (!OtpUtils.isEmpty(activity2.errorCode)) {
            activity2.settingTaskError();
            return;
        }

        // CTF更新チェック開始日数を取得する
        long dispStartDays = res.getInteger(R.integer.CTF_CHECK_START_DAYS);

        // The check start date is the expiration date minus dispStartDays whole days. The 24L
        // keeps the product in long arithmetic. For example, 30 days gives 30 × 86,400,000 =
        // 2,592,000,000 ms before expiry. A negative count would put the date after expiry, so it
        // is rejected as A999/00/05.
        if (dispStartDays < 0) {
            // 開始日数が負の値の場合はエラー
            ArrayList<String> errorCode = MessageUtils.newList();
            errorCode.add(activity2.getErrorDetailCode("A999", "00", "05"));
            activity2.showErrorActivity(R.string.SEH_ET6_A999, errorCode, false, false, true, true);
            return;
        }

        // トークン情報にCTF更新チェック開始日を設定
        activity2.tokenInfo.setCtfUpdateCheckStartDate(
            new Date(activity2.tokenInfo.getExpirationDate().getTime()
                - 24L * 60 * 60 * 1000 * dispStartDays));

        // デバイスIDをトークン情報にセット
        activity2.tokenInfo.setDeviceId(AppSessionUtils.getDeviceId());

        // 現在時刻を取得しトークン情報の開始日にセットする
        try {
            // normalizeDate can throw ParseException. That failure is reported as A999/00/06
            // before the token is saved.
            Date nowDate = OtpUtils.normalizeDate(OtpUtils.nowInTokyo());
            activity2.tokenInfo.setBeginDate(nowDate);

            // saveTokenWithPin returns the new token's id. The app object's selected token is then
            // reloaded by that id instead of reusing tokenInfo directly.
            long secondTokenId = AppSessionUtils.saveTokenWithPin(activity2.tokenInfo, activity2.getAppObj().getUserId_2());

            // 保存したトークンをAppObjのToken情報に設定
            activity2.getAppObj().setSelectedTokenInfo(AppSessionUtils.loadTokenDetail(secondTokenId));
        } catch (ParseException pe) {
            // 現在時刻の取得に失敗しました。
            ArrayList<String> errorCode = MessageUtils.newList();
            errorCode.add(activity2.getErrorDetailCode("A999", "00", "06"));
            activity2.showErrorActivity(R.string.SEH_ET6_A999, errorCode, false, false, true, true);
            return;
        } catch (OtpException oe) {
            ArrayList<String> errorCodes = MessageUtils.newList();
            String errorDetailCode;
            // Each listed OTP error code maps to a fixed detail code; for example, 1023 becomes
            // A999/00/10. Any code not listed falls to 99.
            switch (oe.getOtpErrorCode()) {
                case 1029:
                    errorDetailCode = "07";
                    break;
                case 1030:
                    errorDetailCode = "08";
                    break;
                case 1031:
                    errorDetailCode = "09";
                    break;
                case 1023:
                    errorDetailCode = "10";
                    break;
                case 1024:
                    errorDetailCode = "11";
                    break;
                case 1025:
                    errorDetailCode = "12";
                    break;
                case 1026:
                    errorDetailCode = "13";
                    break;
                case 1027:
                    errorDetailCode = "14";
                    break;
                case 1028:
                    errorDetailCode = "15";
                    break;
                case 1011:
                    errorDetailCode = "16";
                    break;
                case 1012:
                    errorDetailCode = "17";
                    break;
                case 1019:
                    errorDetailCode = "18";
                    break;
                case 1020:
                    errorDetailCode = "19";
                break;
                case 1004:
                    errorDetailCode = "20";
                    break;
                default:
                    // 想定外のエラー
                    errorDetailCode = "99";
            }

            errorCodes.add(activity2.getErrorDetailCode("A999", "00", errorDetailCode));
            // Unlike the other error branches in this method, this one calls
            // showTaskErrorActivity.
            activity2.showTaskErrorActivity(
                R.string.SEH_ET6_A999, errorCodes, false, false, true, true);
            return;
        }

        // 登録済みトークンの件数を取得
        int registedTokenCount = activity2.getAppObj().getRegisteredTokenCount();
        // 登録済みトークン件数の更新
        activity2.getAppObj().setRegisteredTokenCount(++registedTokenCount);
        // The registered count grows by one only after the save succeeded. The login session is
        // cleared before the completion screen opens.
        AppSessionUtils.clearLoginSession();

        // 登録完了画面を表示する
        Intent next = new Intent(activity2, InitActivity.InitCompActivity.class);
        activity2.nextActivityLandscape(next);
        // The finished task reference and its response data are released once the next screen has
        // been requested.
        activity2.initTask = null;
        activity2.clearResponseData();
    }
}
