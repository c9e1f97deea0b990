/*
 * Runs a PIN change screen with three masked fields for the current PIN, the new PIN and its
 * confirmation, and checks them locally before starting a ChangePinAsyncTask. acceptPinChange
 * takes the server's response stream and status code; it either saves the new PIN bytes or stores
 * an error code and subcode pair, and settingTaskError later turns that pair into an error dialog
 * or error screen. Field text is written into the app object's Intent on pause and read back when
 * the view is created. A receiver for broadcasts whose action is this class's name is active
 * between attach and detach. A nested message fragment shows the completion screen, with a button
 * back to settings and a manual link.
 */
package jp.co.renriza.onetimepassworda;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.common.BaseFragment;
import jp.co.renriza.onetimepassworda.common.MessageFragment;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;
import jp.co.renriza.onetimepassworda.view.ButtonForImage;

/**
 * パスワード変更画面
 *
 */
public class ChangePinFragment extends BaseFragment {

    /**
     * Each builder is paired with one field through maskViewEditText. All three are emptied in
     * onCreateView before the saved text is set back into the fields.
     */
    private StringBuilder currentPinBuilder = new StringBuilder();
    private StringBuilder newPinBuilder = new StringBuilder();
    private StringBuilder confirmPinBuilder = new StringBuilder();
    /**
     * It is built with this fragment, registered in onAttach and unregistered in onDetach, so one
     * instance serves the fragment's whole attached lifetime.
     */
    private final BroadcastReceiver receiver = new ChangePinResultReceiver(this);

    /**
     * 現在のパスワード
     */
    byte[] currentPinBytes;
    /**
     * 新しいパスワード
     */
    byte[] newPinBytes;

    /**
     * This is the selected token, read when the view is created. Its display name fills the
     * service name line, so it must be non-null by then.
     */
    TokenInfo tokenInfo;

    // エラーコード
    String errorCode;
    // エラー詳細コード
    String errorSubCode;

    // パスワード変更のタスク
    ChangePinAsyncTask pinChangeTask;

