/*
 * Settings listener for the custom name button; its only own behavior is newFragment returning a
 * new ChangeTokenNameFragment each call.
 */
package jp.co.renriza.onetimepassworda;

import androidx.fragment.app.Fragment;

/**
 * 設定画面の「カスタム名変更」ボタン押下時の処理を行うリスナークラス
 */
class CustomNameButtonListener extends SettingButtonListener {

    CustomNameButtonListener(SettingFragment fragment) {
        super(fragment);
    }

    @Override
    Fragment newFragment() {
        return new ChangeTokenNameFragment();
    }
}
