/*
 * Opens the add-token screen's manual in a browser. It first guards against repeated taps with the
 * activity's backKeyHandled flag and dismisses the soft keyboard. If the browser cannot be opened,
 * it shows the error screen with detail code A999/99/00.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;

import support.text.format.util.MessageUtils;
import jp.co.renriza.onetimepassworda.common.OtpException;

/**
 * 「マニュアルを確認する」ボタン押下時の処理を行うリスナークラス
 */
class AddTokenManualClickListener implements View.OnClickListener {
    /**
     * トークン登録画面アクティビティ
     */
    final AddTokenActivity activity;

    /**
     * コンストラクタ
     * @param activity トークン登録画面アクティビティ
     */
    AddTokenManualClickListener(AddTokenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.backKeyHandled) {
            return;
        }
        // Once set, later taps stop at the guard above. This listener never resets the flag, so
        // clearing it is left to the activity.
        activity.backKeyHandled = true;

        activity.inputMethodManager.hideSoftInputFromWindow(
            activity.linearLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        activity.linearLayout.requestFocus();

        // The target address comes from a string resource, so the page can change without touching
        // this code.
        String url = activity.getString(R.string.MANUAL_URL_S24);
        try {
            activity.openBrowser(url);
        } catch (OtpException oe) {
            // Webページを開けませんでした。
            ArrayList<String> errorCode = MessageUtils.newList();
            // The detail code's third part, 00, ties this browser failure to this screen's manual
            // link. The other manual listeners use other values.
            errorCode.add(activity.getErrorDetailCode("A999", "99", "00"));
            activity.showErrorActivity(R.string.SEH_ET6_A999, errorCode, false, false, true, true);
        }
    }
}
