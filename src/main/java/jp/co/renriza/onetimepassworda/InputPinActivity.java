/*
 * Collects a PIN for the selected token and stores it in the app object. The PIN is either typed
 * into a masked field or taken from stored biometrics data after a successful prompt. The code
 * then moves to the screen named by the app object's next-class setting. onResume restores a
 * running ResultHandler, reshows the no-authentication dialog when flagged, and calls
 * biometrics(), which sets the auto-input button and may start a prompt. onPause hides the
 * keyboard, saves the typed text into the shared intent unless finishing, stops the handler and
 * cancels a prompt. nextScreen removes that saved text again.
 */
package jp.co.renriza.onetimepassworda;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import app.errors.BiometricsCallback;
import app.errors.DialogUtils;
import app.errors.OtpUtils;
import app.errors.biometrics.BiometricsManager;
import jp.co.renriza.onetimepassworda.bean.BiometricsInfo;
import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.common.BaseActivity;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.common.TabActivity;
import jp.co.renriza.onetimepassworda.result.ResultHandler;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;
import jp.co.renriza.onetimepassworda.view.ButtonForImage;

/**
 * PIN入力画面
 */
public class InputPinActivity extends BaseActivity implements BiometricsCallback {

    /**
     * Backing buffer handed to maskViewEditText for the masked field; it is emptied each time a
     * PIN is accepted.
     */
    private StringBuilder pinBuffer = new StringBuilder();
    private TokenInfo tokenInfo;
    /**
     * Holds the PIN bytes only while a PIN is handled; acceptPinInput's finally block zeroes every
     * byte and drops the reference.
     */
    private byte[] pinBytes;
    private AlertDialog noAuthDialog;
    /**
     * Created and started once, in nextScreen, when the next target is ResultHandler. It is
     * stopped on pause and restored on resume.
     */
    private ResultHandler resultHandler = null;
    private ButtonForImage pinAutoInputButton;
    LinearLayout pinLayout;
    InputMethodManager inputMethodManager;

