/*
 * Shows the completion message after a TS update, and turns a TS update server response into
 * result codes and then into the matching error dialog, error screen or wait screen. onCreateView
 * takes the message from an app-intent extra. When that extra is empty, it decrypts the second
 * tab-separated field of the stored TDP data and sends any failure to the system error screen.
 * acceptTsUpdate parses a response into resultCode and resultDetail and keeps its bytes in
 * responseData. checkAndSetTransactionData reads the transaction number and TDP from those same
 * bytes, and settingUpdateTaskError maps whatever code is left to the next screen. A
 * TsCompChangeReceiver built with this fragment listens, between onAttach and onDetach, for local
 * broadcasts whose action is this class's name, while onPause and onResume keep the message in the
 * intent and reattach a TsCompUpdateTask that is still running.
 */
package jp.co.renriza.onetimepassworda;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import java.util.ArrayList;
import java.util.HashMap;

import app.errors.DialogUtils;
import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.bean.BiometricsInfo;
import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.common.BaseFragment;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.result.BaseTask;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;
import jp.co.renriza.onetimepassworda.utils.CipherUtils;
import jp.co.renriza.onetimepassworda.view.ButtonForImage;

/**
 * TS完了画面フラグメントクラス
 */
public class TsCompFragment extends BaseFragment {

    /**
     * TS更新レスポンスのデータ
     */
    private byte[] responseData;

    /**
     * トークン情報
     */
    TokenInfo tokenInfo;

    /**
     * 非同期処理タスク
     */
    TsCompUpdateTask activeTask;

    /**
     * 結果コード
     */
    String resultCode;

    /**
     * 詳細分類
     */
    String resultDetail;

    /**
     * 生体の開始失敗
     */
    private boolean biometricsFailed;