    /**
     * 初期化
     *
     * @see Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // 画面を作成する
        rootView = inflater.inflate(R.layout.activity_change_pin, container, false);

        // This layout is handed to the manual, send and editor-action listeners and to
        // settingFontColor, so they all act on the same container.
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.S12_linear_layout);

        // Read before any view setup that needs it; tvServiceName.setText below dereferences it
        // directly.
        tokenInfo = tabActivity.getAppObj().getSelectedTokenInfo();

        // 「戻る」を設定する
        getTitleLeftBtnForBack(rootView);

        // 「マニュアル」を設定する
        Button manualBtn = getTitileRightBtnForManual(rootView);
        // The manual and send buttons each get their own listener object holding this fragment and
        // the layout.
        manualBtn.setOnClickListener(new ChangePinManualClickListener(this, layout));

        // 「送信」を設定する
        Button sendButton = (ButtonForImage) rootView.findViewById(R.id.S12_btn_send);
        sendButton.setText(getResources().getString(R.string.S12_SUBMIT_BUTTON));
        // The click listener is given the fragment and the layout rather than the fields; the
        // fields are looked up again by id when the PINs are read in processRun.
        sendButton.setOnClickListener(new ChangePinClickListener(this, layout));

        // タイトルを設定する
        String title = getString(R.string.S12_NAME);
        setTitleName(rootView, title);

        // サービス名称を設定する
        TextView tvServiceName = (TextView) rootView.findViewById(R.id.S12_tv_service_name);
        // The same display name is used by the completion screen's getServiceName, so both screens
        // show the same service label.
        tvServiceName.setText(tokenInfo.getNameAddCustomName());

        // 現在のパスワード
        EditText etCurrentPin = maskViewEditText(R.id.S12_et_current_pin, currentPinBuilder);
        // Each field gets its own click listener class, all bound to this fragment.
        etCurrentPin.setOnClickListener(new ChangePinCurrentPinFieldClickListener(this));

        // 新しいパスワード
        EditText etNewPin = maskViewEditText(R.id.S12_et_new_pin, newPinBuilder);
        etNewPin.setOnClickListener(new ChangePinNewPinFieldClickListener(this));

        // 確認用
        EditText etNewConfPin = maskViewEditText(R.id.S12_et_new_conf_pin, confirmPinBuilder);
        etNewConfPin.setOnClickListener(new ChangePinConfirmPinFieldClickListener(this));

        // パスワード変更イベントを設定する
        etNewConfPin.setOnEditorActionListener(new PinEditorActionListener(this, layout));

        // These are instance fields, so they outlive the view; clearing them here stops text from
        // an earlier view of this fragment carrying over before setText restores the saved values.
        currentPinBuilder.delete(0, currentPinBuilder.length());
        newPinBuilder.delete(0, newPinBuilder.length());
        confirmPinBuilder.delete(0, confirmPinBuilder.length());

        // 保存した入力値を復元する
        Intent intent = tabActivity.getAppObj().getIntent();

        // 「現在のパスワード」
        String curPinValue = intent.getStringExtra(String.valueOf(R.id.S12_et_current_pin));
        // The key is the view id as a decimal string, the same key onPause writes. If nothing was
        // saved, getStringExtra returns null and the field is set from that.
        etCurrentPin.setText(curPinValue);

        // 「新しいパスワード」
        String newPinValue = intent.getStringExtra(String.valueOf(R.id.S12_et_new_pin));
        etNewPin.setText(newPinValue);

        // 「確認用」
        String newConfPinValue = intent.getStringExtra(String.valueOf(R.id.S12_et_new_conf_pin));
        etNewConfPin.setText(newConfPinValue);

        // フォントカラーを設定する
        settingFontColor(layout);

        updateLayout(rootView);

        // Level 1 margins go to the service name; level 2 goes to each label, each field and the
        // send button. Only the send button passes true as the last flag.
        tabActivity.setLayoutMarginWidthLevel1(tvServiceName, true, false);
        tabActivity.setLayoutMarginWidthLevel2(rootView.findViewById(R.id.S12_tv_current_pin), false, false);
        tabActivity.setLayoutMarginWidthLevel2(etCurrentPin, false, false);

        tabActivity.setLayoutMarginWidthLevel2(rootView.findViewById(R.id.S12_tv_new_pin), false, false);
        tabActivity.setLayoutMarginWidthLevel2(etNewPin, false, false);

        tabActivity.setLayoutMarginWidthLevel2(rootView.findViewById(R.id.S12_tv_new_conf_pin), false, false);
        tabActivity.setLayoutMarginWidthLevel2(etNewConfPin, false, false);

        tabActivity.setLayoutMarginWidthLevel2(sendButton, false, true);

        return rootView;
    }

    /**
     * スレッド通知を受信する
     *
     */
    @Override
    public void onAttach(Activity activity) {
        // super.onAttach runs before tabActivity is used to reach the LocalBroadcastManager;
        // registration is paired with the unregister in onDetach.
        super.onAttach(activity);
        IntentFilter intentFilter = new IntentFilter(ChangePinFragment.class.getName());
        // The action filter is this class's fully qualified name, so only broadcasts sent with
        // that exact action reach the receiver.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(tabActivity).registerReceiver(receiver, intentFilter);
    }

    /**
     * 通知を切る
     *
     */
    @Override
    public void onDetach() {
        // Unregistering here matches the registration in onAttach, so the receiver is never left
        // registered after the fragment is detached.
        super.onDetach();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(tabActivity).unregisterReceiver(receiver);
    }

