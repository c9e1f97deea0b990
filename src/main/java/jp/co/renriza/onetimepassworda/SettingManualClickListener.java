/*
 * Opens the settings screen's manual page in a browser when it is tapped. Taps are ignored while
 * the shared repeated-tap flag is set, and the tabs are disabled before the browser starts. An
 * OtpException from openBrowser sends the user to the error screen with detail code 99/46.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;

import java.util.ArrayList;

import jp.co.renriza.onetimepassworda.common.OtpException;

/**
 * 本体設定画面 マニュアル操作時の制御クラス
 */
class SettingManualClickListener implements View.OnClickListener {

    final SettingFragment fragment;

    SettingManualClickListener(SettingFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * マニュアル押下時の処理
     * @param view ビュー
     */
    @Override
    public void onClick(View view) {
        //ボタン連打抑止フラグ
        if (fragment.tabActivity.backKeyHandled) {
            return;
        }

        // The flag and the disabled tabs are not restored here, including after an error.
        fragment.tabActivity.backKeyHandled = true;

        // メインビューを無効にする
        fragment.tabActivity.setTabEnabled(false);

        // ブラウザ起動処理
        String manualUrlName = fragment.getString(R.string.MANUAL_URL_S11);
        try {
            fragment.openBrowser(manualUrlName);
        } catch (OtpException e) {
            // 例外が発生した場合エラー画面を表示する
            ArrayList<String> arrayList = new ArrayList<>();
            arrayList.add(fragment.getErrorDetailCode("A999", "99", "46"));
            fragment.showErrorActivity(R.string.SEH_ET6_A999, arrayList, false, false, true, true);
        }
    }
}
