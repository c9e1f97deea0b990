/*
 * Confirmation screen for a forced sync of the selected token, built on MessageFragment's title,
 * message and button hooks. Send hands off to SyncroConfClickListener, back returns to the
 * settings screen and help opens the manual. While the fragment is attached, SyncroErrorReceiver
 * gets local broadcasts whose action is this class's name. A running SyncroTask is reattached in
 * onResume and its dialog is closed in onPause. acceptSyncro turns a reply into errorCode and
 * errorSubCode, and transErrorActivityFromErrorCode turns those into an error dialog or screen;
 * CompleteSyncroFragment is the completion screen.
 */
package jp.co.renriza.onetimepassworda;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import jp.co.renriza.onetimepassworda.common.MessageFragment;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;

/**
 * 強制シンクロ確認画面（S50）
 * 「送信」で現在と次のOTPをサーバーに送り（type 4）、トークンの時刻ずれを補正する。
 */
public class SyncroConfFragment extends MessageFragment {

    /** エラーコード（空の場合は正常） */
    String errorCode;

    /** エラー詳細コード */
    String errorSubCode;

    /** 実行中の強制シンクロタスク */
    SyncroTask presenter;

    /** 強制シンクロ結果の通知を受信する */
    private final BroadcastReceiver receiver = new SyncroErrorReceiver(this);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The task's result broadcast uses this class name as its action.
        LocalBroadcastManager.getInstance(tabActivity).registerReceiver(receiver,
                new IntentFilter(SyncroConfFragment.class.getName()));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering here pairs with the registration in onAttach, so the receiver only gets
        // results while the fragment is attached.
        LocalBroadcastManager.getInstance(tabActivity).unregisterReceiver(receiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The progress dialog is closed while paused; the task itself keeps running.
        if (presenter != null) {
            presenter.dismissDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 実行中のタスクがあれば再接続する
        SyncroTask running = (SyncroTask) appManager.findRunningTask(SyncroTask.class);
        // The running task becomes presenter and is attached to the current tab activity, which
        // lets onPause close its dialog later.
        if (running != null) {
            presenter = running;
            presenter.attachActivity(tabActivity);
        }
    }

    @Override
    protected String getTitleName() {
        return getString(R.string.S50_NAME);
    }

    @Override
    protected String getTitleLeftBtnName() {
        return getString(R.string.BACK_BUTTON);
    }

    @Override
    protected String getTitleRightBtnName() {
        return getString(R.string.HELP_BUTTON);
    }

    @Override
    protected String getMessage() {
        return getString(R.string.FORMS50_MSG1);
    }

    @Override
    protected String getServiceName() {
        return tokenInfo.getNameAddCustomName();
    }

    @Override
    protected String getMainBtnName() {
        return getString(R.string.SUBMIT_BUTTON);
    }

    /**
     * 「戻る」ボタン：設定画面に戻る
     */
    @Override
    protected void onClickForTitileLeftBtn(View view) {
        // Back goes through SettingButtonListener.show, so it is ignored while backKeyHandled is
        // set, and the tabs are disabled before the screen is swapped.
        SettingButtonListener.show(this, new SettingFragment());
    }

    /**
     * 「ヘルプ」ボタン：マニュアルを開く
     */
    @Override
    protected void onClickForTitileRightBtn(View view) {
        new SyncroManualClickListener(this).onClick(view);
    }

    /**
     * 「送信」ボタン：強制シンクロを実行する
     */
    @Override
    protected void onClickForMainBtn(View view) {
        new SyncroConfClickListener(this).onClick(view);
    }

    /**
     * 強制シンクロの応答を解析し、結果をerrorCode/errorSubCodeに設定する（正常時は空のまま）。
     * @param stream 応答ストリーム
     * @param responseCode HTTPステータスコード
     */
    final void acceptSyncro(InputStream stream, Integer responseCode) {
        // The checks stop at the first failure. Nothing here clears errorCode or errorSubCode, so
        // both must be empty before the call for an OK reply to count as success.
        if (stream == null) {
            errorCode = "A400";
            errorSubCode = "01";
            return;
        }
        // A missing stream (detail 01) and a status other than 200 (detail 02) both become A400,
        // which is shown with the SEH_ET3_A100 dialog.
        if (responseCode != 200) {
            errorCode = "A400";
            errorSubCode = "02";
            return;
        }
        byte[] bytes;
        try {
            // The reply text is re-encoded so that its length is counted in Shift-JIS bytes;
            // encoding and read failures get A999 details 16 and 17.
            bytes = AppSessionUtils.readStream(stream).getBytes("Shift-JIS");
        } catch (UnsupportedEncodingException e) {
            errorCode = "A999";
            errorSubCode = "16";
            return;
        } catch (IOException e) {
            errorCode = "A999";
            errorSubCode = "17";
            return;
        }
        // The reply is exactly the two-character status, such as "OK" or "A1".
        if (bytes.length < 2) {
            errorCode = "A401";
            errorSubCode = "00";
            return;
        }
        // A three-byte reply such as OK1 passes the first check and ends here as A403/00.
        if (bytes.length > 2) {
            errorCode = "A403";
            errorSubCode = "00";
            return;
        }
        String resultStr;
        try {
            resultStr = new String(bytes, "Shift-JIS");
        } catch (UnsupportedEncodingException e) {
            errorCode = "A999";
            errorSubCode = "18";
            return;
        }
        if (!"OK".equals(resultStr)) {
            // Any status other than OK is prefixed with S2, so K1 becomes S2K1 and EX becomes
            // S2EX, the codes tested in transErrorActivityFromErrorCode.
            errorCode = "S2" + resultStr;
            errorSubCode = "00";
        }
    }

    /**
     * エラーコードに応じたエラーを表示する
     */
    final void transErrorActivityFromErrorCode() {
        ArrayList<Object> args = new ArrayList<Object>();
        // Every detail code uses 06 as its middle part; the A401, A403 and S2 branches put the
        // S50_NAME resource id before it.
        if ("A400".equals(errorCode)) {
            args.add(getErrorDetailCode(errorCode, "06", errorSubCode));
            showErrorDialog(R.string.SEH_ET3_A100, args);
        } else if ("A401".equals(errorCode) || "A403".equals(errorCode) || "S2EX".equals(errorCode)) {
            args.add(R.string.S50_NAME);
            args.add(getErrorDetailCode(errorCode, "06", errorSubCode));
            showErrorDialog(R.string.SEH_ET2_A001, args);
        } else if ("S2K1".equals(errorCode)) {
            String appVersion = tabActivity.getAppObj().getAppVesion();
            if (!app.errors.OtpUtils.isEmpty(appVersion)) {
                args.add(appVersion);
                args.add(getErrorDetailCode(errorCode, "06", errorSubCode));
                showErrorActivity(R.string.SEH_ET1_K1, args, false, true, true, true);
            } else {
                // Without an app version the K1 message cannot be built; it is reported as A999.
                errorCode = "A999";
                errorSubCode = "19";
                // On the second pass, A999 matches none of the earlier branches, so the last
                // branch shows the A999 screen with detail 19.
                transErrorActivityFromErrorCode();
            }
        } else if (errorCode.startsWith("S2")) {
            args.add(R.string.S50_NAME);
            args.add(getErrorDetailCode(errorCode, "06", errorSubCode));
            showErrorDialog(R.string.SEH_ET1_A001, args);
        } else {
            // A999 is passed as written, but errorSubCode is kept, so a read failure shows as A999
            // with detail 17.
            args.add(getErrorDetailCode("A999", "06", errorSubCode));
            showErrorActivity(R.string.SEH_ET6_A999, args, false, false, true, true);
        }
    }

    /**
     * 強制シンクロ完了画面
     */
    public static class CompleteSyncroFragment extends MessageFragment {

        @Override
        protected String getServiceName() {
            // The service name comes from the tab activity's selected token.
            return tabActivity.getAppObj().getSelectedTokenInfo().getNameAddCustomName();
        }

        @Override
        protected String getTitleName() {
            return getString(R.string.S50_NAME);
        }

        @Override
        protected String getTitleLeftBtnName() {
            return null;
        }

        @Override
        protected String getTitleRightBtnName() {
            return null;
        }

        @Override
        protected String getMainBtnName() {
            return getString(R.string.BACK_SETTING_BUTTON);
        }

        @Override
        protected String getMessage() {
            return getString(R.string.FORMS50_MSG2);
        }

        /**
         * 「設定へ戻る」ボタンを押す
         */
        @Override
        protected void onClickForMainBtn(View view) {
            // 設定ホーム画面に遷移
            SettingButtonListener.show(this, new SettingFragment());
        }

        @Override
        protected void onClickForTitileLeftBtn(View view) {
            // 処理なし
        }

        /**
         * 「マニュアル」ボタンを押す
         */
        @Override
        protected void onClickForTitileRightBtn(View view) {
            new SyncroManualClickListener(this).onClick(view);
        }
    }
}
