/*
 * Opens the manual page named by a string resource in a browser from the initial setup screen. The
 * activity's repeated-tap flag lets only one tap of a burst through. The soft keyboard is closed
 * and focus moves to the root layout first, and a failure to open the browser shows the error
 * screen.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;

import jp.co.renriza.onetimepassworda.common.OtpException;

/**
 * 初期設定画面 マニュアル操作時制御
 */
class InitManualClickListener implements View.OnClickListener {

    final InitActivity activity;

    InitManualClickListener(InitActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {

        //ボタン連打抑止フラグ
        if (activity.backKeyHandled) {
            return;
        }

        activity.backKeyHandled = true;

        // ソフトキーボードを閉じる
        activity.inputMethodManager.hideSoftInputFromWindow(
                activity.linearLayout.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        // Focus moves to the layout so that no input field keeps it after the keyboard is hidden.
        activity.linearLayout.requestFocus();

        String manualUrlName = activity.getString(R.string.MANUAL_URL_S01);

        // ブラウザ起動処理
        try {
            activity.openBrowser(manualUrlName);
        } catch (OtpException e) {
            // 例外が発生した場合エラー画面を表示する
            ArrayList<String> arrayList = new ArrayList<>();
            arrayList.add(activity.getErrorDetailCode("A999", "99", "26"));
            activity.showErrorActivity(R.string.SEH_ET6_A999, arrayList, false, false, true, true);
        }
    }
}
