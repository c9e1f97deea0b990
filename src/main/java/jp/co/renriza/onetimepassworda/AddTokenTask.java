/*
 * Registers a new token in two phases that share state through fields on AddTokenActivity.
 * doInBackground posts a Shift-JIS form to the URL in R.string.RAS_URL and hands the response
 * stream and HTTP status to activity.acceptAddToken. Every return is null: failures are instead
 * written to activity.errorCode and activity.errorDetail. onPostExecute reads errorCode; when it
 * is empty, the method completes activity.tokenInfo, saves it, selects it and opens the completion
 * screen, and otherwise it shows an error. markRunning clears the activity's response data as part
 * of marking the task running.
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
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.result.BaseTask;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;

/**
 * トークン追加時にTSを取得する非同期処理タスク。
 */
public class AddTokenTask extends BaseTask {
    /** トークン追加画面 */
    final AddTokenActivity activity;

    /**
     * コンストラクタ
     *
     */
    public AddTokenTask(final AddTokenActivity aa) {
        super(aa);
        activity = aa;
    }

    /**
     * TSを取得する非同期処理タスク。
     */
    @Override
    protected Throwable doInBackground(final Void... p) {
        // HTTP接続
        HttpURLConnection connection = null;
        // 取得したレスポンスのInputSteram
        InputStream is = null;

        try {
            // ポスト送信
            final URL url = new URL(activity.getResources().getString(R.string.RAS_URL));
            // openConnection comes from BaseTask and may return null, which is checked right
            // below.
            connection = openConnection(url);

            // 接続取得失敗
            if (connection == null) {
                // A missing connection ends the run with A999/04; the finally block still runs but
                // finds nothing to close.
                activity.errorCode = "A999";
                activity.errorDetail = "04";
                return null;
            }

            connection.setRequestMethod("POST");

            //送信時刻
            final String timestamp = OtpUtils.tokyoTimestamp();

            // The request type is "10", and deviceid carries the activity's sessionId.
            // AppSessionUtils.buildQueryString turns this map into the body text.
            final HashMap<String, String> params = new HashMap<>();
            params.put("type", "10");
            params.put("serviceid", String.valueOf(activity.getAppObj().getServiceId()));
            params.put("userid", String.valueOf(activity.getAppObj().getUserId_2()));
            params.put("password", activity.password);
            params.put("deviceid", activity.sessionId);
            params.put("curtime", timestamp);

            //HTTPレスポンス
            final Integer nHTTPStatusCode;
            //送信実施
            try {
                // The try-with-resources closes the writer and the output stream, so the body is
                // fully written before the response is requested.
                try (OutputStream os = connection.getOutputStream();
                     BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "Shift-JIS"));
                ) {
                    writer.write(AppSessionUtils.buildQueryString(params));
                    writer.flush();
                }

                //通信
                connection.connect();
                // getResponseCode waits for the server's reply; connect() above has no further
                // effect once getOutputStream has opened the connection.
                nHTTPStatusCode = connection.getResponseCode();

                //Response
                is = connection.getInputStream();
            } catch (IOException ioE) {
                //例外処理
                activity.errorCode = "A000";
                // Any IOException while writing, connecting or opening the response stream lands
                // here. This includes the one HttpURLConnection.getInputStream throws for an error
                // status such as 404.
                activity.errorDetail = "00";
                return null;
            }