    /**
     * @see Fragment#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();

        // Only the task's dialog is dismissed; the task keeps running, and onResume finds it again
        // and reattaches it.
        if (pinChangeTask != null) {
            pinChangeTask.dismissDialog();
        }

        // 入力値を保存する
        Intent intent = tabActivity.getAppObj().getIntent();
        // Without an Intent on the app object nothing is saved, and onCreateView then has no saved
        // values to restore.
        if (intent != null) {
            if (android.os.Build.VERSION.SDK_INT < 11) {
                // 「現在のパスワード」
                EditText etCurrentPin = (EditText) rootView.findViewById(R.id.S12_et_current_pin);
                // Each field's current text is stored under its view id as a decimal string,
                // matching the keys read back in onCreateView.
                intent.putExtra(String.valueOf(R.id.S12_et_current_pin), etCurrentPin.getText().toString());

                // 「新しいパスワード」
                EditText etNewPin = (EditText) rootView.findViewById(R.id.S12_et_new_pin);
                intent.putExtra(String.valueOf(R.id.S12_et_new_pin), etNewPin.getText().toString());

                // 「確認用」
                EditText etNewConfPin = (EditText) rootView.findViewById(R.id.S12_et_new_conf_pin);
                intent.putExtra(String.valueOf(R.id.S12_et_new_conf_pin), etNewConfPin.getText().toString());

            } else {
                // 「現在のパスワード」
                EditText etCurrentPin = (EditText) rootView.findViewById(R.id.S12_et_current_pin);
                intent.putExtra(String.valueOf(R.id.S12_et_current_pin), etCurrentPin.getText().toString());
                // 「新しいパスワード」
                EditText etNewPin = (EditText) rootView.findViewById(R.id.S12_et_new_pin);
                intent.putExtra(String.valueOf(R.id.S12_et_new_pin), etNewPin.getText().toString());
                // 「確認用」
                EditText etNewConfPin = (EditText) rootView.findViewById(R.id.S12_et_new_conf_pin);
                intent.putExtra(String.valueOf(R.id.S12_et_new_conf_pin), etNewConfPin.getText().toString());
            }
        }
    }

    /**
     * @see Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // 実行中のタスクがあれば再接続する
        ChangePinAsyncTask temp = (ChangePinAsyncTask) appManager.findRunningTask(ChangePinAsyncTask.class);
        if (temp != null) {
            pinChangeTask = temp;
            // Reattaching binds the running task to the current activity instance.
            pinChangeTask.attachActivity(tabActivity);
        }
    }

    /**
     * エラーを処理する
     */
    public void settingTaskError() {
        // Reads errorCode and errorSubCode as set by acceptPinChange. Every message gets the
        // detail code from getErrorDetailCode(code, "05", subcode), and some also get the screen
        // name first. For example, S1A2 with subcode 00 gives args [detail code] and the
        // SEH_ET1_A002 dialog.
        ArrayList<Object> args = new ArrayList<Object>();

        if ("A100".equals(errorCode)) {
            // A100
            args.add(getErrorDetailCode(errorCode, "05", errorSubCode));
            showErrorDialog(R.string.SEH_ET3_A100, args);
            return;
        }

        // A101 (reply shorter than two bytes) and A103 (longer than two bytes) share one message
        // with the screen name, and so do S1EX below.
        if ("A101".equals(errorCode)) {
            // A101
            args.add(R.string.S12_NAME);
            args.add(getErrorDetailCode(errorCode, "05", errorSubCode));
            showErrorDialog(R.string.SEH_ET2_A001, args);
            return;
        }
        if ("A103".equals(errorCode)) {
            // A103
            args.add(R.string.S12_NAME);
            args.add(getErrorDetailCode(errorCode, "05", errorSubCode));
            showErrorDialog(R.string.SEH_ET2_A001, args);
            return;
        }
        // S1A1, S1A5, S1D2 and S1G1 all map to SEH_ET1_A001 with the screen name; S1A2 and S1A3
        // share SEH_ET1_A002.
        if ("S1A1".equals(errorCode)) {
            // S1A1
            args.add(R.string.S12_NAME);
            args.add(getErrorDetailCode(errorCode, "05", errorSubCode));
            showErrorDialog(R.string.SEH_ET1_A001, args);
            return;
        }
        if ("S1A2".equals(errorCode)) {
            // S1A2
            args.add(getErrorDetailCode(errorCode, "05", errorSubCode));
            showErrorDialog(R.string.SEH_ET1_A002, args);
            return;
        }
        if ("S1A3".equals(errorCode)) {
            // S1A3
            args.add(getErrorDetailCode(errorCode, "05", errorSubCode));
            showErrorDialog(R.string.SEH_ET1_A002, args);
            return;
        }
        if ("S1A4".equals(errorCode)) {
            // S1A4
            args.add(getErrorDetailCode(errorCode, "05", errorSubCode));
            showErrorDialog(R.string.SEH_ET1_A4, args);
            return;
        }
        if ("S1A5".equals(errorCode)) {
            // S1A5
            args.add(R.string.S12_NAME);
            args.add(getErrorDetailCode(errorCode, "05", errorSubCode));
            showErrorDialog(R.string.SEH_ET1_A001, args);
            return;
        }
        if ("S1A6".equals(errorCode)) {
            // S1A6
            args.add(getErrorDetailCode(errorCode, "05", errorSubCode));
            showErrorDialog(R.string.SEH_ET1_A6, args);
            return;
        }
        if ("S1C2".equals(errorCode)) {
            // S1C2
            args.add(getErrorDetailCode(errorCode, "05", errorSubCode));
            showErrorDialog(R.string.SEH_ET1_C2, args);
            return;
        }
        if ("S1D2".equals(errorCode)) {
            // S1D2
            args.add(R.string.S12_NAME);
            args.add(getErrorDetailCode(errorCode, "05", errorSubCode));
            showErrorDialog(R.string.SEH_ET1_A001, args);
            return;
        }
        if ("S1E2".equals(errorCode)) {
            // S1E2
            args.add(getErrorDetailCode(errorCode, "05", errorSubCode));
            showErrorDialog(R.string.SEH_ET1_E2_2, args);
            return;
        }
        if ("S1E3".equals(errorCode)) {
            // S1E3
            args.add(getErrorDetailCode(errorCode, "05", errorSubCode));
            showErrorDialog(R.string.SEH_ET1_E3, args);
            return;
        }
        if ("S1G1".equals(errorCode)) {
            // S1G1
            args.add(R.string.S12_NAME);
            args.add(getErrorDetailCode(errorCode, "05", errorSubCode));
            showErrorDialog(R.string.SEH_ET1_A001, args);
            return;
        }
        if ("S1K1".startsWith(errorCode)) {
            // S1K1
            String appVersion = tabActivity.getAppObj().getAppVesion();
            // バージョンが取得できた場合
            if (!app.errors.OtpUtils.isEmpty(appVersion)) {
                // With a version available, the version comes before the detail code in the
                // arguments, and an error screen is shown instead of a dialog.
                args.add(appVersion);
                args.add(getErrorDetailCode(errorCode, "05", errorSubCode));
                showErrorActivity(R.string.SEH_ET1_K1, args, false, true, true, true);
            } else {
                // With no version, the codes are rewritten to A999 and 07 and the method calls
                // itself. The second pass reaches the A999 branch below, so the recursion stops
                // after one level.
                errorCode = "A999";
                errorSubCode = "07";
                settingTaskError();
            }
            return;
        }
        // Remaining codes end in this chain. A999, and any other S1 code made by acceptPinChange
        // for an unlisted reply (for example "Z9" becomes "S1Z9"), open the error screen; every
        // other code is reported as A999 with subcode 05.
        if ("S1EX".equals(errorCode)) {
            // S1EX
            args.add(R.string.S12_NAME);
            args.add(getErrorDetailCode(errorCode, "05", errorSubCode));
            showErrorDialog(R.string.SEH_ET2_A001, args);
        } else if ("A999".equals(errorCode)) {
            // A999
            args.add(getErrorDetailCode(errorCode, "05", errorSubCode));
            showErrorActivity(R.string.SEH_ET6_A999, args, false, false, true, true);
        } else if (errorCode.startsWith("S1")) {
            // その他No.2
            args.add(R.string.S12_NAME);
            args.add(getErrorDetailCode(errorCode, "05", errorSubCode));
            showErrorActivity(R.string.SEH_ET2_A001, args, false, false, true, true);
        } else {
            // その他No.6
            args.add(getErrorDetailCode("A999", "05", "05"));
            showErrorActivity(R.string.SEH_ET6_A999, args, false, false, true, true);
        }
    }

