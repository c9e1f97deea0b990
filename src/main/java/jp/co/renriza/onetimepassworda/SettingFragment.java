/*
 * Builds the settings tab screen for the token currently selected in the application object, and
 * hands this fragment to each action button's own click listener. Every visible button gets a
 * clear-background state drawable built from the current font color. That drawable is set through
 * setBackground on API 16 and later and through setBackgroundDrawable below that. Three buttons
 * depend on data: PIN change needs pin mode "1", resync needs resync flag "1", and PIN auto input
 * needs pin mode "1" or "2" plus biometric option "01". A boolean extra on the application's
 * intent carries the no-biometrics dialog across resumes: showing the dialog sets it, and onResume
 * shows the dialog again while it is true.
 */
package jp.co.renriza.onetimepassworda;

import android.app.AlertDialog;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.errors.DialogUtils;
import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.common.BaseFragment;
import jp.co.renriza.onetimepassworda.view.ButtonForImage;

public class SettingFragment extends BaseFragment {
    /**
     * Read once in onCreateView; the service name and every visibility decision below come from
     * this one read.
     */
    private TokenInfo tokenInfo;

    //ダイアログ
    private AlertDialog authDialog;

    /**
     * Extra name on the application's intent; it is the same literal as
     * SettingPinAutoInputLayout.FRAGMENT_KEY.
     */
    private static final String FRAGMENT_KEY = "showNoBiometricsDialog";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // A one-element request list, so only option code "01" is asked about, and the result is
        // checked below only for that code.
        ArrayList<String> aglList = new ArrayList<>();
        aglList.add("01");

        // Queried before inflation; the result only decides whether the PIN auto input button is
        // shown.
        ArrayList<String> availableBiometrics = DialogUtils.getAvailableOptions(getContext(), aglList, false);

        // Must not be null, since getNameAddCustomName, getPinMode and getResynchAuthFlg are
        // called on it without a check.
        tokenInfo = tabActivity.getAppObj().getSelectedTokenInfo();

        View view = inflater.inflate(R.layout.activity_setting, container, false);

        //マニュアル説明ダイアログ
        getTitileRightBtnForManual(view).setOnClickListener(new SettingManualClickListener(SettingFragment.this));

        //サービス名
        TextView textService = (TextView) view.findViewById(R.id.S11_service_name);
        textService.setText(tokenInfo.getNameAddCustomName());
        tabActivity.setLayoutMarginWidthLevel1(textService, true, false);

