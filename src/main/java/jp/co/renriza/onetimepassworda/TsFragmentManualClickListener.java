/*
 * Opens the TS screen's manual in a browser. After the tab activity's backKeyHandled guard, it
 * disables tabs, closes the keyboard and moves focus to the main layout. If the browser cannot be
 * opened, the error screen shows A999/99/69.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import support.text.format.util.MessageUtils;
import jp.co.renriza.onetimepassworda.common.OtpException;

/**
 * TS画面の「マニュアルリンク」ボタン押下時の処理を行うリスナ
 */
class TsFragmentManualClickListener implements View.OnClickListener {
    /**
     * フラグメント
     */
    final TsFragment fragment;
    /**
     * 画面メインレイアウト
     */
    final LinearLayout layout;

    /**
     * コンストラクタ
     * @param fragment フラグメント
     * @param layout 画面メインレイアウト
     */
    TsFragmentManualClickListener(TsFragment fragment, LinearLayout layout) {
        this.fragment = fragment;
        this.layout = layout;
    }

    @Override
    public void onClick(View view) {
        if (fragment.tabActivity.backKeyHandled) {
            return;
        }
        // Once set, the flag makes later taps return at the guard. This listener does not clear it
        // or re-enable the tabs.
        fragment.tabActivity.backKeyHandled = true;

        fragment.tabActivity.setTabEnabled(false);

        // The keyboard is closed and focus moved to the layout, so no input field keeps focus
        // while the browser is open.
        this.fragment.tabActivity.closeSoftKeyboad();
        // レイアウトにフォーカスを移す
        layout.requestFocus();

        String url = fragment.getString(R.string.MANUAL_URL_S60);
        try {
            fragment.openBrowser(url);
        } catch (OtpException oe) {
            // Webページを開けませんでした。
            ArrayList<String> errorCode = MessageUtils.newList();
            // The third part, 69, ties this browser failure to the TS screen's manual link.
            errorCode.add(fragment.getErrorDetailCode("A999", "99", "69"));
            fragment.showErrorActivity(R.string.SEH_ET6_A999, errorCode, false, false, true, true);
        }
    }
}