    /**
     * Queries option "01" twice. With the false flag, it decides the auto-input button: visible
     * when "01" is present, gone when the result is empty, and unchanged otherwise. With the true
     * flag, it decides whether to prompt. Authentication starts only when the show-dialog value is
     * 1 and the status is 2. The value is then set to 0 either way, so later resumes do not prompt
     * again until something sets it back to 1.
     */
    private void biometrics() {
        ArrayList<String> options = new ArrayList<>();
        options.add("01");
        ArrayList<String> available_options = DialogUtils.getAvailableOptions(getApplicationContext(), options, false);
        if (available_options.contains("01")) {
            pinAutoInputButton.setVisibility(View.VISIBLE);
        } else if (available_options.isEmpty()) {
            pinAutoInputButton.setVisibility(View.GONE);
        }
        available_options = DialogUtils.getAvailableOptions(getApplicationContext(), options, true);
        if (available_options.contains("01")) {
            if (getAppObj().getIsShowFingerPrintDialog() == 1) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                BiometricsManager biometricsManager = BiometricsManager.getInstance();
                try {

                    if (biometricsManager.getBiometricsStatus(this) == 2) {
                        BiometricsManager.getInstance().authenticate(this, this,fragmentManager);
                    }
                    updateNoDialogFlag();
                } catch (Exception e) {
                }
            }
        } else if (available_options.isEmpty()) {
            try {
                AppSessionUtils.disableBiometricsInfo("01");
                BiometricsInfo biometricsInfo = AppSessionUtils.loadBiometricsInfo(tokenInfo.getId());
                if (biometricsInfo == null) {
                    throw new OtpException();
                }
                tokenInfo.setBiometricsInfo(biometricsInfo);
                getAppObj().setSelectedTokenInfo(tokenInfo);
            } catch (OtpException e) {
                AppSessionUtils.clearAllSessionData();
                if(resultHandler != null){ resultHandler.stop(); }
                ArrayList<String> errorCodeList = new ArrayList<String>();
                errorCodeList.add(getErrorDetailCode("A999", "02", "01"));
                showErrorActivity(R.string.SEH_ET6_A999, errorCodeList, false,
                        false, true, true);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard so it does not stay open over the next screen.
        inputMethodManager.hideSoftInputFromWindow(pinLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        Intent intent = getAppObj().getIntent();
        // A finishing screen has already made the next screen's intent the shared one, so
        // nothing is saved into it.
        if (intent != null && !isFinishing()) {
            int SDK_INT = android.os.Build.VERSION.SDK_INT;
            EditText edtext = (EditText) findViewById(R.id.S09_et_pin);
            // Keyed by the field's resource id as a string. onCreate reads it back to refill the
            // field when the screen is created again.
            intent.putExtra(String.valueOf(R.id.S09_et_pin), edtext.getText().toString());
        }
        if(resultHandler != null){ resultHandler.stop(); }
        // The prompt is cancelled only when the token's biometrics info carries code "01".
        if (OtpUtils.hasBiometricsCode(tokenInfo.getBiometricsInfo(), "01")) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            BiometricsManager biometricsManager = BiometricsManager.getInstance();
            biometricsManager.cancelAuthentication(this, fragmentManager);
        }
    }

    /**
     * Empty input sets an empty PIN and proceeds. Otherwise the UTF-8 bytes must number 4 to 8 and
     * all be numeric. For example, "123" is 3 bytes and shows dialog A913, "12345678" is 8 bytes
     * and is accepted, and nine digits are rejected. Because the count is in bytes, a non-ASCII
     * character counts as more than one.
     */
    final void acceptPinInput() {
        try {

            // 文字を取り出し、ByteArrayにする
            int SDK_INT = android.os.Build.VERSION.SDK_INT;
            EditText edtext = (EditText) findViewById(R.id.S09_et_pin);
            pinBytes = edtext.getText().toString().getBytes("UTF-8");
            // PINをクリアします
            ((EditText) findViewById(R.id.S09_et_pin)).setText("");
            pinBuffer.setLength(0);
            // 入力なしの場合は、空PINをセットする
            if (pinBytes == null || pinBytes.length == 0) {
                getAppObj().setPin("".getBytes("UTF-8"));
                // 次画面に遷移する
                nextScreen();
                return;
            }

            // 文字数チェック
            if ((pinBytes.length < 4) || (pinBytes.length > 8)
            // 半角数字チェック
                    || !OtpUtils.isNumericBytes(pinBytes)) {

                // エラー処理を行う
                ArrayList<String> errorCodeList = new ArrayList<String>();
                errorCodeList.add(getErrorDetailCode("A913", "02", "00"));
                showErrorDialog(R.string.SEH_ET5_A001, errorCodeList);
                return;
            }
            getAppObj().setPin(pinBytes);
            nextScreen();
        } catch (UnsupportedEncodingException e) {
            // エラー処理を行う
            ArrayList<String> errorCodeList = new ArrayList<String>();
            // Detail code 02/00 marks a failure to encode the typed text as UTF-8.
            errorCodeList.add(getErrorDetailCode("A999", "02", "00"));
            showErrorActivity(R.string.SEH_ET6_A999, errorCodeList, false,
                    false, true, true);

        } finally {
            // 入力されたPINをメモリから消去する
            if (pinBytes != null) {
                for (int i = 0; i < pinBytes.length; i++) {
                    pinBytes[i] = 0;
                }
                pinBytes = null;
            }
        }
    }

    /**
     * The next-class name is read and then set to null, so it steers one transition only.
     * UpdateBeforeExpiredActivity keeps this intent's flags. The ResultHandler name starts a
     * handler instead of an activity. Any other value, including null, returns to TabActivity with
     * CLEAR_TOP plus this intent's flags and the shared intent's extras.
     */
    private void nextScreen() {
        // The PIN text saved by onPause is not carried to the next screen.
        getAppObj().getIntent().removeExtra(String.valueOf(R.id.S09_et_pin));
        // 入力PIN画面→次画面名
        String nextName = getAppObj().getInputPinNextClassName();
        getAppObj().setInputPinNextClassName(null);
        Intent i;

        if (UpdateBeforeExpiredActivity.class.getName().equals(nextName)) {
            i = new Intent(InputPinActivity.this,
                    UpdateBeforeExpiredActivity.class);
            i.setFlags(getIntent().getFlags());
            nextActivityLandscape(i);
        } else if (ResultHandler.class.getName().equals(nextName)) {
            if(resultHandler == null){
                resultHandler = new ResultHandler(this);
                resultHandler.start();
            }
        } else {
            // タブ画面に戻る
            i = new Intent(InputPinActivity.this, TabActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(getIntent().getFlags());
            if (getAppObj().getIntent().getExtras() != null) {
                i.putExtras(getAppObj().getIntent().getExtras());
            }
            
            // A non-empty name containing "Ts" selects the "tabIdTs" tab and passes the class of
            // that name as the fragment to resume. If no such class exists, that extra is left out
            // and the tab screen still opens.
            if(!OtpUtils.isEmpty(nextName) && nextName.contains("Ts")){
                i.putExtra(String.valueOf(android.R.id.tabhost), "tabIdTs");
                i.putExtra("resetTabSelectFlg", false);
                try {
                    i.putExtra("resumeFragmnetTs", Class.forName(nextName));
                } catch (ClassNotFoundException e) {
                }
            }
            nextActivityLandscape(i);
        }
    }

    /**
     * Shows a dialog only if none is already showing. It also marks the shared intent, so onResume
     * shows the dialog again after the activity returns.
     */
    private void showNoAuthenticationDialog() {
        if (noAuthDialog == null || !noAuthDialog.isShowing()) {
            noAuthDialog = DialogUtils.showDialog(this, "01",
                    new OpenSettingsClickListener(this),
                    new NoBiometricsDialogClickListener(this));
            getAppObj().getIntent().putExtra("showNoBiometricsDialog", true);
        }
    }

    /**
     * An authNumber of 2 shows an error dialog. Any other value sets the show-dialog value to 0,
     * so biometrics() will not prompt on later resumes.
     */
    @Override
    public void biometricsFailure(int authNumber) {
        if (authNumber != 2) {
            getAppObj().setIsShowFingerPrintDialog(0);
        } else {
            showErrorDialog(R.string.FORMS09_MSG2, new ArrayList<String>());
        }
    }

    /**
     * Reloads the token's biometrics info and takes its stored PIN. An empty PIN sets an empty
     * PIN, and 4 to 8 numeric bytes set that PIN. Any other stored value leaves the app object's
     * PIN unchanged, but the code still moves on. Any exception shows the error screen with detail
     * code 02/02.
     */
    @Override
    public void biometricsSuccess() {
        TokenInfo tokenInfo = getAppObj().getSelectedTokenInfo();
        Long tokenId = tokenInfo.getId();
        try {
            BiometricsInfo biometricsInfo = AppSessionUtils.loadBiometricsInfo(tokenId);
            if (biometricsInfo == null && tokenInfo.getBiometricsInfo() == null) {
                throw new OtpException();
            }
            tokenInfo.setBiometricsInfo(biometricsInfo);
            getAppObj().setSelectedTokenInfo(tokenInfo);
            pinBytes = biometricsInfo.getBiometricsUseInfo().getPin().getBytes("UTF-8");
            // 保存済みPINをセットする
            if(pinBytes == null || pinBytes.length == 0){
                getAppObj().setPin("".getBytes("UTF-8"));
            }else if(pinBytes.length >= 4 && pinBytes.length <= 8
                && OtpUtils.isNumericBytes(pinBytes)){
                getAppObj().setPin(pinBytes);
            }

            // 次画面へ遷移する間、操作を無効にする
            Button btnTitleR = getTitileRightBtnForManual();
            btnTitleR.setEnabled(false);
            ButtonForImage btnPinDecide = (ButtonForImage) findViewById(R.id.S09_btn_decide);
            btnPinDecide.setEnabled(false);
            pinAutoInputButton.setEnabled(false);
            EditText etPin = maskViewEditText(R.id.S09_et_pin, pinBuffer);
            etPin.setEnabled(false);
            nextScreen();

        } catch (Exception e) {
            // エラー処理を行う
            ArrayList<String> errorCodeList = new ArrayList<String>();
            errorCodeList.add(getErrorDetailCode("A999", "02", "02"));
            showErrorActivity(R.string.SEH_ET6_A999, errorCodeList, false,
                    false, true, true);
        }
    }

    /**
     * Goes to SettingPinAutoInputActivity only when option "01" is available with the true flag;
     * otherwise it shows the no-authentication dialog.
     */
    public void onClickPinAutoInput(View v) {
        // 多重押下禁止対応
        if (backKeyHandled) {
            // 多重押下は無視する。
            return;
        }
        // 多重押下禁止対応
        backKeyHandled = true;

        ArrayList<String> options = new ArrayList<>();
        options.add("01");
        ArrayList<String> available_options = DialogUtils.getAvailableOptions(getApplicationContext(), options, true);

        if (available_options.contains("01")) {
            Intent i = new Intent(InputPinActivity.this, SettingPinAutoInputActivity.class);
            i.setFlags(getIntent().getFlags());
            nextActivityLandscape(i);
        } else {
            showNoAuthenticationDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // レイアウトをインフレート
        setContentView(R.layout.activity_input_pin);

        // Kept in a field for onPause to hide the keyboard.
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        pinLayout = (LinearLayout) findViewById(R.id.S09_linear_layout);

        tokenInfo = getAppObj().getSelectedTokenInfo();

        Button btn = getTitileRightBtnForManual();
        btn.setOnClickListener(new InputPinManualClickListener(this));

        setTitleName(getString(R.string.S09_NAME));

        // サービス名の設定
        TextView tv = (TextView) findViewById(R.id.S09_tv_service_name);
        String serviceName = tokenInfo.getNameAddCustomName();
        tv.setText(serviceName);

        setLayoutMarginWidthLevel1(tv, true, false);

        setLayoutMarginWidthLevel1(findViewById(R.id.S09_tv_operation), false, false);

        setLayoutMarginWidthLevel2(findViewById(R.id.S09_tv_pin), false, false);

        // PIN入力（入力用EditText)
        // Enterキー押下時の動作を設定する。
        EditText et = maskViewEditText(R.id.S09_et_pin, pinBuffer);
        et.setOnEditorActionListener(new InputPinEditorActionListener(this));

        setLayoutMarginWidthLevel2(et, false, false);

        // 決定ボタン押下時にPINを受け付ける。
        Button btnPinDecide = (ButtonForImage) findViewById(R.id.S09_btn_decide);
        btnPinDecide.setText(getResources().getString(R.string.DECIDE_BUTTON));
        btnPinDecide.setOnClickListener(new InputPinAcceptClickListener(this));

        setLayoutMarginWidthLevel2(btnPinDecide, false, false);

        // テキスト文字のフォントの色を設定する
        settingFontColor(pinLayout);
        // Restores text saved by onPause; this is null when nothing was saved.
        String intentString = getAppObj().getIntent().getStringExtra(String.valueOf(R.id.S09_et_pin));
        et.setText(intentString);
        pinAutoInputButton = (ButtonForImage) findViewById(R.id.S09_btn_pin_auto_input);
        setLayoutMarginWidthLevel2(pinAutoInputButton, false, true);

        updateLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes a handler that onPause stopped; no handler exists until nextScreen creates one.
        if(resultHandler != null){ resultHandler.restore(); }
        if (getAppObj().getIntent().getBooleanExtra("showNoBiometricsDialog",
                false)) {
            showNoAuthenticationDialog();
        }
        biometrics();

    }

    @Override
    public void updateNoDialogFlag() {
        getAppObj().setIsShowFingerPrintDialog(0);
    }
}
