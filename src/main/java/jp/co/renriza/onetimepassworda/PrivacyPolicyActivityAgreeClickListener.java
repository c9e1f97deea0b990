/*
 * Records agreement to the privacy policy when it is shown as its own activity. It saves the
 * version from the PRIVACY_POLICY_VERSION resource as agreed, then finishes with result 101 for
 * the caller. The backKeyHandled flag stops a second tap.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;

import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;

/**
 * プライバシーポリシー表示画面（Activity）の「同意して進む」ボタン押下時の処理
 */
class PrivacyPolicyActivityAgreeClickListener implements View.OnClickListener {

    final PrivacyPolicyActivity activity;

    PrivacyPolicyActivityAgreeClickListener(PrivacyPolicyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        //ボタン連打抑止フラグ
        if (activity.backKeyHandled) {
            return;
        }
        activity.backKeyHandled = true;

        //現在のプライバシーポリシーの版数を同意済みとして保存
        AppSessionUtils.saveAgreedPrivacyPolicyVersion(
                activity.getResources().getInteger(R.integer.PRIVACY_POLICY_VERSION));
        // Result 101 tells the starting screen that the policy was agreed to.
        activity.setResult(101);
        // The flag is left set because the activity is finishing.
        activity.finish();
    }
}
