/*
 * Opens the manual page for the privacy policy screen in a browser through the activity's
 * openBrowser. The repeated-tap flag makes taps be ignored while one is in progress, and an
 * OtpException from openBrowser shows the error screen with detail code 99/78.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;

import java.util.ArrayList;

import jp.co.renriza.onetimepassworda.common.OtpException;

/**
 * プライバシーポリシー画面 マニュアルリンク処理クラス
 */
class PrivacyPolicyManualClickListener2 implements View.OnClickListener {

    final PrivacyPolicyActivity activity;

    PrivacyPolicyManualClickListener2(PrivacyPolicyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        //ボタン連打抑止フラグ
        if (activity.backKeyHandled) {
            return;
        }

        // The flag is set before the browser opens, so a second tap returns at once.
        activity.backKeyHandled = true;

        String manualUrlName = activity.getString(R.string.MANUAL_URL_S29);

        // ブラウザ起動処理
        try {
            activity.openBrowser(manualUrlName);
        } catch (OtpException e) {
            // 例外が発生した場合エラー画面を表示する
            ArrayList<String> arrayList = new ArrayList<>();
            arrayList.add(activity.getErrorDetailCode("A999", "99", "78"));
            activity.showErrorActivity(R.string.SEH_ET6_A999, arrayList, false, false, true, true);
        }
    }
}