    /**
     * PINのバイト配列を消去する
     *
     */
    final void clearData() {
        // Each array is zeroed in place before its reference is dropped. A second call does
        // nothing, since both fields are then null.
        if (currentPinBytes != null) {
            for (int i = 0; i < currentPinBytes.length; i++) {
                currentPinBytes[i] = 0;
            }
            currentPinBytes = null;
        }

        if (newPinBytes != null) {
            for (int i = 0; i < newPinBytes.length; i++) {
                newPinBytes[i] = 0;
            }
            newPinBytes = null;
        }
    }

    /**
     * 変更ボタンを押す
     * @return 入力が正しく、変更処理を開始した場合はtrue
     */
    final boolean processRun(View v) {

        if (android.os.Build.VERSION.SDK_INT >= 11) {
        }

        // The fields are looked up from rootView at click time, so the text checked is what is on
        // screen now.
        EditText etCurrentPin = (EditText) rootView.findViewById(R.id.S12_et_current_pin);
        EditText etNewPin = (EditText) rootView.findViewById(R.id.S12_et_new_pin);
        EditText etNewConfPin = (EditText) rootView.findViewById(R.id.S12_et_new_conf_pin);

        String currentPin = etCurrentPin.getText().toString();
        String newPin = etNewPin.getText().toString();
        String newConfPin = etNewConfPin.getText().toString();

        ArrayList<Object> args = new ArrayList<Object>();

        // 現PINを検証する
        if (app.errors.OtpUtils.isEmpty(currentPin) || !currentPin.matches("^[0-9]{4,8}$")) {
            // A PIN passes only as 4 to 8 digits: "1234" and "12345678" pass, while "123",
            // "123456789" or "12a4" fail. Every check here returns false with the same A912 detail
            // code and message, so the dialog does not say which field failed.
            args.add(getErrorDetailCode("A912", "05", "00"));
            showErrorDialog(R.string.SEH_ET5_A001, args);
            return false;
        }

        // 新PINを検証する
        if (app.errors.OtpUtils.isEmpty(newPin) || !newPin.toString().matches("^[0-9]{4,8}$")) {
            args.add(getErrorDetailCode("A912", "05", "00"));
            showErrorDialog(R.string.SEH_ET5_A001, args);
            return false;
        }

        // 確認PINを検証する
        if (app.errors.OtpUtils.isEmpty(newConfPin) || !newConfPin.matches("^[0-9]{4,8}$")) {
            args.add(getErrorDetailCode("A912", "05", "00"));
            showErrorDialog(R.string.SEH_ET5_A001, args);
            return false;
        }
        // 新PINと確認PINが一致しない場合
        if (!newPin.equals(newConfPin)) {
            // An exact string comparison. The current PIN is not compared with the new one, so
            // entering the same PIN twice still passes.
            args.add(getErrorDetailCode("A912", "05", "00"));
            showErrorDialog(R.string.SEH_ET5_A001, args);
            return false;
        }

        // Digits encode to one byte each in UTF-8, so "1234" becomes four bytes. Java always
        // supports UTF-8, so the catch is only a formal path to the A999 screen.
        try {
            // バイトに変換する
            currentPinBytes = currentPin.getBytes("UTF-8");
            newPinBytes = newPin.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            args.add(getErrorDetailCode(
                    "A999", "05", "00"));
            showErrorActivity(R.string.SEH_ET6_A999, args, false, false, true, true);
            return false;
        }

        // 非同期処理を行う
        pinChangeTask = new ChangePinAsyncTask(this);
        pinChangeTask.execute();

        return true;
    }

