/*
 * Opens the S40 manual URL in a browser when the app-lock screen's manual button is clicked, after
 * hiding the soft keyboard and moving focus to the layout. The activity's backKeyHandled flag
 * guards against double taps. It is set before the browser opens and is not cleared here.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.co.renriza.onetimepassworda.common.OtpException;

/**
 * [画面]アプリロック認証
 * マニュアルボタン押下時処理（S40）
 */
class AppLockManualClickListener2 implements View.OnClickListener {
    final AppLockActivity activity;
    final LinearLayout layout;

    AppLockManualClickListener2(AppLockActivity appLockActivity, LinearLayout linearLayout) {
        activity = appLockActivity;
        layout = linearLayout;

    }

    @Override
    public void onClick(View view) {
        //２重連打チェック
        if (activity.backKeyHandled) {
            return;
        }
        activity.backKeyHandled = true;
        //ソフトキーボードを閉じる
        activity.inputMethodManager.hideSoftInputFromWindow(
                layout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        layout.requestFocus();
        String manualUrl = activity.getString(R.string.MANUAL_URL_S40);
        try {
            activity.openBrowser(manualUrl);
        } catch (OtpException e) {
            // If the browser cannot be opened, the error screen is shown with the A999 detail code
            // built from parts 99 and 03.
            ArrayList<String> errorList = new ArrayList<>();
            errorList.add(activity.getErrorDetailCode("A999", "99", "03"));
            activity.showErrorActivity(R.string.SEH_ET6_A999, errorList, false, false, true, true);
        }
    }
}
