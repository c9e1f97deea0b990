/*
 * Opens the inquiry website URL from the fragment's token information in a browser when it is
 * tapped on the version information screen. It first sets the shared repeated-tap flag and
 * disables the tabs; an OtpException from openBrowser leads to the error screen.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;

import java.util.ArrayList;

import jp.co.renriza.onetimepassworda.common.OtpException;

/**
 * バージョン情報画面 お問い合わせ先WEBサイト操作時制御
 */
class AppVersionWebSiteClickListener implements View.OnClickListener {

    final AppVersionInfoFragment fragment;

    AppVersionWebSiteClickListener(AppVersionInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        //ボタン連打抑止フラグ
        if (fragment.tabActivity.backKeyHandled) {
            return;
        }

        fragment.tabActivity.backKeyHandled = true;

        // メインビューを無効にする
        fragment.tabActivity.setTabEnabled(false);

        // URL取得
        String targetURL = fragment.tokenInfo.getInquiryInfo().getWebSiteUrl();

        try {
            // ブラウザ起動処理
            fragment.openBrowser(targetURL);
        } catch (OtpException e) {
            // 例外が発生した場合エラー画面を表示する
            ArrayList<String> arrayList = new ArrayList<>();
            // Detail code 08/02 differs from the mail listener's 08/01 only in its last part,
            // which separates website failures from mail failures.
            arrayList.add(fragment.getErrorDetailCode("A999", "08", "02"));
            fragment.showErrorActivity(R.string.SEH_ET6_A999, arrayList, false, false, true, true);
        }
    }
}