    /**
     * 設定または取得したレスポンスを検証して処理する
     *
     * @param stream
     * @param responseDto
     */
    final void acceptPinChange(InputStream stream, Integer responseDto) {

        // Checks run in order and stop at the first failure, leaving one code pair: null stream
        // gives A100/01, a status other than 200 gives A100/02, and read or encoding failures give
        // A999 with subcode 02, 03 or 04.
        if (stream == null) {
            errorCode = "A100";
            errorSubCode = "01";
            return;
        }

        if (responseDto != 200) {
            //「200：OK」以外の場合
            errorCode = "A100";
            errorSubCode = "02";
            return;
        }

        // ストリームから実データを取得
        byte[] bytes = null;
        try {
            // The whole body is read as text and re-encoded as Shift-JIS bytes, so the length
            // checks below count bytes, not characters.
            bytes = AppSessionUtils.readStream(stream).getBytes("Shift-JIS");

        } catch (UnsupportedEncodingException e) {
            // 文字コード変換に失敗し、例外発生
            errorCode = "A999";
            errorSubCode = "02";
            return;
        } catch (IOException e) {
            // ストリームの読み込みに失敗
            errorCode = "A999";
            errorSubCode = "03";
            return;
        }

        // Every accepted reply is exactly two bytes, such as "OK" or "A1". One byte or fewer gives
        // A101 and three or more give A103, both with subcode 00.
        int arrayLength = bytes.length;
        // データが短い場合
        if (arrayLength < 2) {
            errorCode = "A101";
            errorSubCode = "00";
            return;
        }
        // A103(データが長い場合)
        if (arrayLength > 2) {
            errorCode = "A103";
            errorSubCode = "00";
            return;
        }
        String resultStr = null;
        try {
            resultStr = new String(bytes, "Shift-JIS");
        } catch (UnsupportedEncodingException e) {
            // 文字コード変換に失敗し、例外発生
            errorCode = "A999";
            errorSubCode = "04";
            return;
        }

        // Only "OK" sets no error code; it passes newPinBytes to setPin. Every other reply becomes
        // "S1" plus the reply with subcode 00, for example "A3" becomes S1A3.
        if ("OK".equals(resultStr)) {
            // 変更に成功した場合、新しいPINを保存する
            tabActivity.getAppObj().setPin(newPinBytes);
            return;
        } else if ("A1".equals(resultStr)) {
            errorCode = "S1A1";
            errorSubCode = "00";
            return;
        } else if ("A2".equals(resultStr)) {
            errorCode = "S1A2";
            errorSubCode = "00";
            return;
        } else if ("A3".equals(resultStr)) {
            errorCode = "S1A3";
            errorSubCode = "00";
            return;
        } else if ("A4".equals(resultStr)) {
            errorCode = "S1A4";
            errorSubCode = "00";
            return;
        } else if ("A5".equals(resultStr)) {
            errorCode = "S1A5";
            errorSubCode = "00";
            return;
        } else if ("A6".equals(resultStr)) {
            errorCode = "S1A6";
            errorSubCode = "00";
            return;
        } else if ("C2".equals(resultStr)) {
            errorCode = "S1C2";
            errorSubCode = "00";
            return;
        } else if ("D2".equals(resultStr)) {
            errorCode = "S1D2";
            errorSubCode = "00";
            return;
        } else if ("E2".equals(resultStr)) {
            errorCode = "S1E2";
            errorSubCode = "00";
            return;
        } else if ("E3".equals(resultStr)) {
            errorCode = "S1E3";
            errorSubCode = "00";
            return;
        } else if ("G1".equals(resultStr)) {
            errorCode = "S1G1";
            errorSubCode = "00";
            return;
        } else if ("K1".equals(resultStr)) {
            errorCode = "S1K1";
            errorSubCode = "00";
            return;
        } else if ("EX".equals(resultStr)) {
            errorCode = "S1EX";
            errorSubCode = "00";
            return;
        } else {
            // 予想外その他エラー
            errorCode = "S1" + resultStr;
            errorSubCode = "00";
        }

    }

