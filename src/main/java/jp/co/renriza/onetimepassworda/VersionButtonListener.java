/*
 * Plugs the settings version button into the SettingButtonListener base by having newFragment
 * return a new AppVersionInfoFragment on each call.
 */
package jp.co.renriza.onetimepassworda;

import androidx.fragment.app.Fragment;

/**
 * 設定画面の「バージョン」ボタン押下時の処理を行うリスナークラス
 */
class VersionButtonListener extends SettingButtonListener {

    VersionButtonListener(SettingFragment fragment) {
        super(fragment);
    }

    @Override
    Fragment newFragment() {
        return new AppVersionInfoFragment();
    }
}
