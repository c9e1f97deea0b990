/*
 * Opens the privacy policy URL from a string resource with an ACTION_VIEW intent when the link on
 * the privacy policy screen is tapped. The activity's repeated-tap flag guards the tap. An empty
 * URL is turned into an OtpException, so it ends on the error screen in the same way as any other
 * caught failure.
 */
package jp.co.renriza.onetimepassworda;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;

import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.common.OtpException;

/**
 * プライバシーポリシー画面 プライバシーポリシーリンク操作時制御
 */
class PrivacyPolicyLinkClickListener implements View.OnClickListener {

    final PrivacyPolicyActivity activity;

    PrivacyPolicyLinkClickListener(PrivacyPolicyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        //ボタン連打抑止フラグ
        if (activity.backKeyHandled) {
            return;
        }

        activity.backKeyHandled = true;

        try {
            // ブラウザ起動処理
            String targetURL = activity.getApplicationContext().
                    getString(R.string.PRIVACY_POLICY_URL);
            // An empty resource value throws here, so the catch below reports it with detail code
            // 26/01.
            if (OtpUtils.isEmpty(targetURL)) {
                throw new OtpException();
            }

            Uri uri = Uri.parse(targetURL);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);

        } catch (OtpException e) {
            // 例外が発生した場合エラー画面を表示する
            ArrayList<String> arrayList = new ArrayList<>();
            arrayList.add(activity.getErrorDetailCode("A999", "26", "01"));
            activity.showErrorActivity(R.string.SEH_ET6_A999, arrayList, false, false, true, true);
        }
    }
}