    /**
     * 非同期処理タスク完了後の処理を行うレシーバー
     */
    private final BroadcastReceiver updateReceiver = new TsCompChangeReceiver(this);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // ブロードキャストレシーバを登録
        IntentFilter intentFilter = new IntentFilter(TsCompFragment.class.getName());
        // The filter's action is this class's fully qualified name, so only local broadcasts sent
        // with exactly that action reach updateReceiver; the same receiver instance must be passed
        // to unregisterReceiver in onDetach.
        LocalBroadcastManager.getInstance(tabActivity).registerReceiver(updateReceiver, intentFilter);
    }

    /**
     * Returns null, without building the view, whenever recovering the message from TDP data
     * fails; in that case the system error screen has already been requested.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.activity_ts_complete, container, false);

        // 選択されているトークン情報を取得
        tokenInfo = tabActivity.getAppObj().getSelectedTokenInfo();

        // 取引情報アプリ転送で取得した処理終了メッセージ
        String responseMessage = tabActivity.getAppObj().getIntent().getStringExtra(
                String.valueOf(R.id.S61_ts_comp_message));
        // A message stored under this key, which onPause writes, is shown as is; only when it is
        // null or empty is the message rebuilt by decrypting the stored TDP data.
        if (OtpUtils.isEmpty(responseMessage)) {

            byte[] tdpData = tabActivity.getAppObj().getTdpData();
            if (tdpData == null || tdpData.length == 0) {

                // アプリ固有領域の詳細分類領域
                ArrayList exOtherList = new ArrayList<>();
                // Each failing step below uses its own third detail code, 00 through 06 in the
                // order the steps run, so the error screen shows which step stopped: 00 no data,
                // 01 charset, 02 empty text, 03 field count, 04 key generation, 05 decryption, 06
                // empty result.
                exOtherList.add(getErrorDetailCode("A999", "21", "00"));

                // システムエラー画面へ遷移
                showErrorActivity(R.string.SEH_ET6_A999, exOtherList, false,
                        false, true, true);

                return null;
            }

            // TDPデータを文字列へ変換
            String tdp = null;
            try {
                tdp = new String(tdpData, "UTF-8");

            } catch (UnsupportedEncodingException e) {

                // アプリ固有領域の詳細分類領域
                ArrayList exOtherList = new ArrayList<>();
                exOtherList.add(getErrorDetailCode("A999", "21", "01"));

                // システムエラー画面へ遷移
                showErrorActivity(R.string.SEH_ET6_A999, exOtherList, false,
                        false, true, true);

                return null;
            }
            if (OtpUtils.isEmpty(tdp)) {

                // アプリ固有領域の詳細分類領域
                ArrayList exOtherList = new ArrayList<>();
                exOtherList.add(getErrorDetailCode("A999", "21", "02"));

                // システムエラー画面へ遷移
                showErrorActivity(R.string.SEH_ET6_A999, exOtherList, false,
                        false, true, true);

                return null;
            }

            // TDPのタブ区切り文字列をタブ区切りでリスト化
            String[] keyList = tdp.split("\t", -1);
            // The limit of -1 keeps trailing empty fields, so "a\tb\t\t\t" still gives five
            // entries; with a limit of 0 those empty fields would be dropped and the count check
            // would reject valid data.
            if (keyList == null || keyList.length != 5) {

                // アプリ固有領域の詳細分類領域
                ArrayList exOtherList = new ArrayList<>();
                exOtherList.add(getErrorDetailCode("A999", "21", "03"));

                // システムエラー画面へ遷移
                showErrorActivity(R.string.SEH_ET6_A999, exOtherList, false,
                        false, true, true);

                return null;
            }
            // The key must exist before decryptTsInfo runs; a failure here stops before any
            // decryption and leaves session data untouched.
            try {
                // 復号に使用する共通鍵を事前に生成
                CipherUtils.preGenerateTsInfoCipherKey();
            } catch (OtpException e) {

                // アプリ固有領域の詳細分類領域
                ArrayList exOtherList = new ArrayList<>();
                exOtherList.add(getErrorDetailCode("A999", "21", "04"));

                // システムエラー画面へ遷移
                showErrorActivity(R.string.SEH_ET6_A999, exOtherList, false,
                        false, true, true);

                return null;
            }
            try {
                // 取引情報を復号
                responseMessage = new String(CipherUtils.decryptTsInfo(keyList[1]));
            } catch (OtpException e) {

                // Unlike the earlier checks, a decryption failure also clears all session data
                // before the error screen. The finally block still clears the key on this path,
                // because finally runs before the return takes effect.
                AppSessionUtils.clearAllSessionData();

                // アプリ固有領域の詳細分類領域
                ArrayList exOtherList = new ArrayList<>();
                exOtherList.add(getErrorDetailCode("A999", "21", "05"));

                // システムエラー画面への遷移
                showErrorActivity(R.string.SEH_ET6_A999, exOtherList, false, false, true, true);

                return null;

            } finally {
                // 復号に使用したキーをクリア
                CipherUtils.clearTsInfoCipherKey();
            }
            // A successful decryption can still produce empty text; that case gets its own detail
            // code 06 rather than being shown as a blank message.
            if (OtpUtils.isEmpty(responseMessage)) {

                // アプリ固有領域の詳細分類領域
                ArrayList exOtherList = new ArrayList<>();
                exOtherList.add(getErrorDetailCode("A999", "21", "06"));

                // システムエラー画面へ遷移
                showErrorActivity(R.string.SEH_ET6_A999, exOtherList, false,
                        false, true, true);

                return null;
            }
        }
        // タイトルを設定
        setTitleName(rootView, tokenInfo.getNameAddCustomName());

        // トークンマニュアルボタンを表示して、リスナーをセット
        getTitileRightBtnForManual(rootView).setOnClickListener(new ManualClickListener2(this));

        //処理終了メッセージ
        TextView textView = (TextView) rootView.findViewById(R.id.S61_ts_comp_message);
        // 文字列を設定
        textView.setText(responseMessage);
        // 余白を設定
        tabActivity.setLayoutMarginWidthLevel1(textView, true, false);

        //次へボタン
        Button btn = (ButtonForImage) rootView.findViewById(R.id.S61_btn_next);
        // リスナーをセット
        btn.setOnClickListener(new TsCompClickListener(this));
        // 余白を設定
        tabActivity.setLayoutMarginWidthLevel2(btn, false, true);

        // トランザクション情報をクリア
        AppSessionUtils.clearTransactionData();

        // 背景、文字色を設定
        LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.S61_linear_layout);
        settingFontColor(ll);
        // 画面の高さ計算
        updateLayout(rootView);

        // タブの表示を更新
        tabActivity.changeTabTsInfoNotExist();

        // All setup above has already run even when a TS wait is requested; only the returned
        // view differs.
        if (tabActivity.tsWaitRequested) {
            return null;
        } else {
            return rootView;
        }
    }

    /**
     * Unregisters the receiver that onAttach registered, so broadcasts with this class's action
     * are no longer delivered to a fragment that has left its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        // ブロードキャストレシーバを登録解除
        LocalBroadcastManager.getInstance(tabActivity).unregisterReceiver(updateReceiver);
    }

    /**
     * Only the task's dialog is closed here; the task reference is kept, so onResume can show the
     * dialog again through attachActivity.
     */
    @Override
    public void onPause() {

        super.onPause();

        // 非同期処理タスクのダイアログを閉じる
        if (activeTask != null) {
            activeTask.dismissDialog();
        }

        // メッセージを保持
        Intent iIntent = tabActivity.getAppObj().getIntent();
        if (iIntent != null) {
            TextView meassage = (TextView) rootView.findViewById(R.id.S61_ts_comp_message);
            // Saving the shown text under the same key that onCreateView reads lets a recreated
            // view reuse it without decrypting the TDP data again; "resumeFragmnetTs" records this
            // class as the fragment to restore.
            iIntent.putExtra(String.valueOf(R.id.S61_ts_comp_message),
                    meassage.getText().toString());
            iIntent.putExtra("resumeFragmnetTs", TsCompFragment.class);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag lives on the fragment across resumes, so it is reset each time; without this,
        // an earlier failure would keep skipping task reattachment on every later resume.
        biometricsFailed = false;

        // 生体認証処理をチェックして選択肢を設定
        biometrics();
        // After a biometrics failure the error screen is already requested and session data
        // cleared, so no running task is reattached.
        if (biometricsFailed) {
            return ;
        }

        // TS更新APIが実行されている場合、非同期処理タスクのダイアログを表示する
        BaseTask task = appManager.findRunningTask(TsCompUpdateTask.class);
        // A TsCompUpdateTask still registered with appManager means the update request has not
        // finished. Tabs are disabled and the task is attached to the current tabActivity so it
        // can show its dialog there.
        if (task != null) {
            // TS更新処理中であることをタブに通知
            tabActivity.setTabEnabled(false);

            activeTask = (TsCompUpdateTask) task;
            activeTask.attachActivity(tabActivity);
        }
    }

    /**
     * 生体認証処理をチェックして選択肢を設定
     *
     */
    private void biometrics() {

        // 選択肢
        ArrayList buttonIdList = new ArrayList<>();
        buttonIdList.add("01");

        // Biometrics info is reloaded only when option "01" is missing from the available options;
        // when it is offered, nothing here runs and biometricsFailed stays false.
        if (DialogUtils.getAvailableOptions(getContext(), buttonIdList, true).isEmpty()) {

            try {
                // 生体情報キャッシュを無効化
                AppSessionUtils.disableBiometricsInfo("01");

                // 生体情報を取得
                BiometricsInfo biometricsInfo = AppSessionUtils.loadBiometricsInfo(tokenInfo.getId());
                // Fails only when neither the session store nor the selected token already has
                // biometrics info; the thrown OtpException falls into the generic catch below like
                // any other exception.
                if (biometricsInfo == null && tokenInfo.getBiometricsInfo() == null) {
                    throw new OtpException();
                }

                // 生体情報をセット
                tokenInfo.setBiometricsInfo(biometricsInfo);
                // Writes the updated token back so later code that reads the selected token from
                // the app object sees the same biometrics info.
                tabActivity.getAppObj().setSelectedTokenInfo(tokenInfo);

            } catch (Exception e) {
                // 生体処理開始失敗
                biometricsFailed = true;

                // 各種情報をクリア
                AppSessionUtils.clearAllSessionData();

                // 非同期処理タスクのダイアログを閉じる
                if (activeTask != null) {
                    // The task dialog is closed before the system error screen so it is not left
                    // over that screen; detail 42 marks a biometrics start failure.
                    activeTask.dismissDialog();
                }

                // アプリ固有領域の詳細分類領域
                ArrayList exOtherList = new ArrayList<>();
                exOtherList.add(getErrorDetailCode("A999", "21", "42"));

                // システムエラー画面への遷移
                showErrorActivity(R.string.SEH_ET6_A999, exOtherList, false, false, true, true);
            }
        }
    }

    /**
     * TS更新レスポンスデータのチェックをしてエラーコード、詳細分類コードを設定します。
     *
     * @param response
     *            TS更新レスポンスデータ
     * @param entityResponse
     *            HTTPステータスコード
     */
    final void acceptTsUpdate(InputStream response, Integer entityResponse) {

        // Response layout in bytes once re-encoded to Shift-JIS: 0-1 status, 2-11 transaction
        // number, 12 to end TDP. For example, "OK" plus "0000000123" plus "QUJD" is 16 bytes and
        // passes to the success branch. "OK" alone gives A602, and "OK0000000123" gives A601.
        if (response == null) {
            // レスポンスがない場合
            resultCode = "A600";
            resultDetail = "01";
            return;
        }

        // サーバー側の正常処理時のHTTPステータスコード以外の場合
        if (entityResponse != HttpURLConnection.HTTP_OK) {
            // entityResponse is unboxed and compared with 200; any other status, including other
            // 2xx codes, gives A600 with detail 02, while a missing stream gives detail 01.
            resultCode = "A600";
            resultDetail = "02";
            return;
        }

        // レスポンスのデータをbyteに変換
        try {
            String temp = AppSessionUtils.readStream(response);

            // Re-encoding the text to Shift-JIS makes every offset below count Shift-JIS bytes,
            // which is what readShiftJisField reads, not Java chars.
            responseData = temp.getBytes("Shift-JIS");

        } catch (UnsupportedEncodingException e) {
            // Detail 26 marks a charset failure and 27 a read failure, so the two can be told
            // apart on the error screen.
            resultCode = "A999";
            resultDetail = "26";
            return;
        } catch (IOException e) {
            resultCode = "A999";
            resultDetail = "27";
            return;
        }

        // ■処理結果ステータス+処理結果メッセージチェック
        // 処理結果コード2byteを判定する。
        if (responseData.length < 2) {

            // Fewer than two bytes cannot hold the status, so an empty or one-byte body is
            // reported like an OK response that has no transaction data.
            resultCode = "A601";
            resultDetail = "00";
            return;
        }

        // 処理結果ステータスを取得
        String responseStatus = OtpUtils.readShiftJisField(responseData, 0, 2);

        // 処理結果コードが「OK」かつ、処理結果メッセージが0バイトの場合のエラー
        if ("OK".equals(responseStatus)
                && responseData.length == 2) {

            resultCode = "A602";
            resultDetail = "00";
            return;
        }

        // 処理結果コードが「OK」かつ、取引情報が存在しない場合のエラー
        if ("OK".equals(responseStatus)
                && responseData.length <= 12) {

            resultCode = "A601";
            resultDetail = "00";
            return;
        }

        // 処理結果コードが「OK」以外かつ、処理結果メッセージが存在する場合のエラー
        if (!"OK".equals(responseStatus)
                && responseData.length > 2) {

            // A non-OK status followed by any text, such as "A1xyz" (5 bytes), becomes A603 here.
            // The status mapping below is therefore only reached by a bare two-byte status, or by
            // "OK" with more than 12 bytes.
            resultCode = "A603";
            resultDetail = "00";
            return;
        }

        // 処理結果ステータスが「OK」の場合
        if ("OK".equals(responseStatus)) {
            //正常処理結果コード
            resultCode = "";
            // Empty codes mean success to the caller. If settingUpdateTaskError is still reached
            // with an empty code, it rewrites it to A999 with detail 37.
            resultDetail = "";
            return;

        // 処理結果ステータスが「A1」の場合
        } else if ("A1".equals(responseStatus)) {
            // Each listed status gives "S6" plus the status with detail "00", the same shape the
            // final else builds; only H1 and H2 do anything beyond that.
            resultCode = "S6A1";
            resultDetail = "00";
            return;

        // 処理結果ステータスが「A2」の場合
        } else if ("A2".equals(responseStatus)) {
            resultCode = "S6A2";
            resultDetail = "00";
            return;

        // 処理結果ステータスが「A3」の場合
        } else if ("A3".equals(responseStatus)) {
            resultCode = "S6A3";
            resultDetail = "00";
            return;

        // 処理結果ステータスが「A6」の場合
        } else if ("A6".equals(responseStatus)) {
            resultCode = "S6A6";
            resultDetail = "00";
            return;

        // 処理結果ステータスが「B3」の場合
        } else if ("B3".equals(responseStatus)) {
            resultCode = "S6B3";
            resultDetail = "00";
            return;

        // 処理結果ステータスが「B5」の場合
        } else if ("B5".equals(responseStatus)) {
            resultCode = "S6B5";
            resultDetail = "00";
            return;

        // 処理結果ステータスが「B6」の場合
        } else if ("B6".equals(responseStatus)) {
            resultCode = "S6B6";
            resultDetail = "00";
            return;

        // 処理結果ステータスが「D2」の場合
        } else if ("D2".equals(responseStatus)) {
            resultCode = "S6D2";
            resultDetail = "00";
            return;

        // 処理結果ステータスが「E2」の場合
        } else if ("E2".equals(responseStatus)) {
            resultCode = "S6E2";
            resultDetail = "00";
            return;

        // 処理結果ステータスが「E3」の場合
        } else if ("E3".equals(responseStatus)) {
            resultCode = "S6E3";
            resultDetail = "00";
            return;

        // 処理結果ステータスが「G1」の場合
        } else if ("G1".equals(responseStatus)) {
            resultCode = "S6G1";
            resultDetail = "00";
            return;

        // 処理結果ステータスが「H1」の場合
        } else if ("H1".equals(responseStatus)) {
            // resultDetail keeps whatever value it already had; the S6H1 branch of
            // settingUpdateTaskError does not read it and chooses its own detail from the token's
            // PIN mode.
            resultCode = "S6H1";
            return;

        // 処理結果ステータスが「H2」の場合
        } else if ("H2".equals(responseStatus)) {
            AndroidSecurIDLib lib;
            try {
                // The SecurID library is created from the activity only for H2; detail 28 and 29
                // separate its two constructor failures.
                lib = new AndroidSecurIDLib(tabActivity);

            } catch (InvalidParameterException e) {
                resultCode = "A999";
                resultDetail = "28";
                return;

            } catch (SecurIDLibException e) {
                resultCode = "A999";
                resultDetail = "29";
                return;
            }

            // 空OTPでOTP取得し、OTPの残り時間を求める
            long waitTime;
            try {
                // An OTP is requested with an empty PIN only to learn how long the current code
                // stays valid. The result is multiplied by 1000 to give the milliseconds
                // Thread.sleep takes, so 17 becomes 17000.
                waitTime = lib.getOtp(tokenInfo.getSerialNumber(), new byte[0]).getTimeRemaining() * 1000;

            } catch (InvalidPinLengthException e) {
                resultCode = "A999";
                resultDetail = "30";
                return;

            } catch (InvalidPinException e) {
                resultCode = "A999";
                resultDetail = "31";
                return;

            } catch (ExpiredTokenException e) {
                resultCode = "A999";
                resultDetail = "32";
                return;

            } catch (TokenNotFoundException e) {
                resultCode = "A999";
                resultDetail = "33";
                return;

            } catch (InvalidParameterException e) {
                resultCode = "A999";
                resultDetail = "34";
                return;

            } catch (SecurIDLibException e) {
                resultCode = "A999";
                resultDetail = "35";
                return;
            }

            // OTP時間経過待ち
            try {
                // Blocks whichever thread called acceptTsUpdate for the rest of the current OTP
                // period before the H2 result is reported.
                Thread.sleep(waitTime);

            } catch (InterruptedException e) {
                // An interrupted wait is reported as A999 with detail 36 instead of S6H2, so the
                // caller never sees S6H2 unless the full wait finished.
                resultCode = "A999";
                resultDetail = "36";
                return;
            }
            resultCode = "S6H2";
            resultDetail = "00";
            return;

        // 処理結果ステータスが「H9」の場合
        } else if ("H9".equals(responseStatus)) {
            resultCode = "S6H9";
            resultDetail = "00";
            return;

        // 処理結果ステータスが「J5」の場合
        } else if ("J5".equals(responseStatus)) {
            resultCode = "S6J5";
            resultDetail = "00";
            return;

        // 処理結果ステータスが「K1」の場合
        } else if ("K1".equals(responseStatus)) {
            resultCode = "S6K1";
            resultDetail = "00";
            return;

        // 処理結果ステータスが「EX」の場合
        } else if ("EX".equals(responseStatus)) {
            resultCode = "S6EX";
            resultDetail = "00";
            return;

        // 処理結果ステータスが上記以外の場合
        } else {
            // 処理結果ステータスからエラーコードを編集します。
            String error = "S6" + responseStatus;
            // An unlisted status such as "Z9" becomes "S6Z9" with detail "00" and is later handled
            // by the generic S6 branch of settingUpdateTaskError, which opens an error screen.
            resultCode = error;
            resultDetail = "00";
            return;
        }
    }

    /**
     * 非同期処理タスクがエラーになってたときのエラー画面情報を設定する。
     *
     */
    final void settingUpdateTaskError() {

        // アプリ固有領域の詳細分類領域
        ArrayList exList = new ArrayList<>();

        // エラーコードが空、「S6K1」または「A999」の場合、セッション情報をクリア
        if (OtpUtils.isEmpty(resultCode) || "S6K1".equals(resultCode)
                || "A999".equals(resultCode)) {
            // 各種情報をクリア
            AppSessionUtils.clearAllSessionData();
        }

        // 結果コードが空の場合、再度例外エラーコード処理へ行く
        if (OtpUtils.isEmpty(resultCode)) {

            // アプリ固有領域用のエラーコードを編集します。
            resultCode = "A999";
            // This recursion runs once: the second call finds "A999", clears the session again and
            // shows the system error screen with detail 37.
            resultDetail = "37";

            // エラー画面表示処理へ
            settingUpdateTaskError();
            return;

        // 結果コード「A600」
        } else if ("A600".equals(resultCode)){

            // アプリ固有領域の詳細分類領域
            exList.add(getErrorDetailCode(resultCode, "21", resultDetail));

            // エラーダイアログを表示
            showTaskErrorDialog(R.string.SEH_ET3_A100, exList);
            // A600 covers a missing response (detail 01) and a non-200 status (detail 02); both
            // show the SEH_ET3_A100 dialog, and responseData is cleared first.
            return;

        // 結果コードのエラー「A601」
        } else if ("A601".equals(resultCode)) {
            // アプリ固有領域の詳細分類領域
            exList.add(R.string.S60_UPDATE_NAME);// 処理区分コード
            // For these codes the update process name resource comes first in the item list, then
            // the detail code, so the message can name the failed process.
            exList.add(getErrorDetailCode(resultCode, "21", resultDetail));

            // メッセージ表示画面への遷移
            showTaskErrorDialog(R.string.SEH_ET2_A001, exList);
            return;

        // 結果コードのエラー「A602」
        } else if ("A602".equals(resultCode)){

            // アプリ固有領域の詳細分類領域
            exList.add(R.string.S60_UPDATE_NAME);// 処理区分コード
            exList.add(getErrorDetailCode(resultCode, "21", resultDetail));

            // メッセージ表示画面への遷移
            showTaskErrorDialog(R.string.SEH_ET2_A001, exList);
            return;

        // 結果コードのエラー「A603」
        } else if ("A603".equals(resultCode)){

            // アプリ固有領域の詳細分類領域
            exList.add(R.string.S60_UPDATE_NAME);// 処理区分コード
            exList.add(getErrorDetailCode(resultCode, "21", resultDetail));

            // メッセージ表示画面への遷移
            showTaskErrorDialog(R.string.SEH_ET2_A001, exList);
            return;

        // 結果コードのエラー「S6A1」
        } else if ("S6A1".equals(resultCode)){

            // アプリ固有領域の詳細分類領域
            exList.add(R.string.S60_UPDATE_NAME);// 処理区分コード
            exList.add(getErrorDetailCode(resultCode, "21", resultDetail));

            // メッセージ表示画面への遷移
            showTaskErrorDialog(R.string.SEH_ET1_A001, exList);
            // Each branch sends a fixed message resource through showTaskErrorDialog, which clears
            // resultCode, resultDetail and responseData and drops activeTask before the dialog
            // opens.
            return;

        // 結果コードのエラー「S6A2」
        } else if ("S6A2".equals(resultCode)){

            // アプリ固有領域の詳細分類領域
            exList.add(getErrorDetailCode(resultCode, "21", resultDetail));

            // メッセージ表示画面への遷移
            showTaskErrorDialog(R.string.SEH_ET1_A002, exList);
            return;

        // 結果コードのエラー「S6A3」
        } else if ("S6A3".equals(resultCode)){

            // アプリ固有領域の詳細分類領域
            exList.add(getErrorDetailCode(resultCode, "21", resultDetail));

            // メッセージ表示画面への遷移
            showTaskErrorDialog(R.string.SEH_ET1_A002, exList);
            return;

        // 結果コードのエラー「S6A6」
        } else if ("S6A6".equals(resultCode)){

            // アプリ固有領域の詳細分類領域
            exList.add(getErrorDetailCode(resultCode, "21", resultDetail));

            // メッセージ表示画面への遷移
            showTaskErrorDialog(R.string.SEH_ET1_A6, exList);
            return;

        // 結果コードのエラー「S6B3」
        } else if ("S6B3".equals(resultCode)){

            // アプリ固有領域の詳細分類領域
            exList.add(getErrorDetailCode(resultCode, "21", resultDetail));

            // メッセージ表示画面への遷移
            showTaskErrorDialog(R.string.SEH_ET1_B3, exList);
            return;

        // 結果コードのエラー「S6B5」
        } else if ("S6B5".equals(resultCode)){

            // アプリ固有領域の詳細分類領域
            exList.add(getErrorDetailCode(resultCode, "21", resultDetail));

            // メッセージ表示画面への遷移
            showTaskErrorDialog(R.string.SEH_ET1_B5_2, exList);
            return;

        // 結果コードのエラー「S6B6」
        } else if ("S6B6".equals(resultCode)){

            // アプリ固有領域の詳細分類領域
            exList.add(R.string.S60_UPDATE_NAME);// 処理区分コード
            exList.add(getErrorDetailCode(resultCode, "21", resultDetail));

            // メッセージ表示画面への遷移
            showTaskErrorDialog(R.string.SEH_ET1_A001, exList);
            return;

        // 結果コードのエラー「S6D2」
        } else if ("S6D2".equals(resultCode)){

            // アプリ固有領域の詳細分類領域
            exList.add(R.string.S60_UPDATE_NAME);// 処理区分コード
            exList.add(getErrorDetailCode(resultCode, "21", resultDetail));

            // メッセージ表示画面への遷移
            showTaskErrorDialog(R.string.SEH_ET1_A001, exList);
            return;

        // 結果コードのエラー「S6E2」
        } else if ("S6E2".equals(resultCode)){

            // アプリ固有領域の詳細分類領域
            exList.add(getErrorDetailCode(resultCode, "21", resultDetail));

            // メッセージ表示画面への遷移
            showTaskErrorDialog(R.string.SEH_ET1_E2, exList);
            return;

        // 結果コードのエラー「S6E3」
        } else if ("S6E3".equals(resultCode)){

            // アプリ固有領域の詳細分類領域
            exList.add(getErrorDetailCode(resultCode, "21", resultDetail));

            // メッセージ表示画面への遷移
            showTaskErrorDialog(R.string.SEH_ET1_E3, exList);
            return;

        // 結果コードのエラー「S6G1」
        } else if ("S6G1".equals(resultCode)){

            // アプリ固有領域の詳細分類領域
            exList.add(R.string.S60_UPDATE_NAME);// 処理区分コード
            exList.add(getErrorDetailCode(resultCode, "21", resultDetail));

            // メッセージ表示画面への遷移
            showTaskErrorDialog(R.string.SEH_ET1_A001, exList);
            return;

        // 結果コードのエラー「S6H1」
        } else if ("S6H1".equals(resultCode)){

            // アプリ固有領域の詳細分類領域
            exList.add(R.string.S60_UPDATE_NAME);// 処理区分コード

            // エラー画面メッセージID
            int msgId;
            // PINモードが「0」の場合
            if ("0".equals(tokenInfo.getPinMode())) {
                // Here the detail comes from the token's PIN mode, not from resultDetail: mode "0"
                // gives detail 00 with SEH_ET1_H1, and any other mode gives 01 with SEH_ET1_H1_2.
                exList.add(getErrorDetailCode(resultCode, "21", "00"));
                msgId = R.string.SEH_ET1_H1;

            } else {
                // それ以外の場合
                exList.add(getErrorDetailCode(resultCode, "21", "01"));
                msgId = R.string.SEH_ET1_H1_2;
            }

            // メッセージ表示画面への遷移
            showTaskErrorDialog(msgId, exList);
            return;

        // 結果コードのエラー「S6H2」
        } else if ("S6H2".equals(resultCode)){

            // アプリ固有領域の詳細分類領域
            exList.add(getErrorDetailCode(resultCode, "21", resultDetail));

            // メッセージ表示画面への遷移
            showTaskErrorDialog(R.string.SEH_ET1_H2, exList);
            return;

        // 結果コードのエラー「S6H9」
        } else if ("S6H9".equals(resultCode)){

            // アプリ固有領域の詳細分類領域
            exList.add(R.string.S60_UPDATE_NAME);// 処理区分コード
            exList.add(getErrorDetailCode(resultCode, "21", resultDetail));

            // メッセージ表示画面への遷移
            showTaskErrorDialog(R.string.SEH_ET2_A001, exList);
            return;

        // 結果コードのエラー「S6J5」
        } else if ("S6J5".equals(resultCode)){
            // J5 opens no dialog. In the foreground the root fragment is replaced at once by
            // TsWaitFragment tagged "tabIdTs"; otherwise the wait fragment is recorded in the
            // intent and both resume flags are set. Neither path clears responseData or
            // activeTask.
            if (tabActivity.isForeground()) {
                // フォアグラウンドの場合、待機画面へ遷移
                TsWaitFragment nextFragment = new TsWaitFragment();
                nextFragment.setArguments(new Bundle());

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.root_fragment, nextFragment, "tabIdTs");
                fragmentTransaction.commit();
            } else {
                // フォアグラウンドでない場合
                // 表示すべきフラグメントをintentに保持
                Intent iIntent = tabActivity.getAppObj().getIntent();
                iIntent.putExtra("resumeFragmnetTs", TsWaitFragment.class);
                resumeFlg = true;
                resumeTsFlg = true;
            }
            return;

        // 結果コードのエラー「S6K1」
        } else if ("S6K1".equals(resultCode)){

            // アプリバージョン取得
            String version = tabActivity.getAppObj().getAppVesion();
            // The session was already cleared for S6K1 at the top of this method; a missing
            // version then recurses as A999 with detail 38, which clears it again and shows the
            // system error screen.
            if (OtpUtils.isEmpty(version)) {

                // アプリ固有領域用のエラーコードを編集します。
                resultCode = "A999";
                resultDetail = "38";

                // エラー画面表示処理へ
                settingUpdateTaskError();
                return;
            }

            // アプリ固有領域の詳細分類領域
            exList.add(version);
            exList.add(getErrorDetailCode(resultCode, "21", resultDetail));

            // エラー画面表示処理へ
            showTaskErrorActivity(R.string.SEH_ET1_K1, exList, false, true, true, true);

            return;

        // 結果コードのエラー「S6EX」
        } else if ("S6EX".equals(resultCode)){

            // アプリ固有領域の詳細分類領域
            exList.add(R.string.S60_UPDATE_NAME);// 処理区分コード
            exList.add(getErrorDetailCode(resultCode, "21", resultDetail));

            // メッセージ表示画面への遷移
            showTaskErrorDialog(R.string.SEH_ET2_A001, exList);
            return;

        // 結果コードのエラー「A999」
        } else if ("A999".equals(resultCode)) {

            // アプリ固有領域の詳細分類領域
            exList.add(getErrorDetailCode(resultCode, "21", resultDetail));

            // システムエラー画面への遷移
            showTaskErrorActivity(R.string.SEH_ET6_A999, exList, false, false, true, true);

            // Reached both for codes set directly by the parsing methods and for the recursive
            // calls above, so every A999 ends on the system error screen with its detail code.
            return;

        // 上記以外のエラーコード「S6」の場合
        } else if (resultCode.startsWith("S6")) {

            // アプリ固有領域の詳細分類領域
            exList.add(R.string.S60_UPDATE_NAME);// 処理区分コード
            // Any other S6 code, such as "S6Z9", goes to a full error screen rather than a dialog,
            // using the same message and item list as S6EX.
            exList.add(getErrorDetailCode(resultCode, "21", resultDetail));

            // メッセージ表示画面への遷移
            showTaskErrorActivity(R.string.SEH_ET2_A001, exList, false, false, true, true);

        // それ以外は、想定外のエラーです。
        } else {

            // アプリ固有領域の詳細分類領域
            exList.add(getErrorDetailCode("A999", "21", "39"));

            // システムエラー画面への遷移
            showErrorActivity(R.string.SEH_ET6_A999, exList, false, false, true, true);
        }
    }

    /**
     * 各種情報をクリアしてエラー画面に遷移。
     *
     * @param errorMessageResId
     *            エラーメッセージ、R.string.**
     * @param errorItemList
     *            エラー項目リスト
     */
    private void showTaskErrorActivity(int errorMessageResId, ArrayList errorItemList,
            boolean backTitleMessage, boolean isDisplayClosingBtn, boolean isCloseApp,
            boolean isForceInspection) {

        // 各種情報をクリア
        clearResponseData();

        // 非同期処理を削除
        activeTask = null;

        // エラー画面に遷移
        showErrorActivity(errorMessageResId, errorItemList, backTitleMessage,
                isDisplayClosingBtn, isCloseApp, isForceInspection);
    }

    /**
     * 各種情報をクリアしてメッセージダイアログを表示。
     *
     * @param errorMessageResId
     *            エラーメッセージ、R.string.**
     * @param errorItemList
     *            エラー項目リスト
     */
    private void showTaskErrorDialog(int errorMessageResId, ArrayList errorItemList) {

        // 各種情報をクリア
        clearResponseData();

        // 非同期処理を削除
        activeTask = null;

        // エラーダイアログを表示
        showErrorDialog(errorMessageResId, errorItemList);
    }

    /**
     * 各種情報をクリア
     *
     */
    final void clearResponseData() {

        // Empty codes match the success value used by acceptTsUpdate, so after this call
        // settingUpdateTaskError would treat the state as an unexpected empty code.
        resultCode = "";
        resultDetail = "";

        // =========================================================================
        // レスポンス情報クリア
        // =========================================================================
        if (responseData != null) {
            for (int i = 0; i < responseData.length; i++) {
                // Every byte is zeroed before the reference is dropped, so the response content
                // does not stay readable in this array after the call.
                responseData[i] = 0;
            }
            responseData = null;
        }
    }

    /**
     * トランザクション情報チェック、TDPパースをします。
     *
     */
    final void checkAndSetTransactionData() {

        // トランザクション
        String transaction = OtpUtils.readShiftJisField(responseData, 2, 10);
        // Expects responseData to hold an OK response longer than 12 bytes, which is the only case
        // where acceptTsUpdate leaves an empty code. The ten bytes at offsets 2-11 must be
        // numeric, or A999 with detail 16 is set.
        if (!OtpUtils.isNumeric(transaction)) {

            // アプリ固有領域の詳細分類領域
            resultCode = "A999";
            resultDetail = "16";
            return;
        }

        // TDP
        String tdpText = OtpUtils.readShiftJisField(responseData, 12, responseData.length - 12);
        // The TDP text is every byte after offset 12, so for a 16-byte response it is the last 4
        // bytes, such as "QUJD".
        byte[] tdp;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input; catching Exception
            // turns that, and anything else thrown here, into A999 with detail 41.
            tdp = Base64.decode(tdpText, Base64.DEFAULT);
        } catch (Exception e) {
            // Only this failure is written to the log, together with the exception; every other
            // failure in this method just sets a code.
            OtpUtils.logError("TS\u78ba\u8a8d\u5b8c\u4e86\u753b\u9762\u3067\u306e\u53d6\u5f15\u60c5\u5831\u30a2\u30d7\u30ea\u8ee2\u9001\u3067\u53d6\u5f97\u3057\u305fTDP\u30c7\u30fc\u30bf\u306eBase64\u30c7\u30b3\u30fc\u30c9\u4e2d\u306b\u4f8b\u5916\u767a\u751f",
                    e, getResources());
            // アプリ固有領域の詳細分類領域
            resultCode = "A999";
            resultDetail = "41";
            return;
        }

        AndroidSecurIDLib lib;
        try {
            // The same constructor failures as in acceptTsUpdate get different details here, 17
            // and 18, so the two call sites can be told apart.
            lib = new AndroidSecurIDLib(tabActivity);
        } catch (InvalidParameterException e) {
            // アプリ固有領域の詳細分類領域
            resultCode = "A999";
            resultDetail = "17";
            return;
        } catch (SecurIDLibException e) {
            // アプリ固有領域の詳細分類領域
            resultCode = "A999";
            resultDetail = "18";
            return;
        }

        // TDPデータをパース
        HashMap tdpData;
        try {
            // Each of the four parse failures has its own detail, 19 to 22. Only the
            // "tdpTransactionData" entry of the returned map is used below.
            tdpData = lib.getDataFromTdp(tdp);
        } catch (InvalidTokenOperationException e) {
            // アプリ固有領域の詳細分類領域
            resultCode = "A999";
            resultDetail = "19";
            return;
        } catch (TokenNotFoundException e) {
            // アプリ固有領域の詳細分類領域
            resultCode = "A999";
            resultDetail = "20";
            return;
        } catch (InvalidParameterException e) {
            // アプリ固有領域の詳細分類領域
            resultCode = "A999";
            resultDetail = "21";
            return;
        } catch (SecurIDLibException e) {
            // アプリ固有領域の詳細分類領域
            resultCode = "A999";
            resultDetail = "22";
            return;
        }

        // TDPデータを文字列にデコード
        byte[] plain = (byte[]) tdpData.get("tdpTransactionData");
        String data;
        try {
            // On success these plain bytes are stored with setTdpData. onCreateView later reads
            // them back with getTdpData, checks the same five-field shape and decrypts field 1 to
            // get the message.
            data = new String(plain, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // アプリ固有領域の詳細分類領域
            resultCode = "A999";
            resultDetail = "23";
            return;
        }
        // 取引データをタブ区切りで分割
        String[] keyList = data.split("\t", -1);
        // The limit of -1 keeps empty trailing fields, so exactly five fields means exactly four
        // tabs; more or fewer gives detail 24.
        if (keyList == null || keyList.length != 5) {
            // アプリ固有領域の詳細分類領域
            resultCode = "A999";
            resultDetail = "24";
            return;
        }
        // 必須項目が空、または4番目と5番目の項目の一方のみが空の場合
        if (OtpUtils.isEmpty(keyList[0])
                || OtpUtils.isEmpty(keyList[1])
                || !OtpUtils.isEmpty(keyList[3])
                && OtpUtils.isEmpty(keyList[4])
                || OtpUtils.isEmpty(keyList[3])
                && !OtpUtils.isEmpty(keyList[4])) {
            // アプリ固有領域の詳細分類領域
            resultCode = "A999";
            // && binds tighter than ||, so this rejects when field 0 or 1 is empty, or when
            // exactly one of fields 3 and 4 is empty. "a\tb\t\t\t" passes, while "a\tb\t\tx\t"
            // fails; field 2 is not checked.
            resultDetail = "25";
            return;
        }

        // 取引IDのset
        tabActivity.getAppObj().setTransactionId(transaction);
        // TDPデータ設定
        tabActivity.getAppObj().setTdpData(plain);
    }
}