            // On cancellation the stream is not passed on and is closed by the finally block.
            if (isCancelled()) {
                return null;
            }
            // acceptAddToken must read the stream before this method returns, because the finally
            // block closes it and disconnects right after.
            activity.acceptAddToken(is, nHTTPStatusCode);
            return null;
        } catch (final Exception e) {
            // Every other exception is logged and mapped to A999/29, so the Throwable result stays
            // null here too.
            OtpUtils.logError("トークン追加(タブなし)でのRSATS取得の非同期処理中に想定外のエラー発生", e, activity.getResources());
            activity.errorCode = "A999";
            activity.errorDetail = "29";
            return null;
        } finally {
            // The stream is closed before the connection is disconnected, and a failed close is
            // ignored so cleanup always reaches disconnect.
            if (is != null) {
                try {
                    is.close();
                } catch (final IOException localIOException1) {
                    // 失敗してもUI処理は動く
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * TS取得完了後の画面表示などの処理。
     */
    @Override
    protected void onPostExecute(final Throwable thrown) {
        super.onPostExecute(thrown);
        final Resources localRess = activity.getResources();
        // A non-empty errorCode from the background phase is handled entirely by settingTaskError,
        // and nothing is saved.
        if (!OtpUtils.isEmpty(activity.errorCode)) {
            activity.settingTaskError();
            return;
        }
        //更新チェック開始日の設定
        final long decTsEffective = localRess.getInteger(R.integer.CTF_CHECK_START_DAYS);
        // A negative CTF_CHECK_START_DAYS skips registration and falls through to the A999/10/05
        // error at the end.
        if (decTsEffective >= 0) {
            //1日 = 24時間 * 60分 * 60秒 * 1000ミリ秒
            final long decDay = 24L * 60L * 60L * 1000L;
            // The product is done in long arithmetic. Example: 30 days gives 30 × 86,400,000 =
            // 2,592,000,000 ms, which is above Integer.MAX_VALUE, so int arithmetic would
            // overflow.
            final long decTsTerm = decTsEffective * decDay;
            // The check start date lies that many days before the token's expiration, so tokenInfo
            // must already hold a non-null expiration date here.
            final Date tsStartDate = new Date(activity.tokenInfo.getExpirationDate().getTime() - decTsTerm);
            activity.tokenInfo.setCtfUpdateCheckStartDate(tsStartDate);
            final String strDeviceId = AppSessionUtils.getDeviceId();
            activity.tokenInfo.setDeviceId(strDeviceId);
            //登録開始日を現在の時刻へ
            try {
                // The begin date is the current Tokyo time after normalizeDate. A ParseException
                // shows A999/10/06 and returns before anything is saved.
                final Date registerDate = OtpUtils.normalizeDate(OtpUtils.nowInTokyo());
                activity.tokenInfo.setBeginDate(registerDate);
            } catch (ParseException e) {
                final ArrayList<String> errMessageList = new ArrayList<>();
                errMessageList.add(activity.getErrorDetailCode("A999", "10", "06"));
                activity.showErrorActivity(R.string.SEH_ET6_A999, errMessageList, false, false, true, true);
                //本処理は完結
                return;
            }
            try {
                // The id returned by the save is used at once to reload the stored token as the
                // selected token.
                final long newTokenId = AppSessionUtils.saveTokenWithPin(activity.tokenInfo, activity.getAppObj().getUserId_2());
                activity.getAppObj().setSelectedTokenInfo(AppSessionUtils.loadTokenDetail(newTokenId));
            } catch (final OtpException oe) {
                final ArrayList<String> errMessageList = new ArrayList<>();
                final String msg;
                // エラーコードごとに詳細コードを決定
                switch (oe.getOtpErrorCode()) {
                    case 1004:
                        msg = activity.getErrorDetailCode("A999", "10", "20");
                        break;
                    case 1011:
                        msg = activity.getErrorDetailCode("A999", "10", "16");
                        break;
                    case 1012:
                        msg = activity.getErrorDetailCode("A999", "10", "17");
                        break;
                    case 1019:
                        msg = activity.getErrorDetailCode("A999", "10", "18");
                        break;
                    case 1020:
                        msg = activity.getErrorDetailCode("A999", "10", "19");
                        break;
                    case 1023:
                        msg = activity.getErrorDetailCode("A999", "10", "10");
                        break;
                    case 1024:
                        msg = activity.getErrorDetailCode("A999", "10", "11");
                        break;
                    case 1025:
                        msg = activity.getErrorDetailCode("A999", "10", "12");
                        break;
                    case 1026:
                        msg = activity.getErrorDetailCode("A999", "10", "13");
                        break;
                    case 1027:
                        msg = activity.getErrorDetailCode("A999", "10", "14");
                        break;
                    case 1028:
                        msg = activity.getErrorDetailCode("A999", "10", "15");
                        break;
                    case 1029:
                        msg = activity.getErrorDetailCode("A999", "10", "07");
                        break;
                    case 1030:
                        msg = activity.getErrorDetailCode("A999", "10", "08");
                        break;
                    case 1031:
                        msg = activity.getErrorDetailCode("A999", "10", "09");
                        break;
                    default:
                        msg = activity.getErrorDetailCode("A999", "10", "99");
                        break;
                }
                errMessageList.add(msg);
                activity.showErrorActivity(R.string.SEH_ET6_A999, errMessageList, false, false, true, true);
                return;
            }

            //登録されたトークン数をプラスする。
            int nOwnedTokenCount = activity.getAppObj().getRegisteredTokenCount();
            // The pre-increment stores the old count plus one, and this is reached only after a
            // successful save.
            activity.getAppObj().setRegisteredTokenCount(++nOwnedTokenCount);

            // The login session is cleared only after the token has been stored and the count
            // updated.
            AppSessionUtils.clearLoginSession();

            //次画面
            final Intent intent = new Intent(activity, AddTokenActivity.AddTokenCompActivity.class);
            activity.nextActivityLandscape(intent);

            // After moving to the completion screen, the downloader reference and the response
            // data are released.
            activity.downloader = null;
            activity.clearResponseData();
            return;
        }
        // Reached only when CTF_CHECK_START_DAYS is negative.
        final ArrayList<String> errMessageList = new ArrayList<>();
        errMessageList.add(activity.getErrorDetailCode("A999", "10", "05"));
        activity.showErrorActivity(R.string.SEH_ET6_A999, errMessageList, false, false, true, true);
    }

    @Override
    protected void markRunning() {
        // 多重起動防止
        super.markRunning();

        activity.clearResponseData();
    }
}
