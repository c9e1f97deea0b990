/*
 * Records agreement to the privacy policy shown in the settings tab, then puts a new settings
 * screen back into root_fragment. Unlike the activity version, it sets no result. It first locks
 * the tab activity with backKeyHandled and disables the tabs, so a second tap or a tab switch
 * cannot start another transition.
 */
package jp.co.renriza.onetimepassworda;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;

/**
 * プライバシーポリシー画面（設定タブ）の「同意して進む」ボタン押下時の処理を行うリスナークラス
 */
class PrivacyPolicyAgreeClickListener implements View.OnClickListener {
    /**
     * フラグメント
     */
    final PrivacyPolicyFragment fragment;

    /**
     * コンストラクタ
     * @param fragment フラグメント
     */
    PrivacyPolicyAgreeClickListener(PrivacyPolicyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // 二重クリック防止
        if (this.fragment.tabActivity.backKeyHandled) {
            return;
        }
        this.fragment.tabActivity.backKeyHandled = true;
        this.fragment.tabActivity.setTabEnabled(false);

        //現在のプライバシーポリシーの版数を同意済みとして保存
        AppSessionUtils.saveAgreedPrivacyPolicyVersion(
                this.fragment.getResources().getInteger(R.integer.PRIVACY_POLICY_VERSION));

        // 設定画面に戻る
        Fragment newFragment = new SettingFragment();
        // An empty argument bundle and the tag tabIdSetting are set, the same way
        // SettingButtonListener.show prepares its screens.
        newFragment.setArguments(new Bundle());
        FragmentTransaction fTransaction
            = this.fragment.getFragmentManager().beginTransaction();
        fTransaction.replace(R.id.root_fragment, newFragment, "tabIdSetting");
        fTransaction.commit();
    }
}