        //カスタム名変更ボタン
        Button customButton = (ButtonForImage) view.findViewById(R.id.S11_btn_change_custom_name);
        // Each button gets its own drawable instance, built from the current font color.
        StateListDrawable customlist =  createButtonDrawableBgClear(getFontColor());
        // setBackground exists only from API 16 (JELLY_BEAN), so older devices use the deprecated
        // setBackgroundDrawable, which sets the same background; the same branch repeats for every
        // button below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            customButton.setBackground(customlist);
        } else {
            customButton.setBackgroundDrawable(customlist);
        }
        customButton.setOnClickListener(new CustomNameButtonListener(SettingFragment.this));

        //トークン追加ボタン
        Button tokenAddButton = (ButtonForImage) view.findViewById(R.id.S11_btn_add_token);
        StateListDrawable addTokenlist =  createButtonDrawableBgClear(getFontColor());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            tokenAddButton.setBackground(addTokenlist);
        } else {
            tokenAddButton.setBackgroundDrawable(addTokenlist);
        }
        tokenAddButton.setOnClickListener(new AddTokenButtonListener(SettingFragment.this));

        //トークン削除ボタン
        Button tokenDeleteButton = (ButtonForImage) view.findViewById(R.id.S11_btn_delete_token);
        StateListDrawable deleteTokenlist =  createButtonDrawableBgClear(getFontColor());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            tokenDeleteButton.setBackground(deleteTokenlist);
        } else {
            tokenDeleteButton.setBackgroundDrawable(deleteTokenlist);
        }
        tokenDeleteButton.setOnClickListener(new SettingDeleteClickListener(SettingFragment.this));

        //PIN変更ボタン
        Button pinChangeButton = (ButtonForImage) view.findViewById(R.id.S11_btn_change_pin);
        // PIN有無によって非表示にする
        if ("1".equals(this.tokenInfo.getPinMode())) {
            // Reached only when the pin mode equals "1"; because equals is called on the literal,
            // a null mode falls to the else branch and hides the button without throwing.
            StateListDrawable pinCdlist =  createButtonDrawableBgClear(getFontColor());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                pinChangeButton.setBackground(pinCdlist);
            } else {
                pinChangeButton.setBackgroundDrawable(pinCdlist);
            }
            pinChangeButton.setOnClickListener(new ChangePinButtonListener(SettingFragment.this));
        } else {
            // GONE rather than INVISIBLE, so the remaining buttons close up with no empty slot.
            pinChangeButton.setVisibility(View.GONE);
        }

        //同期ボタン
        Button synchroButton = (ButtonForImage) view.findViewById(R.id.S11_btn_syncro);
        // 再同期利用可否によって非表示にする
        if ("1".equals(this.tokenInfo.getResynchAuthFlg())) {
            // Same rule as the PIN button: only resync flag "1" shows and wires this button.
            StateListDrawable synchroList =  createButtonDrawableBgClear(getFontColor());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                synchroButton.setBackground(synchroList);
            } else {
                synchroButton.setBackgroundDrawable(synchroList);
            }
            synchroButton.setOnClickListener(new SettingSyncroClickListener(SettingFragment.this));
        } else {
            synchroButton.setVisibility(View.GONE);
        }
        //アプリロックボタン
        Button appLockButton = (ButtonForImage) view.findViewById(R.id.S11_btn_app_lock);
        StateListDrawable appLocklist =  createButtonDrawableBgClear(getFontColor());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            appLockButton.setBackground(appLocklist);
        } else {
            appLockButton.setBackgroundDrawable(appLocklist);
        }
        appLockButton.setOnClickListener(new AppLockButtonListener(SettingFragment.this));

        //ワンタイムパスワード自動入力設定ボタン
        //自動入力設定／解除ボタンはPINモードが"1"または"2"で、且つ生体認証"01"が利用可能な時のみ表示
        Button pinAutoInputButton = (ButtonForImage) view.findViewById(R.id.S11_btn_pin_auto_input_setting);
        // Hidden unless both parts hold. For example, pin mode "2" with "01" available shows it,
        // pin mode "1" without "01" hides it, and pin mode "0" hides it whatever the biometrics
        // check reports.
        if (!("1".equals(this.tokenInfo.getPinMode())
                || "2".equals(this.tokenInfo.getPinMode())) || !availableBiometrics.contains("01")) {
            pinAutoInputButton.setVisibility(View.GONE);
        } else {
            StateListDrawable list = createButtonDrawableBgClear(getFontColor());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                pinAutoInputButton.setBackground(list);
            } else {
                pinAutoInputButton.setBackgroundDrawable(list);
            }
            pinAutoInputButton.setOnClickListener(new SettingPinAuthClickListener(SettingFragment.this));
        }

        //プライバシーポリシーボタン
        final Button privacyButton = (ButtonForImage) view.findViewById(R.id.S11_btn_privacy_policy);
        StateListDrawable privacyList = createButtonDrawableBgClear(getFontColor());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            privacyButton.setBackground(privacyList);
        } else {
            privacyButton.setBackgroundDrawable(privacyList);
        }
        privacyButton.setOnClickListener(new SettingPrivacyClickListener(SettingFragment.this));

        //バージョンボタン
        final Button versionButton = (ButtonForImage) view.findViewById(R.id.S11_btn_version);
        StateListDrawable versionlist =  createButtonDrawableBgClear(getFontColor());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            versionButton.setBackground(versionlist);
        } else {
            versionButton.setBackgroundDrawable(versionlist);
        }
        versionButton.setOnClickListener(new VersionButtonListener(SettingFragment.this));

        //ボタン群レイアウトマージン
        tabActivity.setLayoutMarginWidthLevel2(view.findViewById(R.id.S11_linear_layout_btns), false, true);

        // Title, font color and layout updates are applied last, once every child view has its
        // background and visibility.
        setTitleName(view, getString(R.string.S11_NAME));
        settingFontColor((LinearLayout) view.findViewById(R.id.S11_linear_layout));
        updateLayout(view);

        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Defaults to false when the extra was never set, so the dialog appears only after
        // showNoAuthenticationDialog has stored true.
        boolean showNoBiometricsDialog = tabActivity.getAppObj().getIntent().getBooleanExtra(FRAGMENT_KEY, false);
        if(showNoBiometricsDialog){
            showNoAuthenticationDialog();
        }
    }

    /**
     * 生体認証利用不可ダイアログ
     */
    protected void showNoAuthenticationDialog(){
        // Skips creating a second dialog while one is still on screen, so repeated resumes do not
        // stack dialogs.
        if (authDialog != null && authDialog.isShowing()) {
            return;
        }
        SettingsDialogClickListener positiveListener = new SettingsDialogClickListener(this);
        SettingDialogClickListener negativeListener = new SettingDialogClickListener(this);
        // The positive and negative buttons get separate listener classes, both holding this
        // fragment; the returned dialog is kept for the guard above, and the flag is stored
        // afterwards so a later resume shows it again.
        authDialog = DialogUtils.showDialog(getActivity(), "01", positiveListener, negativeListener);
        //セットフラグ
        tabActivity.getAppObj().getIntent().putExtra(FRAGMENT_KEY,true);
    }

}
