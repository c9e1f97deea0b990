/*
 * Handles the button on the privacy policy screen: it blocks repeat clicks and tabs, stores 0 as
 * the agreed policy version and shows the FORMS29_MSG1 dialog.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;

import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;

/**
 * プライバシーポリシー同意画面のクリックリスナー
 */
class PrivacyPolicyClickListener implements View.OnClickListener {
    final PrivacyPolicyFragment privacyPolicyFrag;

    PrivacyPolicyClickListener(PrivacyPolicyFragment ppf) {
        privacyPolicyFrag = ppf;
    }

    @Override
    public void onClick(View v) {
        // 二重クリック防止
        if (privacyPolicyFrag.tabActivity.backKeyHandled) {
            return;
        }
        privacyPolicyFrag.tabActivity.backKeyHandled = true;
        // Tabs stay disabled and the flag set after this handler, so clearing them falls to code
        // run after the dialog.
        privacyPolicyFrag.tabActivity.setTabEnabled(false);
        //同意バージョンとして「0」を保存
        AppSessionUtils.saveAgreedPrivacyPolicyVersion(0);
        //ダイアログを表示
        privacyPolicyFrag.showErrorDialog(R.string.FORMS29_MSG1, null);
    }
}
