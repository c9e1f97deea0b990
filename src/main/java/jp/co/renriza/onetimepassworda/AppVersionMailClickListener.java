/*
 * Opens the mail composer for the inquiry mail address when the contact on the version information
 * screen is tapped. The tab activity's shared flag guards against repeated taps, and an
 * OtpException from openMail leads to the error screen.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;

import java.util.ArrayList;

import jp.co.renriza.onetimepassworda.common.OtpException;

/**
 * バージョン情報画面 お問い合わせ先操作時制御
 */
class AppVersionMailClickListener implements View.OnClickListener {

    final AppVersionInfoFragment fragment;

    AppVersionMailClickListener(AppVersionInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        try {
            //ボタン連打抑止フラグ
            if (fragment.tabActivity.backKeyHandled) {
                return;
            }
            // The flag is set before the tabs are disabled, so a second tap that arrives before
            // openMail returns exits at the check above.
            fragment.tabActivity.backKeyHandled = true;
            // メインビューを無効にする
            fragment.tabActivity.setTabEnabled(false);
            fragment.openMail(fragment
                    .tokenInfo.getInquiryInfo().getMailAddress());
        } catch (OtpException e) {
            // 例外が発生した場合エラー画面を表示する
            ArrayList<String> arrayList = new ArrayList<>();
            // Detail code 08/01 marks a mail failure, as opposed to the website listener's 08/02.
            arrayList.add(fragment.getErrorDetailCode("A999", "08", "01"));
            fragment.showErrorActivity(R.string.SEH_ET6_A999, arrayList, false, false, true, true);
        }
    }
}