    /**
     * Fragment for S15
     *
     */
    public static class CompleteChangePinFragment extends MessageFragment {

        /**
         * Uses the same selected token display name as the PIN entry screen, so both screens show
         * the same service label.
         */
        @Override
        protected String getServiceName() {
            // サービス名称を取得
            String selectTokenServiceId = tabActivity.getAppObj().getSelectedTokenInfo().getNameAddCustomName();
            return selectTokenServiceId;
        }

        @Override
        protected String getTitleName() {
            String title = getString(R.string.S15_NAME);
            return title;
        }

        /**
         * Both title button names are null, and the left button's click handler below does
         * nothing.
         */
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
            return getString(R.string.FORMS15_MSG1);
        }

        /**
         * 「設定へ戻る」ボタンを押す
         *
         * @see MessageFragment#onClickForMainBtn(View)
         */
        @Override
        protected void onClickForMainBtn(View view) {
            // The first click sets backKeyHandled and disables the tabs; while the flag stays set,
            // later clicks return here, so a double tap cannot commit a second transaction.
            if (tabActivity.backKeyHandled) {
                return;
            }
            tabActivity.backKeyHandled = true;
            tabActivity.setTabEnabled(false);
            // 設定ホーム画面に遷移
            Fragment fragment = new SettingFragment();
            // The settings fragment gets an empty Bundle as arguments. It replaces whatever is in
            // root_fragment under the tag "tabIdSetting".
            fragment.setArguments(new Bundle());
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.root_fragment, fragment, "tabIdSetting");
            ft.commit();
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
            // Same guard as the main button. The flag and the disabled tabs stay set even if
            // opening the browser fails below.
            if (tabActivity.backKeyHandled) {
                return;
            }
            tabActivity.backKeyHandled = true;
            tabActivity.setTabEnabled(false);
            // マニュアルのURLを取得する
            String url = getString(R.string.MANUAL_URL_S15);
            // The exception is kept and handled after the try block, so a failure to open the
            // manual leads to an error screen with detail code A999, 99, 18.
            OtpException exception = null;
            try {
                // ブラウザでマニュアルを開く
                openBrowser(url);

            } catch (OtpException e) {
                exception = e;
            }

            if (exception != null) {
                ArrayList<Object> args = new ArrayList<Object>();

                args.add(getErrorDetailCode("A999", "99", "18"));
                showErrorActivity(R.string.SEH_ET6_A999, args, false, false, true, true);
            }

        }

    }
}
