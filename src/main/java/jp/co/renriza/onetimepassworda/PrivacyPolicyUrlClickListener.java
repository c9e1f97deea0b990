/*
 * Opens the privacy-policy page in a browser when its link is tapped. Repeated taps are blocked
 * through the tab activity's backKeyHandled flag, and tabs are disabled first. If the browser
 * cannot be opened, the error screen shows A999/26/02.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;

import java.util.ArrayList;

import support.text.format.util.MessageUtils;
import jp.co.renriza.onetimepassworda.common.OtpException;

/**
 * プライバシーポリシーのURLリンク押下時の処理を行うリスナークラス
 */
class PrivacyPolicyUrlClickListener implements View.OnClickListener {
    /**
     * フラグメント
     */
    final PrivacyPolicyFragment fragment;

    /**
     * コンストラクタ
     * @param fragment フラグメント
     */
    PrivacyPolicyUrlClickListener(PrivacyPolicyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (this.fragment.tabActivity.backKeyHandled) {
            return;
        }
        // The flag is set before the browser opens. This listener does not reset it or re-enable
        // the tabs afterwards.
        this.fragment.tabActivity.backKeyHandled = true;

        this.fragment.tabActivity.setTabEnabled(false);

        // プライバシーポリシーを開く
        String url = this.fragment.getString(R.string.PRIVACY_POLICY_URL);
        try {
            this.fragment.openBrowser(url);
        } catch (OtpException oe) {
            // Webページを開けませんでした。
            ArrayList<String> errorCode = MessageUtils.newList();
            // The code 26/02 is kept apart from the acceptance-check failure, 26/03, on the same
            // screen.
            errorCode.add(this.fragment.getErrorDetailCode("A999", "26", "02"));
            this.fragment.showErrorActivity(R.string.SEH_ET6_A999, errorCode, false, false, true, true);
        }
    }
}
