/*
 * Opens the PIN entry screen's manual in a browser. It first blocks repeated taps with the
 * activity's backKeyHandled flag, hides the keyboard and focuses the PIN layout. If the browser
 * cannot be opened, it shows the error screen with A999/99/28.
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
class InputPinManualClickListener implements View.OnClickListener {
    /**
     * PIN入力画面アクティビティ
     */
    final InputPinActivity activity;
    /**
     * コンストラクタ
     * @param activity PIN入力画面アクティビティ
     */
    InputPinManualClickListener(InputPinActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.backKeyHandled) {
            return;
        }
        // This listener sets the flag but never clears it, so later taps return at the guard
        // above.
        activity.backKeyHandled = true;

        activity.inputMethodManager.hideSoftInputFromWindow(activity.pinLayout.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        // Focusing the layout takes focus away from the PIN field after the keyboard is hidden.
        activity.pinLayout.requestFocus();

        // The manual address is read from a string resource specific to this screen.
        String url = activity.getString(R.string.MANUAL_URL_S09);
        try {
            activity.openBrowser(url);
        } catch (OtpException oe) {
            // Webページを開けませんでした。
            ArrayList<String> errorCode = MessageUtils.newList();
            // The third part, 28, separates this screen's browser failure from the other manual
            // links' codes.
            errorCode.add(activity.getErrorDetailCode("A999", "99", "28"));
            activity.showErrorActivity(R.string.SEH_ET6_A999, errorCode, false, false, true, true);
        }
    }
}
