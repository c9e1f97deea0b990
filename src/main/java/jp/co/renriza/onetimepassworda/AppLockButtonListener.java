/*
 * Settings listener for the app lock button; its only own behavior is newFragment returning a new
 * SettingAppLockFragment each call.
 */
package jp.co.renriza.onetimepassworda;

import androidx.fragment.app.Fragment;

/**
 * 設定画面の「アプリロック」ボタン押下時の処理を行うリスナークラス
 */
class AppLockButtonListener extends SettingButtonListener {

    AppLockButtonListener(SettingFragment fragment) {
        super(fragment);
    }

    @Override
    Fragment newFragment() {
        return new SettingAppLockFragment();
    }
}
